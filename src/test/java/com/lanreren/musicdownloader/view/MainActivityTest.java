/*
 * Robolectric tests that fill in MainActivity's video id and file name fields, tap its download
 * button, and inspect the service-start intent the application records. One test checks that the
 * typed values and the app's music folder arrive as extras; the other checks that a video id of
 * only a space starts nothing.
 */
package com.lanreren.musicdownloader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.lanreren.musicdownloader.R;
import com.lanreren.musicdownloader.songdownload.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A fresh activity is built on each call, so the two tests share no UI state; the helper
     * returns null when the click queued no service start.
     */
    private Intent tapDownload(String videoId, String fileName) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.video_id)).setText(videoId);
        ((EditText) activity.findViewById(R.id.file_name)).setText(fileName);
        activity.findViewById(R.id.download).performClick();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void downloadStartsTheServiceWithWhatWasTyped() {
        Intent intent = tapDownload("vid", "My song");
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        assertEquals("vid", intent.getStringExtra(DownloadService.EXTRA_VIDEO_ID));
        assertEquals("My song", intent.getStringExtra(DownloadService.EXTRA_FILE_NAME));
        // The directory extra must match the app-specific external music folder.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath(), intent.getStringExtra(DownloadService.EXTRA_DIRECTORY));
    }

    @Test
    public void anEmptyVideoIdStartsNothing() {
        // A lone space must count as empty, so no service start is recorded.
        assertNull(tapDownload(" ", "My song"));
    }
}
