/*
 * Click listener base class that reports its event name to three analytics services on every click
 * and then runs the subclass's handling. The event name is fixed when the listener is constructed.
 */
package com.pelteza.lolchat.util.analytics;

import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.grab.Grab.Grab;
import com.pelteza.lolchat.ChatApp;

public abstract class AnalyticsOnClickListener implements View.OnClickListener {
    private final String eventName;

    public AnalyticsOnClickListener(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public void onClick(View v) {
        // Adjust
        AdjustEvent event = new AdjustEvent(eventName);
        Adjust.trackEvent(event);

        // Mixpanel
        ChatApp.getInstance().getMixPanel().track(eventName);

        // Grab
        Grab.customEvent(eventName, null);

        onClickInternal(v);
    }

    /**
     * Subclass click handling, run after all tracking calls have returned.
     */
    protected abstract void onClickInternal(final View v);
}
