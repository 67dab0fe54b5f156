/*
 * Gives the tests one place to set up and drive a simulated device under Robolectric. Every test
 * calls boot or bootFresh first; these replace the shared static fields and clear the media rows,
 * so the rest of the test works against that one device. The launch, tap, click, moveTo and
 * enterProximity helpers all end in settle, which runs the main looper until no app thread is
 * still working, so a test can assert right after any of them.
 */
package com.bratavio.tourguidelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part around the app for the start example and the tests, and no more: it
 * runs the real LocationService when the app starts it and hands its binder to whoever binds it,
 * hands the billing stand-in's binder to the billing intent, answers the media store's calls,
 * launches the activities the app asks for and delivers touches.
 */
final class Android {
	static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * Action of the broadcast enterProximity sends; the alert bundle travels in an extra under
	 * this same name.
	 */
	static final String PROXIMITY_ALERT = "com.nevispartnership.glennevis.ProximityAlert";
	/**
	 * Static so the helpers and tests reach the current device. Each boot replaces all three, so a
	 * reference kept from before a later boot points at the old device.
	 */
	static ServiceController<LocationService> services;
	static LocationService service;
	static StandInBillingService billing;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Boots a device with GPS and camera as given, the location service already running. */
	static void boot(boolean gpsAndCamera) {
		bootFresh(gpsAndCamera);
		// Unlike bootFresh alone, the service is created at once instead of waiting for
		// startServices.
		services.create();
	}

	/**
	 * Boots a device whose app process has just started, its storage mounted at a folder named
	 * sdcard as on the devices the app was written for: the location service runs once the app
	 * starts it (see startServices). Its binder, and the billing stand-in's, go to whoever binds.
	 */
	static void bootFresh(boolean gpsAndCamera) {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, gpsAndCamera);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, gpsAndCamera);
		try {
			// A new temporary folder on every boot, so files written in an earlier test do not
			// carry over.
			File sdcard = Files.createTempDirectory("device").resolve("sdcard").toFile();
			sdcard.mkdirs();
			ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The static flag outlives service objects across tests in one run. It is reset here
		// because startServices reads it to decide whether to create the service.
		LocationService.isRunning = false;
		services = Robolectric.buildService(LocationService.class);
		service = services.get();
		// onBind is called once here, so every bind to LocationService gets this one binder for
		// the object held in service.
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), LocationService.class),
				new ComponentName(app(), LocationService.class), service.onBind(null));
		billing = new StandInBillingService(app());
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(BILLING_BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		// The rows are static and would otherwise survive from earlier tests; they are cleared
		// before the provider is registered again.
		MediaProvider.rows.clear();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** Runs the location service for each start request the app made, creating it on the first. */
	static void startServices() {
		Intent start;
		int startId = 0;
		while ((start = shadowOf(app()).getNextStartedService()) != null) {
			// Start ids count up from 1 across the loop. The service is created only while
			// isRunning reads false, so later requests in the same loop only deliver their
			// intents.
			if (!LocationService.isRunning) services.create();
			services.withIntent(start).startCommand(0, ++startId);
		}
	}

	/**
	 * The media store's part: scanning a file names it by its own path, an insert gets a new row,
	 * and a query finds a row by its id or by its file path.
	 */
	public static class MediaProvider extends ContentProvider {
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Every call method gets the same answer: a file uri for arg under EXTRA_STREAM. The
			// method name and extras are ignored.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(new ContentValues(values));
			// The id is the row's 1-based position: the third insert returns a uri ending in 3,
			// and query maps an id back through rows.get(id - 1). Rows are never removed, so ids
			// stay stable.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor found = new MatrixCursor(projection);
			String last = uri.getLastPathSegment();
			for (int id = 1; id <= rows.size(); id++) {
				ContentValues row = rows.get(id - 1);
				// A row matches when the uri's last segment equals its id, or when the first
				// selection argument equals its stored file path. The selection text itself is
				// never read.
				if (last.equals(String.valueOf(id)) || (selectionArgs != null && selectionArgs[0].equals(row.getAsString(MediaStore.Images.Media.DATA)))) {
					Object[] values = new Object[projection.length];
					for (int c = 0; c < projection.length; c++)
						values[c] = projection[c].equals(MediaStore.Images.Media._ID) ? Integer.valueOf(id) : row.get(projection[c]);
					found.addRow(values);
				}
			}
			return found;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** The intent the launcher sends for the app's icon, found the way a launcher finds it. */
	static Intent launcherIntent() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// Takes the first match. A package with no launcher activity makes get(0) throw.
		ActivityInfo icon = app().getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
		return launcher.setClassName(icon.packageName, icon.name);
	}

	/** Starts an activity from the intent the app (or the launcher) built. */
	static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup drives the activity through creation until it is resumed and visible, and settle
		// then lets its background work post back.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(app(), cls));
	}

	/**
	 * The tab host's part (Robolectric's TabHost only records the tabs): selects the tab and
	 * starts its activity inside the host, from the intent the app gave the tab.
	 */
	static Activity showTab(Activity host, String tag) {
		TabHost tabs = (TabHost) host.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag(tag);
		// The tab's content intent is read through the shadow, because nothing else starts it
		// here.
		Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
		try {
			ActivityController<? extends Activity> tab = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			// The parent is set before setup, so the tab activity already sees its host during
			// creation.
			shadowOf(tab.get()).setParent(host);
			tab.setup();
			settle();
			return tab.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next activity the app asked to start, or null. */
	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Lets the app's worker threads finish, delivering what they post to the main thread. */
	static void settle() {
		// Capped at 20 seconds. On timeout it returns without error and leaves the test's
		// assertions to fail.
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (!appThreadsBusy()) {
				// The looper is idled a second time because a thread finishing just after the
				// first idle can still post work. Only when the threads are quiet after both idles
				// is the device considered settled.
				shadowOf(Looper.getMainLooper()).idle();
				if (!appThreadsBusy()) return;
			}
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		} while (System.currentTimeMillis() < end);
	}

	private static boolean appThreadsBusy() {
		// The current thread is skipped because it runs the test itself, whose frames are in the
		// same package prefix and would always count as busy.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (t.getKey() != Thread.currentThread()) {
				// The app's own threads, even one started but not yet running (its stack still empty).
				if (t.getKey().getClass().getName().startsWith("com.bratavio.")) return true;
				for (StackTraceElement frame : t.getValue())
					if (frame.getClassName().startsWith("com.bratavio.")) return true;
			}
		return false;
	}

	/** The first view of the given type under root, depth first. */
	static <T extends View> T find(View root, Class<T> type) {
		// The root itself counts, so a root of the wanted type is returned before any child.
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		return null;
	}

	/** The device getting a GPS fix here, after the longest update interval the service asks for. */
	static void moveTo(double latitude, double longitude) {
		// Advancing the main looper clock first lets any pending timed update request fall due
		// before the fix arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		settle();
	}

	/** The location manager firing a proximity alert the service set: entering the radius of a POI (type 1) or photo spot (2). */
	static void enterProximity(int id, int alertType) {
		Bundle alert = new Bundle();
		alert.putInt("id", id);
		alert.putInt("alerttype", alertType);
		// KEY_PROXIMITY_ENTERING set to true marks entering the radius rather than leaving it.
		app().sendBroadcast(new Intent(PROXIMITY_ALERT).putExtra(PROXIMITY_ALERT, alert)
				.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
		settle();
	}

	/** Whether an alert with this message has been shown. */
	static boolean alerted(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return true;
		return false;
	}

	/** A click on a button, dialog buttons included. */
	static void click(View view) {
		view.performClick();
		settle();
	}

	/** A finger put down on the view and lifted again. */
	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// Both events fall at (1, 1) in the view's own coordinates, 50 ms apart: a short press
		// that the view treats as a click.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		settle();
	}
}
