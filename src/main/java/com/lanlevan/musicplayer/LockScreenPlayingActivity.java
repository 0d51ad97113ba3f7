/*
 * Builds its views once in onCreate. On every resume it registers itself in the static shown field
 * and pulls the current track and play state from PlaybackService.instance. The buttons forward
 * commands to the service, which calls showTrack on the registered screen through notifyChanged,
 * so the display follows every change of state. The service must be running before this screen
 * resumes or is tapped, because every read goes through PlaybackService.instance.
 */
package com.lanlevan.musicplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.AppApplication;
import com.lanlevan.model.Track;
import com.nostra13.universalimageloader.core.ImageLoader;

import util.lockscreen.NativeAdCache;

/**
 * Now Playing over the lock screen: the playing track with previous, play/pause and next.
 * PlaybackService shows it when the screen turns off while music plays.
 */
public class LockScreenPlayingActivity extends Activity implements View.OnClickListener {
	public static NativeAdCache nativeAdCache = new NativeAdCache();

	/** The one on screen, which PlaybackService keeps up to date. */
	static LockScreenPlayingActivity shown = null;

	TextView titleText = null;
	TextView usernameText = null;
	ImageView coverImage = null;
	ImageButton playPauseButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets this window appear above the keyguard without unlocking.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.lock_screen);
		titleText = (TextView) findViewById(R.id.title);
		usernameText = (TextView) findViewById(R.id.username);
		coverImage = (ImageView) findViewById(R.id.cover);
		playPauseButton = (ImageButton) findViewById(R.id.button_play_pause);
		playPauseButton.setOnClickListener(this);
		findViewById(R.id.button_previous).setOnClickListener(this);
		findViewById(R.id.button_next).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so the service updates this screen only
		// while it is in front.
		shown = this;
		showTrack();
	}

	@Override
	protected void onPause() {
		shown = null;
		super.onPause();
	}

	void showTrack() {
		Track track = PlaybackService.instance.getPlayingTrack();
		// With no track (an empty list or an index out of range), both texts are cleared and the
		// fallback cover shows.
		titleText.setText(track == null ? null : track.title);
		usernameText.setText(track == null ? null : track.username);
		if (track == null || track.artworkUrl == null) {
			coverImage.setImageResource(R.drawable.ic_fallback_cover);
		} else {
			ImageLoader.getInstance().displayImage(track.artworkUrl, coverImage, AppApplication.displayOptions);
		}
		// The pause icon appears only while playing; buffering, paused and stopped all show play.
		playPauseButton.setImageResource(PlaybackService.instance.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play_big);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_previous:
				PlaybackService.instance.handleCommand(PlayMode.PreviousTrack);
				break;
			case R.id.button_play_pause:
				PlaybackService.instance.handleCommand(PlayMode.PlayPause);
				break;
			case R.id.button_next:
				PlaybackService.instance.handleCommand(PlayMode.NextTrack);
				break;
		}
	}
}
