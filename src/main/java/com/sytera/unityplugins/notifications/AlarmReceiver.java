/*
 * Each received alarm builds one notification on a single app channel, titled and worded from the
 * intent's extras. It always uses the same notification id, so a new alarm replaces the one still
 * showing instead of adding another.
 */
package com.sytera.unityplugins.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Receives the alarms set by NotificationManager.startNotification and posts a notification from
 * the "title" and "message" extras.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * The channel id and notification id are fixed, so every alarm shares one channel and one slot
     * in the shade.
     */
    private static final String CHANNEL_ID = "NotificationManager";
    private static final int NOTIFICATION_ID = 192834;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;
        // From Android 8.0 (O), a notification must name a channel, so the channel is created
        // before the builder refers to it. Older versions have no channel API and use the plain
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", android.app.NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }

        builder.setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                .setAutoCancel(true);

        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
