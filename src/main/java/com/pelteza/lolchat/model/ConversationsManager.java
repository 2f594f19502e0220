/*
 * Keeps the user's conversation lists in memory from two Firebase feeds. The room watcher fills a
 * room map, and the message-count listener replaces a count map wholesale. Either feed triggers a
 * full rebuild, which makes one TCConversation per room with that room's count, sorts by last
 * message time with the newest first, and then copies the group rooms into a second list. Both
 * lists are cleared and refilled in place, so callers holding them see the new contents when the
 * manager posts itself on its bus.
 */
package com.pelteza.lolchat.model;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.common.eventbus.EventBus;
import com.pelteza.lolchat.service.FirebaseChatService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's rooms (userRooms/{userId}) with their unread counts, kept live from Firebase. The
 * lists are updated in place, newest last message first, and the manager posts itself on its
 * event bus after every change.
 */
public class ConversationsManager {
    private final String userId;
    private final EventBus eventBus = new EventBus();
    private final List<TCConversation> conversationList = new ArrayList<>();
    private final List<TCConversation> groupConversationList = new ArrayList<>();
    /**
     * Keyed by room id; a null room from the watcher removes the entry, so deleted rooms drop out
     * on the next rebuild.
     */
    private final Map<String, TCFirebaseChatRoom> rooms = new HashMap<>();
    private final Map<String, TCConversation.MessageCount> messageCounts = new HashMap<>();

    public ConversationsManager(String userId) {
        this.userId = userId;
        final FirebaseChatService service = FirebaseChatService.INSTANCE;

        service.watchUserRooms(userId, new FirebaseChatService.IRoomWatcher() {
            @Override
            public void onRoom(String roomId, TCFirebaseChatRoom room) {
                if (room == null) {
                    rooms.remove(roomId);
                } else {
                    rooms.put(roomId, room);
                }
                rebuild();
            }
        });

        service.getMessageCountsRef(userId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first so that counts deleted in Firebase do not linger from the previous
                // snapshot.
                messageCounts.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    messageCounts.put(child.getKey(), child.getValue(TCConversation.MessageCount.class));
                }
                rebuild();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    private void rebuild() {
        conversationList.clear();
        groupConversationList.clear();
        for (TCFirebaseChatRoom room : rooms.values()) {
            // A room with no stored count gets a null messageCount.
            conversationList.add(new TCConversation(room, messageCounts.get(room.roomId)));
        }
        Collections.sort(conversationList, new Comparator<TCConversation>() {
            @Override
            public int compare(TCConversation a, TCConversation b) {
                // The arguments are swapped so the later time sorts first: times 200 and 100 give
                // the order 200, 100. Rooms with no last message count as 0 and go last.
                return Long.compare(lastTime(b.room), lastTime(a.room));
            }
        });
        // Filtering after the sort keeps the group list in the same newest-first order.
        for (TCConversation conversation : conversationList) {
            if (conversation.room.isGroupChat()) {
                groupConversationList.add(conversation);
            }
        }
        eventBus.post(this);
    }

    private static long lastTime(TCFirebaseChatRoom room) {
        // A message the server has not stamped yet reads as now through displayTimestamp, so its
        // room sorts to the top.
        return room.lastChatMessage == null ? 0 : room.lastChatMessage.displayTimestamp();
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public List<TCConversation> getConversationList() {
        return conversationList;
    }

    public List<TCConversation> getGroupConversationList() {
        return groupConversationList;
    }

    /**
     * Sets the user's unread count of a room, e.g. 0 once the user has seen it.
     */
    public void setRoomMessageCount(String roomId, int count) {
        FirebaseChatService.INSTANCE.setRoomMessageCount(userId, roomId, count);
    }
}
