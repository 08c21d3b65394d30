package com.lanreren.musicdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The device's part around the app, for the tests and AppLauncher: runs the main thread's queue
 * while waiting, and reads the notification that the app posts.
 */
public class Device {

    public static void waitUntil(long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The newest notification posted, or null when none is shown. */
    public static Notification notification() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public static boolean isFinal(Notification notification) {
        return notification != null && (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0;
    }

    public static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    public static Notification finalNotification() throws Exception {
        waitUntil(30000, () -> isFinal(notification()));
        return notification();
    }
}
