/*
 * Drives the app under Robolectric. launch starts the SoundCloudStandIn server, resets statics,
 * builds HomeActivity from the manifest's launcher intent and runs the services it started. The
 * other helpers act as user and display: they tap, drag and swipe views, then advance the main
 * looper in 16 ms frames and draw the window each frame so scroll and animation work runs. launch
 * must come first, because idleFor draws through the stored activity and showAds builds its views
 * with it. Pages are looked up by index in MainFragment.fragments: 0 is search and 1 is genres.
 */
package com.lanlevan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cloudmusicplayer.lanlevan.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlevan.model.Track;
import com.lanlevan.musicplayer.PlaybackService;
import com.lanlevan.soundcloud.ClientKeys;
import com.lanlevan.soundcloud.GenreCharts;
import com.lanlevan.view.MainFragment;
import com.lanlevan.view.TrackListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stub.soundcloud.SoundCloudStandIn;
import util.ad.AdView;

/**
 * The host's part for the tests and the start command: what Android, the device and the network
 * give the app here. The SoundCloud stand-in answers in place of the real API, and the media
 * player's host is told how long every stream plays.
 */
public class AppHost {
	/** How long every stream or file plays on the media host. */
	public static final int MEDIA_MS = 5000;

	/**
	 * Kept across tests in the same JVM, so the server is started only once.
	 */
	private static SoundCloudStandIn server = null;
	private static HomeActivity home = null;

	/** Starts the SoundCloud stand-in once and points the app's "soundcloud.host" setting at it. */
	public static void startServer() throws IOException {
		if (server == null) {
			server = SoundCloudStandIn.start(ClientKeys.getClientId());
		}
		// The property is set on every call, even when the server was already running.
		System.setProperty("soundcloud.host", server.baseUrl());
	}

	/** Launches the launcher activity of the app's manifest as Android does, and the service it starts. */
	public static ActivityController<HomeActivity> launch() throws IOException {
		startServer();
		// Statics outlive the app between tests, as they would not between processes.
		AppApplication.currentGenre = "";
		PlaybackService.playerFragment = null;
		PlaybackService.instance = null;
		// Every data source reports MEDIA_MS as its duration, so played tracks have a known
		// length.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup takes the activity through create, start, resume and visible, as a launch from the
		// launcher would.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
		home = controller.get();
		startServices();
		return controller;
	}

	/** Runs the services the app asked for, as Android does. */
	public static void startServices() {
		Intent intent;
		// Each queued start request gets a fresh PlaybackService that is built, created and sent
		// one start command. The loop ends only when no request is left, including requests made
		// while draining.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1);
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the app's clock run on, for animations, scrolls and playback, and draws the screen at
	 * each frame as the display would, which is where the pagers' scrolls go on.
	 */
	public static void idleFor(long ms) {
		// Frames are 16 ms, and the last one is shorter: 50 ms runs as 16, 16, 16 and 2.
		for (long done = 0; done < ms; done += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - done)));
			// Draws into a 1x1 bitmap; only the drawing pass matters, not the pixels.
			home.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
	}

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	public static void waitFor(BooleanSupplier condition) {
		// A wall-clock deadline of ten seconds. Each round sleeps 20 ms of real time so background
		// threads can progress, then advances the looper 20 ms.
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idleFor(20);
		}
	}

	public static MainFragment mainFragment(HomeActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MainFragment) {
				return (MainFragment) fragment;
			}
		}
		return null;
	}

	/** Picks the genre shown under this name on the Genres tab and waits for its chart. */
	public static PullToRefreshListView openGenre(HomeActivity activity, String name) {
		PullToRefreshListView chart = pickGenre(activity, name);
		waitFor(() -> !chart.isRefreshing());
		return chart;
	}

	/** Taps the genre shown under this name on the Genres tab, and returns its chart's list. */
	public static PullToRefreshListView pickGenre(HomeActivity activity, String name) {
		// The Genres page is fragments.get(1). Its list items are keys that GenreCharts.genreNames
		// maps to the shown names, and i counts headers just as getItemAtPosition does.
		View page = mainFragment(activity).fragments.get(1).getView();
		ListView genres = page.findViewById(R.id.channel_list);
		for (int i = 0; i < genres.getCount(); i++) {
			if (name.equals(GenreCharts.genreNames.get(genres.getItemAtPosition(i)))) {
				clickRow(genres, i);
				return page.findViewById(R.id.list);
			}
		}
		throw new AssertionError(name);
	}

	/** Hands the list's adapter ad rows, as the ad service does once its ads are loaded (its stand-in serves none), enough that no ad is on screen twice. */
	public static void showAds(BaseAdapter adapter) throws ReflectiveOperationException {
		List<AdView> ads = new ArrayList<>();
		for (int i = 0; i < 60; i++) {
			ads.add(new AdView(home));
		}
		// Writes the adapter's private field named ads by reflection; an adapter without that
		// field throws NoSuchFieldException.
		Field field = adapter.getClass().getDeclaredField("ads");
		field.setAccessible(true);
		field.set(adapter, ads);
		adapter.notifyDataSetChanged();
	}

	/** The tracks that the adapter's rows show, its ad rows left out. */
	public static Set<Object> tracksInRows(BaseAdapter adapter) {
		Set<Object> tracks = new HashSet<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is built fresh with getView to learn whether it is an ad. The Set keeps a
			// track only once, even if it appears in more than one row.
			if (!(adapter.getView(i, null, null) instanceof AdView)) {
				tracks.add(adapter.getItem(i));
			}
		}
		return tracks;
	}

	/** Goes from the genres to the search page, sends the query by the search key and waits for the results. */
	public static ListView search(MainFragment main, String query) {
		// The search button sits on the Genres page, but the query field and the results are on
		// the search page, fragments.get(0).
		click(main.fragments.get(1).getView(), R.id.search);
		View page = main.fragments.get(0).getView();
		EditText text = page.findViewById(R.id.search_text);
		text.setText(query);
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		PullToRefreshListView results = page.findViewById(R.id.pull_refresh_list);
		waitFor(() -> results.getRefreshableView().getCount() > 2 && !results.isRefreshing());
		return results.getRefreshableView();
	}

	/** The tracks of the chart shown on the Genres tab. */
	public static List<Track> chartTracks(HomeActivity activity) {
		PullToRefreshListView chart = mainFragment(activity).fragments.get(1).getView().findViewById(R.id.list);
		// The chart's ListView wraps the TrackListAdapter in a HeaderViewListAdapter, which is
		// unwrapped to reach the tracks.
		return ((TrackListAdapter) ((HeaderViewListAdapter) chart.getRefreshableView().getAdapter()).getWrappedAdapter()).getTracks();
	}

	/** Taps the view with this id under the root, as the user would. */
	public static void click(View root, int id) {
		View view = root.findViewById(id);
		// Fails on a hidden view, so a test cannot tap what a user could not see.
		assertTrue("not shown: " + view, view.isShown());
		view.performClick();
		// 600 ms lets a page change or animation started by the tap run to its end.
		idleFor(600);
	}

	/** Scrolls the list to the position and returns the row view that shows it. */
	public static View row(ListView list, int position) {
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
		}
		idleFor(50);
		// The child index counts from the first visible position: position 7 with position 5 first
		// visible is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the row at the list position (headers counted). */
	public static void clickRow(ListView list, int position) {
		View row = row(list, position);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Drags a finger down (or up, when negative) by dy pixels over the view, slowly, and lets go. */
	public static void drag(View view, int dy) {
		// The finger starts at the edge it moves away from, 5 px inside: a downward drag starts
		// near the top and an upward one near the bottom.
		drag(view, view.getWidth() / 2f, dy > 0 ? 5 : view.getHeight() - 5, 0, dy);
	}

	/** Drags a finger from (x, y) over the view by (dx, dy) pixels, slowly, and lets go. */
	public static void drag(View view, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves, 100 ms apart in event time, each a tenth of the way, then the release at 2000
		// ms. The looper is not advanced between events, only by idleFor after the release.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		idleFor(500);
	}

	/** Swipes the row at the list position to the left with a finger, and taps what it uncovers where the view with this id is. */
	public static void swipeAndTap(ListView list, int position, int id) {
		View row = row(list, position);
		// Starts 5 px inside the right edge at the row's vertical middle and moves left by 80% of
		// the row width.
		drag(list, row.getWidth() - 5, row.getTop() + row.getHeight() / 2f, -row.getWidth() * 0.8f, 0);
		int[] at = new int[2], view = new int[2];
		list.getLocationInWindow(at);
		View target = row.findViewById(id);
		target.getLocationInWindow(view);
		// The target's window position minus the list's gives its center in list coordinates: a
		// list at y 100 and a 40 px target at y 340 give y 260. A drag of zero length acts as a
		// tap there.
		drag(list, view[0] - at[0] + target.getWidth() / 2f, view[1] - at[1] + target.getHeight() / 2f, 0, 0);
	}

	/** Starts the activity that the app asked for last, found through the manifest as Android does. */
	public static Activity startNextActivity() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Resolved through the package manager, so an implicit intent such as an action string
		// reaches the activity the manifest registers for it.
		ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> type = Class.forName(found.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, new Intent(intent)).setup().get();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the text views on screen under the view, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// A text counts only if its view is shown, has some visible area on screen and is not
		// empty. Children are visited in order after their parent, depth first.
		if (view.isShown() && view.getGlobalVisibleRect(new Rect()) && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
