/*
 * Stand-in for mapsforge 0.3's GeoPoint (no registry serves mapsforge 0.3): a latitude and
 * longitude in degrees, built from microdegrees or from degrees.
 */
package org.mapsforge.core;

public class GeoPoint {
	private final double latitude;
	private final double longitude;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this(latitudeE6 / 1e6, longitudeE6 / 1e6);
	}

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
