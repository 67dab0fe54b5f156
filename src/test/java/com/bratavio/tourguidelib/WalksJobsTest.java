/*
 * Robolectric tests for the walks list, the tabbed walk screen and the walk pager. The openWalk
 * helper launches Walks and clicks a row, then returns the intent that click started. Later
 * screens are opened with that real intent, so they get the same walkid, contenttype and
 * filterpois extras. Alert-type preferences are committed before boot so the location service
 * reads them at start.
 */
package com.bratavio.tourguidelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 6-8: the walks list, the tabbed walk screen and the walk pager screen. */
@RunWith(RobolectricTestRunner.class)
public class WalksJobsTest {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * A null convertView makes the adapter inflate a new row view for each call.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The intent WalksFragment builds for the walk at this row. */
	static Intent openWalk(int position) {
		Walks walks = Android.launch(Walks.class);
		ListView list = (ListView) walks.findViewById(R.id.walkslistview);
		// The row position also serves as the item id in this click.
		list.performItemClick(row(list, position), position, position);
		return Android.nextStarted();
	}

	/**
	 * The free version lists 2 walks, and each row shows its number, its two names, a summary cut
	 * with "..." and an image.
	 */
	@Test
	public void walksListShowsFreeWalksByNumberAndOpensTheWalkScreen() {
		Android.boot(true);
		Walks walks = Android.launch(Walks.class);
		ListView list = (ListView) walks.findViewById(R.id.walkslistview);
		assertEquals(2, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("1", ((TextView) first.findViewById(R.id.walk_listitemtxt1)).getText().toString());
		assertEquals("Wishing Stone Walk", ((TextView) first.findViewById(R.id.walk_listitemtxt2)).getText().toString());
		assertEquals("Slighe na Cloiche", ((TextView) first.findViewById(R.id.walk_listitemtxt3)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.walk_listitemtxt4)).getText().toString().endsWith("..."));
		assertEquals(View.VISIBLE, first.findViewById(R.id.walk_listitemimg).getVisibility());
		assertEquals("2", ((TextView) row(list, 1).findViewById(R.id.walk_listitemtxt1)).getText().toString());

		assertEquals(View.VISIBLE, walks.findViewById(R.id.donateinfo).getVisibility());
		Android.tap(walks.findViewById(R.id.donatenow));
		assertEquals(Upgrade.class.getName(), Android.nextStarted().getComponent().getClassName());

		// Clicking the first row starts WalkPagesTabbed with that walk's database id, contenttype
		// "1" and filterpois "1,2,5".
		list.performItemClick(first, 0, 0);
		Intent open = Android.nextStarted();
		assertEquals(WalkPagesTabbed.class.getName(), open.getComponent().getClassName());
		assertEquals(new Database(walks).getWalkInfosShort("ALL").get(0).id, open.getIntExtra("walkid", -1));
		assertEquals("1", open.getStringExtra("contenttype"));
		assertEquals("1,2,5", open.getStringExtra("filterpois"));
	}

	@Test
	public void walkScreenTabsShowInfoMapAndAttractions() {
		Android.boot(true);
		WalkPagesTabbed screen = Android.launch(WalkPagesTabbed.class, openWalk(0));
		Android.settle();
		TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
		assertEquals("Attr", ((TextView) shadowOf(shadowOf(tabs).getSpecByTag("Attr")).getIndicatorAsView()
				.findViewById(R.id.tabsText)).getText().toString());

		// The second route paragraph stays GONE until its "more" link is tapped, and the map layer
		// icon is INVISIBLE while the Info tab shows.
		Activity info = Android.showTab(screen, "Info");
		assertEquals("1", text(info, R.id.wititletxt1));
		assertEquals("Wishing Stone Walk", text(info, R.id.wititletxt2));
		assertEquals("3km / 1 hour | Easy | 50m Ascent", text(info, R.id.wititletxt4));
		assertTrue(text(info, R.id.wisumr).startsWith("  A short family walk"));
		assertEquals("Leave the visitor centre by the north gate and follow the signs.", text(info, R.id.wiroutedesctext2));
		assertEquals(View.GONE, info.findViewById(R.id.wiroutedesctext3).getVisibility());
		Android.tap(info.findViewById(R.id.wiroutedesctext3more));
		assertTrue(text(info, R.id.wiroutedesctext3).startsWith("  From the north gate"));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.mvlayericon).getVisibility());

		// Map overlay 0 carries the walk's map image name and overlay 1 holds the POI markers; the
		// layer icon appears only on this tab and opens the map-layer dialog.
		GNMapView map = (GNMapView) Android.showTab(screen, "Map");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.mvlayericon).getVisibility());
		MapView mapView = (MapView) map.findViewById(R.id.gnmapview);
		assertEquals("harveymaps/Wishing_Stone.png", ((GNMapView.MapOverlay) mapView.getOverlays().get(0)).mMapParam.name);
		assertEquals("the walk's free POIs", 2, ((GNMapView.GNMapOverlay) mapView.getOverlays().get(1)).size());
		Android.tap(screen.findViewById(R.id.mvlayericon));
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.maplayer_table) != null);

		ListView pois = (ListView) Android.showTab(screen, "Attr").findViewById(R.id.contlistview);
		assertEquals(2, pois.getAdapter().getCount());
		((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Info");
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.mvlayericon).getVisibility());

		Android.tap(screen.findViewById(R.id.addnevismemory));
		assertEquals(AddNevisMemory.class.getName(), Android.nextStarted().getComponent().getClassName());
		Android.tap(screen.findViewById(R.id.walkhomeicon));
		assertTrue(screen.isFinishing());
	}

	/**
	 * With CURRENT_WALK_ONLY, proximity to POI 3 posts nothing because it is not on walk 1, while
	 * POI 1 posts one notification.
	 */
	@Test
	public void currentWalkOnlyAlertsFollowTheWalk() {
		PreferenceManager.getDefaultSharedPreferences(Android.app()).edit().putString("proxalerttype", "CURRENT_WALK_ONLY").commit();
		Android.boot(true);
		Android.launch(WalkPagesTabbed.class, openWalk(0));
		NotificationManager nm = (NotificationManager) Android.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Android.enterProximity(3, 1);
		assertEquals("River Nevis is not on walk 1", 0, shadowOf(nm).size());
		Android.enterProximity(1, 1);
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void walkScreensKeepEveryAlertWhenAlertsAreNotLimitedToTheWalk() {
		Android.boot(true);
		NotificationManager nm = (NotificationManager) Android.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Pausing and resuming the tabbed screen must not narrow alerts to the walk when the
		// default alert type is in use.
		Robolectric.buildActivity(WalkPagesTabbed.class, openWalk(0)).setup().pause().resume();
		Android.settle();
		Android.enterProximity(3, 1);
		assertEquals("River Nevis, off walk 1, still alerts after a pause", 1, shadowOf(nm).size());
		nm.cancelAll();
		// The pager screen is opened with the same intent retargeted to WalkPages, and the
		// off-walk alert still posts.
		Android.launch(WalkPages.class, openWalk(0).setClass(Android.app(), WalkPages.class));
		Android.enterProximity(3, 1);
		assertEquals("and on the pager screen", 1, shadowOf(nm).size());
	}

	@Test
	public void walkPagerShowsItsPagesUnderTheIndicator() {
		Android.boot(true);
		WalkPages pages = Android.launch(WalkPages.class, openWalk(0).setClass(Android.app(), WalkPages.class));
		// The swipe hint is shown the first time the pager opens.
		assertTrue(Android.alerted("You can drag pages left-right to swap between them."));
		ViewPagerIndicator indicator = (ViewPagerIndicator) pages.findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) pages.findViewById(R.id.walkpager);
		// Indicator child 2 holds the current page title and child 3 the next one; child 0 is
		// INVISIBLE on the first page.
		assertEquals("Description", ((TextView) indicator.getChildAt(2)).getText().toString());
		assertEquals("Map View", ((TextView) indicator.getChildAt(3)).getText().toString());
		assertEquals(View.INVISIBLE, indicator.getChildAt(0).getVisibility());
		assertEquals("Wishing Stone Walk", text(pages, R.id.wititletxt2));

		// Clicking the next title moves to page 1, and the titles shift one place: child 2 becomes
		// "Map View" and child 3 becomes "Attractions".
		indicator.getChildAt(3).performClick();
		Android.settle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Map View", ((TextView) indicator.getChildAt(2)).getText().toString());
		assertEquals("Attractions", ((TextView) indicator.getChildAt(3)).getText().toString());
		MapView mapView = Android.find(pager, MapView.class);
		GNMapFragment.MapOverlayItem markers = (GNMapFragment.MapOverlayItem) mapView.getOverlays().get(1);
		assertEquals("the free POIs", 4, markers.size());
		// Tapping marker 0 opens a dialog, and its negative button starts an intent titled
		// "Wishing Stone".
		markers.onTap(0);
		Android.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals("Wishing Stone", Android.nextStarted().getStringExtra("title"));

		indicator.getChildAt(3).performClick();
		Android.settle();
		assertEquals(2, pager.getCurrentItem());
		ListView pois = (ListView) pager.findViewById(R.id.contlistview);
		assertEquals(2, pois.getAdapter().getCount());
		// Clicking child 1, the previous title, moves back from page 2 to page 1.
		indicator.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
	}
}
