/*
 * Stands in for Robolectric's LocationManager so that registering a GpsStatus listener succeeds.
 */
package com.bratavio.tourguidelib;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Android's part: LocationManager still takes GpsStatus listeners from apps that target Android 11
 * or lower, as this one does (targetSdkVersion 10). Robolectric's shadow refuses them on every SDK
 * past 30, whatever the target, so this one takes them as the platform does.
 */
@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager {
	/**
	 * Reports the listener as added without keeping it, so no status callback ever reaches it.
	 */
	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}

	/**
	 * Nothing was kept on adding, so there is nothing to remove.
	 */
	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
