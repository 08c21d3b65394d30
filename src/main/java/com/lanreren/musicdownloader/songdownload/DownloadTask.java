/*
 * Downloads one audio track to a file chosen at construction, in the format set in shared
 * preferences. start marks the task ongoing, shows a progress notification and asks the connector
 * for that format for a stream URL. On success tryDownload fetches it with OkHttp on a new thread
 * into a temp file beside the final one, while a repeating task pushes progress to the callbacks
 * and notification. A finished transfer is renamed to the final name, with MP3 tags stripped;
 * failed or canceled transfers delete the temp file. The status field, shared by the download
 * thread, the connector listener and cancel, decides which outcome is reported.
 */
package com.lanreren.musicdownloader.songdownload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.lanreren.musicdownloader.R;
import com.lanreren.musicdownloader.connect.AudioConnector;
import com.lanreren.musicdownloader.connect.M4AAudioConnector;
import com.lanreren.musicdownloader.connect.MP3AudioConnector;
import com.lanreren.musicdownloader.connect.OPUSAudioConnector;
import com.lanreren.musicdownloader.song_android_util.FileUtil;
import com.lanreren.musicdownloader.song_android_util.IntentUtil;
import com.lanreren.musicdownloader.song_android_util.Util;
import com.lanreren.musicdownloader.song_android_util.classes.DelayTask;
import com.lanreren.musicdownloader.song_android_util.classes.RepeatTask;
import com.lanreren.musicdownloader.song_android_util.classes.ToastCompat;
import com.lanreren.musicdownloader.view.CancelDownloadActivity;
import com.lanreren.musicdownloader.view.PlayerActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

public class DownloadTask {

    /**
     * These are only compared for equality, so the numbers carry no order. A task moves from
     * CREATED to ONGOING in start, then to COMPLETED, ERROR or CANCEL.
     */
    public static final int STATUS_CREATED = 4;
    public static final int STATUS_ONGOING = 1;
    public static final int STATUS_CANCEL = 3;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_COMPLETED = 5;

    interface DownloadCallbacks {
        void onStart();

        void onProgress(int progress, long downloaded, long total);

        void onCompleted(File file);

        void onError(Exception e);

        void onCancel();
    }

    private DownloadCallbacks callbacks;
    private int id;
    private int status;
    private Context context;
    private DownloadNotification downloadNotification;
    private String audioId;
    private SharedPreferences preferences;
    private String downloadFormat;
    private String ext;
    private RepeatTask progressUpdater;
    private File tempFile;
    private File finalFile;
    /**
     * downloaded, progress and total are written by the download thread and read by
     * progressUpdater's runnable on each tick; tryDownload resets them before a transfer.
     */
    private long downloaded;
    private int progress;
    private long total;
    private String url;

    public DownloadTask(Context context, String audioId, String audioFolderPath, String fileName) {
        this.context = context;

        this.audioId = audioId;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The format falls back to M4A when unset; the same string later picks the connector in
        // start and decides whether MP3 tags are stripped.
        downloadFormat = preferences.getString(context.getString(R.string.pref_key_download_format), "M4A");
        if (downloadFormat.equals("M4A"))
            ext = "m4a";
        else if (downloadFormat.equals("MP3"))
            ext = "mp3";
        else if (downloadFormat.equals("OPUS"))
            ext = "opus";

        fileName = FileUtil.parseToFilename(fileName);

        // The temp file is the final name plus .temp in the same folder, so song.m4a downloads
        // into song.m4a.temp and the rename stays in one directory. A leftover temp file of that
        // name is deleted first.
        finalFile = FileUtil.getNotExistFile(new File(audioFolderPath, fileName + "." + ext));
        String folderPath = finalFile.getParent();
        String finalFileName = finalFile.getName();
        tempFile = new File(folderPath, finalFileName + ".temp");

        tempFile.delete();

        // It ticks repeatedly but reports only while ONGOING, so a tick after cancel, error or
        // completion is dropped; inputStreamToFile starts it and each ending path cancels it.
        progressUpdater = new RepeatTask(new Runnable() {
            @Override
            public void run() {
                if (status == STATUS_ONGOING)
                    onProgress(progress, downloaded, total);
            }
        }, 0, 1000);

        // The id also keys the notification, the cancel intent and the manager's map.
        id = generateDownloadId(context);

        status = STATUS_CREATED;
    }

    public void start() {
        // onStart runs before connecting so the status is already ONGOING when the connector
        // answers; the listener ignores any answer once a cancel or error has changed it.
        onStart();

        AudioConnector.OnConnectionCompleteListener onConnectionCompleteListener = new AudioConnector.OnConnectionCompleteListener() {
            @Override
            public void onConnectionSuccess(String streamURL) {
                if (status == STATUS_ONGOING) {
                    url = streamURL;
                    tryDownload();
                }
            }

            @Override
            public void onConnectionError(Exception e) {
                if (status == STATUS_ONGOING) {
                    onError(e);

                    // A connection error whose message mentions WebView also shows a toast and
                    // calls IntentUtil.intentGooglePlay with the WebView package name string.
                    if (e.getMessage() != null && e.getMessage().contains("WebView")) {
                        ToastCompat.showText(context.getApplicationContext(), context.getString(R.string.webview_not_found_error), Toast.LENGTH_LONG);

                        IntentUtil.intentGooglePlay(context.getApplicationContext(), context.getString(R.string.webview_package_name));
                    }
                }
            }
        };

        if (downloadFormat.equals("M4A")) {
            M4AAudioConnector.tryConnectAudio(context, audioId, onConnectionCompleteListener);
        } else if (downloadFormat.equals("MP3")) {
            MP3AudioConnector.tryConnectAudio(context, audioId, onConnectionCompleteListener);
        } else if (downloadFormat.equals("OPUS")) {
            OPUSAudioConnector.tryConnectAudio(context, audioId, onConnectionCompleteListener);
        }
    }

    private void tryDownload() {
        File parentFile = finalFile.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        downloaded = 0;
        total = 0;
        progress = 0;

        // The Connection: close header asks the server not to keep the connection open after this
        // one transfer.
        Request request = new Request.Builder().url(url).addHeader("Connection", "close").build();

        // Connecting times out after 10 s and a read after 30 s without data; the response cache
        // is off.
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .cache(null)
                .retryOnConnectionFailure(true)
                .build();

        // execute blocks, so the whole transfer runs on its own thread, and every outcome of it is
        // reported from here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response response = null;
                try {
                    response = client.newCall(request).execute();

                    // A non-2xx code or a null body is thrown to the outer catch and reported like
                    // a network failure.
                    if (response.isSuccessful()) {
                        if (response.body() == null) {
                            throw new Exception("response_error");
                        }

                        // OkHttp returns -1 when the length is unknown; onProgress then shows an
                        // indeterminate bar.
                        total = response.body().contentLength();
                        try {
                            inputStreamToFile(response.body().byteStream(), tempFile);

                            response.close();

                            onComplete();
                        } catch (Exception e) {
                            // A failure while writing closes the response and deletes the partial
                            // temp file. If the failure is the cancel check, onCancel has already
                            // reported, so onError is skipped; only I/O errors also get a toast.
                            response.close();
                            tempFile.delete();

                            if (status != STATUS_CANCEL) {
                                if (e instanceof IOException) {
                                    ToastCompat.showText(context.getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
                                }
                                onError(e);
                            }
                        }
                    } else {
                        throw new Exception("unexpected_code_" + response);
                    }
                } catch (Exception e) {
                    // Reached for failed calls, bad codes and a null body; the inner catch does
                    // not rethrow, so no error is reported twice.
                    if (response != null)
                        response.close();

                    if (status != STATUS_CANCEL) {
                        if (e instanceof IOException) {
                            ToastCompat.showText(context.getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
                        }
                        onError(e);
                    }
                }
            }
        }).start();
    }

    private void inputStreamToFile(InputStream inputStream, File file) throws Exception {
        BufferedInputStream inStream = new BufferedInputStream(inputStream);
        // Closed however the loop ends, so a cancel or a failed read leaves no open descriptor.
        try (FileOutputStream outStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            progressUpdater.start();
            // Reads until the stream returns -1. Each chunk first checks that the temp file still
            // exists and that the task isn't canceled, so an outside delete or a cancel stops the
            // loop within one 1024-byte chunk.
            while ((bytesRead = inStream.read(buffer, 0, buffer.length)) >= 0) {
                if (!file.exists()) {
                    throw new Exception("file_has_been_deleted");
                }

                if (status == STATUS_CANCEL) {
                    throw new Exception("download_task_canceled");
                }

                outStream.write(buffer, 0, bytesRead);

                downloaded += bytesRead;

                // The float cast avoids long division, which would give 0 until the end: 1,250,000
                // of 5,000,000 bytes gives 0.25 × 100 = 25. With an unknown total of -1 the value
                // is negative, but onProgress then ignores it.
                progress = (int) (downloaded / (float) total * 100);
            }

            // An empty body is treated as a failure, so no empty file is kept.
            if (downloaded == 0)
                throw new Exception("0_bytes_written_in_the_file");

            outStream.flush();
        }
    }

    private void onStart() {
        status = STATUS_ONGOING;

        // The notification is created here, and onProgress, onComplete, onCancel and onError all
        // use it, so they depend on start having run.
        downloadNotification = new DownloadNotification(context, id);

        if (callbacks != null) {
            callbacks.onStart();
        }

        // The notification carries an intent to CancelDownloadActivity with the file name and this
        // task's id.
        downloadNotification.notifyProgress(finalFile.getName(), context.getString(R.string.starting_download), 0, true, progressIntent(finalFile.getName(), id));
    }

    private void onProgress(int progress, long downloaded, long total) {
        if (callbacks != null) {
            callbacks.onProgress(progress, downloaded, total);
        }

        // With a known size the bar is determinate and the text is the two sizes from
        // Util.bytesToString joined by a slash; otherwise the bar is indeterminate and shows only
        // the bytes so far.
        if (total > 0) {
            String downloadedStr = Util.bytesToString(downloaded, false);
            String totalStr = Util.bytesToString(total, false);

            downloadNotification.notifyProgress(finalFile.getName(), downloadedStr + "/" + totalStr, progress, false, progressIntent(finalFile.getName(), id));
        } else {
            downloadNotification.notifyProgress(finalFile.getName(), Util.bytesToString(downloaded, false), 0, true, progressIntent(finalFile.getName(), id));
        }
    }

    private void onComplete() {
        progressUpdater.cancel();

        // A cancel that came after the last chunk wins: the temp file is discarded, as on any
        // cancel. The check and the status change are one step, so cancel() can't fall between.
        synchronized (this) {
            if (status == STATUS_CANCEL) {
                tempFile.delete();
                return;
            }
            status = STATUS_COMPLETED;
        }

        tempFile.renameTo(finalFile);

        //Remove MP3 Tags
        if (downloadFormat.equals("MP3")) {
            removeMP3Tags(finalFile);
        }

        if (callbacks != null) {
            callbacks.onCompleted(finalFile);
        }

        // Each ending path removes the progress notification and posts its result through a
        // DelayTask of 500; only completion attaches an intent, built by completeIntent.
        downloadNotification.cancel();
        new DelayTask(new Runnable() {
            @Override
            public void run() {
                downloadNotification.notify(finalFile.getName(), context.getString(R.string.download_success), null, completeIntent(finalFile));
            }
        }, 500).start();
    }

    private void onCancel() {
        progressUpdater.cancel();

        // This runs under cancel()'s lock, so it can't interleave with onComplete's synchronized
        // check. The status is set before the callback, so the download thread's next chunk sees
        // it.
        status = STATUS_CANCEL;
        if (callbacks != null) {
            callbacks.onCancel();
        }

        downloadNotification.cancel();
        new DelayTask(new Runnable() {
            @Override
            public void run() {
                downloadNotification.notify(finalFile.getName(), context.getString(R.string.download_canceled), null, null);
            }
        }, 500).start();
    }

    private void onError(Exception e) {
        progressUpdater.cancel();

        // Reached from the connector listener or the download thread, each only while the task is
        // not canceled.
        status = STATUS_ERROR;
        if (callbacks != null) {
            callbacks.onError(e);
        }

        downloadNotification.cancel();
        new DelayTask(new Runnable() {
            @Override
            public void run() {
                downloadNotification.notify(finalFile.getName(), context.getString(R.string.download_failed), null, null);
            }
        }, 500).start();
    }

    /**
     * This only sets the status and notifies, and only while the download is ongoing, so it never
     * follows a completion or an error. The download thread notices CANCEL on its next chunk, or
     * before it completes, and then discards the temp file.
     */
    public synchronized void cancel() {
        if (status == STATUS_ONGOING)
            onCancel();
    }

    public int getStatus() {
        return status;
    }

    public int getId() {
        return id;
    }

    public File getTempFile() {
        return tempFile;
    }

    public String getAudioId() {
        return audioId;
    }

    public void setCallbacks(DownloadCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    private void removeMP3Tags(File mp3File) {
        // Sets the jaudiotagger singleton's Android option before reading. Artwork, title, album
        // and artist are deleted and written back by commit; any failure, including a file with no
        // tag, is only logged and the file is kept as downloaded.
        TagOptionSingleton.getInstance().setAndroid(true);

        try {
            AudioFile audioFile = AudioFileIO.read(mp3File);
            Tag tag = audioFile.getTag();

            tag.deleteArtworkField();
            tag.deleteField(FieldKey.TITLE);
            tag.deleteField(FieldKey.ALBUM);
            tag.deleteField(FieldKey.ARTIST);

            audioFile.commit();
        } catch (Exception e) {
            Log.e("removeMP3Tags", Log.getStackTraceString(e));
        }
    }

    private int generateDownloadId(Context context) {
        // Reads the counter, defaulting to 1, and stores the next value with commit, which writes
        // synchronously: the first call ever returns 1 and leaves 2 for the next task.
        int downloadId = preferences.getInt(context.getString(R.string.pref_key_download_id), 1);

        SharedPreferences.Editor preferencesEdit = preferences.edit();
        preferencesEdit.putInt(context.getString(R.string.pref_key_download_id), downloadId + 1);
        preferencesEdit.commit();

        return downloadId;
    }

    /**
     * The cd_filename and cd_download_key extras carry the file name and the id;
     * FLAG_ACTIVITY_NEW_TASK is set because context need not be an activity.
     */
    private Intent progressIntent(String fileName, int downloadId) {
        Intent intent = new Intent(context, CancelDownloadActivity.class);
        intent.putExtra("cd_filename", fileName);
        intent.putExtra("cd_download_key", downloadId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private Intent completeIntent(File file) {
        IntentUtil.disableDeathOnFileExposure();

        // With the internal-player preference on, the file opens in PlayerActivity; otherwise a
        // chooser offers apps handling ACTION_VIEW for the MIME type derived from the file's
        // extension.
        boolean openInternal = preferences.getBoolean(context.getString(R.string.pref_key_open_with_internal_player), false);
        if (openInternal) {
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.fromFile(file));
            return intent;
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), FileUtil.getMimeTypeFromExtension(FileUtil.getFileExtension(file)));
            return Intent.createChooser(intent,context.getString(R.string.open_file));
        }
    }
}
