/*
 * Robolectric tests of playlists: adding tracks from the chart, search, the player, favorites, the
 * Playlist tab and its tracks page, plus the PlaylistStore rules on order, duplicates and removal.
 * addTo drives the add-to-playlist screen that the app has just asked for, either naming a new
 * playlist or picking an existing row. newPlaylistFromTheTab also hands that screen's result back
 * to the activity, because the result does not come back by itself here. Playlists are read
 * through HomeActivity.playlistStore, and one test checks that they survive a restart.
 */
package com.lanlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cloudmusicplayer.lanlevan.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlevan.model.PlaylistStore;
import com.lanlevan.model.Track;
import com.lanlevan.musicplayer.PlaybackService;
import com.lanlevan.view.MainFragment;
import com.lanlevan.view.PlaylistFragment;
import com.lanlevan.view.PlaylistTrackAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	HomeActivity activity;
	MainFragment main;

	/** On the add-to-playlist screen that the app opened, names a new playlist, or picks the row of an existing one. */
	static AddToPlaylistActivity addTo(String newName, int row) throws Exception {
		// Starts the activity the app last asked for, so a button that opens the screen must have
		// been clicked first.
		AddToPlaylistActivity screen = (AddToPlaylistActivity) AppHost.startNextActivity();
		if (newName != null) {
			((EditText) screen.findViewById(R.id.new_playlist_name)).setText(newName);
			screen.findViewById(R.id.create_playlist).performClick();
		} else {
			AppHost.clickRow(screen.findViewById(R.id.playlists_list_view), row);
		}
		return screen;
	}

	/** Makes a playlist with the Playlist tab's New button; the add-to-playlist screen's result comes back through MainFragment. */
	void newPlaylistFromTheTab(View lists, String name) throws Exception {
		AppHost.click(lists, R.id.new_playlist);
		// The intent is peeked before addTo starts it, so the result can be delivered against the
		// same request.
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		addTo(name, 0);
		// RESULT_OK reaches the activity, which passes it on so the tab's list refreshes.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
		AppHost.idle();
	}

	List<String> playlistTitles(String name) {
		return FavoritesTest.titles(HomeActivity.playlistStore.getPlaylistTracks(name));
	}

	@Test
	public void tracksGoIntoPlaylistsFromEveryListAndTheTabPlaysAndEditsThem() throws Exception {
		ActivityController<HomeActivity> controller = AppHost.launch();
		activity = controller.get();
		main = AppHost.mainFragment(activity);

		// A chart row, into a new playlist; an empty name is refused.
		PullToRefreshListView chart = AppHost.openGenre(activity, "Rock");
		// Row 1 is the chart's first track, because position 0 is the header.
		AppHost.row(chart.getRefreshableView(), 1).findViewById(R.id.playlist_add).performClick();
		// An empty name is refused with a toast and the screen stays open, so the name is then
		// typed on the same screen.
		AddToPlaylistActivity screen = addTo("", 0);
		assertEquals(activity.getString(R.string.playlist_name_empty), AppHost.toast());
		((EditText) screen.findViewById(R.id.new_playlist_name)).setText("Road");
		screen.findViewById(R.id.create_playlist).performClick();
		// A valid name finishes the screen with RESULT_OK.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// A search row and the player's track, into the playlist picked.
		ListView results = AppHost.search(main, "Paper Harbor");
		View search = main.fragments.get(0).getView();
		AppHost.row(results, 1).findViewById(R.id.playlist_add).performClick();
		// Road is the only playlist, so row 0 picks it.
		addTo(null, 0);
		AppHost.click(search, R.id.back);
		// Position 3 is the chart's third track, which then plays and is added from the player
		// page.
		AppHost.clickRow(chart.getRefreshableView(), 3);
		activity.showPlayerPage();
		// The wait lets the switch to the player page settle before its view is read.
		AppHost.idleFor(600);
		View player = activity.getSupportFragmentManager().getFragments().get(1).getView();
		AppHost.click(player, R.id.add_to_playlist_button);
		addTo(null, 0);
		AppHost.click(player, R.id.back_button);

		// A favorite's row.
		AppHost.row(chart.getRefreshableView(), 2).findViewById(R.id.fav_add).performClick();
		AppHost.click(main.getView(), R.id.favorite);
		ListView favorites = main.fragments.get(4).getView().findViewById(R.id.favorites_list_view);
		AppHost.row(favorites, 0).findViewById(R.id.playlist_add).performClick();
		addTo(null, 0);
		// Road keeps the order in which the four tracks were added.
		assertEquals(Arrays.asList("Cobalt Canyons", "Paper Harbor", "Velvet Bridges", "Night Bridges"), playlistTitles("Road"));

		// The Playlist tab makes an empty playlist and lists both with their counts.
		AppHost.click(main.getView(), R.id.playlist);
		// Index 5 is the Playlist tab, with its own fragments: the list of playlists at 0 and a
		// playlist's tracks at 1.
		PlaylistFragment tab = (PlaylistFragment) main.fragments.get(5);
		View lists = tab.fragments.get(0).getView();
		newPlaylistFromTheTab(lists, "Empty");
		ListView playlists = lists.findViewById(R.id.playlists_list_view);
		// Playlists are listed in creation order, each with its track count.
		assertEquals(Arrays.asList("Road (4)", "Empty (0)"), AppHost.texts(playlists));

		// Road opens; a tap plays it from that row; a row swiped open sends its track to a playlist;
		// its remove and an edit-mode delete take tracks out.
		AppHost.clickRow(playlists, 0);
		assertEquals(1, tab.pager.getCurrentItem());
		View page = tab.fragments.get(1).getView();
		ListView tracks = page.findViewById(R.id.playlist_tracks_list_view);
		// Tapping row 1 plays the playlist from that row, Paper Harbor.
		AppHost.row(tracks, 1).findViewById(R.id.front).performClick();
		AppHost.idleFor(100);
		assertEquals("Paper Harbor", PlaybackService.instance.getPlayingTrack().title);
		AppHost.swipeAndTap(tracks, 0, R.id.playlist_add);
		// Row 1 is Empty, so Cobalt Canyons becomes its only track.
		addTo(null, 1);
		assertEquals(Arrays.asList("Cobalt Canyons"), playlistTitles("Empty"));
		// Removing row 0 takes Cobalt Canyons out of Road only; Empty keeps its copy.
		AppHost.swipeAndTap(tracks, 0, R.id.item_remove_button);
		assertEquals(Arrays.asList("Paper Harbor", "Velvet Bridges", "Night Bridges"), playlistTitles("Road"));
		AppHost.click(page, R.id.edit_button);
		// With nothing selected, delete gives the empty-selection toast.
		AppHost.click(page, R.id.delete);
		assertEquals(activity.getString(R.string.select_empty_tip), AppHost.toast());
		AppHost.row(tracks, 0).findViewById(R.id.front).performClick();
		AppHost.row(tracks, 2).findViewById(R.id.front).performClick();
		// Rows 0 and 2 are Paper Harbor and Night Bridges, so only Velvet Bridges is left, and the
		// adapter shrinks with the store.
		AppHost.click(page, R.id.delete);
		assertEquals(Arrays.asList("Velvet Bridges"), playlistTitles("Road"));
		assertEquals(1, ((PlaylistTrackAdapter) tracks.getAdapter()).getTracks().size());

		// Back returns from the playlist to the list.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AppHost.idleFor(600);
		assertEquals(0, tab.pager.getCurrentItem());
		// Back moves the tab's pager to the list while the main pager stays on page 5.
		assertEquals(5, main.pager.getCurrentItem());

		// Playlists survive a restart.
		controller.pause().stop().destroy();
		main = AppHost.mainFragment(AppHost.launch().get());
		AppHost.click(main.getView(), R.id.playlist);
		playlists = ((PlaylistFragment) main.fragments.get(5)).fragments.get(0).getView().findViewById(R.id.playlists_list_view);
		// After the restart the counts are the ones left by the removals and the add above.
		assertEquals(Arrays.asList("Road (1)", "Empty (1)"), AppHost.texts(playlists));
	}

	@Test
	public void thePlaylistTabWorksAsBeforeWhenItIsShownAgain() throws Exception {
		activity = AppHost.launch().get();
		main = AppHost.mainFragment(activity);
		// The playlists are made in the store directly, without the UI.
		HomeActivity.playlistStore.addToPlaylist("Calm", Arrays.asList(FavoritesTest.track("1", "Slow Water")));
		HomeActivity.playlistStore.addToPlaylist("Night", Arrays.asList(FavoritesTest.track("2", "Owl")));
		PlaylistFragment tab = (PlaylistFragment) main.fragments.get(5);
		AppHost.click(main.getView(), R.id.favorite);
		AppHost.click(main.getView(), R.id.playlist);
		// Opens Night, row 1, before leaving the tab.
		AppHost.clickRow(tab.fragments.get(0).getView().findViewById(R.id.playlists_list_view), 1);

		// Two pages away the tab's view is built again.
		AppHost.click(main.getView(), R.id.favorite);
		AppHost.click(main.getView(), R.id.genres);
		AppHost.click(main.getView(), R.id.playlist);
		View lists = tab.fragments.get(0).getView();
		AppHost.clickRow(lists.findViewById(R.id.playlists_list_view), 0);
		AppHost.idleFor(600);
		List<String> shown = AppHost.texts(tab.getView());
		// The reopened page must show Calm and its track, with nothing left over from Night.
		assertTrue(shown.toString(), shown.contains("Calm") && shown.contains("Slow Water") && !shown.contains("Owl"));
		AppHost.click(tab.fragments.get(1).getView(), R.id.back);
		newPlaylistFromTheTab(lists, "Later");
		assertEquals(Arrays.asList("Calm (1)", "Night (1)", "Later (0)"), AppHost.texts(lists.findViewById(R.id.playlists_list_view)));
	}

	@Test
	public void theStoreKeepsPlaylistsInOrderWithoutDuplicates() {
		PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication());
		Track a = FavoritesTest.track("1", "a");
		Track b = FavoritesTest.track("2", "b");
		Track c = FavoritesTest.track("3", "c");
		// An empty list still creates the playlist "second".
		store.addToPlaylist("second", Collections.<Track>emptyList());
		store.addToPlaylist("first", Arrays.asList(c, a));
		// a is already in "first", so only b is appended.
		store.addToPlaylist("first", Arrays.asList(a, b));
		store.addToPlaylist("second", Arrays.asList(b));
		assertEquals(Arrays.asList("c", "a", "b"), FavoritesTest.titles(store.getPlaylistTracks("first")));
		// Removal goes by track id; "1" is a.
		store.removeFromPlaylist("first", Arrays.asList("1"));
		assertEquals(Arrays.asList("c", "b"), FavoritesTest.titles(store.getPlaylistTracks("first")));
		assertEquals(Arrays.asList("b"), FavoritesTest.titles(store.getPlaylistTracks("second")));
		store.removeFromPlaylist("second", Arrays.asList("2"));
		// getPlaylists keeps creation order, "second" before "first", and an emptied playlist
		// stays with a count of 0.
		assertEquals("{second=0, first=2}", store.getPlaylists().toString());
	}
}
