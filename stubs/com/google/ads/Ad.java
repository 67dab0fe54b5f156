/*
 * Stand-in for AdMob's com.google.ads SDK (an ad service, not rebuilt): something that shows ads.
 */
package com.google.ads;

public interface Ad {
}
