package com.lambda.downloader.dialogs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Each helper posts under the fixed id 1, so concurrent helpers replace each other's notification.
 */
public class NotificationHelper {
    private Context context;
    private int notificationId = 1;
    private NotificationManager notificationManager;
    private PendingIntent contentIntent;
    private CharSequence contentTitle;
    private android.support.v4.app.z.c builder;
    private Notification notification;

    public NotificationHelper (Context context){
        this.context = context;
        builder = new android.support.v4.app.z.c(this.context);
    }

    /**
     * notificationManager is set only in show(), so calling cancel() before show() throws
     * NullPointerException. DownloadTask calls show in onPreExecute, which keeps that order.
     */
    public void cancel(){
        notificationManager.cancel(notificationId);
    }

    public void show(String title){
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        contentTitle = title;
        contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);

        builder
                .a(android.R.drawable.stat_sys_download)
                .a(contentTitle)
                .b("0% complete")
                .a(contentIntent)
                .b(true)
                .a(System.currentTimeMillis())
                .a(true);

        notification = builder.a();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Reposts under the same id with new percent text, replacing the previous notification. show()
     * must have run first.
     */
    public void updateProgress(int progress){
        builder
                .a(android.R.drawable.stat_sys_download)
                .a(contentTitle)
                .b(String.valueOf(progress) + "% complete")
                .a(contentIntent)
                .a(System.currentTimeMillis())
                .b(true)
                .a(true);
        notification = builder.a();
        notificationManager.notify(notificationId, notification);
    }
}
