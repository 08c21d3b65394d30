package com.lanreren.musicdownloader.songdownload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Owns the app's one DownloadManager. It is started either with a download (video id, folder and
 * file name) or with the id of a download to cancel, and stops once nothing downloads.
 */
public class DownloadService extends Service {

    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_DIRECTORY = "directory";
    public static final String EXTRA_FILE_NAME = "file_name";
    public static final String EXTRA_CANCEL_DOWNLOAD_ID = "cancel_download_id";

    private DownloadManager downloadManager;

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = new DownloadManager(this);
        downloadManager.setOnDownloadingStatusChangeListener(new DownloadManager.OnDownloadingStatusChangeListener() {
            @Override
            public void onDownloadingStatusChange(boolean downloading) {
                if (!downloading) {
                    stopSelf();
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_CANCEL_DOWNLOAD_ID)) {
            downloadManager.cancelDownload(intent.getIntExtra(EXTRA_CANCEL_DOWNLOAD_ID, 0));
        } else if (intent != null && intent.hasExtra(EXTRA_VIDEO_ID)) {
            downloadManager.download(intent.getStringExtra(EXTRA_VIDEO_ID),
                    intent.getStringExtra(EXTRA_DIRECTORY), intent.getStringExtra(EXTRA_FILE_NAME));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
