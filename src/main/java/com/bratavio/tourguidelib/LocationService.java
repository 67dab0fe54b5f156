/*
 * Runs a background service that loads points of interest (and, if enabled, photo spots) from
 * Database, registers a platform proximity alert around each, and turns each "entering" alert into
 * a status-bar notification. onCreate loads the lists, builds the id-to-POI map, registers the
 * battery and proximity receivers and requests GPS updates; onStart and the GPS-started event add
 * the alerts and schedule a last-known-location fallback. Each new fix refreshes the per-POI
 * distance map and broadcasts GLENNEVIS_LOCATION_UPDATED, and bound clients read distances and the
 * location through the binder. onDestroy removes the alerts, listeners and receivers in turn.
 */
package com.bratavio.tourguidelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service {
	private static final String DEBUG_TAG = "GLENNEVIS_SERVICE";
	/**
	 * Same values as alert types 1 and 2, which sendNotification uses as notification ids.
	 */
	private static final int NOTIFY_ATTR_ID =1; 
	private static final int NOTIFY_PHOTO_ID =2; 
    /**
     * Mode values accepted by setProximityAlert.
     */
    private static final int ADD_PROXIMITY_ALERT = 0;
	private static final int DEL_PROXIMITY_ALERT = 1;

	private static LocationService mLocationService = null;
	private LocationManager mLocationManager;

	/**
	 * Sentinel distance for POIs with no computed distance; formatPOIDistance renders it as an
	 * empty string.
	 */
	public static double MAX_PROXIMITY_THRESHOLD = 1e20; /* Disabled threshold. */

	/**
	 * Serves both as the broadcast action of each proximity alert and as the extras key of the
	 * bundle carrying its id and type.
	 */
	private static String GLENNEVIS_PROXIMITY_ALERT = "com.nevispartnership.glennevis.ProximityAlert";
	public static String GLENNEVIS_LOCATION_UPDATED = "com.nevispartnership.glennevis.locationupdated";

	/**
	 * Set in onCreate and cleared in onDestroy; static, so it can be read without binding.
	 */
	public static boolean isRunning = false; /* Indicates if location service is running. */

	private Database mDB = null;

	/**
	 * Loaded in onCreate and replaced by refreshNotifications; deleteNotifications walks it, so it
	 * must hold the list whose alerts were added.
	 */
	private ArrayList<Database.POILocation> mPOILocations = null;
	/**
	 * Stays empty unless the "proxphotoalert" preference was on at creation, so no photo alerts
	 * are added.
	 */
	private ArrayList<Database.POILocation> mPhotoLocations = new ArrayList<Database.POILocation>();
	private Context mContext;

	/* Fast querying of the notification title when needed. */
	private Map<Integer, Database.POILocation> mPOILocationMap =
			new HashMap<Integer, Database.POILocation>();

	/* Map contains the distances. When simple objects are 
	 * required with distances then use POIShort objects. 
	 */
	private Map<Integer, Float> mPOIDistances = 
			new HashMap<Integer, Float>();

	/**
	 * Fallback lookup scheduled by getLocation; a fix from a listener cancels it first.
	 */
	private Timer timer1 = null;
	private boolean gps_enabled=false;
	private boolean mHideGPSMessages =false;
	private boolean network_enabled=false;

	private Boolean mLocationUpdated = false;

	/* Should alert be given for all locations or only favorites. */
	private Boolean mUseFavLocations = false; 

	/* Should photo proximity alert be given. */
	private Boolean mPhotoAlerts = false;
	
	/* Expiry for proximity alerts. */
	private long mProximityAlertExpires = 86400000; /* 24 hours */

	/* Distance for notification to trigger. */
	private float mProximityAlertDistance = 0;

	/* Should alert play a sound. */
	private Boolean mProximityAlertSound = false; 
	private Boolean mProximityAlertVibrate = false; /* Should alert vibrate. */

	private boolean mGPSFunctionsEnabled = false;


	private Location mCurrentLocation = null; /* Holds the current location. */

	/**
	 * Stays null until setMapOverViewBounds finds an "Area_Overview" entry; CheckWithinMapBounds
	 * reads it, so it must be set before that call.
	 */
	private Database.MapBounds mOverviewMapBounds = null;
	private final IBinder binder = new ServiceBinder();

	/**
	 * Registered in onCreate for the GLENNEVIS_PROXIMITY_ALERT action.
	 */
	BroadcastReceiver proximityAlertReceiver= new ProximityAlertReceiver();

	LocationListener dummyListener = new LocationListener() {
		public void onLocationChanged(Location location) {}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	/**
	 * Cancelling the timer before handling the fix stops the pending last-known lookup from
	 * reporting an older location afterwards.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			if(timer1!=null) timer1.cancel();
			gotLocation(location);
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			if(timer1!=null) timer1.cancel();
			gotLocation(location);
		}
		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};

	private GPSListener mGPSStatusListener = new GPSListener();

	/**
	 * GPS starting adds all alerts and schedules a location lookup; GPS stopping removes the
	 * alerts and the GPS listener.
	 */
	private class GPSListener implements GpsStatus.Listener {		
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				/* GPS started: setup notifiers around POIs and look for the current location. */
				createNotifications();
				getLocation();
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				/* GPS stopped. */
				deleteNotifications();
				mLocationManager.removeUpdates(locationListenerGps);
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				break;
			}
		}
	}

	/**
	 * Bound clients call getService on the object returned by onBind to reach this service
	 * instance.
	 */
	public class ServiceBinder extends Binder {
		LocationService getService() { 
			return LocationService.this;
		}
	}

	/**
	 * Receives the broadcasts fired by the PendingIntents built in setProximityAlert.
	 */
	public class ProximityAlertReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The platform sets this extra to true on entering the radius and false on leaving it.
			boolean entering = intent.getBooleanExtra(
					LocationManager.KEY_PROXIMITY_ENTERING, false);
			if (!entering) { return; /* Only interested in entering. */ }
			/* Get the ID of the POI from the extras. The extras bundle should contain this. */
			
			if (intent.getBundleExtra(GLENNEVIS_PROXIMITY_ALERT) == null) 
				return;
			
			// For type 1 the id is the POI id; for type 2 it is the photo id plus 1000, as passed
			// by createNotifications.
			int id = intent.getBundleExtra(GLENNEVIS_PROXIMITY_ALERT).getInt("id");
			int alerttype = intent.getBundleExtra(GLENNEVIS_PROXIMITY_ALERT).getInt("alerttype");
			String title = "";
			if (alerttype == 1) { /* Proximity due to a point of interest shows the title */
				// An id missing from the current title map yields no notification.
				if (mPOILocationMap.get(id) == null) {
					return;
				}
				// The greedy pattern removes everything from the first " <img" to the last "> ",
				// spaces included, before HTML is converted to plain text.
				title = Html.fromHtml(mPOILocationMap.get(id).title.replaceAll(" <img.*> ","")).toString();
			} 
			// With title "Waterfall" and a 50 m radius the text is "Waterfall (50m)"; photo
			// notifications replace this text in sendNotification.
			sendNotification(id, title + " (" + (int)mProximityAlertDistance + "m)", alerttype);
			// Removing the alert after it fires keeps the same spot from notifying again until the
			// alerts are added anew.
			setProximityAlert(id, 0, 0, DEL_PROXIMITY_ALERT, alerttype);
		}
	}

	/**
	 * Uses two thresholds so prompts do not alternate around one level: level 0.12 (raw 12, scale
	 * 100) prompts to disable GPS once, and a later 0.25 prompts to re-enable it only if the
	 * provider is then off. Missing extras leave level at -1, which counts as low.
	 */
	private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
		Boolean mServeddisablemesg = false;
		public void onReceive(Context context, Intent intent) {
			int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			double scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			double level = -1;
			if (rawlevel >= 0 && scale > 0) {
				level = (double) rawlevel / scale;
			}
			/* If battery level is low, switch off GPS. */
			if ( (level <= 0.15) && isGPSEnabled() && !mServeddisablemesg) {
				// Only this service's GPS updates stop; the provider itself stays on until the
				// user turns it off through the dialog.
				mLocationManager.removeUpdates(locationListenerGps);
				if (!mHideGPSMessages) {
					Intent intentt = new Intent(LocationService.this, GPSDialogMessage.class);
					intentt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentt.putExtra("title", "BATTERY LOW");
					intentt.putExtra("message", "Disable GPS functionality to conserve the battery.");
					intentt.putExtra("button", "Disable GPS");
					startActivity(intentt);
					// Set only when the dialog is shown, so with messages hidden this branch
					// repeats on every battery broadcast at or below 15%.
					mServeddisablemesg=true;
				}
			} else if ((level >= 0.20) && !isGPSEnabled() && (mServeddisablemesg)) {
				 if (!mHideGPSMessages) {
				 	Intent intentt = new Intent(LocationService.this, GPSDialogMessage.class);
			   		intentt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			   		intentt.putExtra("title", "BATTERY NORMAL");
			   		intentt.putExtra("message", "Re-enable GPS functionality.");
			   		intentt.putExtra("button", "Enable GPS");
			   		startActivity(intentt);
			   		mServeddisablemesg=false;
			   	}
			}
		}
	};

	/* Notification sent to user. */
	private void sendNotification(int id, String contentDesc, int alerttype) {
		// The alert type doubles as the notification id, so at most one attraction and one photo
		// notification are visible, each replacing the previous one.
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		CharSequence tickerText;
		if (alerttype == 1) 
			tickerText =  "Nearby Attraction";
		else 
			tickerText = "Photo Opportunity";
		long when = System.currentTimeMillis();
		int icon = R.drawable.notification_attr_icon;
		
		if (alerttype != 1) icon = R.drawable.notification_photo_icon;
		Notification notification = new Notification(icon, tickerText, when);

		if (mProximityAlertSound) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}

		if (mProximityAlertVibrate) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			// Pattern in milliseconds: no delay, 100 on, 200 off, 300 on.
			notification.vibrate = new long[] { 0, 100, 200, 300 };
		}

		notification.defaults |= Notification.DEFAULT_LIGHTS;

		// Green LED, 300 ms on and 1000 ms off.
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		Context context = getApplicationContext();
		CharSequence contentTitle = "Nearby Attraction";
		Intent notificationIntent;

		if (alerttype == 1) {
			contentTitle = "Nearby Attraction";
			notificationIntent = new Intent(this, Content.class);
			notificationIntent.putExtra("id", id);
		} else {
			contentTitle = "Photo Opportunity";
			notificationIntent = new Intent(this, AddNevisMemory.class);
			// Photo notifications always show this fixed text, whatever contentDesc was passed.
			contentDesc = "Capture a Nevis Memory now!";
		}
		
		// Request code 0 with FLAG_UPDATE_CURRENT means every attraction notification shares one
		// PendingIntent whose "id" extra is overwritten by the newest alert.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
		         PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, contentTitle, contentDesc, contentIntent);

		mNotificationManager.cancel(alerttype); /* Delete any existing notification. */
		mNotificationManager.notify(alerttype, notification);
	}   

	/* Set up proximity alert. */
	public void setProximityAlert(int id, double latitude, double longitude, int mode, int alerttype) {   
		/* Setup a pending intent to create the notification. */
		/* Create a custom action string to catch. */
		Intent i = new Intent(GLENNEVIS_PROXIMITY_ALERT);

		Bundle extras = new Bundle();		
		// For type 1 the id must be a key of mPOILocationMap, so buildTitleMap has to run whenever
		// mPOILocations changes.
		if (alerttype == 1)
			extras.putInt("id", mPOILocationMap.get(id).id);
		else
			extras.putInt("id", id);

		extras.putInt("alerttype", alerttype);
		i.putExtra(GLENNEVIS_PROXIMITY_ALERT, extras);

		// The id as request code keeps each spot's PendingIntent distinct, and removal builds an
		// equal intent (extras are ignored in matching) with the same code so removeProximityAlert
		// finds the one that was added.
		PendingIntent pi = PendingIntent.getBroadcast(this, id, i,
				PendingIntent.FLAG_ONE_SHOT);
		// A rejected add or remove is ignored, so one bad entry does not stop the loops in
		// createNotifications and deleteNotifications.
		try {
			// Radius is mProximityAlertDistance metres and each alert expires after 86400000 ms
			// (24 hours).
			if (mode == ADD_PROXIMITY_ALERT)
				mLocationManager.addProximityAlert(latitude, longitude, mProximityAlertDistance, 
					mProximityAlertExpires, pi);
			else
				mLocationManager.removeProximityAlert(pi);
		}
		catch (IllegalArgumentException e) { }
	}

	/* Create notifications for all the points of interest. */
	private void createNotifications() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read on every call, so turning the preference on stops new alerts without a restart.
		Boolean settingNoProx = new Boolean(prefs.getBoolean("disableprox", false));

		/* If we don't want proximity alerts presently, just return. */
		if(settingNoProx) return;

		/* Add proximity alerts for pois. */
		for(int i=0;i<mPOILocations.size();i++) {
			setProximityAlert(mPOILocations.get(i).id, mPOILocations.get(i).latitude, mPOILocations.get(i).longitude, ADD_PROXIMITY_ALERT, 1);
		}
		for(int i=0;i<mPhotoLocations.size();i++) {
			// Photo ids are offset by 1000 so their request codes differ from a POI id of the same
			// number.
			setProximityAlert(mPhotoLocations.get(i).id + 1000, mPhotoLocations.get(i).latitude, mPhotoLocations.get(i).longitude, ADD_PROXIMITY_ALERT, 2);
		}
	}

	/* Delete notifications for all the points of interest. */
	private void deleteNotifications() {
		// Runs regardless of "disableprox", so alerts added earlier are still removed.
		for(int i=0;i<mPOILocations.size();i++) {
			setProximityAlert(mPOILocations.get(i).id, mPOILocations.get(i).latitude, mPOILocations.get(i).longitude, DEL_PROXIMITY_ALERT, 1);
		}
		for(int i=0;i<mPhotoLocations.size();i++) {
			setProximityAlert(mPhotoLocations.get(i).id + 1000, mPhotoLocations.get(i).latitude, mPhotoLocations.get(i).longitude, DEL_PROXIMITY_ALERT, 2);
		}
	}
	
	/* Can be called if the favorites are updated from within the application. */
	public void refreshNotificationsForFavorites() {
		// Only acts when the service was created in favorites mode; reloads favorites without a
		// category filter.
		if (mUseFavLocations)
			refreshNotifications(true, null);
	}
	
	/**
	 * Reloads the non-favorites list filtered by the given categories.
	 */
	public void refreshNotifications(ArrayList<Integer> category) {
		refreshNotifications(false, category);
	}
	
	/**
	 * Old alerts must be deleted before the list is replaced, since deleteNotifications walks
	 * mPOILocations; the title map is rebuilt before alerts are added because setProximityAlert
	 * and the receiver look ids up in it. Sharing the lock with gotLocation keeps the Timer thread
	 * from computing distances over a half-swapped list.
	 */
	public synchronized void refreshNotifications(Boolean favorites, ArrayList<Integer> category) {
		deleteNotifications();
		String paidOrFree = (!VersionInfo.isFullVersion(mContext)) ? "FREEONLY" : "ALL";
		mPOILocations = mDB.getPOILocations(paidOrFree, category, favorites);
		buildTitleMap();
		createNotifications();
	}
	
	private void setMapOverViewBounds() {
		HashMap<String, Database.MapParam> mapParams = mDB.getMapInfo("Area_Overview");
		
		if(mapParams.get("Area_Overview") != null) 
			mOverviewMapBounds = mapParams.get("Area_Overview").bounds;
	}
	
	/**
	 * The top-left corner holds the larger latitude and smaller longitude; points on an edge count
	 * as inside. With bounds 56.9/-5.1 to 56.7/-4.9, a location at 56.8,-5.0 returns true and one
	 * at 57.0,-5.0 returns false.
	 */
	public Boolean CheckWithinMapBounds(Location loc) {
		if( (loc.getLatitude() > mOverviewMapBounds.TLCGeoPoint.getLatitude()) ||
		(loc.getLatitude() < mOverviewMapBounds.BRCGeoPoint.getLatitude()) ||
		(loc.getLongitude() < mOverviewMapBounds.TLCGeoPoint.getLongitude()) ||
		(loc.getLongitude() > mOverviewMapBounds.BRCGeoPoint.getLongitude()) ) {
			return false;
		}
		return true;
	}

	private void broadcastLocationUpdate() {
		// The intent carries no location; receivers can read it through getCurrentLocation.
		Intent intent = new Intent(GLENNEVIS_LOCATION_UPDATED);
		sendBroadcast(intent);  
	}

	/**
	 * Returns false and schedules nothing when the GPS provider is off; otherwise the provider
	 * flags are cached for GetLastLocation and the fallback runs after 20000 ms unless a fix
	 * cancels it first.
	 */
	public boolean getLocation() {
		//exceptions will be thrown if provider is not permitted.
		try{gps_enabled=mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
		try{network_enabled=mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}

		//don't schedule the last location lookup if GPS is not enabled
		if(!gps_enabled)
			return false;

		// A fallback still pending from an earlier call is replaced, not kept running beside it.
		if(timer1!=null) timer1.cancel();
		// A cancelled Timer cannot schedule again, so a new one is created each time.
		timer1 = new Timer();
		timer1.schedule(new GetLastLocation(), 20000);
		return true;
	}

	public synchronized void gotLocation(Location location){
		// A null location leaves the current location, distances and listeners untouched.
		if(location != null) {
			mCurrentLocation = location;
			/* Now update all the distances. */
			updatePOIProximites();
			broadcastLocationUpdate();
		}
	}

	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	/**
	 * Fills each entry's distance in place from mPOIDistances, using MAX_PROXIMITY_THRESHOLD for
	 * ids without one, and returns the same list; sorting is ascending, so entries without a
	 * distance come last.
	 */
	public synchronized ArrayList<Database.POIShort> updatePOIShortDistance(ArrayList<Database.POIShort> mContents, Boolean sort) {
		/* Format the POI distances. */
		for(int i=0; i<mContents.size();i++) { 
			mContents.get(i).setDistance((float)((mPOIDistances.get(mContents.get(i).id)!=null) ? mPOIDistances.get(mContents.get(i).id) : MAX_PROXIMITY_THRESHOLD));
		}
		/* Now sort the results by their distances. */
		if (sort) {
			Collections.sort(mContents, new Comparator<Database.POIShort>() {
				/* Comparator for the POI distances. */
				@Override
				public int compare(Database.POIShort poi1, Database.POIShort poi2) {
					return Double.valueOf(poi1.distance).compareTo(Double.valueOf(poi2.distance));
				}
			});   
		}
		return mContents;
	}

	/**
	 * 640.7 gives "(640m)" because the cast truncates, 1530 gives "(1.5km)", and the 1e20 sentinel
	 * gives an empty string.
	 */
	public String formatPOIDistance(float POIDist) {
		String fPOIDist ="";

		/* Format the POI distances. */
		if( POIDist < 1000 ) {
			fPOIDist = "(" + (int)POIDist +"m)";
		} else if( POIDist < MAX_PROXIMITY_THRESHOLD) {
			fPOIDist = String.format("(%.1fkm)", POIDist/1000);
		} 
		/* Don't display the threshold which is much higher than actual. */
		return fPOIDist;
	}

	public synchronized float getPOIDistance(int id) {
		return (float)((mPOIDistances.get(id)!=null) ? mPOIDistances.get(id) : MAX_PROXIMITY_THRESHOLD);
	}

	/**
	 * Needs mCurrentLocation to be set, which gotLocation does before calling. Each id is reset to
	 * 1e20 and then lowered to the computed distance, so when two POIs share an id the smaller
	 * distance is kept.
	 */
	private void updatePOIProximites() {
		if(mPOILocations == null) return;

		/* Initialize all locations to infinite. */
		for(int i=0;i<mPOILocations.size();i++)
			mPOIDistances.put(mPOILocations.get(i).id, 1e20F);

		for(int i=0;i<mPOILocations.size();i++) {
			// The empty provider name is fine because this Location only holds coordinates for
			// distanceTo.
			Location dest = new Location("");
			dest.setLatitude(mPOILocations.get(i).latitude);
			dest.setLongitude(mPOILocations.get(i).longitude);

			if (mCurrentLocation.distanceTo(dest) < mPOIDistances.get(mPOILocations.get(i).id))
				mPOIDistances.put(mPOILocations.get(i).id, mCurrentLocation.distanceTo(dest));
		}
	}

	public static void checkGPSStatus(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		LocationManager locationManager = 
				(LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager == null) return;
		Boolean displaygpsmesg = new Boolean(prefs.getBoolean("displaygpsmsg", true));
		// The dialog is started only when the "displaygpsmsg" preference is false and the GPS
		// provider is off.
		if (!displaygpsmesg && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Intent intentt = new Intent(context, GPSDialogMessage.class);
	   		intentt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   		intentt.putExtra("title", "Enable GPS");
	   		intentt.putExtra("message", "GPS is required for some features");
	   		intentt.putExtra("button", "Enable Now");
	   		context.startActivity(intentt);
		}		
	}
	
	/**
	 * Reports the provider setting, not whether this service currently receives GPS updates.
	 */
	public Boolean isGPSEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	private void buildTitleMap() {
		/* Quickly access the titles of a POI given an id. */
		mPOILocationMap.clear();
		// With duplicate ids the later POI overwrites the earlier one.
		for(int i=0;i<mPOILocations.size();i++)
			mPOILocationMap.put(mPOILocations.get(i).id, mPOILocations.get(i));
	}


	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onCreate() {
		// Order matters: the lists and title map are loaded before the receivers are registered
		// and GPS updates requested, so any alert or fix arriving afterwards finds them in place.
		isRunning = true;
		mContext = this;
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		/* At the beginning of the service read the pois and photo locations. */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		/* Set the variables for the proximity and photo alerts */
		String proxalertstr = prefs.getString("proxalerttype", "");
		mUseFavLocations = new Boolean(proxalertstr.contentEquals("FAVORITES_ONLY"));
		
		mHideGPSMessages = new Boolean(prefs.getBoolean("displaygpsmsg", false));
		mPhotoAlerts = new Boolean(prefs.getBoolean("proxphotoalert", false));
		// The preference string is parsed as whole metres; a non-numeric value throws
		// NumberFormatException.
		mProximityAlertDistance = new Integer(prefs.getString("proxalertdist", "0")).intValue();
		mProximityAlertSound = new Boolean(prefs.getBoolean("proxysound", false));
		mProximityAlertVibrate = new Boolean(prefs.getBoolean("proxvibrate", false));

		mDB = new Database(mContext);
		String paidOrFree = (!VersionInfo.isFullVersion(mContext)) ? "FREEONLY" : "ALL";
		mPOILocations = mDB.getPOILocations(paidOrFree, null, mUseFavLocations);

		// Photo locations are loaded once here; later preference changes take effect only when the
		// service is created again.
		if (mPhotoAlerts) mPhotoLocations = mDB.getPhotoLocations();

		buildTitleMap();
		
		setMapOverViewBounds();

		registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); 
		registerReceiver(proximityAlertReceiver, new IntentFilter(GLENNEVIS_PROXIMITY_ALERT));

		/* Read the preferences and retrieve the GPS location update settings. Related to the current
		 * location being found.
		 */
		Long minLocUpdateTime = (long)(new Float(prefs.getString("updateintervalmins", "5"))*60000F);
		// Minimum time is minutes times 60000: "5" gives 300000 ms and "0.5" gives 30000 ms; the
		// distance is in metres.
		Float minLocUpdateDist = new Float(prefs.getString("updateintervalmtrs", "50"));

		mLocationManager.addGpsStatusListener(mGPSStatusListener);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minLocUpdateTime, minLocUpdateDist, 
				locationListenerGps);
	}

	/* At the end of the service delete the notifications, and unset the variables. */
	@Override
	public void onDestroy() {
		// Runs first, while mPOILocations still holds the list whose alerts were added.
		deleteNotifications();

		mDB.closeDB();

		mLocationManager.removeGpsStatusListener(mGPSStatusListener);
		mLocationManager.removeUpdates(locationListenerGps);
		if(timer1!=null) timer1.cancel();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, which is ignored here.
		try { unregisterReceiver(proximityAlertReceiver); } catch (IllegalArgumentException e) {}
		try { unregisterReceiver(batteryInfoReceiver); } catch (IllegalArgumentException e) {}

		isRunning = false;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		// Each start schedules a fresh lookup and adds the alerts again.
		getLocation();
		createNotifications();
	}

	/**
	 * Runs on the Timer thread, so gotLocation and its broadcast happen off the main thread; the
	 * methods that read or replace the POI lists and distances are synchronized. When both
	 * providers have a fix, the newer one by getTime wins.
	 */
	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			// Uses the provider flags cached by the last getLocation call.
			Location net_loc=null, gps_loc=null;
			if(gps_enabled)
				gps_loc=mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(network_enabled)
				net_loc=mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// Equal times choose the network fix; when neither provider has a fix, nothing is
			// reported.
			if(gps_loc!=null && net_loc!=null){
				if(gps_loc.getTime()>net_loc.getTime())
					gotLocation(gps_loc);
				else
					gotLocation(net_loc);
			}else if(gps_loc!=null){
				gotLocation(gps_loc);
			}else if(net_loc!=null){
				gotLocation(net_loc);
			}
		}
	}
}
