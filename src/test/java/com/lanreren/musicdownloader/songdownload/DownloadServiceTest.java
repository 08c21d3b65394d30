package com.lanreren.musicdownloader.songdownload;

import static com.lanreren.musicdownloader.Device.finalNotification;
import static com.lanreren.musicdownloader.Device.text;
import static com.lanreren.musicdownloader.Device.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lanreren.musicdownloader.Device;
import com.lanreren.musicdownloader.R;
import com.lanreren.musicdownloader.connect.AudioConnector;
import com.lanreren.musicdownloader.connect.M4AAudioConnector;
import com.lanreren.musicdownloader.view.CancelDownloadActivity;
import com.lanreren.musicdownloader.view.PlayerActivity;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Each download as the app runs it: DownloadService gets the intent that MainActivity sends, and a
 * MockWebServer stands in for the video site.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    // The decipher function reverses its argument and drops the first character.
    private static final String PLAYER_JS = "var Hq={rv:function(a){a.reverse()},dr:function(a,b){a.splice(0,b)}};\n"
            + "var dc=function(a){a=a.split(\"\");Hq.rv(a);Hq.dr(a,1);return a.join(\"\")};\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer site = new MockWebServer();
    private final Map<String, MockResponse> responses = new HashMap<>();
    private final File folder = new File(app.getFilesDir(), "Music");

    @Before
    public void setUp() throws Exception {
        site.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = responses.get(request.getPath());
                return response == null ? new MockResponse().setResponseCode(404) : response;
            }
        });
        site.start();
        System.setProperty("videosite.url", "http://" + site.getHostName() + ":" + site.getPort());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("videosite.url");
        site.shutdown();
    }

    private void page(String... formats) {
        responses.put("/watch?v=vid", new MockResponse().setBody("<script>var ytInitialPlayerResponse = {\"videoDetails\":"
                + "{\"videoId\":\"vid\",\"title\":\"A title\"},\"streamingData\":{\"adaptiveFormats\":["
                + String.join(",", formats) + "]}};</script><script>ytcfg.set({\"jsUrl\":\"\\/s\\/player.js\"});</script>"));
    }

    private String format(int itag, String body) {
        responses.put("/a" + itag, new MockResponse().setBody(body));
        return "{\"itag\":" + itag + ",\"url\":\"" + site.url("/a" + itag) + "\"}";
    }

    private String ciphered(int itag, String s) throws Exception {
        return "{\"itag\":" + itag + ",\"signatureCipher\":\"s=" + s + "&sp=sig&url="
                + URLEncoder.encode(site.url("/a" + itag).toString(), "UTF-8") + "\"}";
    }

    private ServiceController<DownloadService> download(String downloadFormat, boolean internalPlayer) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_download_format), downloadFormat)
                .putBoolean(app.getString(R.string.pref_key_open_with_internal_player), internalPlayer).commit();
        Intent intent = new Intent(app, DownloadService.class)
                .putExtra(DownloadService.EXTRA_VIDEO_ID, "vid")
                .putExtra(DownloadService.EXTRA_DIRECTORY, folder.getPath())
                .putExtra(DownloadService.EXTRA_FILE_NAME, "song");
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private static Intent contentIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void m4aTakes141Over140AndOpensInThePlayer() throws Exception {
        page(format(140, "stream 140"), format(141, "stream 141"));
        ServiceController<DownloadService> service = download("M4A", true);

        Notification done = finalNotification();
        File file = new File(folder, "song.m4a");
        assertEquals(app.getString(R.string.download_success), text(done));
        assertEquals("stream 141", new String(Files.readAllBytes(file.toPath())));
        waitUntil(5000, () -> shadowOf(service.get()).isStoppedBySelf());

        Intent open = contentIntent(done);
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Uri.fromFile(file), open.getData());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, open.getData()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, open).setup().get();
        assertEquals("song.m4a", ((TextView) player.findViewById(R.id.player_file_name)).getText().toString());
        assertEquals(app.getString(R.string.pause), ((TextView) player.findViewById(R.id.player_play_pause)).getText().toString());
    }

    @Test
    public void completedCallbackGetsTheFinishedFile() throws Exception {
        page(format(141, "stream 141"));
        List<File> completed = new ArrayList<>();
        DownloadTask task = new DownloadTask(app, "vid", folder.getPath(), "song");
        task.setCallbacks(new DownloadTask.DownloadCallbacks() {
            @Override public void onStart() {}
            @Override public void onProgress(int progress, long downloaded, long total) {}
            @Override public void onCompleted(File file) { completed.add(file); }
            @Override public void onError(Exception e) {}
            @Override public void onCancel() {}
        });
        task.start();
        waitUntil(10000, () -> !completed.isEmpty());
        assertEquals(new File(folder, "song.m4a"), completed.get(0));
    }

    @Test
    public void opusTakesTheFirstOfItsOrderDecipheredAndOpensInAChooser() throws Exception {
        responses.put("/s/player.js", new MockResponse().setBody(PLAYER_JS));
        responses.put("/a251?sig=good%2Bsig", new MockResponse().setBody("stream 251"));
        page(format(249, "stream 249"), format(250, "stream 250"), ciphered(251, "gis%2Bdoogx"), format(171, "stream 171"));
        download("OPUS", false);

        Notification done = finalNotification();
        File file = new File(folder, "song.opus");
        assertEquals(app.getString(R.string.download_success), text(done));
        assertEquals("stream 251", new String(Files.readAllBytes(file.toPath())));

        Intent chooser = contentIntent(done);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("audio/ogg", view.getType());
    }

    @Test
    public void mp3ComesThroughTheConversionServiceWithoutItsTags() throws Exception {
        byte[] mp3 = Files.readAllBytes(Paths.get("stubs/media/sampleAudio/sampleAudio.mp3"));
        MockWebServer proxy = new MockWebServer();
        proxy.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(mp3));
            }
        });
        proxy.start();
        System.setProperty("http.proxyHost", proxy.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(proxy.getPort()));
        try {
            download("MP3", false);
            assertEquals(app.getString(R.string.download_success), text(finalNotification()));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.shutdown();
        }
        Tag tag = AudioFileIO.read(new File(folder, "song.mp3")).getTag();
        assertEquals("", tag.getFirst(FieldKey.TITLE) + tag.getFirst(FieldKey.ARTIST) + tag.getFirst(FieldKey.ALBUM));
    }

    @Test
    public void cancelFromTheProgressNotificationStopsTheDownload() throws Exception {
        page(format(141, ""));
        responses.put("/a141", new MockResponse().setBody(new Buffer().write(new byte[100_000])).throttleBody(1024, 100, TimeUnit.MILLISECONDS));
        ServiceController<DownloadService> service = download("M4A", false);
        File temp = new File(folder, "song.m4a.temp");
        waitUntil(10000, () -> temp.length() > 0);

        Robolectric.buildActivity(CancelDownloadActivity.class, contentIntent(Device.notification())).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        assertEquals(app.getString(R.string.download_canceled), text(finalNotification()));
        waitUntil(5000, () -> !temp.exists());
        assertFalse(new File(folder, "song.m4a").exists());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void noSuitableFormatPostsTheFailure() throws Exception {
        page(format(18, "video"));
        download("M4A", false);
        Notification failed = finalNotification();
        assertEquals(app.getString(R.string.download_failed), text(failed));
        assertEquals(null, failed.contentIntent);
    }

    @Test
    public void brokenPlayerScriptReachesOnConnectionErrorOnce() throws Exception {
        responses.put("/s/player.js", new MockResponse().setBody(PLAYER_JS.replace("Hq.dr(a,1)", "Hq.zz(a,1)")));
        page(format(141, "stream 141"), ciphered(140, "x"));
        List<Exception> errors = new ArrayList<>();
        M4AAudioConnector.tryConnectAudio(app, "vid", new AudioConnector.OnConnectionCompleteListener() {
            @Override
            public void onConnectionSuccess(String url) {
                throw new AssertionError(url);
            }

            @Override
            public void onConnectionError(Exception e) {
                errors.add(e);
            }
        });
        waitUntil(10000, () -> !errors.isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("zz"));
    }

    @Test
    public void tasksTakeSafeFreeFileNamesAndSequentialIds() throws Exception {
        folder.mkdirs();
        assertTrue(new File(folder, "a song.m4a").createNewFile());
        DownloadTask first = new DownloadTask(app, "vid", folder.getPath(), "a/ song?");
        DownloadTask second = new DownloadTask(app, "vid", folder.getPath(), "b:\"<>|*");
        assertEquals("a song (1).m4a.temp", first.getTempFile().getName());
        assertEquals("b.m4a.temp", second.getTempFile().getName());
        assertArrayEquals(new int[]{1, 2}, new int[]{first.getId(), second.getId()});
    }

    @Test
    public void downloadingFlagHoldsUntilTheLastOfTwoParallelDownloadsEnds() {
        page();
        List<Boolean> changes = new ArrayList<>();
        DownloadManager manager = new DownloadManager(app);
        manager.setOnDownloadingStatusChangeListener(new DownloadManager.OnDownloadingStatusChangeListener() {
            @Override
            public void onDownloadingStatusChange(boolean downloading) {
                changes.add(downloading);
            }
        });
        manager.download("vid", folder.getPath(), "one");
        manager.download("vid", folder.getPath(), "two");
        manager.cancelDownload(1);
        assertTrue(manager.isDownloading());
        manager.cancelDownload(1);
        manager.cancelDownload(2);
        assertFalse(manager.isDownloading());
        assertEquals(List.of(true, false), changes);
    }
}
