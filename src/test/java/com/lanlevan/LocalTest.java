/*
 * Robolectric tests of the Local tab and of the loader behind it, backed by an in-memory SQLite
 * table served through a ContentProvider registered under the "media" authority. Before each test
 * the table is seeded with two music rows and one non-music row. The tests check the listed
 * titles, playing a row, favorites and playlists from edit mode and from swiped rows, how rows map
 * to Track fields, store lookups by a device id, and the behaviour when the storage permission is
 * missing.
 */
package com.lanlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.model.PlaylistStore;
import com.lanlevan.model.Track;
import com.lanlevan.musicplayer.PlaybackService;
import com.lanlevan.soundcloud.ActivityHelper;
import com.lanlevan.view.LocalTrackAdapter;
import com.lanlevan.view.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalTest {

	/** The device's media store, the host's part: answers queries over the audio rows a test makes. */
	public static class DeviceMedia extends ContentProvider {
		/**
		 * Static so the test can insert and delete rows in the same database the provider queries;
		 * it is replaced each time the provider is created.
		 */
		static SQLiteDatabase audio;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so every test starts from an empty table.
			audio = SQLiteDatabase.create(null);
			audio.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, duration INTEGER, _data TEXT, is_music INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The URI is ignored: every query, whatever its target, reads the audio table with the
			// caller's projection, selection and order.
			return audio.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
		}

		/**
		 * The write methods do nothing; rows are changed only through audio directly.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void deviceWithAudio() {
		// Registering the provider runs onCreate, which must happen before the inserts below use
		// audio.
		Robolectric.setupContentProvider(DeviceMedia.class, "media");
		// Row 9 has is_music 0 and a NULL artist, so music-only loads see two rows and full loads
		// three.
		DeviceMedia.audio.execSQL("INSERT INTO audio VALUES (7, 'Tide Song', 'Mira Vale', 201000, '/sdcard/Music/tide.mp3', 1),"
				+ " (3, 'Attic Tape', 'Jo Wren', 95000, '/sdcard/Music/attic.mp3', 1),"
				+ " (9, 'Alarm Beep', NULL, 2000, '/sdcard/Ringtones/beep.ogg', 0)");
	}

	@Test
	public void theLocalTabListsThePlaysAndSendsTheDevicesMusic() throws Exception {
		// The permission is granted before launch; without it the tab lists nothing.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		HomeActivity activity = AppHost.launch().get();
		MainFragment main = AppHost.mainFragment(activity);
		AppHost.click(main.getView(), R.id.local);
		View page = main.fragments.get(2).getView();
		ListView list = page.findViewById(R.id.local_list_view);
		// Only the two music rows are listed, Attic Tape first.
		assertEquals(Arrays.asList("Attic Tape", "Tide Song"), FavoritesTest.titles(((LocalTrackAdapter) list.getAdapter()).getTracks()));

		// Row 1 is Tide Song, so its file path must be the one that plays.
		AppHost.row(list, 1).findViewById(R.id.front).performClick();
		AppHost.idleFor(100);
		assertTrue(PlaybackService.player.isPlaying());
		assertEquals("/sdcard/Music/tide.mp3", PlaybackService.instance.getPlayingTrack().localPath);

		// Edit mode: an empty selection gives the toast; a selection goes to favorites or to a playlist.
		AppHost.click(page, R.id.edit_button);
		// In edit mode nothing is selected yet, so the heart gives the empty-selection toast.
		AppHost.click(page, R.id.fav);
		assertEquals(activity.getString(R.string.select_empty_tip), AppHost.toast());
		// Selects row 0, Attic Tape, which alone then goes to favorites.
		AppHost.row(list, 0).findViewById(R.id.front).performClick();
		AppHost.click(page, R.id.fav);
		assertEquals(Arrays.asList("Attic Tape"), FavoritesTest.titles(HomeActivity.playlistStore.getFavoritesByDate(true)));
		AppHost.click(page, R.id.edit_button);
		AppHost.row(list, 1).findViewById(R.id.front).performClick();
		AppHost.click(page, R.id.add_to_playlist);
		// Names a new playlist, Tapes, on the screen the button opened.
		PlaylistTest.addTo("Tapes", 0);
		assertEquals(Arrays.asList("Tide Song"), FavoritesTest.titles(HomeActivity.playlistStore.getPlaylistTracks("Tapes")));

		// Out of edit mode a row swiped open shows its heart and its add-to-playlist.
		AppHost.swipeAndTap(list, 1, R.id.fav_add);
		// Swiping Tide Song open and tapping its heart brings the favorites to two.
		assertEquals(2, HomeActivity.playlistStore.getFavoritesByDate(true).size());
		AppHost.swipeAndTap(list, 0, R.id.playlist_add);
		// A null name picks existing row 0, Tapes, so Attic Tape is appended after Tide Song.
		PlaylistTest.addTo(null, 0);
		assertEquals(Arrays.asList("Tide Song", "Attic Tape"), FavoritesTest.titles(HomeActivity.playlistStore.getPlaylistTracks("Tapes")));
	}

	@Test
	public void theLoaderMapsMediaRowsToTracks() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// false includes the non-music row, so all three rows come back; the third is Tide Song.
		List<Track> all = new ActivityHelper(app).loadTracks(false);
		assertEquals(3, all.size());
		Track tide = all.get(2);
		// The id is "local_" followed by the row's _id.
		assertEquals("local_7", tide.id);
		assertEquals("Tide Song", tide.title);
		assertEquals("Mira Vale", tide.username);
		assertEquals(201000, tide.duration);
		assertEquals("/sdcard/Music/tide.mp3", tide.localPath);
		// For a device track the stream URL is its file path.
		assertEquals("/sdcard/Music/tide.mp3", tide.streamUrl);
		assertEquals("audio:///sdcard/Music/tide.mp3", tide.artworkUrl);
		assertEquals(2, new ActivityHelper(app).loadTracks(true).size());

		// The store finds a device track by its id alone.
		PlaylistStore store = new PlaylistStore(app);
		// No audio row has _id 99, so only Attic Tape comes back.
		store.addFavorites(Arrays.asList("local_3", "local_99"));
		assertEquals(Arrays.asList("Attic Tape"), FavoritesTest.titles(store.getFavoritesByName(false)));

		DeviceMedia.audio.execSQL("DELETE FROM audio");
		// With no rows the loader still gives an empty list rather than null.
		assertTrue(new ActivityHelper(app).loadTracks(true).isEmpty());
	}

	@Test
	public void withoutThePermissionTheAppAsksForItAndListsNothing() throws Exception {
		// No permission is granted here, so launching must request READ_EXTERNAL_STORAGE.
		HomeActivity activity = AppHost.launch().get();
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.READ_EXTERNAL_STORAGE));
		MainFragment main = AppHost.mainFragment(activity);
		AppHost.click(main.getView(), R.id.local);
		ListView list = main.fragments.get(2).getView().findViewById(R.id.local_list_view);
		assertEquals(0, list.getCount());
	}
}
