/*
 * One running instance publishes itself and its MusicPlayer through static fields, which the lock
 * screen and fragments use directly. startPlayback or selectTrack set the list and index. play
 * records the track through HomeActivity.playlistStore and hands its stream URL to the player,
 * which calls back into notifyChanged and onTrackEnded. Every change ends in notifyChanged, which
 * refreshes the player page, the current main page and the lock screen, each only when present.
 */
package com.lanlevan.musicplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.lanlevan.HomeActivity;
import com.lanlevan.model.Track;
import com.lanlevan.view.MainFragment;

import java.util.List;
import java.util.Random;

/**
 * Plays a list of tracks by the cycle mode, records each track played as recent, and tells the
 * player page and the current main page of every change. HomeActivity starts it.
 */
public class PlaybackService extends Service {

	public interface PlaybackListener {
		/** 1 while a track is playing or paused, else 0. */
		void onPlaybackStateChanged(int status);
	}

	public static PlaybackService instance = null;
	public static MusicPlayer player = null;
	public static PlayerFragment playerFragment = null;
	public static MainFragment currentPage = null;
	public static PlaybackListener playbackListener = null;
	public static PlaybackListener stateListener = null;

	public List<Track> trackList = null;
	public int currentIndex = -1;
	public Track currentTrack = null;
	/** 0 repeats the list, 1 repeats the track, 2 shuffles. */
	public int cycleMode = 0;
	private PlayMode playMode = PlayMode.PlayList;
	private final Random random = new Random();

	/** Shows Now Playing over the lock screen while music plays, when the settings ask for it. */
	private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on every screen-off. The lock screen opens only when music is actually playing
			// (not buffering or paused) and the preference is on.
			if (player.isPlaying()
					&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lock_screen", false)) {
				// NEW_TASK is needed to start an activity from a service context.
				startActivity(new Intent(context, LockScreenPlayingActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Published here and cleared in onDestroy; code that reads instance while the service is
		// stopped gets null.
		instance = this;
		player = new MusicPlayer(this);
		registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenOffReceiver);
		player.release();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** Plays the list from startPoint; an index outside the list plays nothing. */
	public void startPlayback(List<Track> tracks, int startPoint) {
		// The list is kept by reference, not copied, so later changes to the caller's list change
		// what next and previous reach.
		trackList = tracks;
		currentIndex = startPoint;
		play();
	}

	public void setPlayMode(PlayMode playMode) {
		this.playMode = playMode;
	}

	/** Makes the track at position the current one; ShiftToTrack then plays it. */
	public Track selectTrack(int position) {
		currentIndex = position;
		return getPlayingTrack();
	}

	public Track getPlayingTrack() {
		// Covers the not-started state: a null list, index -1, or a list that has shrunk below the
		// index.
		if (trackList == null || currentIndex < 0 || currentIndex >= trackList.size()) {
			return null;
		}
		return trackList.get(currentIndex);
	}

	public void handleCommand(PlayMode command) {
		switch (command) {
			case ShiftToTrack:
				play();
				return;
			case NextTrack:
				move(1);
				return;
			case PreviousTrack:
				move(-1);
				return;
			case PlayPause:
				// While buffering, a press does nothing but refresh the screens. From idle it
				// starts the current track. play refreshes the screens itself, hence the early
				// return.
				if (player.isPlaying()) {
					player.pause();
				} else if (player.isPaused()) {
					player.resume();
				} else if (!player.isBuffering()) {
					play();
					return;
				}
				break;
			case SwitchCycleMode:
				// Steps 0, 1, 2 and back to 0; for example (2 + 1) % 3 = 0.
				cycleMode = (cycleMode + 1) % 3;
				break;
			default:
				break;
		}
		notifyChanged();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public boolean isPreparing() {
		return player.isBuffering();
	}

	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	/** Seeks to a position given in thousandths of the current track. */
	public void seekToProgress(int progress) {
		Track track = getPlayingTrack();
		if (track != null) {
			// For example, 500 on a 240,000 ms track seeks to 120,000 ms. The value is widened to
			// long before multiplying because the int product would pass 2,147,483,647: a
			// 3,000,000 ms track at 1000 gives 3,000,000,000.
			player.seekTo((int) ((long) progress * track.duration / 1000));
		}
	}

	/** After a track ends: the same one again when repeating it, else the next by the cycle mode. */
	void onTrackEnded() {
		if (cycleMode == 1) {
			play();
		} else {
			move(1);
		}
	}

	/** One step through the list, wrapping at its ends; a random track when shuffling. */
	private void move(int step) {
		if (trackList == null || trackList.isEmpty()) {
			return;
		}
		int size = trackList.size();
		// The double modulo keeps a negative step in range. With 5 tracks at index 0, (0 - 1) % 5
		// = -1, then + 5 = 4, then % 5 = 4, so previous wraps to the last track. Shuffle may pick
		// the same index again.
		currentIndex = cycleMode == 2 ? random.nextInt(size) : ((currentIndex + step) % size + size) % size;
		play();
	}

	private void play() {
		currentTrack = getPlayingTrack();
		if (currentTrack == null) {
			player.stop();
		} else {
			// Recorded before playback starts, so a track whose stream fails still appears in the
			// recent list.
			HomeActivity.playlistStore.addRecent(currentTrack);
			player.play(currentTrack.streamUrl);
		}
		notifyChanged();
	}

	void notifyChanged() {
		if (playerFragment != null && playerFragment.getActivity() != null) {
			playerFragment.updateTrackList();
			playerFragment.showTrack(currentTrack);
			playerFragment.updateTrackInfo();
			playerFragment.refreshCover();
			playerFragment.updateFavoriteButton();
			playerFragment.updateCycleMode();
			playerFragment.updateProgress();
			playerFragment.updatePlayButton();
		}
		if (currentPage != null && currentPage.pager != null) {
			// Pages get 1 when a track is loaded, playing or paused, and 0 otherwise, including
			// while buffering.
			currentPage.dispatchToPage(player.isPlaying() || player.isPaused() ? 1 : 0);
		}
		if (LockScreenPlayingActivity.shown != null) {
			LockScreenPlayingActivity.shown.showTrack();
		}
	}
}
