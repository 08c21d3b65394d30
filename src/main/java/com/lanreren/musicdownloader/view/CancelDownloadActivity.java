package com.lanreren.musicdownloader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lanreren.musicdownloader.R;
import com.lanreren.musicdownloader.songdownload.DownloadService;

/**
 * Opened from a download's progress notification: asks whether to cancel that download.
 */
public class CancelDownloadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int downloadId = getIntent().getIntExtra("cd_download_key", 0);
        String fileName = getIntent().getStringExtra("cd_filename");

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.cancel_download_question, fileName))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(CancelDownloadActivity.this, DownloadService.class);
                        intent.putExtra(DownloadService.EXTRA_CANCEL_DOWNLOAD_ID, downloadId);
                        startService(intent);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
