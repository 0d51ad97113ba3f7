/*
 * Two navigation helpers: one moves HomeActivity's pager back to page 0, and the other opens
 * SettingsActivity by an explicit intent.
 */
package com.util;

import android.content.Context;
import android.content.Intent;

import com.lanlevan.HomeActivity;
import com.lanlevan.SettingsActivity;

public class HomeIntentHelper {

	/** Shows HomeActivity's main page; before the pager is built that page is shown anyway. */
	public static void showHome(HomeActivity activity) {
		if (activity.viewPager != null) {
			activity.viewPager.setCurrentItem(0);
		}
	}

	public static void openSettings(Context context) {
		context.startActivity(new Intent(context, SettingsActivity.class));
	}
}
