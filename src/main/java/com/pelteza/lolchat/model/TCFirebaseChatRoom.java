/*
 * A Firebase room record mapped by Jackson, with unknown stored fields ignored on read. The public
 * field names are the stored keys, so renaming one changes what is read and written. The helpers
 * derive group status from roomType and keep the mute map, creating that map on the first mute.
 */
package com.pelteza.lolchat.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A chat room as stored in Firebase under rooms/{roomId}. roomType is "group", "private"
 * (one-to-one) or "public" (a stream's room, which is never stored).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TCFirebaseChatRoom implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String TYPE_GROUP = "group";
    public static final String TYPE_PRIVATE = "private";

    public String roomId;
    /**
     * Ids of the members who muted the room.
     */
    public HashMap<String, Boolean> roomMutedMembers;
    public String roomName;
    public String roomImageUrl;
    public String roomSound;
    public String roomType;
    /**
     * Member id to display name.
     */
    public HashMap<String, String> roomMembers;
    public String roomAdminId;
    public TCFirebaseChatMessage lastChatMessage;

    /**
     * Jackson builds the room with this no-argument constructor. It starts with an empty member
     * map, while roomMutedMembers stays null until setMuted.
     */
    public TCFirebaseChatRoom() {
        roomMembers = new HashMap<>();
    }

    public TCFirebaseChatRoom(String roomId, HashMap<String, Boolean> roomMutedMembers, String roomName, String roomImageUrl,
                              String roomSound, String roomType, HashMap<String, String> roomMembers, String roomAdminId,
                              TCFirebaseChatMessage lastChatMessage) {
        this.roomId = roomId;
        this.roomMutedMembers = roomMutedMembers;
        this.roomName = roomName;
        this.roomImageUrl = roomImageUrl;
        this.roomSound = roomSound;
        this.roomType = roomType;
        this.roomMembers = roomMembers;
        this.roomAdminId = roomAdminId;
        this.lastChatMessage = lastChatMessage;
    }

    public boolean isGroupChat() {
        // The constant comes first, so a null roomType gives false.
        return TYPE_GROUP.equals(roomType);
    }

    public boolean isMuted(String userId) {
        // Only an explicit true counts; a missing map, a missing entry or false all mean not
        // muted.
        return roomMutedMembers != null && Boolean.TRUE.equals(roomMutedMembers.get(userId));
    }

    /**
     * Changes only this object; nothing here writes it to Firebase.
     */
    public void setMuted(String userId, boolean muted) {
        if (roomMutedMembers == null) {
            roomMutedMembers = new HashMap<>();
        }
        if (muted) {
            roomMutedMembers.put(userId, true);
        } else {
            // Unmuting removes the entry instead of storing false.
            roomMutedMembers.remove(userId);
        }
    }
}
