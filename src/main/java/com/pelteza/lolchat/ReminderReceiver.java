/*
 * On a reminder broadcast, posts a notification titled with the stream item's name. Tapping it
 * opens the video player for the host part of the intent's data URI, and the notification cancels
 * itself once tapped.
 */
package com.pelteza.lolchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.pelteza.lolchat.pages.LiveStreamsAdapter;

public class ReminderReceiver extends BroadcastReceiver {

    public static final String EXTRA_ITEM = "item";

    @Override
    public void onReceive(Context context, Intent data) {
        // Both the item extra and the intent's data URI are dereferenced without checks, so a
        // broadcast missing either throws NullPointerException.
        LiveStreamsAdapter.Item item = data.getParcelableExtra(EXTRA_ITEM);

        Intent intent = OoyalaVideoPlayerActivity.buildIntent(context, data.getData().getHost());
        Notification noti = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.stream_ic_reminder_set)
                .setContentTitle(item.getName())
                .setContentText("Watch live")
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 means a new reminder replaces any earlier reminder notification still
        // shown.
        notificationManager.notify(0, noti);
    }
}
