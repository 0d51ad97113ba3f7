// Stand-in for an outside activity-tracking hook; nothing reads what it would keep.
package com.util;

import android.app.Activity;

public class ActivityStateHelper {
	public static void onActivityStarted(Activity activity) {
	}
}
