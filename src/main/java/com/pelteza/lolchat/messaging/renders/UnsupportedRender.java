/*
 * Reuses TextRender's text layout but ignores the message and always shows the fixed text
 * "UNSUPPORTED".
 */
package com.pelteza.lolchat.messaging.renders;

import android.view.View;
import android.widget.TextView;

import com.pelteza.lolchat.model.TCFirebaseChatMessage;

public class UnsupportedRender extends TextRender {
    @Override
    public void renderMessage(View messageView, TCFirebaseChatMessage message) {
        TextView textView = (TextView) messageView;
        textView.setText("UNSUPPORTED");
    }
}
