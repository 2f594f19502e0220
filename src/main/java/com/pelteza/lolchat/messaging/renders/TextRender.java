/*
 * Renders a text message into a plain TextView, passing the text through
 * MoodUtils.translateMessage before it is displayed.
 */
package com.pelteza.lolchat.messaging.renders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelteza.lolchat.R;
import com.pelteza.lolchat.messaging.IMessageRender;
import com.pelteza.lolchat.model.TCFirebaseChatMessage;
import com.pelteza.lolchat.mood.MoodUtils;

public class TextRender implements IMessageRender{

    @Override
    public View createView(Context context, ViewGroup parent, TCFirebaseChatMessage message) {
        // Inflated with a null parent, so no parent layout params are applied; renderMessage
        // relies on the layout's root being a TextView.
        return View.inflate(context, R.layout.item_text_message, null);
    }

    @Override
    public void renderMessage(View messageView, TCFirebaseChatMessage message) {

        CharSequence text = MoodUtils.translateMessage(messageView.getContext(), message.message);

        TextView textView = (TextView) messageView;
        textView.setText(text);
    }
}
