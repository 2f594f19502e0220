/*
 * Wraps a chat message as a sender-name header row; the row kind is always Name, while the time
 * and the sender name come from the message.
 */
package com.pelteza.lolchat.messaging;

import com.pelteza.lolchat.model.TCFirebaseChatMessage;

public class MessageListItemName implements MessageListItem {
    private final TCFirebaseChatMessage message;

    public MessageListItemName(TCFirebaseChatMessage message) {
        this.message = message;
    }

    @Override
    public MessageListItemType getType() {
        return MessageListItemType.Name;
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
