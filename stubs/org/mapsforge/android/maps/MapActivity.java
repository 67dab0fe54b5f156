/*
 * Stand-in for mapsforge 0.3's MapActivity (mapsforge is a renderer and is not served): a plain
 * Activity that hosts MapViews.
 */
package org.mapsforge.android.maps;

import android.app.Activity;

public class MapActivity extends Activity {
}
