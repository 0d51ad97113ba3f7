/*
 * Asks, with request code 1, only when reading external storage is not yet granted. The request is
 * asynchronous, so start returns before the user answers.
 */
package com.lanlevan.soundcloud;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * Start-up steps of HomeActivity: asks for reading the device's audio files, which the Local tab
 * needs, when it isn't granted yet.
 */
public class StartupHelper {
	private final Activity activity;

	public StartupHelper(Activity activity) {
		this.activity = activity;
	}

	public void start() {
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
		}
	}
}
