/*
 * Reads and writes a few values in the private SharedPreferences file app_state. Every setter
 * commits synchronously, so the value is stored when it returns. Instances from from() all read
 * the same file, so a value set through one is seen by the others. Both flags read false until
 * first set.
 */
package com.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small flags and values kept across runs: whether the lock-screen question was shown, whether the
 * lock screen was set, and the genre artwork map as JSON.
 */
public class AdTimestampStore {
	private final SharedPreferences preferences;

	private AdTimestampStore(Context context) {
		preferences = context.getSharedPreferences("app_state", Context.MODE_PRIVATE);
	}

	public static AdTimestampStore from(Context context) {
		return new AdTimestampStore(context);
	}

	public boolean isPromptShown() {
		return preferences.getBoolean("prompt_shown", false);
	}

	public void setPromptShown(boolean shown) {
		preferences.edit().putBoolean("prompt_shown", shown).commit();
	}

	public boolean isLockScreenSet() {
		return preferences.getBoolean("lock_screen_set", false);
	}

	public void setLockScreenEnabled(boolean enabled) {
		preferences.edit().putBoolean("lock_screen_set", enabled).commit();
	}

	/** Never null: an empty JSON object until artwork is stored. */
	public String getGenreArtworkJson() {
		return preferences.getString("genre_artwork", "{}");
	}

	public void putGenreArtworkJson(String json) {
		preferences.edit().putString("genre_artwork", json).commit();
	}
}
