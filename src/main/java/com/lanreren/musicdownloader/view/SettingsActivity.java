package com.lanreren.musicdownloader.view;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lanreren.musicdownloader.R;

/**
 * The download format and whether finished files open in the app's own player.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
