/*
 * Sets up process-wide state at startup: onCreate records the singleton, runs a library setup
 * call, configures ads unless the locale is German, initialises the shared image loader with a
 * downloader for audio and package URIs, and restores the cached genre artwork. displayOptions
 * gives every image load the same fallback cover for loading, empty and failed URIs, with memory
 * and disk caching. getInstance returns null until onCreate has run.
 */
package com.lanlevan;

import a.a.a.a.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.cloudmusicplayer.lanlevan.R;
import com.lanlevan.soundcloud.GenreCharts;
import com.lanlevan.musicplayer.LockScreenPlayingActivity;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.Locale;

import util.ad.AdConfigurator;
import util.lockscreen.LockScreenAdConfig;

public class AppApplication extends MultiDexApplication {
	private static AppApplication instance;

	/**
	 * Public mutable genre value that starts empty; nothing in this class writes it.
	 */
	public static String currentGenre = "";

	/**
	 * RGB_565 decodes at two bytes per pixel instead of four, halving cover bitmap memory at the
	 * cost of colour depth.
	 */
	public static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_fallback_cover)
			.showImageForEmptyUri(R.drawable.ic_fallback_cover).showImageOnFail(R.drawable.ic_fallback_cover)
			.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	public static AppApplication getInstance() {
		return instance;
	}

	private com.b.a_2 adManager = new com.b.a_2();

	public com.b.a_2 getAdManager() {
		return adManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the setup calls below, so any code they reach that calls getInstance
		// gets this object rather than null.
		instance = this;

		c.a(this, new com.a.a.a_2());

		initAds();

		initImageLoader(this);

		GenreCharts.loadArtworkCache(this);

		checkAsyncTaskSupport();
	}

	private boolean isNonGermanLocale() {
		Locale locale = getApplicationContext().getResources()
				.getConfiguration().locale;
		// Compares whole Locale objects, so German with another region, such as de_AT, equals
		// neither constant and still counts as non-German.
		return !locale.equals(Locale.GERMAN) && !locale.equals(Locale.GERMANY);
	}

	private void initAds() {
		if (isNonGermanLocale()) {
			// The ad configurator is set up only above API 15, while the lock-screen placement
			// below is set on every version.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				AdConfigurator.get().with(this)
						.setDeviceKey("YOUR_AD_KEY_3")
						.setActivityName(LockScreenPlayingActivity.class.getName())
						.setPlacementId("YOUR_FB_PLACEMENT_ID_1")
						.addUnitId("YOUR_ADMOB_UNIT_ID_1")
						.addUnitId("YOUR_ADMOB_UNIT_ID_2")
						.addUnitId("YOUR_ADMOB_UNIT_ID_3")
						.addUnitId("YOUR_ADMOB_UNIT_ID_4");
			}
			LockScreenPlayingActivity.nativeAdCache
					.setPlacementId("YOUR_FB_PLACEMENT_ID_2");
			LockScreenAdConfig.placementId = "YOUR_FB_PLACEMENT_ID_2";
		}
	}

	public void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		config.threadPoolSize(3);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		// 50 * 1024 * 1024 = 52,428,800 bytes of disk cache.
		config.diskCacheSize(50 * 1024 * 1024);
		// LIFO starts the most recently requested image first, so images just requested load
		// before older queued ones.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.imageDownloader(new AudioArtDownloader(this));

		ImageLoader.getInstance().init(config.build());
	}

	public void checkAsyncTaskSupport() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// Loads the AsyncTask class early on old platforms
			try {
				Class.forName("android.os.AsyncTask");
			} catch (Throwable ignore) {

			}
		}
	}
}
