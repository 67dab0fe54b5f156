/*
 * Extends the mapsforge MapActivity without adding methods, holding only two private string
 * constants.
 */
package com.bratavio.tourguidelib;

import org.mapsforge.android.maps.MapActivity;

public class FragmentMapActivity extends MapActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "FragmentMapActivity";
	@SuppressWarnings("unused")
	private static final String FRAGMENTS_TAG = "android:support:fragments";
}
