package com.pelteza.lolchat.model;

/**
 * One of the user's rooms with the user's unread message count for it.
 */
public class TCConversation {

    /**
     * Stored in Firebase under messageCounts/{userId}/{roomId}.
     */
    public static class MessageCount {
        public int count;
    }

    public TCFirebaseChatRoom room;
    public MessageCount messageCount;

    public TCConversation(TCFirebaseChatRoom room, MessageCount messageCount) {
        this.room = room;
        this.messageCount = messageCount;
    }
}
