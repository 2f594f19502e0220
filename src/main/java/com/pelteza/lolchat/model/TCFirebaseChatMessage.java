package com.pelteza.lolchat.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.firebase.client.ServerValue;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A chat message as stored in Firebase under messages/{roomId}/{uniqueId}. messageType is "text"
 * (message holds the text) or "image" (mediaUrl once uploaded, imageWidth and imageHeight).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TCFirebaseChatMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    public String uniqueId;
    public String messageType;
    public String message;
    public String messageState;
    public String mediaUrl;
    public int imageWidth;
    public int imageHeight;

    public String senderId;
    public String senderDisplayName;
    public String senderProfileUrl;

    public String roomId;
    public String roomType;
    public String roomName;
    public String roomImageUrl;
    public String roomSound;

    /**
     * Milliseconds since the epoch as set by the server; ServerValue.TIMESTAMP until then.
     */
    public Object timestamp;

    public void setTimestampToServerValue() {
        timestamp = new HashMap<>(ServerValue.TIMESTAMP);
    }

    /**
     * The server time of the message, or now while the server has not set it yet.
     */
    public long displayTimestamp() {
        return timestamp instanceof Number ? ((Number) timestamp).longValue() : System.currentTimeMillis();
    }
}
