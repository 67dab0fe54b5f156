/*
 * Stand-in for AdMob's com.google.ads SDK (an ad service, not rebuilt): a request for an ad.
 */
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		/**
		 * Of the SDK's error codes, only NO_FILL is present.
		 */
		NO_FILL
	}
}
