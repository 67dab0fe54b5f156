/*
 * Checks the app's entry screens and its promotional and ad logic on a booted device. Dashboard
 * entries are read and clicked through the grid adapter by their visible names, so the helpers
 * rely on labels rather than grid positions; each click's result is the next started intent. The
 * popup test drives GNPopupDialog directly and edits its preferences to make popups due or not
 * due. The ad test counts log lines under the Ads tag.
 */
package com.bratavio.tourguidelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Jobs 1-5: splash, Dashboard and its menu, the promotional popups and the ads. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

	private Dashboard dashboard() {
		return Android.launch(Dashboard.class);
	}

	/**
	 * Each cell is built through getView to read its label, so this works whether or not the grid
	 * has been laid out.
	 */
	private List<String> entries(Dashboard d) {
		GridView grid = (GridView) d.findViewById(R.id.dashboard_gridview);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.dashitemtxt)).getText().toString());
		return names;
	}

	private Intent clickEntry(Dashboard d, String name) {
		GridView grid = (GridView) d.findViewById(R.id.dashboard_gridview);
		// Entries are found by name, because the grid's contents change with GPS availability.
		int pos = entries(d).indexOf(name);
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, 0);
		return Android.nextStarted();
	}

	@Test
	public void splashBuildsTheDatabaseAndOpensDashboardAfterThreeSeconds() {
		// bootFresh leaves the service unstarted, as in a process that has just begun.
		Android.bootFresh(true);
		Intent launcher = Android.launcherIntent();
		assertEquals(SplashScreen.class.getName(), launcher.getComponent().getClassName());
		long started = System.currentTimeMillis();
		SplashScreen splash = Android.launch(SplashScreen.class, launcher);
		// launch settles until the splash's worker thread ends, so at least 3000 ms must have
		// passed by now.
		assertTrue("the splash stays 3 s", System.currentTimeMillis() - started >= 3000);
		TextView title = (TextView) splash.findViewById(R.id.splashtext1);
		assertEquals("Glen Nevis", title.getText().toString());
		assertNotNull(title.getTypeface());
		assertNotNull(((TextView) splash.findViewById(R.id.splashtext2)).getTypeface());
		assertEquals(Dashboard.class.getName(), Android.nextStarted().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		assertTrue(Android.app().getDatabasePath("nevisinfo.db").exists());
		// The database the splash builds must answer queries at once: two walks are free.
		assertEquals(2, new Database(Android.app()).getWalkInfosShort("FREEONLY").size());
	}

	@Test
	public void dashboardOpensEachEntryAndStartsItsParts() {
		Android.bootFresh(true);
		Dashboard d = dashboard();
		assertEquals("[Walks, Attractions, Sustainability, Pre-Visit, Map View, My Glen Nevis, Nearby, Gallery, Settings]",
				entries(d).toString());
		// peek leaves the start request queued instead of consuming it.
		assertEquals(LocationService.class.getName(), shadowOf(Android.app()).peekNextStartedService().getComponent().getClassName());
		// The Dashboard creates these folders under external storage when it opens.
		for (String dir : new String[] { ".maps", ".thumbs", ".settings" })
			assertTrue(new File(Environment.getExternalStorageDirectory(), "GlenNevis/" + dir).isDirectory());

		Intent walks = clickEntry(d, "Walks");
		assertEquals(Walks.class.getName(), walks.getComponent().getClassName());
		Intent sustain = clickEntry(d, "Sustainability");
		assertEquals(AssetContent.class.getName(), sustain.getComponent().getClassName());
		assertEquals("0", sustain.getStringExtra("contenttype"));
		Intent nearby = clickEntry(d, "Nearby");
		assertEquals("2", nearby.getStringExtra("contenttype"));
		assertEquals("1000", nearby.getStringExtra("filterProximity"));
		assertEquals("3", clickEntry(d, "My Glen Nevis").getStringExtra("contenttype"));

		Android.tap(d.findViewById(R.id.dashhelpbutton));
		assertEquals("4", Android.nextStarted().getStringExtra("contenttype"));
		Android.tap(d.findViewById(R.id.dashboard_facebookfind));
		assertEquals("www.facebook.com", Android.nextStarted().getData().getHost());
		Android.tap(d.findViewById(R.id.nevis_logo));
		assertEquals("http://www.tourguide.example/", Android.nextStarted().getDataString());

		// The back key is consumed and finishes the Dashboard.
		assertTrue(d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(d.isFinishing());
	}

	@Test
	public void withoutGpsCreditsTakesTheNearbyPlace() {
		// Without GPS, Credits takes the place Nearby holds in the grid.
		Android.boot(false);
		Dashboard d = dashboard();
		assertEquals("[Walks, Attractions, Sustainability, Pre-Visit, Map View, My Glen Nevis, Gallery, Credits, Settings]",
				entries(d).toString());
		assertEquals("3", clickEntry(d, "Credits").getStringExtra("contenttype"));
	}

	@Test
	public void menuOpensHelpCreditsAboutAndUpgradeOnTheFreeBuild() {
		Android.boot(true);
		Dashboard d = dashboard();
		// RoboMenu lets the test build the options menu and check that the upgrade item is present
		// on the free build.
		Menu menu = new RoboMenu(d);
		d.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menu_upgrade));
		shadowOf(d).clickMenuItem(R.id.menu_help);
		assertEquals("4", Android.nextStarted().getStringExtra("contenttype"));
		shadowOf(d).clickMenuItem(R.id.menu_credits);
		assertEquals("3", Android.nextStarted().getStringExtra("contenttype"));
		shadowOf(d).clickMenuItem(R.id.menu_upgrade);
		assertEquals(Upgrade.class.getName(), Android.nextStarted().getComponent().getClassName());
		shadowOf(d).clickMenuItem(R.id.menu_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("(v1.0)", ((TextView) about.findViewById(R.id.softversion)).getText().toString());
		assertEquals("(v1)", ((TextView) about.findViewById(R.id.dbversion)).getText().toString());
	}

	@Test
	public void podcastPopupComesOnTheSecondVisitAndItsButtonOpensThePage() {
		Android.boot(true);
		dashboard();
		// The first visit only schedules the popups; the second shows one.
		assertNull("the first visit only schedules the popups", ShadowAlertDialog.getLatestAlertDialog());
		dashboard();
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Did you know there is also a podcast series on Glen Nevis", shadowOf(popup).getMessage().toString());
		Android.click(popup.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("http://www.summitcare.example/podcasts/", Android.nextStarted().getDataString());
	}

	@Test
	public void popupScheduleStoresTheDueDateShowsWhenDueAndObeysDontShowAgain() {
		Android.boot(true);
		SharedPreferences popups = Android.app().getSharedPreferences(GNPopupDialog.PREFS_NAME, 0);
		// Month unpadded, day two digits, the same form the stored due dates use.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-M-dd");
		GNPopupDialog dialogs = new GNPopupDialog(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get());
		assertFalse(dialogs.openDialog(GNPopupDialog.MSG_DONATE));
		// The first call is not due; it stores a due date three days ahead.
		assertEquals(day.format(new Date(System.currentTimeMillis() + 3 * 86400000L)), popups.getString("LASTOPENED_3", ""));
		assertFalse("not due before its date", dialogs.openDialog(GNPopupDialog.MSG_DONATE));

		// Due dates set in the past make these popups due.
		popups.edit().putString("LASTOPENED_3", "2020-1-01").putString("LASTOPENED_4", "2020-1-01")
				.putString("LASTOPENED_1", "2020-1-01").commit();
		assertTrue(dialogs.openDialog(GNPopupDialog.MSG_DONATE));
		// Showing the popup moves its due date seven days ahead.
		assertEquals(day.format(new Date(System.currentTimeMillis() + 7 * 86400000L)), popups.getString("LASTOPENED_3", ""));
		AlertDialog donate = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.CheckBox) donate.findViewById(R.id.skip)).setChecked(true);
		Android.click(donate.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("http://www.summitcare.example/donate/", Android.nextStarted().getDataString());
		assertEquals("checked", popups.getString("#3", ""));

		popups.edit().putString("LASTOPENED_3", "2020-1-01").commit();
		ShadowAlertDialog.reset();
		// openDialog still reports the popup as due, yet no dialog appears because of the opt-out.
		assertTrue("due, but not shown again", dialogs.openDialog(GNPopupDialog.MSG_DONATE));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		assertTrue(dialogs.openDialog(GNPopupDialog.MSG_BUY_FULL));
		Android.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(Upgrade.class.getName(), Android.nextStarted().getComponent().getClassName());
		assertTrue(dialogs.openDialog(GNPopupDialog.MSG_RATE_US));
		Android.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("market://details?id=com.garlatec.glennevis", Android.nextStarted().getDataString());

		popups.edit().putString("LASTOPENED_1", "2020-1-01").commit();
		// checkActivities(true) makes starting an intent that no activity resolves fail, so the
		// store link ends in the failure toast.
		shadowOf(Android.app()).checkActivities(true);
		assertTrue(dialogs.openDialog(GNPopupDialog.MSG_RATE_US));
		Android.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("no store on the device", "Failed to start activity!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void freeBuildRequestsBannersAndTheTimedInterstitial() {
		Android.boot(true);
		// Each of these five screens requests one banner, logging one line under "Ads".
		Android.launch(AssetContent.class, new Intent().putExtra("contenttype", "1"));
		Android.launch(GNGallery.class);
		Android.launch(MyGlenNevis.class, new Intent().putExtra("contenttype", "3"));
		Android.launch(Content.class, new Intent().putExtra("id", 2));
		Android.launch(WalkPagesTabbed.class, new Intent().putExtra("walkid", 1));
		assertEquals(5, ShadowLog.getLogsForTag("Ads").size());

		org.robolectric.android.controller.ActivityController<Dashboard> c =
				org.robolectric.Robolectric.buildActivity(Dashboard.class).setup();
		assertEquals("no interstitial in the first minute", 5, ShadowLog.getLogsForTag("Ads").size());
		// Two minutes on the looper clock, then a pause and resume, make the Dashboard request its
		// interstitial, logged as the sixth entry.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(2));
		c.pause().resume();
		assertEquals("interstitial request: no ad", ShadowLog.getLogsForTag("Ads").get(5).msg);
	}
}
