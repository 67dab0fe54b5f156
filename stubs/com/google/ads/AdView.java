/*
 * Stand-in for AdMob's com.google.ads SDK (an ad service, not rebuilt): a banner view that loads
 * nothing and takes no height. Each request is logged under the tag "Ads".
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View implements Ad {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No ad is ever shown, so the banner takes no height. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}

	/**
	 * No request is sent, and no AdListener can be set or told the outcome.
	 */
	public void loadAd(AdRequest request) {
		Log.i("Ads", "banner request: no ad");
	}

	public void destroy() {
	}
}
