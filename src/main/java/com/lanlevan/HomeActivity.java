/*
 * Hosts the main screen: a two-page pager with the browsing fragment and the player fragment,
 * built on the first resume. It starts the playback service when no instance exists, hands track
 * lists to it, rebuilds the playlist, album and artist stores on every resume, and flushes
 * playlists on pause. The back key walks the main fragment's inner pages before sending the user
 * to the launcher. Static fields expose the current instance, screen size and stores to other
 * code, and two overlay images animate across the screen toward a tab or view.
 */
package com.lanlevan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.soundcloud.StartupHelper;
import com.lanlevan.soundcloud.GenreCharts;
import com.lanlevan.model.Track;
import com.lanlevan.model.AlbumStore;
import com.lanlevan.model.ArtistStore;
import com.lanlevan.model.PlaylistStore;
import com.lanlevan.musicplayer.PlayMode;
import com.lanlevan.musicplayer.PlayerFragment;
import com.lanlevan.musicplayer.PlaybackService;
import com.lanlevan.view.GenreFragment;
import com.lanlevan.view.MainFragment;
import com.lanlevan.view.PlaylistFragment;
import com.util.ActivityStateHelper;
import com.util.AdTimestampStore;
import com.util.HackViewPager;
import com.util.HomeIntentHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import util.ad.AdInitializer;

public class HomeActivity extends FragmentActivity {

	/**
	 * Screen size in pixels, set in onCreate and zero before then.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static PlaylistStore playlistStore = null;
	public static AlbumStore albumStore = null;
	public static ArtistStore artistStore = null;
	public static HomeActivity instance = null;
	public HackViewPager viewPager;
	private List<Fragment> fragments;

	ImageView favoriteImage = null;
	ImageView startToPlayImage = null;
	/**
	 * Replaced from MainFragment.getTabBounds in animateFavoriteTo; only indices 0, 1 and 3 are
	 * read.
	 */
	public int[] tabBounds = new int[4];

	/**
	 * Set to 2 in playTracks; no other value is assigned in this class.
	 */
	public int playStatus = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state means the activity is being recreated; instead of restoring, it schedules a
		// relaunch of HomeActivity 100 ms later through AlarmManager, then finishes and ends the
		// process so the app starts fresh.
		if (savedInstanceState != null) {
			Intent intent = new Intent(getApplicationContext(),
					HomeActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 123456, intent,
					Intent.FLAG_ACTIVITY_NEW_TASK);

			AlarmManager mgr = (AlarmManager) getApplicationContext()
					.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
					pendingIntent);
			finish();
			System.exit(0);
		}

		setContentView(R.layout.activity_main);
		favoriteImage = (ImageView) findViewById(R.id.favorite_image);
		startToPlayImage = (ImageView) findViewById(R.id.start_to_play_image);

		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;

		new StartupHelper(this).start();

		instance = this;

		// The prompt appears only while lock screen is not set and the prompt has not been
		// answered; both buttons mark it as shown, which stops this check from showing it again.
		if (!AdTimestampStore.from(this).isLockScreenSet()
				&& !AdTimestampStore.from(this).isPromptShown()) {
			showLockScreenDialog(HomeActivity.this);
		}

		handleIntent(getIntent());

		initAds();
	}

	private void initAds() {
		AdInitializer.get().with(this).addKey("YOUR_AD_KEY_1")
				.addKey("YOUR_AD_KEY_2")
				.addKey("YOUR_AD_KEY_3")
				.addKey("YOUR_AD_KEY_4")
				.setPlacementIds(new String[] { "YOUR_FB_PLACEMENT_ID_3",
						"YOUR_FB_PLACEMENT_ID_4",
						"YOUR_FB_PLACEMENT_ID_5",
						"YOUR_FB_PLACEMENT_ID_6" }).load();
	}

	/**
	 * Static so any Context can show it; setCancelable(false) forces a Yes or No answer, since
	 * dismissing it another way would leave promptShown unset.
	 */
	public static void showLockScreenDialog(final Context context) {
		new AlertDialog.Builder(context).setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AdTimestampStore.from(context).setPromptShown(true);
						// Only the Yes branch writes the lock_screen flag to default shared
						// preferences; No changes only the ad timestamp store.
						PreferenceManager.getDefaultSharedPreferences(context)
								.edit().putBoolean("lock_screen", true)
								.commit();
						AdTimestampStore.from(context).setLockScreenEnabled(
								true);
						dialog.dismiss();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AdTimestampStore.from(context).setPromptShown(true);
				AdTimestampStore.from(context).setLockScreenEnabled(false);
				dialog.dismiss();
			}
		}).setTitle(R.string.app_name)
				.setMessage(
						"Show Now Playing when lockscreen, or open it in settings later, may display ads")
				.setCancelable(false).show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Only ACTION_HELP does anything; a null intent, null action or other action is
			// ignored. onNewIntent routes here too, so a running activity reacts to a new help
			// intent.
			if (action != null && action.equals("ACTION_HELP")) {
				HomeIntentHelper.showHome(this);
			}
		}
	}

	private void setupPager() {
		fragments = new ArrayList<Fragment>();
		fragments.add(new MainFragment());
		fragments.add(new PlayerFragment());

		viewPager = (HackViewPager) findViewById(R.id.viewPager);
		viewPager.setSlipping(false);
		// The offscreen limit equals the page count, so neither page is torn down while the other
		// is shown.
		viewPager.setOffscreenPageLimit(fragments.size());
		viewPager.setOnPageChangeListener(new PageChangeListener());
		viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
	}

	public void playTracks(List<Track> tracks, int startPoint) {
		// -1 asks for a random start: nextInt(size) gives 0 to size - 1, so 5 tracks yield 0..4.
		// An empty list makes nextInt(0) throw IllegalArgumentException and a null list throws
		// NullPointerException; both fall back to 0.
		if (startPoint == -1) {
			try {
				int min = 0;
				int max = tracks.size() - 1;
				Random random = new Random();
				startPoint = random.nextInt(max - min + 1) + min;
			} catch (Exception e) {
				startPoint = 0;
			}
		}

		playStatus = 2;
		// The service is started from onResume; while its instance is still null, nothing is
		// played here.
		if (PlaybackService.instance != null) {
			PlaybackService.instance.startPlayback(tracks, startPoint);
			PlaybackService.instance.setPlayMode(PlayMode.PlayList);
		}
	}

	public void showPlayerPage() {
		// Needs the pager built on the first resume; page 1 is the player fragment.
		viewPager.setCurrentItem(1);
	}

	public void animateFavoriteTo(int[] startPoint) {

		MainFragment fragment = (MainFragment) this.fragments.get(0);
		tabBounds = fragment.getTabBounds();

		favoriteImage.setX(startPoint[0]);
		favoriteImage.setY(startPoint[1]
				- favoriteImage.getHeight() * 0.5f);
		favoriteImage.setVisibility(View.VISIBLE);

		// Target arithmetic: with tabBounds[0] = 200 and a 40 px wide image, x = 200 * 3.5 - 20 =
		// 680; y is tabBounds[3] minus half of tabBounds[1] plus half the image height.
		float x = tabBounds[0] * 3.5f
				- favoriteImage.getWidth() * 0.5f;
		float y = tabBounds[3] - tabBounds[1] * 0.5f
				+ favoriteImage.getHeight() * 0.5f;

		// Duration is the straight-line distance divided by 3 in milliseconds, so a 300 px trip
		// takes 100 ms.
		double d = Math.sqrt(Math.pow(
				Math.abs(favoriteImage.getX() - x), 2)
				+ Math.pow(Math.abs(favoriteImage.getY() - y), 2));

		favoriteImage.animate().x(x).y(y).rotation(270.0f).setDuration((long) (d / 3))
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						// Hiding the image and clearing the 270 degree rotation lets the same view
						// start upright on the next call.
						favoriteImage.setVisibility(View.GONE);
						favoriteImage.setRotation(0.0f);
					}
				}).start();
	}

	public void animateStartToPlay(View groupView, View stopView) {
		int[] startPoint = new int[2];
		groupView.getLocationOnScreen(startPoint);
		int[] groupViewSize = { groupView.getWidth(), groupView.getHeight() };

		int[] endPoint = new int[2];
		stopView.getLocationOnScreen(endPoint);

		// Start point: with the group at (0, 500), size 400x100, and a 40x40 image, x = 0 + 80 -
		// 20 = 60 and y = 500 - 50 + 20 = 470.
		startToPlayImage.setX(startPoint[0] + groupViewSize[0] * 0.2f
				- startToPlayImage.getWidth() * 0.5f);
		startToPlayImage.setY(startPoint[1]
				- groupViewSize[1] * 0.5f
				+ startToPlayImage.getHeight() * 0.5f);
		startToPlayImage.setVisibility(View.VISIBLE);

		// getWidth() / 2 is integer division, so a 41 px wide image is offset by 20.
		float x = endPoint[0] - startToPlayImage.getWidth() / 2;
		float y = endPoint[1] - startToPlayImage.getHeight() / 2;

		double d = Math.sqrt(Math.pow(
				Math.abs(startToPlayImage.getX() - x), 2)
				+ Math.pow(Math.abs(startToPlayImage.getY() - y), 2));

		startToPlayImage.animate().x(x).y(y).setDuration((long) (d / 3))
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						startToPlayImage.setVisibility(View.GONE);
					}
				}).start();
	}

	/**
	 * Lets the pager be set up once even though onResume runs on every return.
	 */
	private boolean firstResume = true;

	@Override
	protected void onResume() {
		super.onResume();

		// The stores are rebuilt on each resume, replacing the static references other code reads;
		// onPause flushes the playlist store created here.
		playlistStore = new PlaylistStore(this);
		albumStore = new AlbumStore(this);
		artistStore = new ArtistStore(this);

		if (PlaybackService.instance == null) {
			Intent intent = new Intent("com.lanlevan.musicplayer.action.INIT");
			intent.setClass(this, PlaybackService.class);
			// The INIT action goes through the application context so the started service is not
			// tied to this activity's context.
			getApplicationContext().startService(intent);
		}

		if (firstResume) {
			firstResume = false;
			setupPager();
			viewPager.setCurrentItem(0);
		}
	}

	@Override
	protected void onPause() {
		// Flushed before super.onPause; the lifecycle guarantees onResume has set playlistStore
		// first.
		playlistStore.flush();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityStateHelper.onActivityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the artwork cache that AppApplication loads at startup.
		GenreCharts.saveArtworkCache(this);
	}

	@Override
	protected void onDestroy() {
		// Drops the service's static listener references so they no longer point at this activity
		// once it is destroyed.
		PlaybackService.playbackListener = null;
		PlaybackService.stateListener = null;
		super.onDestroy();
	}

	/**
	 * Serves pages straight from the shared fragments list, which setupPager fills before the
	 * adapter is attached.
	 */
	private class PagerAdapter extends FragmentPagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

	}

	private class PageChangeListener implements
			android.support.v4.view.ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int currentPage, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int currentPage) {
			viewPager.setCurrentItem(currentPage);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// On the player page, back returns to page 0. On the main page it checks the inner pager:
		// on page 1 GenreFragment.resetGenre may consume the press, on page 5 the library pager
		// steps back from 1 to 0, on page 0 the main fragment shows its second page, and any other
		// page goes to the launcher. Back is always consumed here, so the activity is never
		// finished by it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (viewPager.getCurrentItem() == 1) {
				viewPager.setCurrentItem(0);
			} else {
				MainFragment fragment = (MainFragment) fragments.get(0);
				if (fragment.pager.getCurrentItem() == 1) {
					GenreFragment genreFragment = (GenreFragment) fragment.fragments
							.get(1);
					if (genreFragment.resetGenre()) {
						return true;
					}
					goToHomeScreen();
				} else if (fragment.pager.getCurrentItem() == 5) {
					PlaylistFragment libraryFragment = (PlaylistFragment) fragment.fragments
							.get(5);
					if (libraryFragment.pager.getCurrentItem() == 1) {
						libraryFragment.pager.setCurrentItem(0);
					} else {
						goToHomeScreen();
					}
				} else if (fragment.pager.getCurrentItem() == 0) {
					fragment.showSecondPage();
				} else {
					goToHomeScreen();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens the launcher in a new task instead of finishing, so this activity stays alive in the
	 * background.
	 */
	public void goToHomeScreen() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startActivity(startMain);
	}
}
