/*
 * Each list table holds only track ids, while a track's full fields live once in the tracks table.
 * Every write path fills that table through save before linking an id, and every read goes through
 * query over the TRACKS join, so each Track comes back with its favorite time. Order is kept by
 * SQLite rowids: insertion order for playlists and their tracks, last-played order for recent. The
 * helper opens the database on each get...Database call, and flush closes it.
 */
package com.lanlevan.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanlevan.soundcloud.ActivityHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Favorites, recently played tracks and playlists, kept in SQLite. Every track that enters one of
 * them is stored in the tracks table, so that its id alone finds it again; ids of device tracks
 * ("local_...") not stored yet are looked up on the device.
 */
public class PlaylistStore extends SQLiteOpenHelper {
	/**
	 * The LEFT JOIN keeps tracks that aren't favorites and gives them a null favorite_time.
	 * Callers narrow the set with "favorites.time IS NOT NULL" or by joining another table.
	 */
	private static final String TRACKS = "SELECT tracks.*, favorites.time AS favorite_time FROM tracks"
			+ " LEFT JOIN favorites ON favorites.track_id = tracks.id";

	private final Context context;

	public PlaylistStore(Context context) {
		// Schema version 1; onCreate builds the tables below only when the database file does not
		// exist yet.
		super(context, "playlists.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tracks (id TEXT PRIMARY KEY, title TEXT, username TEXT, artwork_url TEXT,"
				+ " stream_url TEXT, permalink_url TEXT, local_path TEXT, playback_count INTEGER,"
				+ " likes_count INTEGER, duration INTEGER)");
		db.execSQL("CREATE TABLE favorites (track_id TEXT PRIMARY KEY, time INTEGER)");
		db.execSQL("CREATE TABLE recent (track_id TEXT PRIMARY KEY)");
		db.execSQL("CREATE TABLE playlists (name TEXT PRIMARY KEY)");
		db.execSQL("CREATE TABLE playlist_tracks (playlist TEXT, track_id TEXT, PRIMARY KEY (playlist, track_id))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Adds the tracks that are not favorites yet, at their favoriteTime or else now. */
	public void addToFavorites(List<Track> tracks) {
		for (Track track : tracks) {
			// Stored first so that the favorite row always has a track row to join to.
			save(track);
			// A track that already carries a favorite time keeps it; otherwise the current epoch
			// milliseconds are used. INSERT OR IGNORE leaves the time of an existing favorite
			// unchanged.
			String time = track.favoriteTime != null ? track.favoriteTime : String.valueOf(System.currentTimeMillis());
			getWritableDatabase().execSQL("INSERT OR IGNORE INTO favorites (track_id, time) VALUES (?, ?)",
					new Object[] { track.id, Long.valueOf(time) });
		}
	}

	public void addFavorites(List<String> trackIds) {
		// Ids are resolved first, so an id that is neither stored nor on the device is skipped
		// without notice.
		addToFavorites(getTracks(trackIds));
	}

	public void removeFavorites(List<String> trackIds) {
		for (String id : trackIds) {
			getWritableDatabase().delete("favorites", "track_id = ?", new String[] { id });
		}
	}

	/** Favorites by the time they were added; newest first when descending. */
	public List<Track> getFavoritesByDate(boolean descending) {
		String order = descending ? " DESC" : " ASC";
		// The rowid tie-break keeps favorites added in the same millisecond in insertion order.
		// When descending, that order is reversed along with the time.
		return query(TRACKS + " WHERE favorites.time IS NOT NULL ORDER BY favorites.time" + order
				+ ", favorites.rowid" + order);
	}

	/** Favorites by title; Z to A when descending. */
	public List<Track> getFavoritesByName(boolean descending) {
		// NOCASE sorts "abc" and "ABC" together instead of putting all capitals first.
		return query(TRACKS + " WHERE favorites.time IS NOT NULL ORDER BY tracks.title COLLATE NOCASE"
				+ (descending ? " DESC" : " ASC"));
	}

	/** Records the track as the one played last and gives it its stored favorite time. */
	public void addRecent(Track track) {
		save(track);
		// REPLACE deletes the existing row and inserts a new one. A replayed track therefore gets
		// a newer rowid and moves to the top of getRecentTracks.
		getWritableDatabase().execSQL("INSERT OR REPLACE INTO recent (track_id) VALUES (?)", new Object[] { track.id });
		// The track was just saved, so this lookup always finds one row. Reading it back copies
		// the favorite time from the favorites table into the caller's Track.
		List<Track> stored = query(TRACKS + " WHERE tracks.id = ?", track.id);
		track.favoriteTime = stored.get(0).favoriteTime;
	}

	/** Recently played tracks, the last played first. */
	public List<Track> getRecentTracks() {
		return query(TRACKS + " JOIN recent ON recent.track_id = tracks.id ORDER BY recent.rowid DESC");
	}

	/** The tracks of these ids, in their order; ids that are found nowhere are left out. */
	public List<Track> getTracks(List<String> trackIds) {
		List<Track> tracks = new ArrayList<>();
		List<Track> deviceTracks = null;
		for (String id : trackIds) {
			// query returns a fresh ArrayList, so device matches can be added to it directly.
			List<Track> found = query(TRACKS + " WHERE tracks.id = ?", id);
			if (found.isEmpty() && id.startsWith("local_")) {
				// The device is scanned at most once per call, and only when a "local_" id is
				// missing from the database. For example, ids ["local_7", "x"] with neither stored
				// scan once, return device track 7 if it exists, and drop "x". Repeated ids give
				// repeated tracks.
				if (deviceTracks == null) {
					deviceTracks = new ActivityHelper(context).loadTracks(false);
				}
				for (Track track : deviceTracks) {
					if (track.id.equals(id)) {
						found.add(track);
					}
				}
			}
			tracks.addAll(found);
		}
		return tracks;
	}

	/** Playlist names with their track counts, in the order they were made. */
	public LinkedHashMap<String, Integer> getPlaylists() {
		LinkedHashMap<String, Integer> playlists = new LinkedHashMap<>();
		// COUNT(track_id) ignores the NULLs the LEFT JOIN yields, so an empty playlist shows 0
		// rather than 1.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT name, COUNT(track_id) FROM playlists"
				+ " LEFT JOIN playlist_tracks ON playlist = name GROUP BY name ORDER BY playlists.rowid", null);
		while (cursor.moveToNext()) {
			playlists.put(cursor.getString(0), cursor.getInt(1));
		}
		cursor.close();
		return playlists;
	}

	/** Makes the playlist if it is new and appends the tracks it doesn't hold yet. */
	public void addToPlaylist(String playlist, List<Track> tracks) {
		// Runs even for an empty track list, which is how a playlist is created on its own.
		getWritableDatabase().execSQL("INSERT OR IGNORE INTO playlists (name) VALUES (?)", new Object[] { playlist });
		for (Track track : tracks) {
			save(track);
			// The (playlist, track_id) key makes a second add of the same track a no-op, so the
			// track keeps its first position in getPlaylistTracks.
			getWritableDatabase().execSQL("INSERT OR IGNORE INTO playlist_tracks (playlist, track_id) VALUES (?, ?)",
					new Object[] { playlist, track.id });
		}
	}

	public List<Track> getPlaylistTracks(String playlist) {
		return query(TRACKS + " JOIN playlist_tracks ON playlist_tracks.track_id = tracks.id"
				+ " WHERE playlist_tracks.playlist = ? ORDER BY playlist_tracks.rowid", playlist);
	}

	public void removeFromPlaylist(String playlist, List<String> trackIds) {
		for (String id : trackIds) {
			getWritableDatabase().delete("playlist_tracks", "playlist = ? AND track_id = ?", new String[] { playlist, id });
		}
	}

	/** Closes the database; every change is already written, and the next call opens it again. */
	public void flush() {
		// SQLiteOpenHelper reopens the database on the next getReadableDatabase or
		// getWritableDatabase call.
		close();
	}

	private void save(Track track) {
		ContentValues values = new ContentValues();
		values.put("id", track.id);
		values.put("title", track.title);
		values.put("username", track.username);
		values.put("artwork_url", track.artworkUrl);
		values.put("stream_url", track.streamUrl);
		values.put("permalink_url", track.permalinkUrl);
		values.put("local_path", track.localPath);
		values.put("playback_count", track.playbackCount);
		values.put("likes_count", track.likesCount);
		values.put("duration", track.duration);
		// Replaces the whole row, so a track's latest fields overwrite the stored ones. Favorite
		// and playlist rows are keyed only by id and stay untouched.
		getWritableDatabase().insertWithOnConflict("tracks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Columns are looked up by name, so any statement built on TRACKS works whatever extra columns
	 * its joins add. The args bind to the ? placeholders in order.
	 */
	private List<Track> query(String sql, String... args) {
		List<Track> tracks = new ArrayList<>();
		Cursor cursor = getReadableDatabase().rawQuery(sql, args);
		while (cursor.moveToNext()) {
			Track track = new Track();
			track.id = cursor.getString(cursor.getColumnIndex("id"));
			track.title = cursor.getString(cursor.getColumnIndex("title"));
			track.username = cursor.getString(cursor.getColumnIndex("username"));
			track.artworkUrl = cursor.getString(cursor.getColumnIndex("artwork_url"));
			track.streamUrl = cursor.getString(cursor.getColumnIndex("stream_url"));
			track.permalinkUrl = cursor.getString(cursor.getColumnIndex("permalink_url"));
			track.localPath = cursor.getString(cursor.getColumnIndex("local_path"));
			track.playbackCount = cursor.getInt(cursor.getColumnIndex("playback_count"));
			track.likesCount = cursor.getInt(cursor.getColumnIndex("likes_count"));
			track.duration = cursor.getInt(cursor.getColumnIndex("duration"));
			// favorite_time is an INTEGER column read as text, so 1234 comes back as "1234"; a
			// null from the LEFT JOIN stays null.
			track.favoriteTime = cursor.getString(cursor.getColumnIndex("favorite_time"));
			tracks.add(track);
		}
		cursor.close();
		return tracks;
	}
}
