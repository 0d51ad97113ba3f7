/*
 * Tests favorites and the recent list through the UI, and PlaylistStore directly. Each UI test
 * launches the app fresh and uses the Rock chart served by the SoundCloudStandIn server. That list
 * has one header row, so list position 1 is chart track 0. In MainFragment.fragments, index 3 is
 * the Recent page and 4 is the Favorites page. From the expected orders, chart tracks 0 to 3 are
 * Cobalt Canyons, Night Bridges, Velvet Bridges and Neon Bridges.
 */
package com.lanlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.cloudmusicplayer.lanlevan.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlevan.model.PlaylistStore;
import com.lanlevan.model.Track;
import com.lanlevan.musicplayer.PlaybackService;
import com.lanlevan.view.FavoriteAdapter;
import com.lanlevan.view.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	HomeActivity activity;
	MainFragment main;

	void start() throws Exception {
		activity = AppHost.launch().get();
		main = AppHost.mainFragment(activity);
	}

	/** Goes to the Favorites tab and gives its list. */
	ListView favoritesTab() {
		AppHost.click(main.getView(), R.id.favorite);
		return main.fragments.get(4).getView().findViewById(R.id.favorites_list_view);
	}

	static List<String> titles(List<Track> tracks) {
		List<String> titles = new ArrayList<>();
		for (Track track : tracks) {
			titles.add(track.title);
		}
		return titles;
	}

	static List<String> shown(ListView list) {
		// Reads the titles straight from the FavoriteAdapter, in its current order.
		return titles(((FavoriteAdapter) list.getAdapter()).getTracks());
	}

	/** Favorites of Rock chart rows 0 and 3, a search result and the player's track (Rock row 1). */
	void addFavoritesFromEveryList() throws Exception {
		PullToRefreshListView chart = AppHost.openGenre(activity, "Rock");
		// List positions 1 and 4 are chart tracks 0 and 3, because of the header row.
		AppHost.row(chart.getRefreshableView(), 1).findViewById(R.id.fav_add).performClick();
		AppHost.idleFor(100);
		AppHost.row(chart.getRefreshableView(), 4).findViewById(R.id.fav_add).performClick();
		AppHost.idleFor(100);

		ListView results = AppHost.search(main, "Paper Harbor");
		View search = main.fragments.get(0).getView();
		AppHost.row(results, 1).findViewById(R.id.fav_add).performClick();
		AppHost.idleFor(100);
		AppHost.click(search, R.id.back);

		// Position 2 plays chart track 1. The player is then opened from the Genres page's playing
		// button, and favoriting the track there switches the button to the fav_anim drawable.
		AppHost.clickRow(chart.getRefreshableView(), 2);
		AppHost.click(main.fragments.get(1).getView(), R.id.playing);
		View player = activity.getSupportFragmentManager().getFragments().get(1).getView();
		AppHost.click(player, R.id.add_to_favorites_button);
		assertEquals(R.drawable.fav_anim, shadowOf(((ImageView) player.findViewById(R.id.add_to_favorites_button)).getDrawable()).getCreatedFromResId());
		AppHost.click(player, R.id.back_button);
	}

	@Test
	public void heartsOnRowsAndThePlayerFillTheFavoritesTabSortedByDateOrName() throws Exception {
		start();
		addFavoritesFromEveryList();
		ListView list = favoritesTab();
		// Newest favorite first by default: the player's track was added last and Rock track 0
		// first.
		assertEquals(Arrays.asList("Night Bridges", "Paper Harbor", "Neon Bridges", "Cobalt Canyons"), shown(list));

		View page = main.fragments.get(4).getView();
		// A repeated tap flips each sort button's order: names go A to Z and then Z to A, and
		// dates go newest first and then oldest first.
		AppHost.click(page, R.id.sort_abc);
		assertEquals(Arrays.asList("Cobalt Canyons", "Neon Bridges", "Night Bridges", "Paper Harbor"), shown(list));
		AppHost.click(page, R.id.sort_abc);
		assertEquals(Arrays.asList("Paper Harbor", "Night Bridges", "Neon Bridges", "Cobalt Canyons"), shown(list));
		AppHost.click(page, R.id.sort_date);
		assertEquals(Arrays.asList("Night Bridges", "Paper Harbor", "Neon Bridges", "Cobalt Canyons"), shown(list));
		AppHost.click(page, R.id.sort_date);
		assertEquals(Arrays.asList("Cobalt Canyons", "Neon Bridges", "Paper Harbor", "Night Bridges"), shown(list));

		// A tap plays the favorites from that row.
		AppHost.row(list, 1).findViewById(R.id.front).performClick();
		AppHost.idleFor(100);
		// In the oldest-first order, row 1 is Neon Bridges.
		assertEquals("Neon Bridges", PlaybackService.instance.getPlayingTrack().title);
	}

	@Test
	public void favoritesAreRemovedByRowPlayerAndEditModeAndSurviveARestart() throws Exception {
		ActivityController<HomeActivity> controller = AppHost.launch();
		activity = controller.get();
		main = AppHost.mainFragment(activity);
		addFavoritesFromEveryList();
		ListView list = favoritesTab();
		View page = main.fragments.get(4).getView();

		// The row's remove button (newest first: Night Bridges, Paper Harbor, Neon Bridges, Cobalt Canyons).
		AppHost.row(list, 1).findViewById(R.id.item_remove_button).performClick();
		// Paper Harbor, row 1 in the newest-first order, is gone.
		assertEquals(Arrays.asList("Night Bridges", "Neon Bridges", "Cobalt Canyons"), shown(list));

		// The player's button, on the track that plays.
		activity.showPlayerPage();
		AppHost.idleFor(600);
		View player = activity.getSupportFragmentManager().getFragments().get(1).getView();
		// The player still shows Night Bridges from addFavoritesFromEveryList, so this button
		// takes that track out of the favorites.
		AppHost.click(player, R.id.add_to_favorites_button);
		AppHost.click(player, R.id.back_button);
		assertEquals(Arrays.asList("Neon Bridges", "Cobalt Canyons"), shown(list));

		// Edit mode: nothing selected gives the toast; a selection is deleted, or sent to a playlist.
		AppHost.click(page, R.id.edit_button);
		AppHost.click(page, R.id.delete);
		assertEquals(activity.getString(R.string.select_empty_tip), AppHost.toast());
		// Tapping a row's front in edit mode selects it; row 0 is Neon Bridges.
		AppHost.row(list, 0).findViewById(R.id.front).performClick();
		AppHost.click(page, R.id.add_to_playlist);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.lanlevan.add.playlist", intent.getAction());
		// trackList is still the Rock chart, whose track 3 is Neon Bridges, so the extra holds
		// exactly the selected id.
		assertEquals(Arrays.asList(PlaybackService.instance.trackList.get(3).id), intent.getStringArrayListExtra("selectedTrackIdList"));

		// The activity is torn down and relaunched; the two remaining favorites must come back
		// from storage, newest first.
		controller.pause().stop().destroy();
		controller = AppHost.launch();
		activity = controller.get();
		main = AppHost.mainFragment(activity);
		list = favoritesTab();
		page = main.fragments.get(4).getView();
		assertEquals(Arrays.asList("Neon Bridges", "Cobalt Canyons"), shown(list));
		AppHost.click(page, R.id.edit_button);
		// Row 1 is Cobalt Canyons. Deleting it leaves one favorite in the store as well as on
		// screen.
		AppHost.row(list, 1).findViewById(R.id.front).performClick();
		AppHost.click(page, R.id.delete);
		assertEquals(Arrays.asList("Neon Bridges"), shown(list));
		assertEquals(1, HomeActivity.playlistStore.getFavoritesByDate(true).size());
	}

	@Test
	public void theRecentTabListsPlayedTracksNewestFirstAndPlaysOne() throws Exception {
		start();
		PullToRefreshListView chart = AppHost.openGenre(activity, "Rock");
		// Positions 3, 1, 3 play chart tracks 2, 0 and 2 again. The repeat moves track 2 to the
		// front instead of adding a second entry, so the Recent list holds two rows.
		AppHost.clickRow(chart.getRefreshableView(), 3);
		AppHost.clickRow(chart.getRefreshableView(), 1);
		AppHost.clickRow(chart.getRefreshableView(), 3);
		AppHost.click(main.getView(), R.id.recent);
		ListView list = main.fragments.get(3).getView().findViewById(R.id.recent_list_view);
		assertEquals(2, list.getCount());
		// Row 1 is Cobalt Canyons, found at index 1 of the recent list. Playing it moves it back
		// to the front.
		AppHost.clickRow(list, 1);
		assertEquals("Cobalt Canyons", PlaybackService.instance.getPlayingTrack().title);
		assertEquals(1, PlaybackService.instance.currentIndex);
		assertEquals(Arrays.asList("Cobalt Canyons", "Velvet Bridges"), titles(HomeActivity.playlistStore.getRecentTracks()));
	}

	static Track track(String id, String title) {
		Track track = new Track();
		track.id = id;
		track.title = title;
		return track;
	}

	@Test
	public void theStoreKeepsOneFavoriteATrackInItsOrders() {
		PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication());
		Track b = track("1", "beta");
		b.favoriteTime = "1000";
		Track a = track("2", "Alpha");
		a.favoriteTime = "3000";
		Track c = track("3", "gamma");
		c.favoriteTime = "2000";
		// Times are strings; byDate(true) is newest first: 3000, 2000, 1000.
		store.addToFavorites(Arrays.asList(b, a, c));
		// A track already in the favorites keeps its first time.
		b.favoriteTime = "9000";
		// Re-adding b with a later time must not move it, so it stays oldest at 1000.
		store.addToFavorites(Arrays.asList(b));
		assertEquals(Arrays.asList("Alpha", "gamma", "beta"), titles(store.getFavoritesByDate(true)));
		assertEquals(Arrays.asList("beta", "gamma", "Alpha"), titles(store.getFavoritesByDate(false)));
		assertEquals(Arrays.asList("Alpha", "beta", "gamma"), titles(store.getFavoritesByName(false)));
		assertEquals(Arrays.asList("gamma", "beta", "Alpha"), titles(store.getFavoritesByName(true)));
		assertEquals("1000", store.getFavoritesByName(false).get(1).favoriteTime);

		// Id 9 names no favorite and is passed over. flush writes the store, so a new
		// PlaylistStore reads back only gamma and beta.
		store.removeFavorites(Arrays.asList("2", "9"));
		store.flush();
		store = new PlaylistStore(RuntimeEnvironment.getApplication());
		assertEquals(Arrays.asList("gamma", "beta"), titles(store.getFavoritesByDate(true)));

		// Ids alone find stored tracks; a played track gets its stored favorite time.
		store.addRecent(track("4", "delta"));
		// addFavorites takes ids and finds tracks the store already holds. Id 4 is known from the
		// recent list, and 5 names no stored track.
		store.addFavorites(Arrays.asList("4", "5"));
		Track replayed = track("4", "delta");
		store.addRecent(replayed);
		store.addRecent(track("3", "gamma"));
		// addRecent fills in the stored favorite time on the passed track, so a replayed favorite
		// comes back marked.
		assertTrue(replayed.favoriteTime != null);
		assertEquals(Arrays.asList("gamma", "delta"), titles(store.getRecentTracks()));
		store.removeFavorites(Arrays.asList("4"));
		Track unliked = track("4", "delta");
		store.addRecent(unliked);
		// Once it is no longer a favorite, a replay leaves favoriteTime null, and replaying 4
		// moves delta back to the front.
		assertNull(unliked.favoriteTime);
		assertEquals(Arrays.asList("delta", "gamma"), titles(store.getRecentTracks()));
	}
}
