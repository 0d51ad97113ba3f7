/*
 * Robolectric tests of the genres page, driven through AppHost: start launches the app and show
 * caches the genre list and chart views of MainFragment's second page. The tests then open a genre
 * and check the chart's rows, its paging in steps of 120, pull-to-refresh, the reload when the tab
 * is shown again, ad rows and the failure toast. One test reorders two chart loads to check that
 * the later choice wins, and another checks that genre artwork is kept across a restart. Some
 * tests point the "soundcloud.host" system property at another server to control what the network
 * answers.
 */
package com.lanlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.cloudmusicplayer.lanlevan.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlevan.model.Track;
import com.lanlevan.soundcloud.GenreCharts;
import com.lanlevan.view.MainFragment;
import com.lanlevan.view.TrackListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GenresTest {
	/**
	 * Set by show and null until start or show has run.
	 */
	HomeActivity activity;
	/**
	 * The view is read once, so after the page's view is rebuilt show must be called again or
	 * these fields point at detached views.
	 */
	View genresPage;
	ListView genres;
	PullToRefreshListView chart;

	void start() throws Exception {
		show(AppHost.launch().get());
	}

	void show(HomeActivity activity) {
		this.activity = activity;
		// Index 1 of MainFragment's fragments is the genres page; both lists are looked up in its
		// current view.
		genresPage = AppHost.mainFragment(activity).fragments.get(1).getView();
		genres = genresPage.findViewById(R.id.channel_list);
		chart = genresPage.findViewById(R.id.list);
	}

	void openGenre(String name) {
		AppHost.openGenre(activity, name);
	}

	TrackListAdapter chartAdapter() {
		// The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter, so the
		// TrackListAdapter is taken from getWrappedAdapter; the cast fails if the adapter is ever
		// left unwrapped.
		return (TrackListAdapter) ((HeaderViewListAdapter) chart.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	@Test
	public void aGenreListsItsChartAndBackReturnsToTheGenres() throws Exception {
		start();
		openGenre("Rock");
		assertEquals(View.VISIBLE, chart.getVisibility());
		assertFalse(genres.isShown());
		List<String> titles = AppHost.texts(chart);
		// The titles go in as the failure message so a miss shows what the chart did list.
		assertTrue(titles.toString(), titles.contains("Night Bridges"));

		// A null event is passed, so the activity's back handling is reached through the key code
		// alone.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// The page switch is posted, so the looper is drained before visibility is read.
		AppHost.idle();
		assertTrue(genres.isShown());
		assertFalse(chart.isShown());
	}

	@Test
	public void chartsLeaveOutNonStreamableAndBlockedTitles() throws Exception {
		// GenreCharts is called directly, without the UI, so the server must be started by hand.
		AppHost.startServer();
		List<Track> pop = GenreCharts.fetchCharts("Pop");
		List<String> ids = new ArrayList<>();
		for (Track track : pop) {
			ids.add(track.id);
		}
		// The Pop chart keeps 127 tracks once the three ids below have been filtered out.
		assertEquals(127, pop.size());
		assertFalse(ids.contains("1026"));
		assertFalse(ids.contains("1078"));
		assertFalse(ids.contains("1041")); // "Genesis Morning"
	}

	@Test
	public void aChartShowsPagesOf120AndMoreOnScroll() throws Exception {
		start();
		openGenre("Pop");
		ListView list = chart.getRefreshableView();
		// Only the first 120 of the 127 tracks are adapted at first; scrolling to the end loads
		// the other 7.
		assertEquals(120, chartAdapter().getCount());
		scrollToEnd(list);
		assertEquals(127, chartAdapter().getCount());
	}

	@Test
	public void pullToRefreshLoadsTheChartAgain() throws Exception {
		start();
		openGenre("Rock");
		// The list object is kept so the wait below can tell a reload by identity: a refreshed
		// chart has the same size but is a new list.
		List<Track> before = chartAdapter().getTracks();
		// A positive drag pulls down from the top, which starts the refresh.
		AppHost.drag(chart, 600);
		AppHost.waitFor(() -> chartAdapter().getTracks() != before && !chart.isRefreshing());
		assertEquals(before.size(), chartAdapter().getTracks().size());
	}

	@Test
	public void theChartLoadsAgainWhenTheGenresTabIsShownAgain() throws Exception {
		start();
		openGenre("Rock");
		List<Track> before = chartAdapter().getTracks();
		MainFragment main = AppHost.mainFragment(activity);
		// Leaving for favorites and coming back to genres makes the chart load again.
		AppHost.click(main.getView(), R.id.favorite);
		AppHost.click(main.getView(), R.id.genres);
		// The genres page's view may have been rebuilt, so the cached views are read afresh before
		// the wait.
		show(activity);
		AppHost.waitFor(() -> chartAdapter().getTracks() != before && !chart.isRefreshing());
		assertTrue(chart.isShown());
	}

	@Test
	public void withAdsEveryTrackOfTheChartStillHasARow() throws Exception {
		start();
		openGenre("Pop");
		// With ad rows mixed in, every one of the 127 tracks must still be reachable from some row
		// after scrolling to the end.
		AppHost.showAds(chartAdapter());
		scrollToEnd(chart.getRefreshableView());
		assertEquals(127, AppHost.tracksInRows(chartAdapter()).size());
	}

	@Test
	public void anEarlierGenresLoadThatEndsLastLeavesTheNewChart() throws Exception {
		start();
		// Charts are fetched once a process, so the cache starts empty as in a new one; the
		// network holds Rock's chart back until Pop's is shown.
		Field charts = GenreCharts.class.getDeclaredField("chartCache");
		// chartCache is private and static, so it is reached by reflection and cleared; without
		// this Rock would come from the cache and no request would be held.
		charts.setAccessible(true);
		((Map<?, ?>) charts.get(null)).clear();
		// The current host is kept so the server below can fetch real bodies from it and forward
		// them.
		String standIn = System.getProperty("soundcloud.host");
		CountDownLatch rockAsked = new CountDownLatch(1), popShown = new CountDownLatch(1);
		// Port 0 lets the system pick a free port; the chosen port is read back when the property
		// is set.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			// Every request is first answered by the earlier host, so the body is the same as
			// without this server.
			byte[] body = new URL(standIn + exchange.getRequestURI()).openStream().readAllBytes();
			// Only the Rock chart's request carries this encoded query part, so only it is held
			// until Pop has been shown.
			if (exchange.getRequestURI().toString().contains("%3ARock&")) {
				rockAsked.countDown();
				try {
					popShown.await();
				} catch (InterruptedException e) {
					// The handler may only throw IOException, so an interrupt is wrapped in one.
					throw new IOException(e);
				}
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// Two threads let Pop's request be served while Rock's is blocked; daemon threads cannot
		// keep the JVM alive if the latch is never released.
		slow.setExecutor(Executors.newFixedThreadPool(2, load -> {
			Thread thread = new Thread(load);
			thread.setDaemon(true);
			return thread;
		}));
		slow.start();
		System.setProperty("soundcloud.host", "http://127.0.0.1:" + slow.getAddress().getPort());
		List<Runnable> loads = new ArrayList<>();
		// AsyncTask work is collected rather than run, so loads.get(0) is Rock's load and
		// loads.get(1) is Pop's, and the test chooses when and on which thread each one runs.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);

		AppHost.pickGenre(activity, "Rock");
		Thread rock = new Thread(loads.get(0));
		rock.start();
		// Waits until Rock's request has reached the server, so it is surely in flight before Pop
		// is picked; the 10 s bound keeps a hang from lasting forever.
		assertTrue(rockAsked.await(10, TimeUnit.SECONDS));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AppHost.pickGenre(activity, "Pop");
		// Pop's load runs on the test thread and finishes at once, because its request is not
		// held.
		loads.get(1).run();
		AppHost.idle();
		// Only after Pop's chart is shown is Rock released; the join and the idle that follow
		// deliver Rock's late result.
		popShown.countDown();
		rock.join();
		AppHost.idle();
		slow.stop(0);
		// The chart must still hold Pop's 127 tracks, so the late Rock result did not replace it.
		assertEquals(127, chartAdapter().getTracks().size());
		assertFalse(chart.isRefreshing());
	}

	@Test
	public void aChartThatCantBeHadGivesItsToast() throws Exception {
		start();
		// Nothing answers on port 1 here, so the chart request fails.
		System.setProperty("soundcloud.host", "http://127.0.0.1:1");
		openGenre("World");
		assertEquals("Please check your network, and try again", AppHost.toast());
		assertEquals(0, chartAdapter().getCount());
	}

	@Test
	public void genreArtworkIsKeptAcrossARestart() throws Exception {
		ActivityController<HomeActivity> controller = AppHost.launch();
		show(controller.get());
		openGenre("Ambient");
		String artwork = GenreCharts.getGenreArtwork("Ambient");
		// The artwork path is the message, so a mismatch shows the URL that came back.
		assertTrue(artwork, artwork.endsWith("/artwork/1139.jpg"));
		controller.pause().stop().destroy();

		// A new process starts with the built-in artwork only.
		GenreCharts.genreArtworkCache = new HashMap<>();
		// onCreate runs again, and the artwork must come back from what the first run saved.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(artwork, GenreCharts.getGenreArtwork("Ambient"));
	}

	/** Drags the list up at its end, as a finger does, and lets it settle. */
	static void scrollToEnd(ListView list) {
		// Scrolls half a list height at a time, idling 20 ms between steps so rows are laid out,
		// until the last row is visible.
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			list.scrollListBy(list.getHeight() / 2);
			AppHost.idleFor(20);
		}
		// A negative drag pulls up at the end, which asks for the next page.
		AppHost.drag(list, -100);
	}
}
