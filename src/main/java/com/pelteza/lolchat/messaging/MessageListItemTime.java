/*
 * A time-separator row that carries only a timestamp.
 */
package com.pelteza.lolchat.messaging;

import com.pelteza.lolchat.model.TCFirebaseChatMessage;

public class MessageListItemTime implements MessageListItem {

    private final long timestamp;

    public MessageListItemTime(long timestamp) {

        this.timestamp = timestamp;
    }

    @Override
    public MessageListItemType getType() {
        return MessageListItemType.Time;
    }

    @Override
    public TCFirebaseChatMessage getMessage() {
        // No message backs this row, so callers must check for null before they use the message or
        // the sender name.
        return null;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getSenderName() {
        return null;
    }

}
