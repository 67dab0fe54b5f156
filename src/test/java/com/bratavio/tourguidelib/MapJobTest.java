/*
 * Drives the GNMapView activity and reads its MapView overlays to check the area image, the
 * markers, the layer dialog and the saved layer choice. The helpers fetch the inner MapView, take
 * the last overlay as the marker layer, launch the screen and let it settle, and tap at a
 * geographic point through the map's projection. Intent extras choose which POIs, which map and
 * which memory are shown. A preference switches to the street map, which drops the area image.
 */
package com.bratavio.tourguidelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.core.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the map screen. */
@RunWith(RobolectricTestRunner.class)
public class MapJobTest {

	/**
	 * The MapView sits inside the activity's layout under this id.
	 */
	static MapView mapView(GNMapView map) {
		return (MapView) map.findViewById(R.id.gnmapview);
	}

	/**
	 * The marker overlay is taken to be the last one added. If the last overlay is of another
	 * kind, null comes back.
	 */
	static GNMapView.GNMapOverlay markers(GNMapView map) {
		Object last = mapView(map).getOverlays().get(mapView(map).getOverlays().size() - 1);
		return last instanceof GNMapView.GNMapOverlay ? (GNMapView.GNMapOverlay) last : null;
	}

	static GNMapView map(Intent intent) {
		GNMapView map = Android.launch(GNMapView.class, intent);
		Android.settle();
		return map;
	}

	/** A finger tapping the map just above this point, where its marker is drawn. */
	static void tapAt(MapView view, double latitude, double longitude) {
		// Projects the point to screen pixels at the map's current zoom and position. The down and
		// up events come 50 ms apart at the same spot, with no movement between them.
		Point p = view.getProjection().toPixels(new GeoPoint(latitude, longitude), null);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
		Android.settle();
	}

	@Test
	public void mapShowsTheAreaImageAndLayersAndSavesTheLayerChoice() {
		Android.boot(true);
		// Built through a controller so the test can later pause, stop and destroy it and then
		// read the saved layer choice.
		ActivityController<GNMapView> controller = Robolectric.buildActivity(GNMapView.class, new Intent(Android.app(), GNMapView.class));
		GNMapView map = controller.setup().get();
		Android.settle();
		// Overlay 0 is the area image, and its MapParam names the image shown.
		assertEquals("harveymaps/Area_Overview.png", ((GNMapView.MapOverlay) mapView(map).getOverlays().get(0)).mMapParam.name);
		assertEquals("the free POIs; photo spots start hidden", 4, markers(map).size());
		assertEquals(View.VISIBLE, map.findViewById(R.id.homeicon).getVisibility());

		Android.tap(map.findViewById(R.id.mvlayericon));
		Dialog layers = ShadowDialog.getLatestDialog();
		TableLayout table = (TableLayout) layers.findViewById(R.id.maplayer_table);
		assertEquals(6, table.getChildCount());
		// Ticks the photo layer, and the filter button applies it, taking the markers from 4 to 9.
		table.findViewWithTag("Photo Opportunity").performClick();
		assertTrue(((CheckBox) table.findViewWithTag("Photo Opportunity")).isChecked());
		layers.findViewById(R.id.maplayers_filterbutton).performClick();
		assertEquals("and the five photo spots", 9, markers(map).size());

		// This spot is photo 5. Its dialog's negative button opens GNGallery on that id.
		tapAt(mapView(map), 56.7951, -5.0751);
		Android.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		Intent photo = Android.nextStarted();
		assertEquals(GNGallery.class.getName(), photo.getComponent().getClassName());
		assertEquals(5, photo.getIntExtra("id", -1));
		// The dialog message is the POI title, and its negative button starts an activity carrying
		// that title.
		tapAt(mapView(map), 56.7700, -5.0200);
		assertEquals("Old Bridge", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Android.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals("Old Bridge", Android.nextStarted().getStringExtra("title"));

		Android.tap(map.findViewById(R.id.mapkey));
		Dialog key = ShadowDialog.getLatestDialog();
		key.findViewById(R.id.mapkey_cancelbutton).performClick();
		assertFalse(key.isShowing());

		controller.pause().stop().destroy();
		// Destroying the screen has saved the layer choice, which a new Database reads back as on.
		assertTrue(new Database(Android.app()).getCategoriesLayerStatus().get("Photo Opportunity"));
	}

	@Test
	public void myLocationButtonCentresInsideTheAreaAndWarnsOutside() {
		Android.boot(true);
		// This position lies outside the area bounds, so the button only shows a toast.
		Android.moveTo(51.5, -0.12);
		GNMapView map = map(new Intent(Android.app(), GNMapView.class));
		Android.tap(map.findViewById(R.id.mylocicon));
		assertEquals("You are currently not located in the map area", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		Android.moveTo(56.7900, -5.0500);
		Android.tap(map.findViewById(R.id.mylocicon));
		assertNull(ShadowToast.getTextOfLatestToast(), ShadowToast.getLatestToast());
		Point p = mapView(map).getProjection().toPixels(new GeoPoint(56.7900, -5.0500), null);
		// Inside the area, the button centres on the fix, to within a pixel horizontally.
		assertTrue(Math.abs(mapView(map).getWidth() / 2 - p.x) <= 1);

		SensorManager sensors = (SensorManager) Android.app().getSystemService(Context.SENSOR_SERVICE);
		// Sensor listeners are counted before opening a map, so only the change is checked.
		int following = shadowOf(sensors).getListeners().size();
		ActivityController<GNMapView> shown = Robolectric.buildActivity(GNMapView.class, new Intent(Android.app(), GNMapView.class)).setup();
		Android.settle();
		assertEquals("the location icon follows the compass", following + 1, shadowOf(sensors).getListeners().size());
		shown.pause().stop().destroy();
		assertEquals("until the map is gone", following, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void extrasChooseThePoisAndTheMap() {
		Android.boot(true);
		// singleid shows one POI, swaps the layer icon for a back icon and centres on that POI's
		// place.
		GNMapView single = map(new Intent().putExtra("singleid", 3));
		assertEquals(1, markers(single).size());
		assertEquals(View.VISIBLE, single.findViewById(R.id.backicon).getVisibility());
		assertEquals(View.INVISIBLE, single.findViewById(R.id.mvlayericon).getVisibility());
		Point p = mapView(single).getProjection().toPixels(new GeoPoint(56.7900, -5.0500), null);
		assertTrue("centred on the only POI", Math.abs(mapView(single).getHeight() / 2 - p.y) <= 1);

		// multipleid takes comma-separated ids.
		assertEquals(2, markers(map(new Intent().putExtra("multipleid", "1,3"))).size());
		// usemap picks the map by name, and POIs outside its bounds get no marker.
		GNMapView river = map(new Intent().putExtra("usemap", "Nevis_River").putExtra("multipleid", "1,3,6"));
		assertEquals("harveymaps/Nevis_River.png", ((GNMapView.MapOverlay) mapView(river).getOverlays().get(0)).mMapParam.name);
		assertEquals("Old Bridge lies outside the Nevis River map", 2, markers(river).size());

		Location here = new Location("gps");
		here.setLatitude(56.8000);
		here.setLongitude(-5.0700);
		Database db = new Database(Android.app());
		db.saveNevisMemory(MemoriesJobsTest.photoFile("a.jpg").getPath(), MemoriesJobsTest.photoFile("a_t.jpg").getPath(), "Picnic", here);
		java.util.HashMap<String, Boolean> photoLayer = new java.util.HashMap<String, Boolean>();
		photoLayer.put("Photo Opportunity", true);
		// The photo layer is switched on first, yet the photoid map still shows only the memory's
		// marker, centred on its place.
		db.saveCatLayerStatus(photoLayer);
		GNMapView memory = map(new Intent().putExtra("photoid", db.getNevisMemories().get(0).id));
		assertEquals(1, markers(memory).size());
		assertTrue(Math.abs(mapView(memory).getProjection().toPixels(new GeoPoint(56.8, -5.07), null).x - mapView(memory).getWidth() / 2) <= 1);
	}

	@Test
	public void streetMapTypeShowsPoisWithoutTheAreaImage() {
		// With "STREETMAP" the only overlay is the markers, which is why markers() still finds
		// them as the last overlay.
		PreferenceManager.getDefaultSharedPreferences(Android.app()).edit().putString("maptype", "STREETMAP").commit();
		Android.boot(true);
		GNMapView map = map(new Intent(Android.app(), GNMapView.class));
		assertEquals(1, mapView(map).getOverlays().size());
		assertEquals(4, markers(map).size());
	}
}
