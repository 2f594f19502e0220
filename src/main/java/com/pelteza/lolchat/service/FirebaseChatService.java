package com.pelteza.lolchat.service;

import android.util.Log;

import bolts.Task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.firebase.client.ValueEventListener;
import com.firebase.security.token.TokenGenerator;
import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.model.TCContact;
import com.pelteza.lolchat.model.TCFirebaseChatMessage;
import com.pelteza.lolchat.model.TCFirebaseChatRoom;
import com.pelteza.lolchat.model.TCFirebaseUser;
import com.pelteza.lolchat.model.TCUser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The chat data in Firebase, at the URL of the firebase_url setting:
 * users/{userId} the users; rooms/{roomId} the rooms with their members and last message;
 * userRooms/{userId}/{roomId} = true the rooms in a user's chat list; messages/{roomId}/{uniqueId}
 * the messages; messageCounts/{userId}/{roomId}/count a user's unread messages in a room.
 * A public (stream) room has only its messages.
 */
public enum FirebaseChatService {
    INSTANCE;

    private static final String TAG = FirebaseChatService.class.getSimpleName();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public Firebase getRoot() {
        return new Firebase(ChatApp.getInstance().getString(R.string.firebase_url));
    }

    public Firebase getRoomRef(String roomId) {
        return getRoot().child("rooms").child(roomId);
    }

    public Firebase getUserRoomsRef(String userId) {
        return getRoot().child("userRooms").child(userId);
    }

    /**
     * Told of each of the user's rooms on every change; the room is null once it is gone or left.
     */
    public interface IRoomWatcher {
        void onRoom(String roomId, TCFirebaseChatRoom room);
    }

    /**
     * Follows userRooms/{userId} and, for each room in it, rooms/{roomId}.
     */
    public void watchUserRooms(String userId, final IRoomWatcher watcher) {
        final Map<String, ValueEventListener> roomListeners = new HashMap<>();
        getUserRoomsRef(userId).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                final String roomId = dataSnapshot.getKey();
                if (roomListeners.containsKey(roomId)) {
                    return;
                }
                ValueEventListener listener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot roomSnapshot) {
                        TCFirebaseChatRoom room = roomSnapshot.getValue(TCFirebaseChatRoom.class);
                        watcher.onRoom(roomId, room == null || room.roomType == null ? null : room);
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                    }
                };
                roomListeners.put(roomId, listener);
                getRoomRef(roomId).addValueEventListener(listener);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                String roomId = dataSnapshot.getKey();
                ValueEventListener listener = roomListeners.remove(roomId);
                if (listener != null) {
                    getRoomRef(roomId).removeEventListener(listener);
                }
                watcher.onRoom(roomId, null);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
            }
        });
    }

    public Firebase getMessagesRef(String roomId) {
        return getRoot().child("messages").child(roomId);
    }

    public Firebase getMessageCountsRef(String userId) {
        return getRoot().child("messageCounts").child(userId);
    }

    /**
     * Signs the connection in as the current Parse user with a custom token made with the
     * firebase_secret setting. Nothing waits for it; without a user it does nothing.
     */
    public void authenticate() {
        final String userId = TCUser.getId();
        if (userId == null) {
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("uid", userId);
        String token = new TokenGenerator(ChatApp.getInstance().getString(R.string.firebase_secret)).createToken(payload);
        getRoot().authWithCustomToken(token, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                Log.e(TAG, "authentication failed: " + firebaseError);
            }
        });
    }

    public Task<Void> saveUserToFirebase(TCFirebaseUser user) {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        getRoot().child("users").child(user.userId).setValue(user, completer(tcs, null));
        return tcs.getTask();
    }

    /**
     * The one-to-one room of the current user and the contact (its id is made of both ids), made
     * when there is none. Both are put (back) in it and in each other's chat lists.
     */
    public Task<TCFirebaseChatRoom> createChatRoomWithPeer(final TCContact contact) {
        final Task<TCFirebaseChatRoom>.TaskCompletionSource tcs = Task.create();
        final TCUser me = TCUser.get();
        final String myId = me.getObjectId();
        final String roomId = myId.compareTo(contact.userId) < 0 ? myId + "_" + contact.userId : contact.userId + "_" + myId;
        getRoomRef(roomId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                TCFirebaseChatRoom room = dataSnapshot.getValue(TCFirebaseChatRoom.class);
                if (room == null) {
                    room = new TCFirebaseChatRoom(roomId, null, null, null, "Default", TCFirebaseChatRoom.TYPE_PRIVATE,
                            new HashMap<String, String>(), null, null);
                }
                room.roomMembers.put(myId, me.getFullName());
                room.roomMembers.put(contact.userId, contact.name);
                Map<String, Object> updates = new HashMap<>();
                putRoom(updates, room);
                updates.put("userRooms/" + myId + "/" + roomId, true);
                updates.put("userRooms/" + contact.userId + "/" + roomId, true);
                getRoot().updateChildren(updates, completer(tcs, room));
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                tcs.setError(firebaseError.toException());
            }
        });
        return tcs.getTask();
    }

    /**
     * A new group room with the current user as admin and the given members (id to name) plus the
     * current user, in every member's chat list.
     */
    public Task<TCFirebaseChatRoom> createGroupChatRoom(HashMap<String, String> members) {
        final Task<TCFirebaseChatRoom>.TaskCompletionSource tcs = Task.create();
        TCUser me = TCUser.get();
        HashMap<String, String> roomMembers = new HashMap<>(members);
        roomMembers.put(me.getObjectId(), me.getFullName());
        String roomId = getRoot().child("rooms").push().getKey();
        TCFirebaseChatRoom room = new TCFirebaseChatRoom(roomId, null, null, null, "Default", TCFirebaseChatRoom.TYPE_GROUP,
                roomMembers, me.getObjectId(), null);
        Map<String, Object> updates = new HashMap<>();
        putRoom(updates, room);
        for (String memberId : roomMembers.keySet()) {
            updates.put("userRooms/" + memberId + "/" + roomId, true);
        }
        getRoot().updateChildren(updates, completer(tcs, room));
        return tcs.getTask();
    }

    /**
     * Saves the changed settings and members of a room; members no longer in it lose it from
     * their chat lists, new ones get it.
     */
    public Task<Void> updateChatRoom(TCFirebaseChatRoom oldRoom, TCFirebaseChatRoom newRoom) {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        Map<String, Object> updates = new HashMap<>();
        putRoom(updates, newRoom);
        for (String memberId : oldRoom.roomMembers.keySet()) {
            if (!newRoom.roomMembers.containsKey(memberId)) {
                updates.put("userRooms/" + memberId + "/" + newRoom.roomId, null);
                updates.put("messageCounts/" + memberId + "/" + newRoom.roomId, null);
            }
        }
        for (String memberId : newRoom.roomMembers.keySet()) {
            updates.put("userRooms/" + memberId + "/" + newRoom.roomId, true);
        }
        getRoot().updateChildren(updates, completer(tcs, null));
        return tcs.getTask();
    }

    /**
     * Removes the room, its messages and its unread counts for every member.
     */
    public Task<Void> deleteRoom(String myUserId, String roomId, TCFirebaseChatRoom room) {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        Set<String> memberIds = new HashSet<>(room.roomMembers.keySet());
        memberIds.add(myUserId);
        Map<String, Object> updates = new HashMap<>();
        updates.put("rooms/" + roomId, null);
        updates.put("messages/" + roomId, null);
        for (String memberId : memberIds) {
            updates.put("userRooms/" + memberId + "/" + roomId, null);
            updates.put("messageCounts/" + memberId + "/" + roomId, null);
        }
        getRoot().updateChildren(updates, completer(tcs, null));
        return tcs.getTask();
    }

    /**
     * Leaves a room: it goes from the user's chat list. A group room also loses the user as a
     * member; a one-to-one room keeps both, so a new message brings it back.
     */
    public Task<Void> unsubscribeFromRoom(final String myUserId, final String roomId) {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        getRoomRef(roomId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                TCFirebaseChatRoom room = dataSnapshot.getValue(TCFirebaseChatRoom.class);
                Map<String, Object> updates = new HashMap<>();
                updates.put("userRooms/" + myUserId + "/" + roomId, null);
                updates.put("messageCounts/" + myUserId + "/" + roomId, null);
                if (room != null && room.isGroupChat()) {
                    updates.put("rooms/" + roomId + "/roomMembers/" + myUserId, null);
                    updates.put("rooms/" + roomId + "/roomMutedMembers/" + myUserId, null);
                }
                getRoot().updateChildren(updates, completer(tcs, null));
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                tcs.setError(firebaseError.toException());
            }
        });
        return tcs.getTask();
    }

    /**
     * Saves the room's settings, members and mutes (not its last message).
     */
    public Task<Void> saveRoom(TCFirebaseChatRoom room) {
        final Task<Void>.TaskCompletionSource tcs = Task.create();
        Map<String, Object> updates = new HashMap<>();
        putRoom(updates, room);
        getRoot().updateChildren(updates, completer(tcs, null));
        return tcs.getTask();
    }

    /**
     * Stores a message under its uniqueId. Unless the room is public, it becomes the room's last
     * message, the room goes (back) in every member's chat list, and the other members' unread
     * counts go up by one.
     */
    public void sendMessage(TCFirebaseChatRoom room, TCFirebaseChatMessage message, boolean isPublic) {
        getMessagesRef(room.roomId).child(message.uniqueId).setValue(message, logger("send message"));
        if (isPublic) {
            return;
        }
        Map<String, Object> updates = new HashMap<>();
        updates.put("rooms/" + room.roomId + "/lastChatMessage", toMap(message));
        for (String memberId : room.roomMembers.keySet()) {
            updates.put("userRooms/" + memberId + "/" + room.roomId, true);
        }
        getRoot().updateChildren(updates, logger("update room of message"));
        for (String memberId : room.roomMembers.keySet()) {
            if (!memberId.equals(message.senderId)) {
                getMessageCountsRef(memberId).child(room.roomId).child("count").runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        Object count = mutableData.getValue();
                        mutableData.setValue(count instanceof Number ? ((Number) count).longValue() + 1 : 1);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot dataSnapshot) {
                        if (firebaseError != null) {
                            Log.e(TAG, "unread count: " + firebaseError);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the URL of an uploaded image message.
     */
    public void setMessageMediaUrl(String roomId, String uniqueId, String url) {
        getMessagesRef(roomId).child(uniqueId).child("mediaUrl").setValue(url, logger("set media url"));
    }

    public void setRoomMessageCount(String userId, String roomId, int count) {
        getMessageCountsRef(userId).child(roomId).child("count").setValue(count, logger("set message count"));
    }

    /**
     * Adds the paths of the room's stored fields (all but its last message) to a multi-path update.
     */
    private static void putRoom(Map<String, Object> updates, TCFirebaseChatRoom room) {
        String prefix = "rooms/" + room.roomId + "/";
        updates.put(prefix + "roomId", room.roomId);
        updates.put(prefix + "roomName", room.roomName);
        updates.put(prefix + "roomImageUrl", room.roomImageUrl);
        updates.put(prefix + "roomSound", room.roomSound);
        updates.put(prefix + "roomType", room.roomType);
        updates.put(prefix + "roomAdminId", room.roomAdminId);
        updates.put(prefix + "roomMembers", new HashMap<String, Object>(room.roomMembers));
        updates.put(prefix + "roomMutedMembers", room.roomMutedMembers == null ? null : new HashMap<String, Object>(room.roomMutedMembers));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Object value) {
        return MAPPER.convertValue(value, Map.class);
    }

    private static <T> Firebase.CompletionListener completer(final Task<T>.TaskCompletionSource tcs, final T result) {
        return new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    tcs.setError(firebaseError.toException());
                } else {
                    tcs.setResult(result);
                }
            }
        };
    }

    private static Firebase.CompletionListener logger(final String what) {
        return new Firebase.CompletionListener() {
            @Override
            public void onComplete(FirebaseError firebaseError, Firebase firebase) {
                if (firebaseError != null) {
                    Log.e(TAG, what + ": " + firebaseError);
                }
            }
        };
    }
}
