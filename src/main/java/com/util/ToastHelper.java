/*
 * Shows short toasts and finds the row view for a list position.
 */
package com.util;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

public class ToastHelper {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** The row view that shows a list position, or null when it is off screen. */
	public static View getItemView(int position, ListView listView) {
		// The child index counts from the first visible row, headers included: position 5 with one
		// header and first visible position 3 gives child 3.
		return listView.getChildAt(position + listView.getHeaderViewsCount()
				- listView.getFirstVisiblePosition());
	}
}
