/*
 * Live-stream version of the message adapter: every message, the user's or others', uses one
 * compact layout that shows the sender's name followed by a colon.
 */
package com.pelteza.lolchat;

import android.content.Context;

import com.pelteza.lolchat.messaging.MessageListItem;
import com.pelteza.lolchat.model.TCFirebaseChatMessage;

import java.util.List;

public class MessageAdapterStream extends MessageAdapter {

    public MessageAdapterStream(Context context, List<MessageListItem> messageList) {
        super(context, messageList);
    }

    @Override
    protected void fillSenderInfo(ViewHolderMessage viewHolder, TCFirebaseChatMessage chatMessage) {
        // No null check, so item_message_stream must contain the messageSenderName view.
        viewHolder.senderName.setText(chatMessage.senderDisplayName + ":");
    }

    @Override
    protected int getLayoutResId(boolean mine) {
        return R.layout.item_message_stream;
    }
}
