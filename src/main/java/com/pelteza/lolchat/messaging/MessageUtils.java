/*
 * Builds a new outgoing message prefilled with sender and room details, leaving the content fields
 * for the caller to fill in.
 */
package com.pelteza.lolchat.messaging;

import com.pelteza.lolchat.model.TCContact;
import com.pelteza.lolchat.model.TCFirebaseChatMessage;
import com.pelteza.lolchat.model.TCFirebaseChatRoom;
import com.pelteza.lolchat.model.TCUser;

import java.util.UUID;

public class MessageUtils {
    public static TCFirebaseChatMessage buildPartialMessage(TCFirebaseChatRoom room) {
        TCFirebaseChatMessage message = new TCFirebaseChatMessage();

        final TCUser tcUser = TCUser.get();
        TCContact sender;
        if (tcUser != null) {
            sender = tcUser.toContact();
        } else {
            // With no logged-in user, the message goes out under an empty user id and the name
            // "anonymous".
            sender = new TCContact();
            sender.userId = "";
            sender.name = "anonymous";
        }

        // The "r_" prefix plus a random UUID gives the message an id on the client, before any
        // server copy exists, and the state starts as "sending".
        message.uniqueId = "r_" + UUID.randomUUID().toString();
        message.setTimestampToServerValue();
        message.messageState = "sending";
        message.senderId = sender.userId;
        message.senderDisplayName = sender.name;
        message.senderProfileUrl = sender.profileImageUrl;

        message.roomId = room.roomId;
        message.roomType = room.roomType;
        message.roomName = room.roomName;
        message.roomImageUrl = room.roomImageUrl;
        message.roomSound = room.roomSound;

        return message;
    }
}
