/*
 * Stand-in for mapsforge 0.3's Overlay: a layer the MapView draws over the map and offers taps to.
 */
package org.mapsforge.android.maps.overlay;

import android.graphics.Canvas;
import android.graphics.Point;

import org.mapsforge.android.maps.Projection;

public abstract class Overlay {
	protected abstract void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel);

	/** Called by the MapView for each frame. */
	public void draw(Canvas canvas, Projection projection, byte zoomLevel) {
		// Draws synchronously with drawPosition 0,0; mapsforge renders overlays in a background
		// thread.
		drawOverlayBitmap(canvas, new Point(0, 0), projection, zoomLevel);
	}

	/** Called by the MapView for a tap at the given view pixel; true when the tap is handled. */
	public boolean onTap(Point tap, Projection projection) {
		return false;
	}
}
