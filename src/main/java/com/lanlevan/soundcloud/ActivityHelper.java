/*
 * Turns each row of the media store's external audio table into a Track whose id, stream and
 * artwork all point at the file on the device. PlaylistStore and the player can then treat device
 * files like any other track. The result is an empty list when the read permission is missing or
 * the provider gives no cursor.
 */
package com.lanlevan.soundcloud;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import com.lanlevan.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's audio files from the media store.
 */
public class ActivityHelper {
	private final Context context;

	public ActivityHelper(Context context) {
		this.context = context;
	}

	/**
	 * The device's audio as tracks with ids "local_" + media id, by title; only music files when
	 * musicOnly. Empty while reading audio files isn't allowed.
	 */
	public List<Track> loadTracks(boolean musicOnly) {
		List<Track> tracks = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			return tracks;
		}
		// The order of the projection fixes the column indexes 0 to 4 read below. Sorting by TITLE
		// gives the alphabetical order.
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
						MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA },
				musicOnly ? MediaStore.Audio.Media.IS_MUSIC + " != 0" : null, null, MediaStore.Audio.Media.TITLE);
		if (cursor == null) {
			return tracks;
		}
		while (cursor.moveToNext()) {
			Track track = new Track();
			// PlaylistStore.getTracks checks this prefix to decide whether a missing id should be
			// looked up on the device.
			track.id = "local_" + cursor.getLong(0);
			track.title = cursor.getString(1);
			track.username = cursor.getString(2);
			track.duration = cursor.getInt(3);
			track.localPath = cursor.getString(4);
			// Played from the file, and its cover comes from the file through AudioArtDownloader.
			track.streamUrl = track.localPath;
			track.artworkUrl = "audio://" + track.localPath;
			tracks.add(track);
		}
		cursor.close();
		return tracks;
	}
}
