/*
 * Stand-in for mapsforge 0.3's Projection: Web-Mercator pixels on the MapView for its current
 * centre and zoom level (256-pixel tiles), so images and markers land where their coordinates say.
 */
package org.mapsforge.android.maps;

import android.graphics.Point;

import org.mapsforge.core.GeoPoint;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	static double pixelX(double longitude, byte zoom) {
		return (longitude + 180) / 360 * (256L << zoom);
	}

	static double pixelY(double latitude, byte zoom) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * (256L << zoom);
	}

	/**
	 * Only toPixels is offered; mapsforge's Projection also converts back with fromPixels.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) out = new Point();
		byte zoom = mapView.zoom;
		out.x = (int) Math.round(pixelX(in.getLongitude(), zoom) - pixelX(mapView.center.getLongitude(), zoom)
				+ mapView.getWidth() / 2.0);
		out.y = (int) Math.round(pixelY(in.getLatitude(), zoom) - pixelY(mapView.center.getLatitude(), zoom)
				+ mapView.getHeight() / 2.0);
		return out;
	}
}
