package com.lanlevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cloudmusicplayer.lanlevan.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanlevan.musicplayer.LockScreenPlayingActivity;
import com.lanlevan.musicplayer.PlaybackService;
import com.lanlevan.view.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** Answers the first-launch question, relaunches the app and gives the new HomeActivity. */
	HomeActivity answerAndRelaunch(int button) throws Exception {
		ActivityController<HomeActivity> controller = AppHost.launch();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(question.isShowing());
		question.getButton(button).performClick();
		AppHost.idle();
		assertFalse(question.isShowing());
		controller.pause().stop().destroy();
		HomeActivity activity = AppHost.launch().get();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		return activity;
	}

	@Test
	public void yesTurnsTheLockScreenOnAndSettingsShowAndChangeIt() throws Exception {
		HomeActivity activity = answerAndRelaunch(AlertDialog.BUTTON_POSITIVE);
		assertTrue(settings.getBoolean("lock_screen", false));

		AppHost.click(AppHost.mainFragment(activity).fragments.get(1).getView(), R.id.settings);
		SettingsActivity screen = (SettingsActivity) AppHost.startNextActivity();
		CheckBoxPreference choice = (CheckBoxPreference) screen.findPreference("lock_screen");
		assertTrue(choice.isChecked());
		AppHost.clickRow(screen.getListView(), 0);
		assertFalse(choice.isChecked());
		assertFalse(settings.getBoolean("lock_screen", true));
	}

	@Test
	public void noLeavesTheLockScreenOffAndIsNotAskedAgain() throws Exception {
		answerAndRelaunch(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(settings.contains("lock_screen"));
	}

	/** Plays Rock's first track, turns the screen off and gives what the app started. */
	Intent screenOffWhilePlaying() throws Exception {
		HomeActivity activity = AppHost.launch().get();
		PullToRefreshListView chart = AppHost.openGenre(activity, "Rock");
		AppHost.clickRow(chart.getRefreshableView(), 1);
		AppHost.idleFor(100);
		assertTrue(PlaybackService.player.isPlaying());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppHost.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	@Test
	public void withTheLockScreenOnAScreenOffShowsNowPlayingWhoseButtonsWork() throws Exception {
		settings.edit().putBoolean("lock_screen", true).commit();
		assertEquals(LockScreenPlayingActivity.class.getName(), screenOffWhilePlaying().getComponent().getClassName());
		LockScreenPlayingActivity lock = (LockScreenPlayingActivity) AppHost.startNextActivity();
		TextView title = lock.findViewById(R.id.title);
		assertEquals("Cobalt Canyons", title.getText().toString());
		assertEquals("Dara Reyes", ((TextView) lock.findViewById(R.id.username)).getText().toString());

		AppHost.click(lock.getWindow().getDecorView(), R.id.button_next);
		assertEquals("Night Bridges", title.getText().toString());
		AppHost.click(lock.getWindow().getDecorView(), R.id.button_previous);
		assertEquals("Cobalt Canyons", title.getText().toString());
		AppHost.click(lock.getWindow().getDecorView(), R.id.button_play_pause);
		assertTrue(PlaybackService.player.isPaused());
		assertEquals(R.drawable.ic_play_big, shadowOf(((ImageButton) lock.findViewById(R.id.button_play_pause)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void withTheLockScreenOffAScreenOffShowsNothing() throws Exception {
		settings.edit().putBoolean("lock_screen", false).commit();
		assertNull(screenOffWhilePlaying());
	}

	@Test
	public void anActionHelpIntentBringsTheMainPage() throws Exception {
		ActivityController<HomeActivity> controller = AppHost.launch();
		HomeActivity activity = controller.get();
		activity.showPlayerPage();
		AppHost.idleFor(600);
		Intent help = new Intent("ACTION_HELP");
		assertEquals(HomeActivity.class.getName(),
				activity.getPackageManager().resolveActivity(help, 0).activityInfo.name);
		controller.newIntent(help);
		AppHost.idleFor(600);
		assertEquals(0, activity.viewPager.getCurrentItem());
	}

	@Test
	public void theBackKeyGoesBackAPageOrHome() throws Exception {
		HomeActivity activity = AppHost.launch().get();
		MainFragment main = AppHost.mainFragment(activity);

		activity.showPlayerPage();
		AppHost.idleFor(600);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		AppHost.idleFor(600);
		assertEquals(0, activity.viewPager.getCurrentItem());

		// The search page goes back to the genres, and the genre list goes home.
		main.showFirstPage();
		AppHost.idleFor(600);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AppHost.idleFor(600);
		assertEquals(1, main.pager.getCurrentItem());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());

		// Another tab goes home too.
		AppHost.click(main.getView(), R.id.recent);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals(3, main.pager.getCurrentItem());
	}
}
