/*
 * Drives the now-playing screen. It reads playback state from the static PlaybackService.instance
 * and mirrors it into the cover art, track text, a 0–1000 seek bar, the mode and favourite icons,
 * and a flippable track list. The update methods post their view work through runOnUiThread, and
 * most of them return early while hiddenFromUser is set; setUserVisibleHint toggles that flag and
 * then does a full refresh. A HandlerThread created in onCreate and quit in onDestroy carries two
 * message codes: 10 re-runs updateProgress about once a second while playing, and 11 performs a
 * debounced seek from seek-bar drags. Button clicks become PlaybackService commands,
 * favourites-store calls or outgoing intents.
 */
package com.lanlevan.musicplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.AppApplication;
import com.lanlevan.HomeActivity;
import com.lanlevan.model.Track;
import com.lanlevan.soundcloud.ActivityHelper;
import com.lanlevan.view.TrackListAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.util.ToastHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("ValidFragment")
public class PlayerFragment extends Fragment implements Handler.Callback,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	ActivityHelper activityHelper = null;
	ProgressBar progressBar = null;
	TextView topBarTitle = null; // top bar title
	TextView titleText = null; // track's title
	TextView usernameText = null; // track's username

	TextView pageInfo = null; // position of this track in the list

	TextView permalinkText = null; // permalink url
	View scTitleView = null; // title in SoundCloud logo
	View scLogoView = null; // SoundCloud logo

	ViewFlipper viewFlipper = null;
	ImageView coverImage = null; // cover image
	ListView trackListView = null; // tracks of the list
	TrackListAdapter trackAdapter = null;

	ImageButton favoritesButton = null;
	ImageButton playlistButton = null;

	TextView currentDurationText = null; // current playback duration
	TextView totalDurationText = null; // total time of this song

	ImageButton cycleModeButton = null;
	ImageButton playPauseButton = null;

	/**
	 * Not read anywhere in this class.
	 */
	boolean sessionFlag = false;

	SeekBar seekBar;
	/**
	 * Length in milliseconds of the track last passed to showTrack, or 0 if that track was null.
	 * Both seek-bar conversions divide or scale by it, so 0 pins the bar to 0 and the drag preview
	 * to 0:00.
	 */
	private long trackDuration;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch, so that timed progress refreshes
	 * do not move the thumb away from the user's finger.
	 */
	private boolean seeking = false;
	/**
	 * Shared buffer reused by every DateUtils.formatElapsedTime call here, which avoids allocating
	 * on each one-second tick.
	 */
	private final StringBuilder timeBuilder = new StringBuilder();

	int timeoutMs = 5000;
	int retryTimeoutMs = 5000;

	/**
	 * Tracks which ViewFlipper child is shown: false is the cover at child 0, true is the list at
	 * child 1. The show_list_button click reads it to choose the slide direction.
	 */
	private boolean listShowing = false;

	/**
	 * Set while the fragment is not the visible page. Most update methods skip their UI work then,
	 * and setUserVisibleHint repaints everything on return.
	 */
	private boolean hiddenFromUser;
	// Background handler for progress updates and delayed seeking
	protected Handler handler;
	/**
	 * Looper of the background thread. onDestroy quits it, which stops any still-queued progress
	 * or seek messages from being delivered.
	 */
	protected Looper looper;

	SharedPreferences preferences = null;

	/** Called when the fragment is created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityHelper = new ActivityHelper(getActivity());
		trackAdapter = new TrackListAdapter(getActivity(), null);
		this.preferences = getActivity().getSharedPreferences(
				"playerService", Context.MODE_PRIVATE);

		// Progress ticks and delayed seeks run on their own looper, at the lowest thread priority.
		HandlerThread localThread = new HandlerThread(getClass().getName(), Process.THREAD_PRIORITY_LOWEST);
		localThread.start();
		this.looper = localThread.getLooper();
		// The handler's callback is this fragment, so messages 10 and 11 reach handleMessage on
		// the background thread, not on the UI thread.
		this.handler = new Handler(this.looper, this);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.player, container,
				false);

		this.topBarTitle = (TextView) rootView.findViewById(R.id.top_bar_title);
		this.scTitleView = rootView.findViewById(R.id.sc_title);
		this.scLogoView = rootView.findViewById(R.id.sc_logo);
		this.titleText = (TextView) rootView.findViewById(R.id.title);
		this.usernameText = (TextView) rootView.findViewById(R.id.username);
		this.permalinkText = (TextView) rootView
				.findViewById(R.id.track_permalink_url);
		// Underlines the permalink text by setting the paint flags directly on the TextView's
		// Paint.
		this.permalinkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		this.permalinkText.getPaint().setColor(
				getResources().getColor(R.color.white60));
		this.pageInfo = (TextView) rootView.findViewById(R.id.page_info);

		this.viewFlipper = (ViewFlipper) rootView
				.findViewById(R.id.view_flipper);

		this.coverImage = (ImageView) rootView.findViewById(R.id.cover);

		this.trackListView = (ListView) rootView
				.findViewById(R.id.track_list_view);
		// The adapter was created in onCreate with no tracks, and updateTrackList fills it later
		// from PlaybackService.instance.trackList.
		this.trackListView.setAdapter(trackAdapter);
		this.trackListView.setSelector(R.color.list_trans);

		rootView.findViewById(R.id.back_button).setOnClickListener(this);
		rootView.findViewById(R.id.show_list_button).setOnClickListener(this);
		this.trackListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(final AdapterView<?> adapterView,
							final View view, final int position,
							final long itemId) {
						// selectTrack is given the clicked row position and returns the matching
						// track. That track is painted first, and only then is the ShiftToTrack
						// command sent, so the title changes before playback switches.
						final Track track = PlaybackService.instance.selectTrack(position);
						showTrack(track);
						PlaybackService.instance.handleCommand(PlayMode.ShiftToTrack);
					}
				});

		this.favoritesButton = (ImageButton) rootView
				.findViewById(R.id.add_to_favorites_button);
		this.favoritesButton.setOnClickListener(this);

		this.playlistButton = (ImageButton) rootView
				.findViewById(R.id.add_to_playlist_button);
		this.playlistButton.setOnClickListener(this);

		this.currentDurationText = (TextView) rootView
				.findViewById(R.id.current_duration);
		this.totalDurationText = (TextView) rootView
				.findViewById(R.id.total_duration);
		this.seekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);
		// The bar works in per-mille of the track: 1000 is the end. updateProgress and
		// onProgressChanged both convert through this scale.
		this.seekBar.setMax(1000);
		this.seekBar.setOnSeekBarChangeListener(this);

		this.cycleModeButton = (ImageButton) rootView
				.findViewById(R.id.button_cycle_mode);
		this.cycleModeButton.setOnClickListener(this);

		rootView.findViewById(R.id.button_previous).setOnClickListener(this);

		this.playPauseButton = (ImageButton) rootView
				.findViewById(R.id.button_play_pause);
		this.playPauseButton.setOnClickListener(this);

		rootView.findViewById(R.id.button_next).setOnClickListener(this);

		rootView.findViewById(R.id.button_share).setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// Stores this fragment in a static field of PlaybackService each time the page becomes
			// visible.
			PlaybackService.playerFragment = PlayerFragment.this;

			// Cleared before the refresh calls below, because each of them returns immediately
			// while the flag is still set.
			this.hiddenFromUser = false;

			// Skips the refresh when no playback service instance exists yet, since every call
			// below dereferences it.
			if (PlaybackService.instance != null) {
				// refresh view
				loadCover();
				updateTrackInfo();
				updateProgress();
				updateCycleMode();
				updateFavoriteButton();
				updateTrackList();
				showTrack(PlaybackService.instance.getPlayingTrack());
				updatePlayButton();
			}
		} else {
			this.hiddenFromUser = true;

			// reset
			if (this.viewFlipper != null) {
				// Returns the flipper to the cover and clears listShowing, so the next
				// show_list_button click slides the list in from the right.
				this.viewFlipper.setDisplayedChild(0);
				this.listShowing = false;
			}

		}
	}

	/**
	 * Loads cover image
	 */
	private void loadCover() {
		final Track track = PlaybackService.instance.currentTrack; // current track
		// A missing artwork URL sends local tracks to the fallback image as well, because this
		// check runs before the local_ prefix test.
		if (track == null || track.artworkUrl == null) {
			this.coverImage.setImageResource(R.drawable.ic_fallback_cover);
		} else {
			// load cover
			if (track.id.startsWith("local_")) {
				ImageLoader.getInstance().displayImage(
						"audio://" + track.localPath,
						this.coverImage,
						AppApplication.displayOptions);
			} else {
				ImageLoader.getInstance().displayImage(track.artworkUrl,
						this.coverImage,
						AppApplication.displayOptions);
			}
		}
	}

	public void updatePlayButton() {
		// Posted to the UI thread with no hiddenFromUser check, so the icon updates even while the
		// page is hidden. The icon is pause when playing, a waiting variant while preparing, and
		// play otherwise.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (PlaybackService.instance.isPlaying()) { // is playing
					PlayerFragment.this.playPauseButton
							.setImageResource(R.drawable.ic_pause);
				} else if (PlaybackService.instance.isPreparing()) { // is loading
					PlayerFragment.this.playPauseButton
							.setImageResource(R.drawable.ic_pause_waiting);
				} else {
					PlayerFragment.this.playPauseButton
							.setImageResource(R.drawable.ic_play_big);
				}
			}
		});

	}

	public void updateTrackInfo() {
		if (this.hiddenFromUser) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clears every field and shows the empty-player toast when there is no list or
				// currentIndex lies past its end. For example, index 3 with 3 tracks gives 3 > 2.
				if (PlaybackService.instance.trackList == null
						|| PlaybackService.instance.currentIndex > PlaybackService.instance.trackList.size() - 1) {
					// no track to show
					PlayerFragment.this.titleText.setText(null);
					PlayerFragment.this.usernameText.setText(null);
					PlayerFragment.this.permalinkText.setText(null);
					PlayerFragment.this.currentDurationText
							.setText(DateUtils.formatElapsedTime(0));
					PlayerFragment.this.totalDurationText
							.setText(DateUtils.formatElapsedTime(0));
					PlayerFragment.this.pageInfo.setText(null);

					ToastHelper.showToast(getActivity(), getResources().getString(R.string.player_empty_tip));
				} else if (PlaybackService.instance.currentIndex != -1) {
					final Track track = PlaybackService.instance.trackList.get(PlaybackService.instance.currentIndex);
					PlayerFragment.this.titleText.setText(track.title);
					PlayerFragment.this.usernameText.setText(track.username);
					PlayerFragment.this.permalinkText.setText(track.permalinkUrl);
					// Durations are in milliseconds, so dividing by 1000 gives the seconds that
					// formatElapsedTime expects: 215000 becomes 215, shown as 3:35.
					PlayerFragment.this.totalDurationText.setText(DateUtils
							.formatElapsedTime(PlayerFragment.this.timeBuilder,
									track.duration / 1000));
					// Position is shown one-based: index 0 of 12 tracks reads 1/12.
					PlayerFragment.this.pageInfo
							.setText((PlaybackService.instance.currentIndex + 1) + "/"
									+ PlaybackService.instance.trackList.size());
				}
			}
		});
	}

	public void showTrack(final Track track) {
		if (this.hiddenFromUser) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Updated before the view checks, so seek-bar maths uses the new length even if
				// the views are not inflated yet.
				PlayerFragment.this.trackDuration = track == null ? 0
						: track.duration;
				// The views are null until onCreateView has run, so text is only set once they
				// exist.
				if (PlayerFragment.this.titleText != null) {
					if (track == null) {
						PlayerFragment.this.titleText.setText(null);
						PlayerFragment.this.usernameText.setText(null);
						PlayerFragment.this.totalDurationText
								.setText(DateUtils.formatElapsedTime(0));
					} else {
						PlayerFragment.this.titleText.setText(track.title);
						PlayerFragment.this.usernameText.setText(track.username);
						PlayerFragment.this.totalDurationText
								.setText(DateUtils.formatElapsedTime(
										PlayerFragment.this.timeBuilder,
										track.duration / 1000));
					}
				}
				if (track != null && PlayerFragment.this.scLogoView != null) {
					// For local tracks both branding views are hidden. For other tracks the
					// branding title is shown and the logo stays invisible.
					if (track.id.startsWith("local_")) {
						PlayerFragment.this.scLogoView.setVisibility(View.INVISIBLE);
						PlayerFragment.this.scTitleView.setVisibility(View.INVISIBLE);
					} else {
						PlayerFragment.this.scTitleView.setVisibility(View.VISIBLE);
						PlayerFragment.this.scLogoView.setVisibility(View.INVISIBLE);
					}
				}

			}
		});
	}

	public void updateProgress() {
		if (this.hiddenFromUser) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Playback position in milliseconds, or 0 when no service instance exists.
				final int position = PlaybackService.instance != null ? PlaybackService.instance
						.getCurrentPosition() : 0;
				// Sets progress
				// On progress changed event will also be triggered
				// See
				// PlayerFragment.onProgressChanged(SeekBar seekBar, int
				// progress, boolean fromUser)
				if (!PlayerFragment.this.seeking) {
					// The 1000L keeps the multiplication in long arithmetic. For example, position
					// 90000 with a length of 180000 gives 90000000 / 180000 = 500, the midpoint.
					PlayerFragment.this.seekBar
							.setProgress(PlayerFragment.this.trackDuration != 0 ? (int) (position * 1000L / PlayerFragment.this.trackDuration)
									: 0);
				}
				PlayerFragment.this.currentDurationText
						.setText(DateUtils.formatElapsedTime(
								PlayerFragment.this.timeBuilder,
								position / 1000));

				if (PlaybackService.instance != null && PlaybackService.instance.isPlaying()) {
					// schedule the next refresh shortly after the next full second
					final long delay = 1050 - position % 1000;
					// Removes any queued tick first, so repeated calls never leave more than one
					// pending refresh.
					PlayerFragment.this.handler
							.removeMessages(10);
					PlayerFragment.this.handler
							.sendEmptyMessageDelayed(
									10, delay);
				}

			}

		});

	}

	public void updateCycleMode() {
		if (this.hiddenFromUser) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cycle mode 1 shows the repeat_once icon, 2 shows the shuffle icon, and any other
				// value shows the repeat icon.
				if (PlaybackService.instance.cycleMode == 1) {
					PlayerFragment.this.cycleModeButton
							.setImageResource(R.drawable.repeat_once);
				} else if (PlaybackService.instance.cycleMode == 2) {
					PlayerFragment.this.cycleModeButton
							.setImageResource(R.drawable.shuffle);
				} else {
					PlayerFragment.this.cycleModeButton
							.setImageResource(R.drawable.repeat);
				}
			}
		});
	}

	public void updateFavoriteButton() {
		if (this.hiddenFromUser) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Track track = PlaybackService.instance.getPlayingTrack();
				// A non-null favoriteTime is what marks a track as a favourite; onClick sets and
				// clears that field when toggling.
				if (track == null || track.favoriteTime == null) {
					PlayerFragment.this.favoritesButton
							.setImageResource(R.drawable.fav);
				} else {
					PlayerFragment.this.favoritesButton
							.setImageResource(R.drawable.fav_anim);
				}
			}
		});
	}

	public void refreshCover() {
		if (this.hiddenFromUser) {
			return;
		}

		// refreshCover posts loadCover to the UI thread, whereas setUserVisibleHint calls
		// loadCover directly.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadCover();
			}
		});

	}

	public void updateTrackList() {
		if (this.hiddenFromUser) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PlayerFragment.this.trackAdapter
						.setTracks(PlaybackService.instance.trackList);
				PlayerFragment.this.trackAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		this.looper.quit();
		super.onDestroy();
	}

	// SeekBar Listener
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only drags by the user are handled here. Changes made by updateProgress's setProgress
		// also arrive with fromUser false and are ignored.
		if (fromUser) {
			// We are seeking...
			this.currentDurationText.setText(DateUtils
					.formatElapsedTime(this.timeBuilder, progress
							* this.trackDuration / 1000000));
			// Debounces the drag: each move cancels the pending seek and requeues it 150 ms later,
			// carrying the per-mille progress in arg1, so only the last position within 150 ms is
			// sent to the service.
			this.handler.removeMessages(11);
			this.handler.sendMessageDelayed(this.handler.obtainMessage(
					11, progress, 0), 150);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		this.seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		this.seeking = false;
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
			case 10: // update progress
				// Runs on the background looper; updateProgress then hops to the UI thread itself.
				updateProgress();
				break;
			case 11: // seek
				int target = message.arg1; // Target in 0/1000
				// The seek runs on the background thread. Repainting straight after it shows the
				// new position and, if playback continues, schedules the next tick.
				PlaybackService.instance.seekToProgress(target);
				updateProgress();
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button:
				((HomeActivity) getActivity()).viewPager.setCurrentItem(0);
				break;
			case R.id.show_list_button:
				if (!this.listShowing) {
					this.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
					this.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));
					this.viewFlipper.setDisplayedChild(1);
					this.listShowing = true;
				} else {
					this.viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left));
					this.viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right));
					this.viewFlipper.setDisplayedChild(0);
					this.listShowing = false;
				}
				break;
			case R.id.add_to_favorites_button:
				if (PlaybackService.instance != null) {
					final Track track = PlaybackService.instance.getPlayingTrack();
					if (track != null) {
						if (track.favoriteTime == null) { // not in favorites
							final List<Track> tracks = new ArrayList<>();
							tracks.add(track);
							// The favourite flag and time are set on the Track object before the
							// store call. The icon is then switched here directly, without going
							// through updateFavoriteButton.
							track.favoriteTime = String.valueOf(new Date().getTime());
							HomeActivity.playlistStore.addToFavorites(tracks);
							this.favoritesButton
									.setImageResource(R.drawable.fav_anim);
						} else {
							final List<String> trackIds = new ArrayList<>();
							trackIds.add(track.id);
							track.favoriteTime = null;
							// Removal is done by id, so a one-element id list is built, whereas
							// adding passes the Track itself.
							HomeActivity.playlistStore.removeFavorites(trackIds);
							this.favoritesButton
									.setImageResource(R.drawable.fav);
						}
					}
				}
				break;
			case R.id.add_to_playlist_button:
				if (PlaybackService.instance != null) {
					final Track track = PlaybackService.instance.getPlayingTrack();
					if (track != null) {
						// Opens the add-to-playlist screen by implicit action, sending the track's
						// id and title plus a one-element list of selected ids.
						final Intent intent = new Intent("com.lanlevan.add.playlist");
						final ArrayList<String> trackIds = new ArrayList<>(1);
						trackIds.add(track.id);
						intent.putExtra("trackId", track.id);
						intent.putExtra("trackTitle", track.title);
						intent.putStringArrayListExtra("selectedTrackIdList", trackIds);
						startActivity(intent);
					}
				}
				break;
			case R.id.button_cycle_mode:
				PlaybackService.instance.handleCommand(PlayMode.SwitchCycleMode);
				break;
			case R.id.button_previous:
				PlaybackService.instance.handleCommand(PlayMode.PreviousTrack);
				break;
			case R.id.button_play_pause:
				PlaybackService.instance.handleCommand(PlayMode.PlayPause);
				break;
			case R.id.button_next:
				PlaybackService.instance.handleCommand(PlayMode.NextTrack);
				break;
			case R.id.button_share:
				if (PlaybackService.instance != null && PlaybackService.instance.currentTrack != null) {
					final Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, PlaybackService.instance.currentTrack.title);
					sendIntent.putExtra(Intent.EXTRA_TEXT, PlaybackService.instance.currentTrack.permalinkUrl);
					// The text/plain share carries the track title as subject and its permalink as
					// body, and the user picks the target app from a chooser.
					sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(sendIntent, "Share"));
				}
				break;
		}
	}
}
