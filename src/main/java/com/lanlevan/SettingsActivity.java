/*
 * Shows the preference screen from the settings XML; the framework writes each change straight
 * into the default shared preferences, where PlaybackService reads "lock_screen".
 */
package com.lanlevan;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cloudmusicplayer.lanlevan.R;

/**
 * Settings: the "lock_screen" choice (Now Playing over the lock screen), kept in the default
 * shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
