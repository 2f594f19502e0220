/*
 * Posts a system notification for a new message in any of the user's rooms. The room watcher hands
 * each non-null room to onRoom, which skips a last message it has already handled in that room. It
 * also filters out messages older than this notifier, the user's own messages, and messages in
 * rooms marked active or muted. notify then builds the notification. A screen showing a room
 * should mark it active with setRoomIsActive while it is on screen, so its messages do not notify.
 */
package com.pelteza.lolchat.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.ConversationDetailActivity;
import com.pelteza.lolchat.GUIUtils;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.service.FirebaseChatService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Watches the last message of each of the user's rooms. A new one from someone else, in a room
 * that is not on screen and not muted by the user, posts a notification (one per room) with the
 * room's name, the message summary and the room's sound; tapping it opens the conversation.
 */
public class MessageNotifier {
    private final Context context;
    private final String userId;
    /**
     * Messages stamped before this instant are only recorded, never notified, so the backlog seen
     * on the first load stays silent.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Room ids currently on screen; filled and emptied only through setRoomIsActive.
     */
    private final Set<String> activeRooms = new HashSet<>();
    /**
     * Maps a room id to the uniqueId of the last message handled there, so repeated room updates
     * with the same last message are skipped.
     */
    private final Map<String, String> lastMessageIds = new HashMap<>();

    public MessageNotifier(Context context, String userId) {
        this.context = context;
        this.userId = userId;
        FirebaseChatService.INSTANCE.watchUserRooms(userId, new FirebaseChatService.IRoomWatcher() {
            @Override
            public void onRoom(String roomId, TCFirebaseChatRoom room) {
                // A deleted room arrives as null and is ignored; its entry in lastMessageIds
                // stays.
                if (room != null) {
                    MessageNotifier.this.onRoom(room);
                }
            }
        });
    }

    public void setRoomIsActive(String roomId, boolean active) {
        if (active) {
            activeRooms.add(roomId);
        } else {
            activeRooms.remove(roomId);
        }
    }

    private void onRoom(TCFirebaseChatRoom room) {
        TCFirebaseChatMessage message = room.lastChatMessage;
        // Only messages stored by the server after start-up count, each once.
        if (message == null || message.uniqueId == null || !(message.timestamp instanceof Number)
                || message.uniqueId.equals(lastMessageIds.get(room.roomId))) {
            return;
        }
        // Recorded before the remaining filters, so a message skipped as old, own, active or muted
        // is not reconsidered on later updates of the room.
        lastMessageIds.put(room.roomId, message.uniqueId);
        if (message.displayTimestamp() < startTime || TextUtils.equals(message.senderId, userId)
                || activeRooms.contains(room.roomId) || room.isMuted(userId)) {
            return;
        }
        notify(room, message);
    }

    private void notify(TCFirebaseChatRoom room, TCFirebaseChatMessage message) {
        String summary = message.message;
        if (TextUtils.isEmpty(summary)) {
            // A text message shows its text. An empty one falls back to the picture summary when
            // the type is "image" and to the generic summary otherwise.
            summary = context.getString("image".equals(message.messageType) ? R.string.summary_picture : R.string.summary_unkown);
        }
        // getSound returns the first stock sound for a name it does not know, including null.
        StockSoundManager.Sound sound = ChatApp.getInstance().getStockSoundManager().getSound(room.roomSound);
        // The room id's hash is both the notification id and the PendingIntent request code. A new
        // message therefore replaces the room's earlier notification, and FLAG_UPDATE_CURRENT
        // refreshes the intent's extras. Two room ids whose hashes collide share one notification.
        int notificationId = room.roomId.hashCode();
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                ConversationDetailActivity.buildIntent(context, room), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_message)
                .setContentTitle(GUIUtils.getDisplayName(room))
                .setContentText(room.isGroupChat() ? message.senderDisplayName + ": " + summary : summary)
                .setSound(sound.getMediaUri(context))
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }
}
