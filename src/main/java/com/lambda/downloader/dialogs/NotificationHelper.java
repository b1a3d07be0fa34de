/*
 * Shows and updates one download progress notification. show must be called first: it fetches the
 * NotificationManager and sets the title and content intent that updateProgress and cancel rely
 * on. The builder is reused, so each update re-applies the same settings and only changes the
 * text; for example, 25 becomes "25% complete".
 */
package com.lambda.downloader.dialogs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationHelper {
    private Context context;
    /**
     * Every instance posts under id 1, so a second helper's notification replaces the first, and
     * cancel removes whichever one is showing.
     */
    private int notificationId = 1;
    private NotificationManager notificationManager;
    private PendingIntent contentIntent;
    private CharSequence contentTitle;
    private android.support.v4.app.NotificationCompat.Builder builder;
    private Notification notification;

    public NotificationHelper (Context context){
        this.context = context;
        builder = new android.support.v4.app.NotificationCompat.Builder(this.context);
    }

    public void cancel(){
        notificationManager.cancel(notificationId);
    }

    public void show(String title){
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        contentTitle = title;
        contentIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

        // Ongoing keeps the notification from being swiped away until cancel, and alert-once stops
        // later updates from sounding again.
        builder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(contentTitle)
                .setContentText("0% complete")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setOnlyAlertOnce(true);

        notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    public void updateProgress(int progress){
        builder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(contentTitle)
                .setContentText(String.valueOf(progress) + "% complete")
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }
}
