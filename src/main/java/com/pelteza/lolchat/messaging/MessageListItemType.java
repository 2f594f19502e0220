/*
 * Row kinds: time separators, sender names, own messages and others' messages.
 */
package com.pelteza.lolchat.messaging;

public enum MessageListItemType {
    Time,
    Name,
    Mine,
    Others;
}
