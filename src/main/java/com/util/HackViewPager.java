/*
 * Extends ViewPager with one switch; when it is off, both touch entry points return false without
 * reaching the pager, so it neither takes touches from its children nor scrolls.
 */
package com.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe paging can be turned off; pages then change only through setCurrentItem.
 */
public class HackViewPager extends ViewPager {
	private boolean slipping = true;

	public HackViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSlipping(boolean slipping) {
		this.slipping = slipping;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return slipping && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return slipping && super.onTouchEvent(event);
	}
}
