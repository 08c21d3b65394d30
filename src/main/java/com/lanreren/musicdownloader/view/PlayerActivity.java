package com.lanreren.musicdownloader.view;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanreren.musicdownloader.R;

/**
 * Plays the audio file of its intent's Uri, with a play/pause button.
 */
public class PlayerActivity extends Activity {

    private MediaPlayer mediaPlayer;
    private Button playPauseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        Uri uri = getIntent().getData();
        ((TextView) findViewById(R.id.player_file_name)).setText(uri.getLastPathSegment());
        playPauseButton = findViewById(R.id.player_play_pause);

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.prepare();
        } catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mediaPlayer.start();
        playPauseButton.setText(R.string.pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setText(R.string.play);
                } else {
                    mediaPlayer.start();
                    playPauseButton.setText(R.string.pause);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }
}
