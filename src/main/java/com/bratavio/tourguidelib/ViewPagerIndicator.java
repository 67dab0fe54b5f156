/*
 * Shows a three-slot title strip for a pager. The constructor builds the arrows and titles once,
 * and showPage rewrites all five views for a position from the titles a PageInfoProvider supplies.
 * init must run before any page change, because it sets the page count and provider that showPage
 * reads. After that, the strip follows the pager through onPageSelected, which also passes the new
 * page to any PageChangeCallback. Taps on the titles go to one OnClickListener, which only reports
 * which slot was tapped and leaves moving the pager to the caller.
 */
package com.bratavio.tourguidelib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title strip above a ViewPager: the previous, current and next page titles between two arrows.
 * It listens to the pager's page changes and reports taps on the three titles.
 */
public class ViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

	/**
	 * Must answer every index from 0 to size-1, because showPage asks for the current page and
	 * both of its neighbours.
	 */
	public interface PageInfoProvider {
		String getTitle(int pos);
	}

	public interface OnClickListener {
		void onPreviousClicked(View v);
		void onCurrentClicked(View v);
		void onNextClicked(View v);
	}

	public interface PageChangeCallback {
		void pageChanged(int page);
	}

	private ImageView mPreviousArrow;
	private ImageView mNextArrow;
	private TextView mPrevious;
	private TextView mCurrent;
	private TextView mNext;
	private PageInfoProvider mPageInfoProvider;
	private PageChangeCallback mPageChangeCallback;
	/**
	 * Set by init and read by showPage to tell whether a next page exists; 0 before init.
	 */
	private int mSize = 0;
	/**
	 * The last position shown by this strip, not a value read back from the pager.
	 */
	private int mCurrentPosition = 0;

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		mPreviousArrow = new ImageView(context);
		mPrevious = createTitle(context, Gravity.LEFT);
		mCurrent = createTitle(context, Gravity.CENTER);
		mNext = createTitle(context, Gravity.RIGHT);
		mNextArrow = new ImageView(context);
		addView(mPreviousArrow);
		addView(mPrevious);
		addView(mCurrent);
		addView(mNext);
		addView(mNextArrow);
	}

	private TextView createTitle(Context context, int gravity) {
		TextView tv = new TextView(context);
		// A width of 0 with weight 1 splits the space the arrows leave equally among the three
		// titles.
		tv.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		tv.setGravity(gravity);
		tv.setPadding(6, 6, 6, 6);
		tv.setTextColor(Color.DKGRAY);
		return tv;
	}

	/**
	 * startPosition is shown at once without firing the PageChangeCallback; only later selections
	 * reach the callback.
	 */
	public void init(int startPosition, int size, PageInfoProvider provider) {
		mSize = size;
		mPageInfoProvider = provider;
		showPage(startPosition);
	}

	/**
	 * The array holds the red, green and blue components, each 0 to 255. Only the middle title
	 * takes this colour; the side titles stay dark grey.
	 */
	public void setFocusedTextColor(int[] color) {
		mCurrent.setTextColor(Color.rgb(color[0], color[1], color[2]));
	}

	public void setArrows(Drawable previous, Drawable next) {
		mPreviousArrow.setImageDrawable(previous);
		mNextArrow.setImageDrawable(next);
	}

	public void setOnClickListener(final OnClickListener listener) {
		mPrevious.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onPreviousClicked(v);
			}
		});
		mCurrent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onCurrentClicked(v);
			}
		});
		mNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onNextClicked(v);
			}
		});
	}

	public void setPageChangeCallback(PageChangeCallback callback) {
		mPageChangeCallback = callback;
	}

	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	// The first page has no previous title or arrow, the last no next ones.
	private void showPage(int position) {
		mCurrentPosition = position;
		// Example with size 3 at position 2: previous shows title 1, next is blank and the next
		// arrow is hidden. INVISIBLE rather than GONE keeps the arrow's space, so the titles do
		// not shift.
		mPrevious.setText(position > 0 ? mPageInfoProvider.getTitle(position - 1) : "");
		mCurrent.setText(mPageInfoProvider.getTitle(position));
		mNext.setText(position < mSize - 1 ? mPageInfoProvider.getTitle(position + 1) : "");
		mPreviousArrow.setVisibility(position > 0 ? VISIBLE : INVISIBLE);
		mNextArrow.setVisibility(position < mSize - 1 ? VISIBLE : INVISIBLE);
	}

	public void onPageSelected(int position) {
		showPage(position);
		// The callback is optional and runs after the strip has already been updated.
		if (mPageChangeCallback != null) mPageChangeCallback.pageChanged(position);
	}

	/**
	 * Scroll progress is ignored: the strip changes only when a page is selected.
	 */
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageScrollStateChanged(int state) {
	}
}
