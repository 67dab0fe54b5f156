/*
 * Robolectric tests for the settings screen, the background location service, the battery and GPS
 * prompts, the in-app upgrade and the help hints. Each test begins with a boot call and only then
 * launches screens. Tests that depend on a preference commit it before booting. The static helpers
 * change system state: battery sends a battery broadcast and gps flips the GPS provider. Results
 * are read back from Robolectric shadows of notifications, started and stopped services, dialogs,
 * toasts and logs.
 */
package com.bratavio.tourguidelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Jobs 20-24: settings, the location service, the GPS prompt, the upgrade and the help hints. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

	/**
	 * The shadow of this manager keeps posted notifications by id, so tests can count them with
	 * size() or fetch one with getNotification(id).
	 */
	static NotificationManager notifications() {
		return (NotificationManager) Android.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static void battery(int level) {
		// The level is a share of scale 100, so a level of 14 reads as 14 percent; settle runs the
		// queued work so receivers have reacted before the caller asserts.
		Android.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
		Android.settle();
	}

	/**
	 * Only the shadow's provider flag changes and no broadcast is sent, so code sees the new state
	 * the next time it asks whether GPS is enabled.
	 */
	static void gps(boolean on) {
		shadowOf((LocationManager) Android.app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/**
	 * Checking disableprox must disable all five proximity preferences, and unchecking it must
	 * enable them again.
	 */
	@Test
	public void settingsEnableProximityOptionsOnlyWhileAlertsAreOnAndBackRestartsTheService() {
		Android.boot(true);
		Settings settings = Android.launch(Settings.class);
		CheckBoxPreference off = (CheckBoxPreference) settings.findPreference("disableprox");
		assertTrue(settings.findPreference("proxalertdist").isEnabled());
		off.setChecked(true);
		for (String key : new String[] { "proxalerttype", "proxphotoalert", "proxalertdist", "proxysound", "proxvibrate" })
			assertFalse(key, settings.findPreference(key).isEnabled());
		off.setChecked(false);
		assertTrue(settings.findPreference("proxalerttype").isEnabled());
		// Settling lets the pending work finish so the preference list has its adapter by the time
		// it is checked.
		Android.settle();
		assertNotNull(((ListView) settings.findViewById(android.R.id.list)).getAdapter());

		// Back records a stop of LocationService and then a start, so the service is restarted
		// rather than left running; the two asserts read the stop and start queues separately.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(LocationService.class.getName(), shadowOf(Android.app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(LocationService.class.getName(), shadowOf(Android.app()).getNextStartedService().getComponent().getClassName());
		Android.tap(settings.findViewById(R.id.setgbackicon));
		assertTrue(settings.isFinishing());

		// After booting with false, the Settings screen has no disableprox preference but still
		// has slidedelay.
		Android.boot(false);
		Settings plain = Android.launch(Settings.class);
		assertNull(plain.findPreference("disableprox"));
		assertNotNull(plain.findPreference("slidedelay"));
	}

	/**
	 * The first fix after the services start must be broadcast as GLENNEVIS_LOCATION_UPDATED, and
	 * the service must keep a distance of about 100 m, within 1, to POI 2.
	 */
	@Test
	public void serviceBroadcastsFixesKeepsDistancesAndTurnsAlertsIntoNotifications() {
		Android.bootFresh(true);
		Android.launch(Dashboard.class);
		Android.startServices();
		Android.moveTo(56.8049, -5.0740);
		assertEquals(LocationService.GLENNEVIS_LOCATION_UPDATED, shadowOf(Android.app()).getBroadcastIntents().get(0).getAction());
		assertEquals(100, Android.service.getPOIDistance(2), 1);

		// Entering proximity of POI 2 with notification id 1 posts a notification whose content
		// intent opens Content with id 2.
		Android.enterProximity(2, 1);
		Notification attraction = shadowOf(notifications()).getNotification(1);
		assertEquals("Nearby Attraction", shadowOf(attraction).getContentTitle().toString());
		assertEquals("Visitor Centre (150m)", shadowOf(attraction).getContentText().toString());
		Intent open = shadowOf(attraction.contentIntent).getSavedIntent();
		assertEquals(Content.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("id", -1));

		// Id 1001 produces the photo prompt under notification id 2, and tapping it opens
		// AddNevisMemory instead of a POI screen.
		Android.enterProximity(1001, 2);
		Notification photo = shadowOf(notifications()).getNotification(2);
		assertEquals("Capture a Nevis Memory now!", shadowOf(photo).getContentText().toString());
		assertEquals(AddNevisMemory.class.getName(), shadowOf(photo.contentIntent).getSavedIntent().getComponent().getClassName());

		// The broadcast count is taken after destroy, so any broadcast sent by the next move would
		// raise it.
		Android.services.destroy();
		int broadcasts = shadowOf(Android.app()).getBroadcastIntents().size();
		Android.moveTo(56.8040, -5.0740);
		assertEquals("a stopped service follows no more fixes", broadcasts, shadowOf(Android.app()).getBroadcastIntents().size());
	}

	/**
	 * The alert type is committed before boot so the service reads it at start; POI 2 stays silent
	 * until its star is tapped on its Content screen, and the same proximity then posts one
	 * notification.
	 */
	@Test
	public void favouritesOnlyAlertsFollowTheStar() {
		PreferenceManager.getDefaultSharedPreferences(Android.app()).edit().putString("proxalerttype", "FAVORITES_ONLY").commit();
		Android.boot(true);
		Android.enterProximity(2, 1);
		assertEquals(0, shadowOf(notifications()).size());
		Content poi = Android.launch(Content.class, new Intent().putExtra("id", 2));
		Android.tap(poi.findViewById(R.id.poifavicon));
		Android.enterProximity(2, 1);
		assertEquals(1, shadowOf(notifications()).size());
	}

	/**
	 * Trace: 14 is below 15 and starts the BATTERY LOW prompt; with GPS off, 18 starts nothing; 20
	 * starts BATTERY NORMAL; 21 starts nothing again, because a prompt fires only when a threshold
	 * is crossed.
	 */
	@Test
	public void batteryPromptsTurnGpsOffBelowFifteenPercentAndBackOnFromTwenty() {
		Android.boot(true);
		battery(14);
		Intent low = Android.nextStarted();
		assertEquals("BATTERY LOW", low.getStringExtra("title"));
		gps(false);
		battery(18);
		assertNull(Android.nextStarted());
		battery(20);
		assertEquals("BATTERY NORMAL", Android.nextStarted().getStringExtra("title"));
		battery(21);
		assertNull("one prompt per crossing", Android.nextStarted());

		// With displaygpsmsg committed, GPS back on and the services rebuilt by destroy and boot,
		// a level of 10 no longer starts any prompt.
		PreferenceManager.getDefaultSharedPreferences(Android.app()).edit().putBoolean("displaygpsmsg", true).commit();
		gps(true);
		Android.services.destroy();
		Android.boot(true);
		battery(10);
		assertNull("hidden by the setting", Android.nextStarted());
	}

	/**
	 * GPSDialogMessage takes its title, message and button label from the intent extras, and the
	 * label goes on the negative button.
	 */
	@Test
	public void gpsPromptShowsItsExtrasAndOpensLocationSettings() {
		Android.boot(true);
		GPSDialogMessage prompt = Android.launch(GPSDialogMessage.class, new Intent().putExtra("title", "Enable GPS")
				.putExtra("message", "GPS is required for some features").putExtra("button", "Enable Now"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enable GPS", shadowOf(dialog).getTitle().toString());
		assertEquals("GPS is required for some features", shadowOf(dialog).getMessage().toString());
		assertEquals("Enable Now", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Clicking that button starts the location source settings screen and finishes the prompt
		// activity.
		Android.click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, Android.nextStarted().getAction());
		assertTrue(prompt.isFinishing());

		// With no extras, the dialog falls back to its built-in message.
		Android.launch(GPSDialogMessage.class, new Intent());
		assertEquals("GPS Required For Some Features", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Buys the full version on the Upgrade screen; the store's purchase screen answers as the stand-in says. */
	static void buy() {
		Upgrade upgrade = Android.launch(Upgrade.class);
		Android.click(upgrade.findViewById(R.id.upgrade_buybutton));
		ShadowActivity.IntentSenderRequest request = shadowOf(upgrade).getLastIntentSenderRequest();
		// No IntentSender request means the Upgrade screen never reached the store, so there is no
		// result to return; the caller then checks the toast.
		if (request == null) return;
		// The intent saved inside the pending intent is returned as the RESULT_OK data under the
		// same request code, which is how the purchase result reaches Upgrade.
		Intent answer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
		shadowOf(upgrade).callOnActivityResult(request.requestCode, Activity.RESULT_OK, answer);
		assertTrue(upgrade.isFinishing());
	}

	/**
	 * Before the SKU is sold, buying ends with the failure toast and the app stays free; the
	 * cancel button only finishes the screen.
	 */
	@Test
	public void upgradeIsRefusedUntilTheStoreSellsItThenUnlocksPaidContentAndStopsAds() {
		Android.boot(true);
		buy();
		assertEquals("The purchase did not go through.", ShadowToast.getTextOfLatestToast());
		assertFalse(VersionInfo.isFullVersion(Android.app()));
		Upgrade cancelled = Android.launch(Upgrade.class);
		Android.click(cancelled.findViewById(R.id.upgrade_cancelbutton));
		assertTrue(cancelled.isFinishing());

		// Once SKU_FULL is sold, the purchase unlocks the full version. Walks then lists 3 walks
		// instead of the 2 free ones, the donate box is gone, the Dashboard menu has no upgrade
		// item and Content writes nothing under the Ads tag.
		Android.billing.sell(Upgrade.SKU_FULL);
		buy();
		assertTrue(VersionInfo.isFullVersion(Android.app()));
		assertFalse(VersionInfo.isFreeVersion(Android.app()));
		Walks walks = Android.launch(Walks.class);
		assertEquals(3, ((ListView) walks.findViewById(R.id.walkslistview)).getAdapter().getCount());
		assertEquals(android.view.View.GONE, walks.findViewById(R.id.donateinfo).getVisibility());
		Dashboard d = Android.launch(Dashboard.class);
		Menu menu = new RoboMenu(d);
		d.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.menu_upgrade));
		// The log is reset here so only the Content launch below can add Ads entries.
		ShadowLog.reset();
		Android.launch(Content.class, new Intent().putExtra("id", 4));
		assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty());
	}

	/**
	 * A hint shows once, a repeat of the same text is suppressed, and a different text still
	 * shows.
	 */
	@Test
	public void helpHintShowsOncePerThirtyDaysPerMessage() throws IOException {
		Android.boot(true);
		Dashboard d = Android.launch(Dashboard.class);
		HelpInfo.simpleDialogMessage(d, "First hint");
		assertTrue(Android.alerted("First hint"));
		// Resetting the dialogs before each call means getLatestAlertDialog only sees what that
		// call showed.
		ShadowAlertDialog.reset();
		HelpInfo.simpleDialogMessage(d, "First hint");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		HelpInfo.simpleDialogMessage(d, "Second hint");
		assertTrue(Android.alerted("Second hint"));

		// The marker file for a hint is named after its text under GlenNevis/.settings, and an old
		// date written to it makes the hint due again.
		FileWriter past = new FileWriter(new File(android.os.Environment.getExternalStorageDirectory(), "GlenNevis/.settings/.First hint"));
		past.write("2020-1-01");
		// FileWriter buffers its output, so the file must be closed before HelpInfo reads the
		// date.
		past.close();
		ShadowAlertDialog.reset();
		HelpInfo.simpleDialogMessage(d, "First hint");
		assertTrue("due again after its 30 days", Android.alerted("First hint"));

		// An empty marker file holds no date, and the hint stays hidden.
		new FileWriter(new File(android.os.Environment.getExternalStorageDirectory(), "GlenNevis/.settings/.Third hint")).close();
		ShadowAlertDialog.reset();
		HelpInfo.simpleDialogMessage(d, "Third hint");
		assertNull("an empty marker holds no date", ShadowAlertDialog.getLatestAlertDialog());
	}
}
