/*
 * Shows a mapsforge MapView over a blank base map, draws a bundled PNG map image stretched between
 * two geographic corners, adds tappable markers for points of interest, and tracks the user's
 * position from a bound LocationService. onActivityCreated drives setup in a fixed order: it
 * copies the map files from assets, fills the table of image parameters, creates the map
 * controller, loads the base map and adds the image overlay. It then starts a background database
 * query whose result is turned into a marker overlay on the UI thread. Location broadcasts are
 * received only between onResume and onPause, and the service binding lasts until onDestroy.
 */
package com.bratavio.tourguidelib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.android.maps.MapController;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;

public class GNMapFragment extends Fragment {

	private MapController 			mMapController;
	private Context 				mContext;
	private ArrayList<Database.POILocation> 	mPOILocations = null;
	private View					mPView;
	private MapView 				mGNMapView;
	private Database				mDB = null;
	private Location				mCurrentLocation;
	private LocationService			mProximityAlertBinder;
	private OverlayItem 			mCurrentLocationOverlayItem;
	private GeoPoint				mCurrentLocationGeoPoint;
	/**
	 * Read by displayCurrentLocation and the location receiver to decide whether
	 * mCurrentLocationIcon is on the overlay list; only these two paths change it, and both set it
	 * false.
	 */
	private Boolean					mShowCurrentLocation = false;
	private LocationUpdateReceiver	mLocationReceiver;
	private MyLocationIcon			mCurrentLocationIcon;
	private List<Overlay> 			mMapOverlays;
	
	
	/**
	 * Keyed by map name; filled by mapInfoInit and read by the HarveyMapOverlay constructor, so
	 * mapInfoInit must run before any such overlay is created.
	 */
	private HashMap<String, HarveyMapParam> mHarveyMapParams = new HashMap<String, HarveyMapParam>();
	/**
	 * Asset base names that checkMapsInit copies as "<name>.map" into the maps folder on external
	 * storage.
	 */
	private String mNevisMaps[] = new String[] { "blank" };

	/**
	 * The integer GeoPoint constructor takes microdegrees, so 56824632 is 56.824632 degrees; each
	 * entry gives the top-left corner, the bottom-right corner, an offset added to both corners,
	 * and the zoom level applied when the image is shown.
	 */
	private void mapInfoInit() {

		//bounds = (navigational bounds) +/- (image specification offsets)
		mHarveyMapParams.put("Glen_Nevis_Overview", 
				new HarveyMapParam("Glen_Nevis_Overview", "PNG", 
				new HarveyMapBounds(
					new GeoPoint(56824632, -5123384),
					new GeoPoint(56762859, -4966043),
					new GeoPoint(0, 0)),
				13));

		mHarveyMapParams.put("Wishing_Stone", 
				new HarveyMapParam("Wishing_Stone", "PNG", 
				new HarveyMapBounds(
					new GeoPoint(56819774, -5096844),
					new GeoPoint(56801025, -5065610),
					new GeoPoint(0, 0)),
				14));

		mHarveyMapParams.put("Mountain_River", 
				new HarveyMapParam("Mountain_River", "PNG", 
				new HarveyMapBounds(
					new GeoPoint(56815489, -5088300),
					new GeoPoint(56796742, -5057065),
					new GeoPoint(0, 0)),
				14));

		// The only entry with a non-zero offset: -8000 and -2000 microdegrees move both corners
		// 0.008 degrees south and 0.002 degrees west.
		mHarveyMapParams.put("Dun_Deardail", 
				new HarveyMapParam("Dun_Deardail", "PNG", 
				new HarveyMapBounds(
					new GeoPoint(56815369, -5087193),
					new GeoPoint(56785287, -5061972),
					new GeoPoint(-8000, -2000)),
				14));

		mHarveyMapParams.put("Cow_Hill", 
				new HarveyMapParam("Cow_Hill", "PNG", 
				new HarveyMapBounds(
					new GeoPoint(56824259, -5113193),
					new GeoPoint(56800617, -5065976),
					new GeoPoint(0, 0)),
				14));

		mHarveyMapParams.put("Forest_Walk", 
				new HarveyMapParam("Forest_Walk", "PNG", 
				new HarveyMapBounds(
					new GeoPoint(56773885, -5054100),
					new GeoPoint(56758934, -5030759),
					new GeoPoint(0, 0)),
				15));

		mHarveyMapParams.put("Lower_Falls", 
				new HarveyMapParam("Lower_Falls", "PNG", 
				new HarveyMapBounds(
					new GeoPoint(56776194, -5044737),
					new GeoPoint(56764556, -5009662),
					new GeoPoint(0, 0)),
				14));

		mHarveyMapParams.put("Mountain_River", 
				new HarveyMapParam("Mountain_River", "PNG", 
				new HarveyMapBounds(
					new GeoPoint(56815489, -5088300),
					new GeoPoint(56796742, -5057065),
					new GeoPoint(0, 0)),
				14));

		mHarveyMapParams.put("Nevis_Gorge", 
				new HarveyMapParam("Nevis_Gorge", "PNG", 
				new HarveyMapBounds(
					new GeoPoint(56786262, -5012211),
					new GeoPoint(56767144, -4964616),
					new GeoPoint(0, 0)),
				14));

		mHarveyMapParams.put("Nevis_River", 
				new HarveyMapParam("Nevis_River", "PNG", 
				new HarveyMapBounds(
					new GeoPoint(56816088, -5085719),
					new GeoPoint(56765345, -5032530),
					new GeoPoint(0, 0)),
				14));

	}

	/**
	 * A null id list makes the database return every location allowed for this version.
	 */
	private void searchPOILocations() {
		searchPOILocations(null);
	}
	
	/**
	 * Runs the query off the UI thread, then builds the marker overlay on the thread that created
	 * the Handler; a "Please wait" dialog stays up until then and can be cancelled by the user.
	 */
	private void searchPOILocations(ArrayList<Integer> ids) {
		
		final ProgressDialog dialog = ProgressDialog.show(mContext, "", "Please wait...", true, true);

		// Created on the calling UI thread, so handleMessage runs there and may touch the overlay
		// list and the dialog.
		Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				MapOverlayItem poiOverlay = new MapOverlayItem(mContext, getResources().getDrawable(R.drawable.bluemarker), mPOILocations);
				for (Database.POILocation poi : mPOILocations)
					poiOverlay.addOverlay(new OverlayItem(new GeoPoint(poi.latitude, poi.longitude), poi.title, ""));
				mMapOverlays.add(poiOverlay);
				dialog.dismiss();
			}
		};
		
		Thread checkUpdate = new Thread()
		{
			public void run()
			{
				// Free installs ask for "FREEONLY" locations and full installs for "ALL"; the id
				// list narrows either query.
				if (!VersionInfo.isFullVersion(mContext)) 
					mPOILocations = mDB.getPOILocations("FREEONLY", ids);
				else
					mPOILocations = mDB.getPOILocations("ALL", ids);

				try
				{
					// Waits a further second after the query before the overlay is built.
					sleep(1000);
				}
				catch (InterruptedException e)
				{

				}
				// mPOILocations is written on this thread before the message is sent, and the
				// handler reads it only after the message arrives.
				handler.sendEmptyMessage(0);
			}
		};
		checkUpdate.start();
		
	}



	/**
	 * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
	 * caller closes both.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}

	// Copies the bundled map file from the assets to external storage.
	private void checkMapInit(String mapname) {

		AssetManager assetManager = mContext.getAssets();
		InputStream in = null;
		OutputStream out = null;

		try {
			in = assetManager.open(mapname + ".map");
			// Overwrites any existing copy on each call; if the folder does not exist, this
			// constructor throws and the catch below skips the copy without notice.
			out = new FileOutputStream("/sdcard/GlenNevis/.maps/" + mapname + ".map");
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();

		} catch (Exception e) {
			// Any failure is swallowed after closing whichever streams were opened, so a missing
			// asset leaves no map file behind.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e2) {
			}
		}

	}


	/**
	 * Copies every name in mNevisMaps. "blank" provides the blank.map that onActivityCreated loads
	 * under the bundled map image.
	 */
	public void checkMapsInit() {

		for (int i = 0; i < mNevisMaps.length; i++) {
			checkMapInit(mNevisMaps[i]);
		}

	}	


	/**
	 * When the flag is off it centres the map on the last received position, if one has arrived.
	 * When the flag is on it clears the flag and removes the location icon, without re-centring.
	 */
	void displayCurrentLocation() {

		if (!mShowCurrentLocation) {
			if (mCurrentLocation != null) mMapController.setCenter(mCurrentLocationGeoPoint);
		} else {
			mShowCurrentLocation = false;
			mMapOverlays.remove(mCurrentLocationIcon);
		}

	}

	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mPView = inflater.inflate(R.layout.gnmap_fragment, container, false);

		return mPView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// mContext must be set first, because checkMapsInit, the Database and the HarveyMapOverlay
		// constructor all use it.
		mContext = getActivity();
		
		mDB = new Database(mContext);

		Intent activityIntent = getActivity().getIntent();
		Bundle extras = activityIntent.getExtras();

		// Must run before setMapFile below, which loads the copied blank.map.
		checkMapsInit();

		mapInfoInit();

		mGNMapView = (MapView) mPView.findViewById(R.id.gnmapview);
		mGNMapView.setBuiltInZoomControls(true);
		// The controller is needed by the HarveyMapOverlay constructor, which sets the zoom.
		mMapController = mGNMapView.getController();

		mGNMapView.setMapFile(new File("/sdcard/GlenNevis/.maps/blank.map"));

        // The image overlay goes onto this list first; the marker overlay is appended later by the
        // handler in searchPOILocations.
        mMapOverlays = mGNMapView.getOverlays();

		// The "usemap" extra names the bundled map image drawn over the blank map.
		mMapOverlays.add(new HarveyMapOverlay(mContext, (extras != null && extras.containsKey("usemap")) ? extras.getString("usemap") : "Wishing_Stone"));


		// If both extras are present, "singleid" wins and "multipleid" is ignored.
		if (extras != null && (extras.containsKey("singleid") || extras.containsKey("multipleid"))) {
			ArrayList<Integer> ids = new ArrayList<Integer>();
			if (extras.containsKey("singleid")) {
				ids.add(extras.getInt("singleid"));
			} else {
				// A comma list such as "3,7,12" gives ids 3, 7 and 12; a token that is not a plain
				// integer, such as " 7", makes parseInt throw.
				StringTokenizer multiid = new StringTokenizer(extras.getString("multipleid"), ",");
			    while (multiid.hasMoreTokens()) {
			        String token = multiid.nextToken();            
			        ids.add(Integer.parseInt(token));
			    }
			}
			searchPOILocations(ids);
		} else {
			searchPOILocations();
		}

		// Only the key's presence matters; its value is never read.
		if (extras != null && extras.containsKey("hidetoolbar")) {
			RelativeLayout mvtoolbar =(RelativeLayout) mPView.findViewById(R.id.mvtoolbar);
			mvtoolbar.setVisibility(View.GONE);
		}

        Intent mIntent = new Intent(mContext, LocationService.class);
		// The binding sets mProximityAlertBinder later, in mConnection, so the receiver must allow
		// for it still being null.
		mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	public void onResume() {
		// Registered here and unregistered in onPause, so updates arrive only while the fragment
		// is resumed.
		IntentFilter intentFilter = new IntentFilter(LocationService.GLENNEVIS_LOCATION_UPDATED);
		mLocationReceiver = new LocationUpdateReceiver();
		mContext.registerReceiver(mLocationReceiver, intentFilter);
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		mContext.unregisterReceiver(mLocationReceiver);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the database and the service binding made in onActivityCreated.
		mDB.closeDB();
		mContext.unbindService(mConnection);
	}

	public class MyLocationIcon extends ItemizedOverlay {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private final Context context;
		private ArrayList<Database.POILocation> mPOILocations;
		private Drawable mDefaultMarker;
		private MyLocationIcon mMyLocationIcon = this;

		public MyLocationIcon(Context context, Drawable defaultMarker, ArrayList<Database.POILocation> poilocations) {
			super(boundCenterBottom(defaultMarker));
			mDefaultMarker = defaultMarker;
			this.context = context;
			mPOILocations = poilocations;

			@SuppressWarnings("unused")
			AnimationRoutine anim = new AnimationRoutine();
			@SuppressWarnings("unused")
			Timer t = new Timer(false);

		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		/**
		 * populate must follow each add so ItemizedOverlay reads the new size and items through
		 * size and createItem.
		 */
		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			populate();
		}

		@Override 
		protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {
			super.drawOverlayBitmap(canvas, drawPosition, projection, drawZoomLevel);
		}

		private void rotate() {
		}

		private class AnimationRoutine extends TimerTask {

			@Override
			public void run() {
			}

		}

	}

	/**
	 * Reads the latest fix from the bound service instead of the intent, and ignores broadcasts
	 * that come before the service connects.
	 */
	public class LocationUpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive( Context context, Intent intent ){
			if ( mProximityAlertBinder != null ) {
		
				mCurrentLocation = mProximityAlertBinder.getCurrentLocation();
				// The GeoPoint is updated only for a non-null fix, so it keeps the last known
				// position.
				if (mCurrentLocation != null)
					mCurrentLocationGeoPoint = new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
		
				if (mShowCurrentLocation) {
					mMapOverlays.remove(mCurrentLocationIcon);
				}
			}
		}
	}
	
	
	public class MapOverlayItem extends ItemizedOverlay {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private final Context context;
		private ArrayList<Database.POILocation> mPOILocations;

		public MapOverlayItem(Context context, Drawable defaultMarker, ArrayList<Database.POILocation> poilocations) {
			super(boundCenterBottom(defaultMarker));
			this.context = context;
			mPOILocations = poilocations;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		/**
		 * Calls populate after each add, as MyLocationIcon does, so the new marker is drawn and
		 * can be tapped.
		 */
		public void addOverlay(OverlayItem overlay) {
			mOverlays.add(overlay);
			populate();
		}

		@Override
		protected boolean onTap(int index) {

			// Tap indexes match the insertion order of addOverlay.
			final OverlayItem item = mOverlays.get(index);

			if(item != null){

				AlertDialog.Builder b = new AlertDialog.Builder(context);
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(mContext, Content.class);
						intent.putExtra("title", item.getTitle());
						mContext.startActivity(intent);

					}
				};
				b.setMessage(item.getTitle());
				// "Show" is the negative button and opens Content with the marker title; "Hide"
				// only closes the dialog.
				b.setNegativeButton("Show", l);
				b.setPositiveButton("Hide", null);
				b.show();
			}
			// Always consumes the tap, so overlays below never receive it.
			return true;
		}

	}		


	/**
	 * Corners are in degrees after the offset is added; the centre is worked out from the corners
	 * as passed in, because the parameters shadow the fields.
	 */
	class HarveyMapBounds {

	    public GeoPoint TLCGeoPoint;
	    public GeoPoint BRCGeoPoint;
	    public GeoPoint CenterGeoPoint;

	    HarveyMapBounds(GeoPoint TLCGeoPoint, GeoPoint BRCGeoPoint, GeoPoint offset) {

	    	double lat, lon;
	    	
	    	// For Dun_Deardail the top-left corner becomes 56.815369 - 0.008 = 56.807369 and
	    	// -5.087193 - 0.002 = -5.089193.
	    	this.TLCGeoPoint = new GeoPoint(TLCGeoPoint.getLatitude() + offset.getLatitude(), TLCGeoPoint.getLongitude() + offset.getLongitude());
	    	this.BRCGeoPoint = new GeoPoint(BRCGeoPoint.getLatitude() + offset.getLatitude(), BRCGeoPoint.getLongitude() + offset.getLongitude());
	    	// Midpoint: for Dun_Deardail the latitude is 56.815369 - (56.815369 - 56.785287) / 2 =
	    	// 56.800328.
	    	lat = TLCGeoPoint.getLatitude() - (TLCGeoPoint.getLatitude() - BRCGeoPoint.getLatitude())/2.0;
	    	lon = BRCGeoPoint.getLongitude() - ((BRCGeoPoint.getLongitude() - TLCGeoPoint.getLongitude()))/2.0;
	    	this.CenterGeoPoint = new GeoPoint(lat, lon);
	    }
	 }
	 
	 /**
	  * Groups the image name, file format, corner bounds and zoom level for one bundled map image.
	  */
	 class HarveyMapParam {

	    public String name;
	    public int zoom;
	    public String format;
	    public HarveyMapBounds bounds;
	    
	    HarveyMapParam(String name, String format, HarveyMapBounds bounds, int zoom) {
	        this.name = name;
	        this.format = format;
	        this.bounds = bounds;
	        this.zoom = zoom;
	    }
	 
	 }
	 

	public class HarveyMapOverlay extends Overlay {

		private final Context context;
		private HarveyMapParam mHarveyMapParam;
		private Point mTLCPoint = new Point();
		private Point mBRCPoint = new Point();
		private Bitmap mMapImage = null;

		public HarveyMapOverlay(Context context, String mapname) {

			this.context = context;
			
			// mapname must be a key that mapInfoInit put into the table, or the format read below
			// fails.
			mHarveyMapParam = mHarveyMapParams.get(mapname);

			if (mHarveyMapParam.format == "PNG") {
				
				try {
					// The image is read from "harveymaps/<name>.png" in the assets.
					InputStream is = mContext.getAssets().open("harveymaps/" + mHarveyMapParam.name + ".png");
					mMapImage = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					// If the image cannot be opened, the zoom level below is not applied and
					// mMapImage stays null.
					return;
				}
				
			}
			
			mMapController.setZoom(mHarveyMapParam.zoom);	
			
		}

		@Override 
		protected void drawOverlayBitmap(Canvas canvas, Point drawPosition, Projection projection, byte drawZoomLevel) {

			
			// The corners are projected again on every draw, so the image follows panning and
			// zooming.
			mGNMapView.getProjection().toPixels(mHarveyMapParam.bounds.TLCGeoPoint, mTLCPoint);
			mGNMapView.getProjection().toPixels(mHarveyMapParam.bounds.BRCGeoPoint, mBRCPoint);

			if (mHarveyMapParam.format == "PNG") {
				// A null source rectangle stretches the whole bitmap to fill the space between the
				// two projected corners.
				canvas.drawBitmap(mMapImage, null, new Rect(mTLCPoint.x, mTLCPoint.y, mBRCPoint.x, mBRCPoint.y), null);
			}

		}

	}
	 
	

	/**
	 * Gives the receiver access to the service while it is bound, and clears that access when the
	 * service disconnects.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mProximityAlertBinder = ((LocationService.ServiceBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mProximityAlertBinder = null;
		}
		
	};

	
	public static GNMapFragment newInstance() {
		GNMapFragment f = new GNMapFragment();
		return f;
	}

	
}
