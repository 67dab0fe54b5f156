package com.bratavio.tourguidelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

/**
 * Plays Android's part around the app for the start example and the tests, and no more: it
 * runs the real LocationService when the app starts it and hands its binder to whoever binds it,
 * hands the billing stand-in's binder to the billing intent, answers the media store's calls,
 * launches the activities the app asks for and delivers touches.
 */
final class Android {
	static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	static ServiceController<LocationService> services;
	static LocationService service;
	static StandInBillingService billing;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Boots a device with GPS and camera as given, the location service already running. */
	static void boot(boolean gpsAndCamera) {
		bootFresh(gpsAndCamera);
		services.create();
	}

	/**
	 * Boots a device whose app process has just started: the location service runs once the app
	 * starts it (see startServices). Its binder, and the billing stand-in's, go to whoever binds.
	 */
	static void bootFresh(boolean gpsAndCamera) {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, gpsAndCamera);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, gpsAndCamera);
		LocationService.isRunning = false;
		services = Robolectric.buildService(LocationService.class);
		service = services.get();
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), LocationService.class),
				new ComponentName(app(), LocationService.class), service.onBind(null));
		billing = new StandInBillingService(app());
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(BILLING_BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** Runs the location service for each start request the app made, creating it on the first. */
	static void startServices() {
		Intent start;
		int startId = 0;
		while ((start = shadowOf(app()).getNextStartedService()) != null) {
			if (!LocationService.isRunning) services.create();
			services.withIntent(start).startCommand(0, ++startId);
		}
	}

	/** The media store's part: scanning a file names it by its own path, an insert gets a new row. */
	public static class MediaProvider extends ContentProvider {
		private int rows = 0;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, ++rows);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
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

	/** Starts an activity from the intent the app (or the launcher) built. */
	static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle(0);
		return activity;
	}

	static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(app(), cls));
	}

	/** The next activity the app asked to start, or null. */
	static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Lets the app's worker threads run for the given time, delivering what they post. */
	static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger put down on the view and lifted again. */
	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		settle(0);
	}
}
