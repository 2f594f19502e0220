/*
 * Shape of one message-list row: its kind, its backing message, its display time and its sender
 * name.
 */
package com.pelteza.lolchat.messaging;

import com.pelteza.lolchat.model.TCFirebaseChatMessage;

public interface MessageListItem {

    MessageListItemType getType();
    TCFirebaseChatMessage getMessage();
    long getTimestamp();
    String getSenderName();
}
