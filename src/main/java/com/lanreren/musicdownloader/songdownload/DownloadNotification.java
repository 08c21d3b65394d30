package com.lanreren.musicdownloader.songdownload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanreren.musicdownloader.R;

/**
 * The notification of one download, posted under the download's id.
 */
public class DownloadNotification {

    private static final String CHANNEL_ID = "downloads";

    private final Context context;
    private final int id;
    private final NotificationManager notificationManager;

    public DownloadNotification(Context context, int id) {
        this.context = context;
        this.id = id;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * An ongoing notification with a progress bar out of 100; tapping it opens the intent.
     */
    public void notifyProgress(String title, String text, int progress, boolean indeterminate, Intent intent) {
        Notification.Builder builder = builder(title, text, intent, android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, indeterminate);
        notificationManager.notify(id, builder.build());
    }

    /**
     * A final notification, with an optional sub text; tapping it opens the intent, or nothing when
     * the intent is null.
     */
    public void notify(String title, String text, String subText, Intent intent) {
        Notification.Builder builder = builder(title, text, intent, android.R.drawable.stat_sys_download_done)
                .setSubText(subText)
                .setAutoCancel(true);
        notificationManager.notify(id, builder.build());
    }

    public void cancel() {
        notificationManager.cancel(id);
    }

    private Notification.Builder builder(String title, String text, Intent intent, int icon) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(text);
        if (intent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }
}
