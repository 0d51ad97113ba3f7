// Stand-in for the outside swipe list library, written from this app's callers (called members only).
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

// A ListView whose rows' front views can be swiped left to reveal the back. Only one row is open at a time.
public class SwipeListView extends ListView {
	private final Map<View, View> fronts = new WeakHashMap<View, View>(); // row -> front
	private final int slop;
	private BaseSwipeListViewListener listener;
	private int swipeMode = 3;
	private float offsetLeft;
	private int openPosition = INVALID_POSITION;

	// State of the current gesture.
	private View downFront;
	private int downPosition = INVALID_POSITION;
	private float downX, downY, startTranslation;
	private boolean blocked, swiping;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener l) {
		listener = l;
	}

	public void setSwipeMode(int mode) {
		swipeMode = mode;
	}

	// How much of the front stays visible when a row is open.
	public void setOffsetLeft(float offset) {
		offsetLeft = offset;
	}

	// Reveal is the only action, there is no animation and no long-press opening.
	public void setSwipeActionLeft(int action) {}

	public void setAnimationTime(long time) {}

	public void setSwipeOpenOnLongPress(boolean open) {}

	// Binds the front view of the row at position; called on every bind.
	public void bindFront(View front, final int position) {
		ViewParent parent = front.getParent();
		if (parent instanceof View) {
			View row = (View) parent;
			fronts.put(row, front);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) listener.onClickBackView(position);
				}
			});
		}
		front.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onClickFrontView(position);
			}
		});
		front.setTranslationX(position == openPosition ? -distance() : 0);
	}

	// Closes the given front of the row at position (no animation, so the flag is unused).
	public void closeFront(View front, int position, boolean animate) {
		if (position == openPosition) openPosition = INVALID_POSITION;
		front.setTranslationX(0);
	}

	// Closes the row at list position.
	public void closeRow(int position) {
		if (position == openPosition) openPosition = INVALID_POSITION;
		View row = getChildAt(position - getFirstVisiblePosition());
		View front = row == null ? null : fronts.get(row);
		if (front != null) front.setTranslationX(0);
	}

	// Removes the row at position: closes it and tells the listener.
	public void removeRow(int position) {
		closeRow(position);
		if (listener != null) listener.onRowRemoved(position, true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev) || super.onTouchEvent(ev);
	}

	// How far the front moves left when open.
	private float distance() {
		return Math.max(0, getWidth() - offsetLeft);
	}

	private boolean canSwipe(int position) {
		// List mode 0 or row mode 0 means no swipe; row mode -1 follows the list.
		return swipeMode != 0 && distance() > 0 && (listener == null || listener.getSwipeMode(position) != 0);
	}

	// Follows a gesture; returns true while it is a swipe, so the list neither scrolls nor taps.
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			swiping = false;
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			View row = getChildAt(downPosition - getFirstVisiblePosition());
			downFront = row == null ? null : fronts.get(row);
			blocked = downFront == null || !canSwipe(downPosition);
			return false;
		case MotionEvent.ACTION_MOVE:
			if (blocked) return false;
			float dx = ev.getX() - downX, dy = ev.getY() - downY;
			if (!swiping) {
				if (Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) {
					blocked = true; // a vertical scroll
					return false;
				}
				// A closed row starts only on a left drag; an open one may also be dragged back.
				if (Math.abs(dx) <= slop || Math.abs(dx) <= Math.abs(dy)
						|| (dx > 0 && downFront.getTranslationX() == 0)) return false;
				swiping = true;
				if (openPosition != INVALID_POSITION && openPosition != downPosition) closeRow(openPosition);
				startTranslation = downFront.getTranslationX();
				if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
				// Cancel the list's own scroll and tap tracking.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			downFront.setTranslationX(Math.max(-distance(), Math.min(0, startTranslation + dx)));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!swiping) return false;
			swiping = false;
			boolean open = -downFront.getTranslationX() > distance() / 2;
			downFront.setTranslationX(open ? -distance() : 0);
			openPosition = open ? downPosition : INVALID_POSITION;
			return true;
		}
		return swiping;
	}
}
