/*
 * Stand-in for AdMob's com.google.ads SDK (an ad service, not rebuilt): a full-screen ad that loads
 * nothing. Each request is logged under the tag "Ads" and the listener hears that no ad came.
 */
package com.google.ads;

import android.app.Activity;
import android.util.Log;

public class InterstitialAd implements Ad {
	private AdListener listener;

	public InterstitialAd(Activity activity, String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "interstitial request: no ad");
		// The listener is called before loadAd returns; the SDK calls back later.
		if (listener != null) listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
	}

	public void show() {
	}
}
