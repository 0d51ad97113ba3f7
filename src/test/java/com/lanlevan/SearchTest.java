/*
 * Robolectric tests of search, from the query box through to TrackSearcher and client id handling.
 * start opens the search page from the genres page and caches its text field and result list;
 * adapter unwraps the list's adapter. The tests cover paging by scrolling, searching by title or
 * by user, clearing the box and going back, ad rows, the empty-query and failure toasts, the
 * filtering of results, and the dropping of a refused client id.
 */
package com.lanlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.cloudmusicplayer.lanlevan.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlevan.model.Track;
import com.lanlevan.soundcloud.ClientKeys;
import com.lanlevan.soundcloud.TrackSearcher;
import com.lanlevan.view.MainFragment;
import com.lanlevan.view.SearchAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stub.soundcloud.SoundCloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	MainFragment main;
	View page;
	EditText text;
	PullToRefreshListView results;

	/** Starts the app and goes from the genres to the search page by its button. */
	void start() throws Exception {
		main = AppHost.mainFragment(AppHost.launch().get());
		// The search button on the genres page, fragment 1, moves to page 0.
		AppHost.click(main.fragments.get(1).getView(), R.id.search);
		page = main.fragments.get(0).getView();
		text = page.findViewById(R.id.search_text);
		results = page.findViewById(R.id.pull_refresh_list);
	}

	SearchAdapter adapter() {
		// The pull-to-refresh list adds a header, so the SearchAdapter is inside a
		// HeaderViewListAdapter.
		return (SearchAdapter) ((HeaderViewListAdapter) results.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	@Test
	public void aQueryFindsTracksByTitleOrUserAndPagesOn() throws Exception {
		start();
		assertEquals(0, main.pager.getCurrentItem());
		text.setText("night");
		// The keyboard's search action starts a search just as the button does.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHost.waitFor(() -> adapter().getCount() > 0 && !results.isRefreshing());
		assertEquals(12, adapter().getCount());
		assertTrue(AppHost.texts(results).toString(), AppHost.texts(results).contains("Night Drive"));
		GenresTest.scrollToEnd(results.getRefreshableView());
		// Scrolling to the end brings the count from 12 to 16, and the toast says no more results
		// remain.
		assertEquals(16, adapter().getCount());
		assertEquals("End of List!", AppHost.toast());
		for (Track track : adapter().getTracks()) {
			// Every "night" result must have the word in its title, in any case.
			assertTrue(track.title, track.title.toLowerCase().contains("night"));
		}

		text.setText("Nova Kite");
		AppHost.click(page, R.id.search);
		// A user name as the query finds that user's three tracks.
		AppHost.waitFor(() -> adapter().getTracks().size() == 3 && !results.isRefreshing());
		assertEquals("Nova Kite", adapter().getTracks().get(0).username);

		AppHost.click(page, R.id.search_clear_button);
		assertEquals("", text.getText().toString());
		AppHost.click(page, R.id.back);
		// Back returns the pager to the genres page.
		assertEquals(1, main.pager.getCurrentItem());
	}

	@Test
	public void withAdsEveryTrackFoundStillHasARow() throws Exception {
		ListView list = AppHost.search(AppHost.mainFragment(AppHost.launch().get()), "night");
		SearchAdapter adapter = (SearchAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		AppHost.showAds(adapter);
		GenresTest.scrollToEnd(list);
		assertEquals(16, AppHost.tracksInRows(adapter).size());
	}

	@Test
	public void anEmptyQueryGivesItsToast() throws Exception {
		start();
		AppHost.click(page, R.id.search);
		assertEquals("Please input song name or artist name first!", AppHost.toast());
		// An empty query starts no refresh and only gives the toast.
		assertFalse(results.isRefreshing());
	}

	@Test
	public void aFailedSearchGivesItsToast() throws Exception {
		start();
		// Nothing answers on port 1 here, so the search fails.
		System.setProperty("soundcloud.host", "http://127.0.0.1:1");
		text.setText("Night");
		AppHost.click(page, R.id.search);
		AppHost.waitFor(() -> !results.isRefreshing());
		assertEquals("Network error! \n Please check your network and pull to refresh.", AppHost.toast());
	}

	@Test
	public void searchLeavesOutNonStreamableAndBlockedTitles() throws Exception {
		AppHost.startServer();
		// Both queries match only filtered tracks, so nothing is left.
		assertTrue(TrackSearcher.search("Silver Tides", 0, 100).isEmpty());
		assertTrue(TrackSearcher.search("Genesis", 0, 100).isEmpty());
		List<Track> found = TrackSearcher.search("Dara", 0, 100);
		assertFalse(found.isEmpty());
		for (Track track : found) {
			assertFalse(track.title.contains("Genesis"));
		}
	}

	@Test
	public void aRefusedClientIdIsDropped() throws Exception {
		// This server is started with "another client", and the assertions below show it refuses
		// the app's current client id.
		SoundCloudStandIn refusing = SoundCloudStandIn.start("another client");
		try {
			System.setProperty("soundcloud.host", refusing.baseUrl());
			// The current id is added so the list is sure to hold it before the refused search.
			ClientKeys.clientIds.add(ClientKeys.getClientId());
			// A refused search returns null rather than an empty list, and the refused id is then
			// removed from clientIds.
			assertNull(TrackSearcher.search("Night", 0, 100));
			assertFalse(ClientKeys.clientIds.contains(ClientKeys.getClientId()));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			refusing.stop();
		}
	}
}
