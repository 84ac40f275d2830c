/*
 * Supplies a service's notification through NotificationProvider: a fixed id, and a notification
 * built from string resources whose tap opens the app's launch activity. On Android 8.0 and later,
 * the channel is created during each build before the builder uses its id.
 */
package com.braririo.android.microcoding_air.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.braririo.android.microcoding_air.R;
import com.braririo.lib.net.notification.NotificationProvider;

public class ServiceNotification implements NotificationProvider {

    @Override
    public int getId() {
        // The same constant on every call, so every notification from this provider shares one id.
        return 1094;
    }

    @Override
    public Notification buildNotification(Context context) {
        String title = context.getResources().getString(R.string.service_running);
        String text = context.getResources().getString(R.string.service_message);
        // The same channel id is used for creation and for the builder; changing one without the
        // other would point the notification at a channel that was never created.
        String channelId = "signaling_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // need for android 8.0 (api 26~)
            NotificationChannel mChannel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
        }
        // support library notification builder on the signaling channel
        return new NotificationCompat.Builder(context, channelId).setContentTitle((CharSequence) title).setContentText(text)
                .setSmallIcon(R.drawable.icon_01_garden_coding_normal)
                .setContentIntent(PendingIntent.getActivity(context, 0, createContentIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    private static Intent createContentIntent(Context context) {
        // Relaunches this app's own package with NEW_TASK, needed when starting an activity
        // outside an activity context, and RESET_TASK_IF_NEEDED; the PendingIntent wrapping it
        // uses request code 0.
        return context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }
}
