package com.pelteza.lolchat.model;

import android.text.TextUtils;

import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.common.eventbus.EventBus;
import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.messaging.MessageUtils;
import com.pelteza.lolchat.service.FirebaseChatService;
import com.pelteza.lolchat.util.image.ImageFetchFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one room (messages/{roomId}, ordered by timestamp): the latest page is kept live,
 * older pages are added by loadPrevious. Posts an Event on its event bus after every change.
 */
public class ConversationMessageManager {
    public static final int PAGE_SIZE = 20;

    public enum EventType { NewMessage, OldMessage }

    public static class Event {
        public final EventType eventType;
        /**
         * How many messages the change added.
         */
        public final int messageCount;

        public Event(EventType eventType, int messageCount) {
            this.eventType = eventType;
            this.messageCount = messageCount;
        }
    }

    private final String roomId;
    private final boolean isPublic;
    private final EventBus eventBus = new EventBus();
    private final List<TCFirebaseChatMessage> messageList = new ArrayList<>();
    private boolean loadingPrevious;
    private boolean allPreviousLoaded;

    public ConversationMessageManager(String roomId, boolean isPublic) {
        this.roomId = roomId;
        this.isPublic = isPublic;
        FirebaseChatService.INSTANCE.getMessagesRef(roomId).orderByChild("timestamp").limitToLast(PAGE_SIZE)
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                        int added = put(dataSnapshot.getValue(TCFirebaseChatMessage.class)) ? 1 : 0;
                        eventBus.post(new Event(EventType.NewMessage, added));
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                        put(dataSnapshot.getValue(TCFirebaseChatMessage.class));
                        eventBus.post(new Event(EventType.NewMessage, 0));
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        // Messages leave the live page when newer ones arrive; they stay in the list.
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                    }
                });
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Oldest first.
     */
    public List<TCFirebaseChatMessage> getMessageList() {
        return messageList;
    }

    /**
     * Loads the page of messages before the oldest one shown; posts OldMessage with how many were
     * added.
     */
    public void loadPrevious() {
        if (loadingPrevious || allPreviousLoaded || messageList.isEmpty()) {
            return;
        }
        loadingPrevious = true;
        TCFirebaseChatMessage oldest = messageList.get(0);
        FirebaseChatService.INSTANCE.getMessagesRef(roomId).orderByChild("timestamp")
                .endAt(oldest.displayTimestamp(), oldest.uniqueId).limitToLast(PAGE_SIZE + 1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        loadingPrevious = false;
                        int added = 0;
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            if (put(child.getValue(TCFirebaseChatMessage.class))) {
                                added++;
                            }
                        }
                        allPreviousLoaded = added == 0;
                        eventBus.post(new Event(EventType.OldMessage, added));
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        loadingPrevious = false;
                    }
                });
    }

    public void sendTextMessage(TCFirebaseChatRoom room, String text) {
        TCFirebaseChatMessage message = MessageUtils.buildPartialMessage(room);
        message.messageType = "text";
        message.message = text;
        FirebaseChatService.INSTANCE.sendMessage(room, message, isPublic);
    }

    /**
     * The picture is uploaded through the PendingMessageManager, which sets the message's mediaUrl
     * when done; until then the message shows the local file.
     */
    public void sendImageMessage(TCFirebaseChatRoom room, ImageFetchFragment.ImageResult imageResult) {
        if (imageResult == null) {
            return;
        }
        TCFirebaseChatMessage message = MessageUtils.buildPartialMessage(room);
        message.messageType = "image";
        message.imageWidth = imageResult.width;
        message.imageHeight = imageResult.height;
        ChatApp.getInstance().getPendingMessageManager().uploadMessageImage(room.roomId, message, imageResult.file);
        FirebaseChatService.INSTANCE.sendMessage(room, message, isPublic);
    }

    /**
     * Replaces the message with the same uniqueId or inserts it in timestamp order; true when it
     * was new.
     */
    private boolean put(TCFirebaseChatMessage message) {
        if (message == null || message.uniqueId == null) {
            return false;
        }
        for (int i = 0; i < messageList.size(); i++) {
            if (TextUtils.equals(messageList.get(i).uniqueId, message.uniqueId)) {
                messageList.remove(i);
                insertSorted(message);
                return false;
            }
        }
        insertSorted(message);
        return true;
    }

    private void insertSorted(TCFirebaseChatMessage message) {
        int i = messageList.size();
        while (i > 0 && isAfter(messageList.get(i - 1), message)) {
            i--;
        }
        messageList.add(i, message);
    }

    private static boolean isAfter(TCFirebaseChatMessage a, TCFirebaseChatMessage b) {
        long ta = a.displayTimestamp();
        long tb = b.displayTimestamp();
        return ta > tb || (ta == tb && a.uniqueId.compareTo(b.uniqueId) > 0);
    }
}
