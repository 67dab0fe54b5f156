/*
 * Checks LocationService rules by booting through Android.boot and using the service it leaves in
 * Android.service. Tests that need a position move the device with Android.moveTo, and the at
 * helper builds fixes for the bounds checks.
 */
package com.bratavio.tourguidelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Locale;

/** The rules LocationService keeps: distance text, ordering, repeated POIs, the area check and the GPS prompt. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceRulesTest {

	/**
	 * A fix with only latitude and longitude set, under the "gps" provider.
	 */
	private static Location at(double latitude, double longitude) {
		Location l = new Location("gps");
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		return l;
	}

	@Test
	public void distancesAreWrittenInMetresThenKilometresAndUnknownIsBlank() {
		// Fixes the decimal separator as a dot, so the text reads "1.2km" and not "1,2km".
		Locale.setDefault(Locale.US);
		Android.boot(true);
		LocationService s = Android.service;
		// Metres are cut, not rounded: 850.7 gives 850 and 999.9 gives 999. From 1000 up, the text
		// is kilometres with one decimal, so 1234 gives 1.2.
		assertEquals("(850m)", s.formatPOIDistance(850.7f));
		assertEquals("(999m)", s.formatPOIDistance(999.9f));
		assertEquals("(1.0km)", s.formatPOIDistance(1000f));
		assertEquals("(1.2km)", s.formatPOIDistance(1234f));
		// MAX_PROXIMITY_THRESHOLD marks an unknown distance, and POI 1 has that distance before
		// any move.
		assertEquals("", s.formatPOIDistance((float) LocationService.MAX_PROXIMITY_THRESHOLD));
		assertEquals((float) LocationService.MAX_PROXIMITY_THRESHOLD, s.getPOIDistance(1), 0);
	}

	@Test
	public void listsSortByDistanceWithUnknownLastAndTheNearestLocationOfAPoiCounts() {
		// Opening and closing a Database first makes the file and its tables, so the insert has
		// somewhere to go.
		new Database(Android.app()).closeDB();
		DatabaseRulesTest.insert("INSERT INTO pois(title,location,category,freeorpaid) VALUES (?,?,?,?)",
				"Twin Cairns", "56.7700,-5.0200;56.8040,-5.0740", "Landscape", "Free");
		Android.boot(true);
		// The position is set exactly at Twin Cairns' second place, which becomes POI 7.
		Android.moveTo(56.8040, -5.0740);
		LocationService s = Android.service;
		assertEquals("the nearer of its two places", 0, s.getPOIDistance(7), 1);

		ArrayList<Database.POIShort> all = new Database(Android.app()).getPOIsShort("ALL", null, null, 0);
		// With false the list keeps its order, and Wishing Stone stays first.
		s.updatePOIShortDistance(all, false);
		assertEquals("Wishing Stone", all.get(0).title);
		// With true the list is sorted by distance, nearest first, and POIs of unknown distance go
		// last.
		s.updatePOIShortDistance(all, true);
		ArrayList<String> order = new ArrayList<String>();
		for (Database.POIShort p : all) order.add(p.title);
		assertEquals("paid POIs have no distance on the free build",
				"[Visitor Centre, Twin Cairns, Wishing Stone, River Nevis, Old Bridge, Dun Deardail Fort, Red Squirrel Wood]", order.toString());
		assertEquals(LocationService.MAX_PROXIMITY_THRESHOLD, all.get(6).distance, 1e14);
	}

	@Test
	public void theAreaIncludesItsEdges() {
		Android.boot(true);
		LocationService s = Android.service;
		// Both corners count as inside.
		assertTrue(s.CheckWithinMapBounds(at(56.828350, -5.117940)));
		assertTrue(s.CheckWithinMapBounds(at(56.759150, -4.971223)));
		// Each of these lies 0.00001 degrees past one edge, north, south, west and east in turn,
		// and is outside.
		assertFalse(s.CheckWithinMapBounds(at(56.828360, -5.0)));
		assertFalse(s.CheckWithinMapBounds(at(56.759140, -5.0)));
		assertFalse(s.CheckWithinMapBounds(at(56.8, -5.117950)));
		assertFalse(s.CheckWithinMapBounds(at(56.8, -4.971213)));
	}

	@Test
	public void gpsPromptComesOnlyWithGpsOffAndMessagesShown() {
		// The prompt is expected only while "displaygpsmsg" is false.
		PreferenceManager.getDefaultSharedPreferences(Android.app()).edit().putBoolean("displaygpsmsg", false).commit();
		Android.boot(true);
		LocationService.checkGPSStatus(Android.app());
		// GPS is still on, so no activity starts.
		assertNull(Android.nextStarted());
		assertTrue(Android.service.getLocation());
		ServiceJobsTest.gps(false);
		assertFalse(Android.service.getLocation());
		LocationService.checkGPSStatus(Android.app());
		// With GPS off and the flag false, an activity titled "Enable GPS" is started.
		assertEquals("Enable GPS", Android.nextStarted().getStringExtra("title"));
		PreferenceManager.getDefaultSharedPreferences(Android.app()).edit().putBoolean("displaygpsmsg", true).commit();
		LocationService.checkGPSStatus(Android.app());
		// Once the flag is true, the same call starts nothing.
		assertNull(Android.nextStarted());
	}
}
