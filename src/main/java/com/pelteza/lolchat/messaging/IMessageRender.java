/*
 * Contract for showing one chat message: createView builds a view for it, and renderMessage fills
 * that view with a message's content.
 */
package com.pelteza.lolchat.messaging;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelteza.lolchat.model.TCFirebaseChatMessage;

public interface IMessageRender {

    View createView(Context context, ViewGroup parent, TCFirebaseChatMessage message);
    void renderMessage(View messageView, TCFirebaseChatMessage message);
}
