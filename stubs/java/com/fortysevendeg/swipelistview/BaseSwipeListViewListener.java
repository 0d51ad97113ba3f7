// Stand-in for the outside swipe list library, written from this app's callers (called members only).
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {
	// The front view of the row at position was tapped.
	public void onClickFrontView(int position) {
	}

	// The back of the row at position was tapped.
	public void onClickBackView(int position) {
	}

	// Swipe mode for the row at position: 0 none, 3 left, -1 uses the list's mode.
	public int getSwipeMode(int position) {
		return -1;
	}

	// The row at position was removed.
	public void onRowRemoved(int position, boolean success) {
	}
}
