/*
 * Stand-in for mapsforge 0.3's MapController: moves the centre and sets the zoom of its MapView.
 */
package org.mapsforge.android.maps;

import org.mapsforge.core.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint geoPoint) {
		mapView.center = geoPoint;
		mapView.postInvalidate();
	}

	public void setZoom(int zoomLevel) {
		mapView.zoom = (byte) zoomLevel;
		mapView.postInvalidate();
	}
}
