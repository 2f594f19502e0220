/*
 * Wraps one chat message as a list row whose kind depends on who sent it; the time and the sender
 * name are read straight from the message.
 */
package com.pelteza.lolchat.messaging;

import android.text.TextUtils;

import com.pelteza.lolchat.model.TCFirebaseChatMessage;
import com.pelteza.lolchat.model.TCUser;

public class MessageListItemMessage implements MessageListItem {

    private final TCFirebaseChatMessage message;

    public MessageListItemMessage(TCFirebaseChatMessage message) {
        this.message = message;
    }

    @Override
    public MessageListItemType getType() {
        // TextUtils.equals also returns true when both ids are null, so a message with no sender
        // id counts as Mine while no user id is set.
        boolean isMyMessage = TextUtils.equals(message.senderId, TCUser.getId());

        return isMyMessage ? MessageListItemType.Mine : MessageListItemType.Others;
    }

    @Override
    public TCFirebaseChatMessage getMessage() {
        return message;
    }

    @Override
    public long getTimestamp() {
        return message.displayTimestamp();
    }

    @Override
    public String getSenderName() {
        return message.senderDisplayName;
    }
}
