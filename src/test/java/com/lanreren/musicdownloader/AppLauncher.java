package com.lanreren.musicdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.widget.EditText;

import com.lanreren.musicdownloader.songdownload.DownloadService;
import com.lanreren.musicdownloader.view.MainActivity;
import com.lanreren.musicdownloader.view.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Runs the app under Robolectric, doing the device's part: picks the format in the settings,
 * types the video id and the file name on the launcher screen, taps Download, runs the service
 * that the app started and prints each notification until the download ends. Not a test: run it
 * with -Dtest=AppLauncher -Dvideo=ID -Dname=NAME -Dformat=M4A|MP3|OPUS (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private String last = "";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup()) {
            ListPreference format = (ListPreference) settings.get().findPreference(app.getString(R.string.pref_key_download_format));
            format.setValue(System.getProperty("format", "M4A"));
            System.out.println("settings: " + format.getTitle() + " = " + format.getValue());
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.video_id)).setText(System.getProperty("video", ""));
        ((EditText) main.findViewById(R.id.file_name)).setText(System.getProperty("name", ""));
        main.findViewById(R.id.download).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            System.out.println("no download started");
            return;
        }
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);

        Device.waitUntil(180000, () -> {
            Notification notification = Device.notification();
            String line = notification == null ? "" : "notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + Device.text(notification) + " | progress " + notification.extras.getInt(Notification.EXTRA_PROGRESS);
            if (!line.isEmpty() && !line.equals(last)) {
                System.out.println(line);
            }
            last = line;
            return Device.isFinal(notification);
        });
        for (File file : app.getExternalFilesDir(Environment.DIRECTORY_MUSIC).listFiles()) {
            System.out.println("file: " + file + " (" + file.length() + " bytes)");
        }
    }
}
