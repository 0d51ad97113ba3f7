/*
 * Robolectric tests of the player page, reached by playing a row of the Rock chart, which has five
 * tracks. play launches the app, taps a row, opens the player and caches its title and username
 * views, which text then reads. The tests cover the shown track, progress ticks, play and pause,
 * seeking, next and previous, the list view, sharing, the cycle modes when a track ends, empty or
 * out-of-range lists, and random starts. PlaybackService's static instance and player are read
 * directly to check the playback state.
 */
package com.lanlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cloudmusicplayer.lanlevan.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlevan.model.Track;
import com.lanlevan.musicplayer.PlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	HomeActivity activity;
	View player;
	TextView title;
	TextView username;

	/** Starts the app and taps the Rock chart's row of this track index; the player page shows. */
	void play(int index) throws Exception {
		activity = AppHost.launch().get();
		PullToRefreshListView chart = AppHost.openGenre(activity, "Rock");
		// Position index + 1, because the chart list's first position holds a header row.
		AppHost.clickRow(chart.getRefreshableView(), index + 1);
		AppHost.idleFor(100);
		// The genres page's playing button switches to the player, which is the activity's second
		// fragment.
		AppHost.click(AppHost.mainFragment(activity).fragments.get(1).getView(), R.id.playing);
		player = activity.getSupportFragmentManager().getFragments().get(1).getView();
		// Taken while the track list has no rows, whose views carry the same ids.
		title = player.findViewById(R.id.title);
		username = player.findViewById(R.id.username);
	}

	String text(int id) {
		// Title and username come from the cached views; any other id is looked up fresh.
		TextView view = id == R.id.title ? title : id == R.id.username ? username : (TextView) player.findViewById(id);
		return view.getText().toString();
	}

	PlaybackService service() {
		return PlaybackService.instance;
	}

	@Test
	public void aTappedRowPlaysItsListOnThePlayerPage() throws Exception {
		play(2);
		assertEquals(1, activity.viewPager.getCurrentItem());
		assertTrue(PlaybackService.player.isPlaying());
		assertEquals("Velvet Bridges", text(R.id.title));
		assertEquals("Fenn Okoro", text(R.id.username));
		// Track index 2 of five is shown as 3/5.
		assertEquals("3/5", text(R.id.page_info));
		assertEquals("03:04", text(R.id.total_duration));
		SeekBar seekBar = player.findViewById(R.id.seek_bar);
		String shownTime = text(R.id.current_duration);
		int shownProgress = seekBar.getProgress();
		// After 2.1 s of simulated time the shown time and the bar must both have moved.
		AppHost.idleFor(2100);
		assertNotEquals(shownTime, text(R.id.current_duration));
		assertTrue(seekBar.getProgress() > shownProgress);

		AppHost.click(player, R.id.button_play_pause);
		assertTrue(PlaybackService.player.isPaused());
		AppHost.click(player, R.id.button_play_pause);
		assertTrue(PlaybackService.player.isPlaying());

		// A drag on the seek bar to 1% of the track: 1.84 s.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(seekBar);
		seekBar.setProgress(10);
		drag.onProgressChanged(seekBar, 10, true);
		drag.onStopTrackingTouch(seekBar);
		// The track had already played past 2 s, so a position under 2000 ms shows the seek has
		// landed; 1840 is 10/1000 of the 184000 ms shown as 03:04, give or take 100 ms.
		AppHost.waitFor(() -> service().getCurrentPosition() < 2000);
		assertEquals(1840, service().getCurrentPosition(), 100);

		AppHost.click(player, R.id.button_next);
		AppHost.idleFor(100);
		assertEquals("Neon Bridges", text(R.id.title));
		// Next moves from index 2 to 3; two previous steps then reach index 1.
		assertEquals("4/5", text(R.id.page_info));
		AppHost.click(player, R.id.button_previous);
		AppHost.click(player, R.id.button_previous);
		AppHost.idleFor(100);
		assertEquals("Night Bridges", text(R.id.title));

		AppHost.click(player, R.id.show_list_button);
		// Child 1 of the flipper is the track list.
		assertEquals(1, ((ViewFlipper) player.findViewById(R.id.view_flipper)).getDisplayedChild());
		// Position 4 is the fifth and last track of the list.
		AppHost.clickRow(player.findViewById(R.id.track_list_view), 4);
		AppHost.idleFor(100);
		assertEquals("Lucid Signals", text(R.id.title));
		assertTrue(PlaybackService.player.isPlaying());

		AppHost.click(player, R.id.button_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Share starts a chooser, and the share intent itself travels inside it as EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Lucid Signals", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/CatoBloom/1135"));

		AppHost.click(player, R.id.back_button);
		assertEquals(0, activity.viewPager.getCurrentItem());
	}

	@Test
	public void aProgressTickAfterTheServiceEndsIsLetGo() throws Exception {
		play(0);
		AppHost.idleFor(1100);
		// The service is ended while ticks are still scheduled; the ticks after it must not fail
		// and the time reads 00:00.
		service().onDestroy();
		AppHost.idleFor(2100);
		assertEquals("00:00", text(R.id.current_duration));
	}

	@Test
	public void aTrackEndMovesOnByTheCycleMode() throws Exception {
		play(4);
		// Repeat all: after the last track comes the first.
		AppHost.idleFor(AppHost.MEDIA_MS + 100);
		assertEquals(0, service().currentIndex);
		assertEquals("Cobalt Canyons", text(R.id.title));

		// Repeat once: the same track again.
		AppHost.click(player, R.id.button_cycle_mode);
		// The button cycles 0, 1, 2 and back to 0, which are repeat all, repeat once and shuffle
		// as the steps below show.
		assertEquals(1, service().cycleMode);
		assertEquals(R.drawable.repeat_once, shadowOf(((ImageView) player.findViewById(R.id.button_cycle_mode)).getDrawable()).getCreatedFromResId());
		AppHost.idleFor(AppHost.MEDIA_MS + 100);
		assertEquals(0, service().currentIndex);
		assertTrue(PlaybackService.player.isPlaying());

		// Shuffle: a random track of the list, and playing goes on.
		AppHost.click(player, R.id.button_cycle_mode);
		assertEquals(2, service().cycleMode);
		AppHost.idleFor(AppHost.MEDIA_MS + 100);
		assertTrue(PlaybackService.player.isPlaying());
		assertTrue(service().currentIndex >= 0 && service().currentIndex < 5);

		AppHost.click(player, R.id.button_cycle_mode);
		assertEquals(0, service().cycleMode);
	}

	@Test
	public void anEmptyListOrAnIndexPastTheEndPlaysNothing() throws Exception {
		play(0);
		// An empty list with -1 plays nothing, leaves currentIndex at 0 and gives the empty-player
		// toast.
		activity.playTracks(new ArrayList<Track>(), -1);
		AppHost.idleFor(100);
		assertEquals(0, service().currentIndex);
		assertNull(service().getPlayingTrack());
		assertTrue(!PlaybackService.player.isPlaying() && !PlaybackService.player.isBuffering());
		assertEquals(activity.getString(R.string.player_empty_tip), AppHost.toast());

		// Index 5 is one past the end of the five tracks, so nothing plays and the title is empty.
		activity.playTracks(AppHost.chartTracks(activity), 5);
		AppHost.idleFor(100);
		assertNull(service().getPlayingTrack());
		assertEquals("", text(R.id.title));
	}

	@Test
	public void aRandomStartPicksATrackOfTheList() throws Exception {
		play(0);
		List<Track> tracks = AppHost.chartTracks(activity);
		Set<Integer> starts = new HashSet<>();
		// -1 asks for a random start; over 40 tries, more than one distinct index is expected, and
		// every one must be in range.
		for (int i = 0; i < 40; i++) {
			activity.playTracks(tracks, -1);
			starts.add(service().currentIndex);
		}
		assertTrue(starts.toString(), starts.size() > 1);
		for (int start : starts) {
			assertTrue(start >= 0 && start < tracks.size());
		}
		assertNotEquals(null, service().getPlayingTrack());
	}
}
