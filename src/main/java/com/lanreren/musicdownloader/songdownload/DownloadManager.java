/*
 * Tracks the active downloads and reduces them to one on/off downloading flag. download builds a
 * DownloadTask, attaches callbacks, registers it under its id and starts it. The task's start
 * callback turns the flag on, and its complete, error and cancel callbacks remove the task and
 * turn the flag off once none are left. The listener hears only real changes, so tasks running
 * together give one true and one false.
 */
package com.lanreren.musicdownloader.songdownload;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;

public class DownloadManager {

  interface OnDownloadingStatusChangeListener {

    void onDownloadingStatusChange(boolean downloading);
  }

  private OnDownloadingStatusChangeListener onDownloadingStatusChangeListener;
  private Context context;
  /**
   * Keyed by task id; an entry lives from download until that task completes, fails or is
   * canceled.
   */
  private SparseArray<DownloadTask> downloads = new SparseArray<>();
  private boolean downloading;


  DownloadManager(Context context) {
    this.context = context;
  }

  public void download(String audioId, String directory, String fileName) {
    DownloadTask downloadTask = new DownloadTask(context, audioId, directory, fileName);

    DownloadTask.DownloadCallbacks downloadCallbacks = new DownloadTask.DownloadCallbacks() {
      @Override
      public void onStart() {
        setDownloading(true);
      }

      @Override
      public void onProgress(int progress, long downloaded, long total) {
      }

      @Override
      public void onCompleted(File file) {
        downloads.remove(downloadTask.getId());

        // With two tasks running, the first to finish leaves size 1, so the flag stays true until
        // the second ends.
        if (downloads.size() == 0) {
          setDownloading(false);
        }
      }

      @Override
      public void onError(Exception e) {
        Log.e(DownloadManager.class.getName(), Log.getStackTraceString(e));
        downloads.remove(downloadTask.getId());
        if (downloads.size() == 0) {
          setDownloading(false);
        }
      }

      @Override
      public void onCancel() {
        downloads.remove(downloadTask.getId());

        if (downloads.size() == 0) {
          setDownloading(false);
        }
      }
    };

    // Callbacks are set and the task registered before start, because start calls onStart at once,
    // and that sets the flag through these callbacks.
    downloadTask.setCallbacks(downloadCallbacks);
    downloads.append(downloadTask.getId(), downloadTask);
    downloadTask.start();
  }

  /**
   * Unknown or finished ids are ignored. The task's onCancel runs on this thread, so its entry is
   * gone before this returns.
   */
  public void cancelDownload(int downloadId) {
    DownloadTask downloadTask = downloads.get(downloadId);

    if (downloadTask != null) {
      downloadTask.cancel();
    }
  }

  public void setDownloading(boolean downloading) {
    if (downloading != this.downloading) {
      this.downloading = downloading;
      if (onDownloadingStatusChangeListener != null) {
        onDownloadingStatusChangeListener.onDownloadingStatusChange(downloading);
      }
    }
  }

  public void setOnDownloadingStatusChangeListener(OnDownloadingStatusChangeListener onDownloadingStatusChangeListener) {
    this.onDownloadingStatusChangeListener = onDownloadingStatusChangeListener;
  }

  public boolean isDownloading() {
    return downloading;
  }
}
