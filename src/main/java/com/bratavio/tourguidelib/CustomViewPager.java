/*
 * Keeps the pager from taking touches that land on one chosen child: every intercept check looks
 * that child up by the id given to setChildId. If the touch's screen position falls inside the
 * child's visible rectangle, the pager declines to intercept, so the child keeps the whole
 * gesture.
 */
package com.bratavio.tourguidelib;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that leaves touches over the view with the given id to that view instead of taking
 * them for paging.
 */
public class CustomViewPager extends ViewPager {
	private int mChildId;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChildId(int id) {
		mChildId = id;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		View child = findViewById(mChildId);
		Rect bounds = new Rect();
		// Raw screen coordinates are compared with the child's global visible rectangle. A child
		// that is missing, or has no visible part (getGlobalVisibleRect returns false), never
		// blocks paging.
		if (child != null && child.getGlobalVisibleRect(bounds) && bounds.contains((int) event.getRawX(), (int) event.getRawY()))
			return false;
		return super.onInterceptTouchEvent(event);
	}
}
