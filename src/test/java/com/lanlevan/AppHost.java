package com.lanlevan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlevan.musicplayer.PlaybackService;
import com.lanlevan.soundcloud.ClientKeys;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.soundcloud.SoundCloudStandIn;

/**
 * The host's part for the tests and the start command: what Android, the device and the network
 * give the app here. The SoundCloud stand-in answers in place of the real API, and the media
 * player's host is told how long every stream plays.
 */
public class AppHost {
	/** How long every stream or file plays on the media host. */
	public static final int MEDIA_MS = 5000;

	private static SoundCloudStandIn server = null;

	/** Starts the SoundCloud stand-in once and points the app's "soundcloud.host" setting at it. */
	public static void startServer() throws IOException {
		if (server == null) {
			server = SoundCloudStandIn.start(ClientKeys.getClientId());
		}
		System.setProperty("soundcloud.host", server.baseUrl());
	}

	/** Launches the launcher activity of the app's manifest as Android does, and the service it starts. */
	public static ActivityController<HomeActivity> launch() throws IOException {
		startServer();
		// Statics outlive the app between tests, as they would not between processes.
		AppApplication.defaultString = "";
		PlaybackService.playerFragment = null;
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(MEDIA_MS, 0));
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
		startServices();
		return controller;
	}

	/** Runs the services the app asked for, as Android does. */
	public static void startServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1);
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; background tasks run on their own threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle();
		}
	}

	/** The texts of the text views on screen under the view, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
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
