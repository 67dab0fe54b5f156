/*
 * Shows a tourist map activity: it copies bundled map files to external storage, picks a base map
 * from a preference, and optionally lays a scaled image map over it. Points of interest load from
 * the database on a background thread, are trimmed to the image map's bounds, and become
 * per-category markers on the UI thread. A layers dialog edits the per-category on/off table,
 * which is saved when the activity is destroyed. A bound location service and a broadcast receiver
 * keep the current position up to date. A timer-driven icon follows that position across the map.
 */
package com.bratavio.tourguidelib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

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

import org.mapsforge.android.maps.MapActivity;
import org.mapsforge.android.maps.MapController;
import org.mapsforge.android.maps.MapView;
import org.mapsforge.android.maps.Projection;
import org.mapsforge.android.maps.overlay.ItemizedOverlay;
import org.mapsforge.android.maps.overlay.Overlay;
import org.mapsforge.android.maps.overlay.OverlayItem;
import org.mapsforge.core.GeoPoint;

/**
 * Intent extras choose the mode. No extras means home mode; "singleid", "multipleid" and "photoid"
 * filter the markers, "usemap" picks the image map, and "notoolbar" and "hidetoolbar" change the
 * layout.
 */
public class GNMapView extends MapActivity {

    private MapView mapView = null;
    private MapController mapController = null;
    private List<Overlay> mapOverlays = null;
    /**
     * Set true only in onCreate, when the intent has no extras. It switches between the home and
     * back button, adds photo locations to the search, and leaves the layer and location icons
     * visible.
     */
    private Boolean enablehome = false;
    private Database db = null;
    /**
     * Written by the search thread in searchPOILocations and read on the UI thread by initMapLayer
     * only after that thread's handler message arrives.
     */
    private ArrayList<Database.POILocation> poilocations = null;
    private GNMapOverlay itemizedOverlay = null;
    private OverlayItem currentLocationOverlayItem = null;
    private MyLocationIcon currentLocationIcon = null;
    private Context context = null;
    private MapOverlay mapOverlay = null;
    private ArrayList<String> categories = null;
    /**
     * Per-category visibility, loaded from the database in onCreate, changed by the layers dialog,
     * and written back in onDestroy.
     */
    private HashMap<String, Boolean> catlayerstatus = null;
    private Bundle extras = null;
    private ImageView iv2 = null;
    /**
     * Asset base names; checkMapInit adds ".map" to each when copying it to the maps folder on
     * external storage.
     */
    private String[] nevismaps = { "glennevis", "blank" };
    private LocationService locservice = null;
    private LocationUpdateReceiver locreceiver = null;
    Boolean curlocset = false;
    /**
     * Updated by the service connection and the location receiver on the UI thread, and read by
     * the icon's timer thread in IconUpdate.
     */
    GeoPoint curlatlong = null;
    /**
     * Keyed by map name. It must be filled before any MapOverlay is built, because the MapOverlay
     * constructor looks its parameters up here.
     */
    private HashMap<String, Database.MapParam> mapparams = null;
    private LocationManager myLocManager;

    private Boolean overlays = false;

    /**
     * Each entry pairs an asset image path and its format with a MapBounds built from four points
     * and a trailing number. "Mountain_River" is put twice, and HashMap.put keeps only the later
     * value.
     */
    private void mapInfoInit() {
	mapparams = new HashMap<String, Database.MapParam>();
	mapparams
		.put("Area_Overview",
			new Database.MapParam(
				"harveymaps/Area_Overview.png",
				"PNG",
				new Database.MapBounds(
					new GeoPoint(56828350, -5117940),
					new GeoPoint(56759150, -4971223),
					new GeoPoint(-2100, -3200),
					new GeoPoint(4000, 6000)), 13));

	mapparams
		.put("Nevis_River",
			new Database.MapParam(
				"harveymaps/Nevis_River.png",
				"PNG",
				new Database.MapBounds(
					new GeoPoint(56816088, -5085719),
					new GeoPoint(56765345, -5032530),
					new GeoPoint(-1000, -2500), new GeoPoint(1900, 5000)),
				14));

	mapparams
		.put("Dun_Deardail",
			new Database.MapParam(
				"harveymaps/Dun_Deardail.png",
				"PNG",
				new Database.MapBounds(
					new GeoPoint(56815369, -5087193),
					new GeoPoint(56783287, -5061972),
					new GeoPoint(-300, -2500),
					new GeoPoint(0, 5000)), 14));

	mapparams
		.put("Forest_Walk",
			new Database.MapParam(
				"harveymaps/Forest_Walk.png",
				"PNG",
				new Database.MapBounds(
					new GeoPoint(56773885, -5054100),
					new GeoPoint(56758934, -5030759),
					new GeoPoint(100, -2000), new GeoPoint(0, 2500)), 15));

	mapparams
		.put("Wishing_Stone",
			new Database.MapParam(
				"harveymaps/Wishing_Stone.png",
				"PNG",
				new Database.MapBounds(
					new GeoPoint(56819774, -5096844),
					new GeoPoint(56801025, -5065610),
					new GeoPoint(0, -3000), new GeoPoint(0, 5000)), 14));

	mapparams
		.put("Mountain_River",
			new Database.MapParam(
				"harveymaps/Mountain_River.png",
				"PNG",
				new Database.MapBounds(
					new GeoPoint(56815489, -5088300),
					new GeoPoint(56796742, -5057065),
					new GeoPoint(0, 0), new GeoPoint(0, 0)), 14));

	mapparams
		.put("Nevis_Gorge",
			new Database.MapParam(
				"harveymaps/Nevis_Gorge.png",
				"PNG",
				new Database.MapBounds(
					new GeoPoint(56786262, -5012211),
					new GeoPoint(56767144, -4964616),
					new GeoPoint(-500, -2500),
					new GeoPoint(1000, 5000)), 14));

	mapparams
		.put("Lower_Falls",
			new Database.MapParam(
				"harveymaps/Lower_Falls.png",
				"PNG",
				new Database.MapBounds(
					new GeoPoint(56776194, -5044737),
					new GeoPoint(56764556, -5009662),
					new GeoPoint(0, -1500), new GeoPoint(0, 5000)), 14));

	// This second "Mountain_River" put replaces the first, so the map in effect uses these
	// non-zero third and fourth points.
	mapparams
		.put("Mountain_River",
			new Database.MapParam(
				"harveymaps/Mountain_River.png",
				"PNG",
				new Database.MapBounds(
					new GeoPoint(56815489, -5088300),
					new GeoPoint(56796742, -5057065),
					new GeoPoint(-300, -2000), new GeoPoint(0, 5000)), 14));
	mapparams
		.put("Cow_Hill",
			new Database.MapParam(
				"harveymaps/Cow_Hill.png",
				"PNG",
				new Database.MapBounds(
					new GeoPoint(56824259, -5113193),
					new GeoPoint(56800617, -5065976),
					new GeoPoint(-200, -7000),
					new GeoPoint(1000, 11000)), 14));

    }

    /**
     * Looks up a marker drawable named from the category, lower-cased with spaces removed. For
     * example, "Photo Opportunity" becomes "photoopportunity_balloon_s". getIdentifier returns 0
     * when no such drawable exists, and then the blue marker is used instead.
     */
    private void initMapLayer(String category) {
	System.gc();
	int id = this.getResources().getIdentifier(
		context.getApplicationContext().getPackageName()
			+ ":drawable/"
			+ category.toLowerCase().replaceAll(" ", "")
			+ "_balloon_s", null, null);

	Drawable tmpmark;
	if (id != 0)
	    tmpmark = this.getResources().getDrawable(id);
	else
	    tmpmark = this.getResources().getDrawable(R.drawable.bluemarker);

	// Bounds put the marker's bottom centre on the point. On large screens it is drawn at twice
	// the size: a 20x30 image gets (-20,-60,20,0) instead of (-10,-30,10,0).
	if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
	    tmpmark.setBounds(-tmpmark.getIntrinsicWidth(),
		    -tmpmark.getIntrinsicHeight() * 2,
		    tmpmark.getIntrinsicWidth(), 0);
	else
	    tmpmark.setBounds(-tmpmark.getIntrinsicWidth() / 2,
		    -tmpmark.getIntrinsicHeight(),
		    tmpmark.getIntrinsicWidth() / 2, 0);

	for (int j = 0; j < poilocations.size(); j++) {
	    // This is a substring test, so a location whose category string holds several names joins
	    // every layer whose name appears in it.
	    if (poilocations.get(j).category != null
		    && poilocations.get(j).category.contains(category)) {
		GNOverlayItem overlayitem = new GNOverlayItem(new GeoPoint(
			poilocations.get(j).latitude,
			poilocations.get(j).longitude), poilocations.get(j).title,
		"", poilocations.get(j).id, poilocations.get(j).category);
		// All items in one layer share this single Drawable and its bounds.
		overlayitem.setMarker(tmpmark);
		itemizedOverlay.addOverlay(overlayitem);
	    }
	}
	// This tests the total number of loaded locations, not the number matched in this layer. A
	// single-location result, such as from a "singleid" launch, is centred once for each enabled
	// layer.
	if (poilocations.size() == 1)
	    centerMapOnLocation(new GeoPoint(poilocations.get(0).latitude,
		    poilocations.get(0).longitude));
    }

    /**
     * Runs on the UI thread, from the search handler or the Filter button. It builds a fresh
     * overlay each time so that markers of layers switched off disappear.
     */
    private void initPOILocations() {
	if (itemizedOverlay == null) {
	    itemizedOverlay = new GNMapOverlay(this, getResources()
		    .getDrawable(R.drawable.bluemarker));
	} else {
	    // The old overlay must leave the map's list before the new one is added, or both sets of
	    // markers would be drawn.
	    mapOverlays.remove(itemizedOverlay);
	    itemizedOverlay = new GNMapOverlay(this, getResources()
		    .getDrawable(R.drawable.bluemarker));
	}

	// Only categories stored as true get markers.
	for (String key : catlayerstatus.keySet()) {
	    if (catlayerstatus.get(key) == true) {
		initMapLayer(key);
	    }
	}
	// The overlay is added after all layers are filled, so it goes on top of any image map added
	// earlier in onCreate.
	mapOverlays.add(itemizedOverlay);
    }

    private void searchPOILocations() {
	searchPOILocations(null);
    }

    /**
     * Shows a cancellable progress dialog, loads and filters locations on a new thread, then hands
     * off to a Handler. That Handler was created on the calling UI thread, so the overlay rebuild
     * happens there. A null selectedids list is passed straight to the database query.
     */
    private void searchPOILocations(ArrayList<Integer> selectedids) {
	final ArrayList<Integer> ids = selectedids;
	final ProgressDialog dialog = ProgressDialog.show(context, "",
		"Please wait...", true, true);
	// Creating the Handler here binds it to the UI thread that calls this method from onCreate.
	final Handler handler = new Handler() {

	    @Override
	    public void handleMessage(Message msg) {
		// Rebuild the POI overlay on the UI thread and close the progress dialog.
		initPOILocations();
		try {
		    dialog.dismiss();
		} catch (IllegalArgumentException e) {
		    // Do nothing - this is just to handle the case where the
		    // user exits before the loading has finished!
		}
	    }
	};

	Thread checkUpdate = new Thread() {
	    public void run() {
		// A "photoid" launch loads only that photo's record, skipping the free/full choice and the
		// extra photo locations.
		if (extras != null && extras.containsKey("photoid"))
		    poilocations = db.getNevisMemoryAsPOILocation(extras
			    .getInt("photoid"));
		else {
		    // Outside the full version only the "FREEONLY" set is queried.
		    if (!VersionInfo.isFullVersion(context))
			poilocations = db.getPOILocations("FREEONLY", ids);
		    else
			poilocations = db.getPOILocations("ALL", ids);
		    // Photo locations are added only in home mode, that is, when launched without extras.
		    if (enablehome) {
			poilocations.addAll(db.getPhotoLocations());
		    }
		}

		// Drop locations lying outside the current map overlay, when there is one
		ArrayList<Database.POILocation> delitems = new ArrayList<Database.POILocation>();

		// With an image map present, a location is dropped if it lies north of the top-left
		// corner's latitude, south of the bottom-right's, west of the top-left's longitude, or
		// east of the bottom-right's. Without an image map, every loaded location is kept.
		if (mapOverlay != null)
		for (int i = 0; i < poilocations.size(); i++) {
		    if (poilocations.get(i).latitude > mapOverlay.mMapParam.bounds.TLCGeoPoint
			    .getLatitude()) {
			delitems.add(poilocations.get(i));
		    } else if (poilocations.get(i).latitude < mapOverlay.mMapParam.bounds.BRCGeoPoint
			    .getLatitude()) {
			delitems.add(poilocations.get(i));
		    } else if (poilocations.get(i).longitude < mapOverlay.mMapParam.bounds.TLCGeoPoint
			    .getLongitude()) {
			delitems.add(poilocations.get(i));
		    } else if (poilocations.get(i).longitude > mapOverlay.mMapParam.bounds.BRCGeoPoint
			    .getLongitude()) {
			delitems.add(poilocations.get(i));
		    }
		}
		// Removals are collected first and applied once, so the index loop above never walks a
		// list that is shrinking.
		poilocations.removeAll(delitems);
		try {
		    sleep(1000); // Do nothing for 1 sec.
		} catch (InterruptedException e) {
		    Log.e("ERR", "ERR: " + e.toString());
		}
		// The message only signals completion; handleMessage ignores its contents.
		handler.sendEmptyMessage(0);
	    }
	};
	checkUpdate.start();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read each
     * time. It does not close either stream; the caller does that.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
	byte[] buffer = new byte[1024];
	int read;
	while ((read = in.read(buffer)) != -1) {
	    out.write(buffer, 0, read);
	}
    }

    /**
     * Copies one asset map to the fixed maps folder on every call, overwriting any earlier copy.
     * Any failure, such as a missing asset or folder, closes whatever was opened and returns
     * silently.
     */
    private void checkMapInit(String name) {
	AssetManager assetManager = getAssets();
	InputStream in = null;
	OutputStream out = null;
	try {
	    in = assetManager.open(name + ".map");
	    // The output file is opened only after the asset opened successfully, so a missing asset
	    // creates no empty file.
	    out = new FileOutputStream("/sdcard/GlenNevis/.maps/"
		    + name + ".map");
	    copyFile(in, out);
	    in.close();
	    out.flush();
	    out.close();
	} catch (Exception e) {
	    try {
		if (in != null)
		    in.close();
		if (out != null)
		    out.close();
	    } catch (IOException e2) {
	    }
	    // Nothing reports the failure, so setMapFile in onCreate may later point at a file that
	    // was never written.
	    return;
	}
    }

    /**
     * Called in onCreate before setMapFile reads "blank.map" or "glennevis.map" from the same
     * folder.
     */
    public void checkMapsInit() {
	for (int i = 0; i < nevismaps.length; i++) {
	    checkMapInit(nevismaps[i]);
	}
    }

    public void openMapKeyDialog() {
	final Dialog dialog = new Dialog(context);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dialog.setContentView(R.layout.mapkey_dialog);
	Button cancelbutton = (Button) dialog
		.findViewById(R.id.mapkey_cancelbutton);
	cancelbutton.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		dialog.dismiss();
	    }
	});
	dialog.show();
    }

    /**
     * Builds one row per category, with an icon, a name, a checkbox and a spacer. Each checkbox is
     * tagged with its category name. Ticks update catlayerstatus at once, but markers change only
     * when the Filter button calls initPOILocations. Closing the dialog any other way keeps the
     * edited table without redrawing.
     */
    public void showLayersDialog() {

	final Dialog dialog = new Dialog(context);
	dialog.setTitle("Map Layers");
	dialog.setContentView(R.layout.maplayers_dialog);

	final TableLayout tl = (TableLayout) dialog
		.findViewById(R.id.maplayer_table);
	OnClickListener mapLayerListener = new OnClickListener() {

	    @Override
	    public void onClick(View v) {
		CheckBox bt = (CheckBox) v;
		// Checking the box tagged "All Categories" ticks every row and stores true for each.
		// Unchecking it falls to the else branch and stores false under that tag alone, leaving
		// the other rows as they were.
		if (((String) bt.getTag()).contentEquals("All Categories")
			&& bt.isChecked()) {
		    for (int i = 0; i < categories.size(); i++) {
			CheckBox cb = (CheckBox) tl.findViewWithTag(categories
				.get(i));
			cb.setChecked(true);
			catlayerstatus.put(categories.get(i), true);
		    }
		} else
		    catlayerstatus.put((String) v.getTag(), bt.isChecked());
	    }
	};

	// Setup Table contents
	for (int i = 0; i < categories.size(); i++) {
	    TableRow tr = new TableRow(this);
	    tr.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
		    LayoutParams.WRAP_CONTENT));
	    tr.setGravity(Gravity.CENTER_VERTICAL);
	    ImageView iv = new ImageView(this);
	    iv.setImageResource(R.drawable.blank_icon_s);
	    // The resource name follows the marker rule with an "_icon_s" suffix. For example, "Photo
	    // Opportunity" becomes "photoopportunity_icon_s".
	    iv.setImageResource(this.getResources().getIdentifier(
		    context.getApplicationContext().getPackageName()
			    + ":drawable/"
			    + categories.get(i).toLowerCase()
				    .replaceAll(" ", "") + "_icon_s", null,
		    null));
	    iv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
		    LayoutParams.WRAP_CONTENT));
	    tr.addView(iv);

	    TextView tv = new TextView(this);
	    tv.setText(categories.get(i));
	    tv.setTextColor(Color.BLACK);
	    tv.setTextSize(16.0f);
	    tv.setPadding(5, 5, 5, 5);
	    tv.setLayoutParams(new TableRow.LayoutParams(
		    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    tv.setGravity(Gravity.CENTER_VERTICAL);
	    tr.addView(tv);

	    CheckBox cb = new CheckBox(this);
	    cb.setTag(categories.get(i));
	    cb.setLayoutParams(new TableRow.LayoutParams(
		    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

	    cb.setOnClickListener(mapLayerListener);
	    // Categories missing from the saved table come back null and their box stays unchecked.
	    final Boolean checked = catlayerstatus.get(categories.get(i));
	    if (checked != null)
		cb.setChecked(checked);

	    tr.addView(cb);

	    // Transparent text pads the row with an invisible fourth column.
	    TextView tv2 = new TextView(this);
	    tv2.setText("Se");
	    tv2.setTextSize(16.0f);
	    tv2.setTextColor(Color.TRANSPARENT);
	    tv2.setLayoutParams(new TableRow.LayoutParams(
		    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	    tr.addView(tv2);

	    tl.addView(tr, new TableRow.LayoutParams(LayoutParams.FILL_PARENT,
		    LayoutParams.WRAP_CONTENT));
	}

	Button filterbutton = (Button) dialog
		.findViewById(R.id.maplayers_filterbutton);
	// if button is clicked, apply the layer selection and close the dialog
	filterbutton.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View v) {
		initPOILocations();
		dialog.dismiss();
	    }
	});

	dialog.show();
    }

    void centerMapOnLocation(GeoPoint location) {
	mapController.setCenter(location);
    }

    /**
     * Asks the service to check GPS status when bound. Once a position is known, it centres the
     * map only if the service says that position is inside the map area; otherwise it shows a
     * toast. It does nothing when no position has arrived yet.
     */
    void centerMapOnCurrentLocation() {
	if (locservice != null)
	    LocationService.checkGPSStatus(context);
	if (curlatlong != null) {
	    Location tmpcurloc = new Location("Current Location");
	    tmpcurloc.setLatitude(curlatlong.getLatitude());
	    tmpcurloc.setLongitude(curlatlong.getLongitude());

	    if (!locservice.CheckWithinMapBounds(tmpcurloc))
		Toast.makeText(this,
			"You are currently not located in the map area",
			Toast.LENGTH_LONG).show();
	    else
		centerMapOnLocation(curlatlong);
	}
    }

    /**
     * Builds a new location icon, which starts its own timer and sensor listener, and centres the
     * map on the current position. It does nothing until curlatlong is set.
     */
    void displayCurrentLocation() {
	if (curlatlong != null) {
	    currentLocationIcon = new MyLocationIcon();
	    mapController.setCenter(curlatlong);
	    mapView.invalidate();
	    curlocset = true;
	}
    }

    /**
     * When the service connects, its last fix, if there is one, becomes curlatlong and is shown at
     * once. Later fixes arrive through LocationUpdateReceiver.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(final ComponentName className,
		final IBinder service) {
	    // This is called when the connection with the service has been
	    // established, giving us the service object we can use to
	    // interact with the service.
	    locservice = ((LocationService.ServiceBinder) service).getService();

	    // A null fix leaves curlatlong unset, so the map stays where it is until a broadcast
	    // brings a position.
	    Location tmploc = locservice.getCurrentLocation();
	    if (tmploc != null) {
		curlatlong = new GeoPoint(tmploc.getLatitude(),
			tmploc.getLongitude());
		displayCurrentLocation();
	    }
	}

	@Override
	public void onServiceDisconnected(final ComponentName className) {
	    // This is called when the connection with the service has been
	    // unexpectedly disconnected -- that is, its process crashed.
	    locservice = null;
	}
    };

    /**
     * On GPS_EVENT_STOPPED it removes the location icon, its timer and its sensor listener; other
     * events are ignored.
     */
    private class GPSListener implements GpsStatus.Listener {

	@Override
	public void onGpsStatusChanged(int event) {
	    switch (event) {

	    case GpsStatus.GPS_EVENT_STOPPED:
		if (currentLocationIcon != null)
		    currentLocationIcon.hideIcon();
		break;
	    }
	}
    };

    private GPSListener myGPSListener = new GPSListener();

    /**
     * Registered in onResume and unregistered in onPause. On each broadcast it copies the
     * service's latest fix into curlatlong, where the icon's timer picks it up; it does not move
     * the map.
     */
    public class LocationUpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    if (locservice != null) {
		Location tmploc = locservice.getCurrentLocation();
		if (tmploc != null)
		    curlatlong = new GeoPoint(tmploc.getLatitude(),
			    tmploc.getLongitude());
	    }
	}
    }

    /**
     * Order matters. mapInfoInit must run before MapOverlay reads mapparams, and mapController
     * must exist before the MapOverlay constructor centres and zooms. The map files are copied
     * before setMapFile reads them. The search starts after mapOverlay is assigned, so its bounds
     * filter sees the image map.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	context = this;

	Intent i = getIntent();
	extras = i.getExtras();

	// Any extras at all, even just "notoolbar", turn off home mode.
	if (extras == null) {
	    enablehome = true;
	}

	SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(this);

	if (extras != null && extras.containsKey("notoolbar")) {
	    setContentView(R.layout.gnmapviewntb);
	} else {
	    // The fullscreen flag is applied before setContentView, and only for the toolbar layout.
	    if (new Boolean(prefs.getBoolean("displayfs", false)) == true)
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.gnmapview);
	}

	db = new Database(context);

	categories = db.getDefaultCategories();
	// This category is added so the layers dialog lists it. It is not part of the database
	// defaults.
	categories.add("Photo Opportunity");
	catlayerstatus = db.getCategoriesLayerStatus();
	this.checkMapsInit();
	mapInfoInit();

	mapView = (MapView) this.findViewById(R.id.gnmapview);
	mapView.setBuiltInZoomControls(true);

	mapController = mapView.getController();

	// Only the HARVEYMAP branch creates mapOverlay. The POI search started below drops POIs
	// outside its bounds when it exists.
	if (prefs.getString("maptype", "HARVEYMAP").contentEquals("HARVEYMAP")) {
	    mapView.setMapFile(new File("/sdcard/GlenNevis/.maps/blank.map"));

	    // Get the map view's list of overlays
	    mapOverlays = mapView.getOverlays();

	    if (extras != null && extras.containsKey("usemap"))
		mapOverlay = new MapOverlay(context,
			extras.getString("usemap"));
	    else
		mapOverlay = new MapOverlay(context, "Area_Overview");

	    mapOverlays.add(mapOverlay);
	} else {
	    mapView.setMapFile(new File("/sdcard/GlenNevis/.maps/glennevis.map"));
	    mapOverlays = mapView.getOverlays();

	    // The base map path has no image overlay, so it uses a fixed zoom instead of one taken
	    // from map parameters.
	    mapController.setZoom(12);
	}

	// "singleid" wins over "multipleid". A "multipleid" of "3,7,12" yields [3, 7, 12], and a
	// non-numeric token makes parseInt throw. A "photoid"-only launch passes an empty list, but
	// the search thread takes its photo branch anyway.
	if (extras != null
		&& (extras.containsKey("singleid")
			|| extras.containsKey("multipleid") || extras
			    .containsKey("photoid"))) {
	    ArrayList<Integer> selectedids = new ArrayList<Integer>();

	    // Add any selected single id filters
	    if (extras.containsKey("singleid"))
		selectedids.add(extras.getInt("singleid"));
	    else if (extras.containsKey("multipleid")) {
		StringTokenizer multiid = new StringTokenizer(
			extras.getString("multipleid"), ",");

		while (multiid.hasMoreTokens()) {
		    selectedids.add(Integer.parseInt(multiid.nextToken()));
		}
	    }
	    searchPOILocations(selectedids);
	} else {
	    searchPOILocations();
	}

	if (extras != null && extras.containsKey("hidetoolbar"))
	    ((RelativeLayout) findViewById(R.id.mvtoolbar))
		    .setVisibility(View.GONE);

	// Home button functionality
	final RelativeLayout iv1 = (RelativeLayout) findViewById(R.id.mvhomeicon);
	ImageView iv1a = (ImageView) findViewById(R.id.homeicon);
	ImageView iv1b = (ImageView) findViewById(R.id.backicon);
	// Home mode reveals the home icon; otherwise the back icon is shown.
	if (enablehome) {
	    if (iv1 != null)
		iv1a.setVisibility(View.VISIBLE);
	} else {
	    if (iv1b != null)
		iv1b.setVisibility(View.VISIBLE);
	}

	// Set touch listener state, and go home or back
	if (iv1 != null)
	    iv1.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    // The button turns orange while pressed. On release, home mode returns to Dashboard,
		    // clearing the activities above it; otherwise it finishes this activity.
		    switch (event.getAction()) {
		    case MotionEvent.ACTION_DOWN:
			iv1.setBackgroundResource(R.color.android_orange);
			break;
		    case MotionEvent.ACTION_UP:
			iv1.setBackgroundColor(Color.TRANSPARENT);
			if (enablehome) {
			    Intent intent = new Intent(GNMapView.this,
				    Dashboard.class);
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    GNMapView.this.startActivity(intent);
			} else
			    GNMapView.this.finish();
			break;
		    }
		    return true;
		}
	    });

	iv2 = (ImageView) findViewById(R.id.mvlayericon);

	// Just hide the layer selection if we're not on the home screen
	if (iv2 != null && !enablehome) {
	    ImageView iv22 = (ImageView) findViewById(R.id.poipmapicondiv);
	    iv22.setVisibility(View.INVISIBLE);
	    iv2.setVisibility(View.INVISIBLE);
	}

	// Set touch listener state, and open the map layers dialog
	if (iv2 == null)
	    iv2 = (ImageView) getParent().findViewById(R.id.mvlayericon);
	// When this layout has no layer icon, it was looked up in the parent activity's layout just
	// above. That path relies on the activity being embedded in a parent.
	if (iv2 != null)
	    iv2.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    switch (event.getAction()) {
		    case MotionEvent.ACTION_DOWN:
			iv2.setBackgroundResource(R.color.android_orange);
			break;
		    case MotionEvent.ACTION_UP:
			iv2.setBackgroundColor(Color.TRANSPARENT);
			showLayersDialog();
			break;
		    }
		    return true;
		}
	    });

	// Initialise and use location services
	if (getPackageManager()
		.checkPermission(
			Manifest.permission.ACCESS_FINE_LOCATION,
			getPackageName()) == PackageManager.PERMISSION_GRANTED) {
	    // The GPS status listener is added only when fine location permission is granted;
	    // otherwise myLocManager stays null.
	    myLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    myLocManager.addGpsStatusListener(myGPSListener);
	}

	final ImageView iv3 = (ImageView) findViewById(R.id.mylocicon);

	if (myLocManager == null)
	    Log.e("ADA", "LOC MANAGER NULL");

	// Just hide the location engine if we're not on the home screen
	if (iv3 != null
		&& (enablehome == false || myLocManager == null)) {
	    // The locate button is hidden outside home mode and whenever location access was not set
	    // up above.
	    ImageView iv33 = (ImageView) findViewById(R.id.mvlocicondiv);
	    iv33.setVisibility(View.GONE);
	    iv3.setVisibility(View.GONE);
	}

	// Set touch listener state, and centre the map on the current location
	if (iv3 != null)
	    iv3.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    switch (event.getAction()) {
		    case MotionEvent.ACTION_DOWN:
			iv3.setBackgroundResource(R.color.android_orange);
			break;
		    case MotionEvent.ACTION_UP:
			iv3.setBackgroundColor(Color.TRANSPARENT);
			centerMapOnCurrentLocation();
			break;
		    }
		    return true;
		}
	    });

	final ImageView mk = (ImageView) findViewById(R.id.mapkey);
	if (mk != null)
	    mk.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    switch (event.getAction()) {
		    case MotionEvent.ACTION_DOWN:
			mk.setBackgroundResource(R.color.android_orange);
			break;
		    case MotionEvent.ACTION_UP:
			mk.setBackgroundColor(Color.TRANSPARENT);
			openMapKeyDialog();
			break;
		    }
		    return true;
		}
	    });

	// Bind to the local service
	Intent bindIntent = new Intent(this, LocationService.class);
	// Binding through the application context pairs with the unbindService call in onDestroy,
	// which uses the same context.
	getApplicationContext().bindService(bindIntent, mConnection,
		Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStart() {
	super.onStart();
    }

    @Override
    public void onResume() {
	IntentFilter filter = new IntentFilter(
		LocationService.GLENNEVIS_LOCATION_UPDATED);
	// One receiver instance is reused across resume cycles.
	if (locreceiver == null)
	    locreceiver = new LocationUpdateReceiver();
	registerReceiver(locreceiver, filter);

	super.onResume();
    }

    @Override
    public void onStop() {
	super.onStop();
    }

    @Override
    public void onPause() {
	// This pairs with the registration in onResume, so broadcasts stop while the activity is
	// paused.
	unregisterReceiver(locreceiver);

	super.onPause();
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// Layer choices are saved before the database is closed below.
	db.saveCatLayerStatus(catlayerstatus);

	// Removes the GPS listener and the icon's timer and sensor before the database closes and the
	// service is unbound.
	if (myLocManager != null)
	    myLocManager.removeGpsStatusListener(myGPSListener);
	if (currentLocationIcon != null)
	    currentLocationIcon.hideIcon();

	db.closeDB();
	getApplicationContext().unbindService(mConnection);
    }

    /**
     * Draws one map image stretched between the screen positions of its two corner points, so it
     * pans and scales with the base map. Building it also centres and zooms the map from the
     * chosen map's parameters.
     */
    public class MapOverlay extends Overlay {
	/**
	 * These Points are reused on every draw to avoid allocating new ones per frame.
	 */
	private Point mTLCPoint = new Point(),
		mBRCPoint = new Point();
	private SVG mSvg = null;
	private Bitmap mMapImage = null;
	private final Context context;
	public Database.MapParam mMapParam;

	public MapOverlay(Context context, String mapname) {
	    this.context = context;
	    mMapParam = mapparams.get(mapname);

	    // The map image is loaded once here, either as a parsed SVG or as a decoded PNG. Centre
	    // and zoom come from the map's parameters, so mapController must already exist.
	    if (mMapParam.format != "PNG") {
		try {
		    mSvg = SVGParser.getSVGFromAsset(GNMapView.this.context.getAssets(),
			    mMapParam.name);
		} catch (IOException e) {
		    Log.e("ERROR", "Unable to read map " + mMapParam.name);
		}
	    } else {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The bitmap is decoded purgeable and at full resolution, with a 16 KB temporary decode
		// buffer.
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inTempStorage = new byte[16 * 1024];
		opts.inSampleSize = 1;
		try {
		    InputStream in = getAssets().open(mMapParam.name);
		    mMapImage = BitmapFactory.decodeStream(in, null, opts);
		    in.close();
		} catch (IOException e) {
		    // On a read failure the constructor returns before centring and zooming, and drawing
		    // skips the null image.
		    return;
		}
	    }
	    mapController.setCenter(mMapParam.bounds.CenterGeoPoint);
	    mapController.setZoom(mMapParam.zoom);
	}

	@Override
	protected void drawOverlayBitmap(Canvas canvas, Point drawPosition,
		Projection projection, byte drawZoomLevel) {
	    // The corners are re-projected on every draw. If the top-left lands at (100,50) and the
	    // bottom-right at (900,650), the image fills an 800x600 rectangle.
	    mapView.getProjection().toPixels(this.mMapParam.bounds.TLCGeoPoint, mTLCPoint);
	    mapView.getProjection().toPixels(this.mMapParam.bounds.BRCGeoPoint,
		    mBRCPoint);

	    if (mMapParam.format != "PNG") {
		Picture picture = mSvg.getPicture();
		canvas.drawPicture(picture, new Rect(mTLCPoint.x, mTLCPoint.y,
			mBRCPoint.x, mBRCPoint.y));
	    } else {
		if (mMapImage != null) {
		    canvas.drawBitmap(mMapImage, null, new Rect(mTLCPoint.x,
			    mTLCPoint.y, mBRCPoint.x, mBRCPoint.y), null);
		}
	    }
	}
    }

    /**
     * Carries the database id and category string that onTap needs. An id of -1 makes a marker
     * ignore taps.
     */
    public class GNOverlayItem extends OverlayItem {
	public int id;
	public String category;

	GNOverlayItem(GeoPoint p, String title, String snip, int id,
		String category) {
	    super(p, title, snip);
	    this.id = id;
	    this.category = category;
	}
    }

    /**
     * Holds the markers for all enabled layers. It answers size() and createItem() from its own
     * list, which populate() reads after each add.
     */
    public class GNMapOverlay extends ItemizedOverlay {

	private ArrayList<GNOverlayItem> mOverlays = new ArrayList<GNOverlayItem>();
	private final Context context;

	public GNMapOverlay(Context context, Drawable defaultMarker) {
	    // The default marker is anchored at its bottom centre; items from initMapLayer replace it
	    // with their own bounds.
	    super(boundCenterBottom(defaultMarker));
	    this.context = context;
	}

	@Override
	protected OverlayItem createItem(int i) {
	    return mOverlays.get(i);
	}

	@Override
	public int size() {
	    return mOverlays.size();
	}

	public void addOverlay(GNOverlayItem overlay) {
	    mOverlays.add(overlay);
	    // Calling populate() after each add makes ItemizedOverlay re-read size() and createItem()
	    // so the new marker is drawn.
	    populate();
	}

	@Override
	protected boolean onTap(final int index) {

	    final GNOverlayItem item = mOverlays.get(index);

	    if (item != null) {
		// Returning false for id -1 leaves the tap unhandled, so no dialog opens.
		if (mOverlays.get(index).id == -1)
		    return false;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface arg0, int arg1) {
			// The "Show" button opens the content screen by title, or, for the photo category, the
			// gallery by id.
			if (!item.category.contentEquals("Photo Opportunity")) {
			    Intent intent = new Intent(GNMapView.this,
				    Content.class);
			    intent.putExtra("title", item.getTitle());
			    startActivity(intent);
			} else {
			    Intent intent = new Intent(GNMapView.this,
				    GNGallery.class);
			    intent.putExtra("showphoto", "TRUE");
			    intent.putExtra("id", item.id);
			    startActivity(intent);
			}
		    }
		};
		// A " <img...> " segment is cut from the title and the rest is turned from HTML into plain
		// text. "Show" is placed on the negative button, and "Hide" only closes the dialog.
		builder.setMessage(
			Html.fromHtml(
				item.getTitle().replaceAll(" <img.*> ", ""))
				.toString()).setNegativeButton("Show",
			clickListener);
		builder.setPositiveButton("Hide", null);
		builder.show();
	    }
	    return true;
	}
    }

    /**
     * An animated ImageView laid over the map wrapper and moved by changing its padding. A timer
     * thread turns curlatlong into pixels every two seconds, after a one-second delay, and posts
     * them to a Handler on the UI thread, which applies the padding. An orientation sensor
     * listener records a heading meanwhile.
     */
    public class MyLocationIcon {
	private LinearLayout mLocationMarkerWrapper = null;
	private ImageView mLocationMarker = null;
	private Handler mMarkerHandler = null;
	private float mHeading = 0, mLastHeading = 0;
	/**
	 * This lookup runs when the icon is built, so the activity's content view must already be set.
	 */
	private RelativeLayout mMapViewWrapper = (RelativeLayout) findViewById(R.id.gnmapviewwrapper);
	private Timer mTimer;
	private int mLocIconOffset;
	private SensorManager sm;
	private SensorEventListener sel;

	MyLocationIcon() {
	    mLocationMarker = new ImageView(context);
	    mLocationMarker.setLayoutParams(new LayoutParams(
		    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    mLocationMarker.setImageResource(R.drawable.mylocation_animation1);

	    // Starting the animation is posted to the view's queue rather than done at once in the
	    // constructor.
	    mLocationMarker.post(new Runnable() {
		@Override
		public void run() {
		    AnimationDrawable animationDrawable = (AnimationDrawable) mLocationMarker
			    .getDrawable();
		    animationDrawable.start();
		}
	    });

	    mLocationMarkerWrapper = new LinearLayout(context);
	    mLocationMarkerWrapper.setLayoutParams(new LayoutParams(
		    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    mLocationMarkerWrapper.addView(mLocationMarker);

	    DisplayMetrics dispmetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dispmetrics);
	    float density = dispmetrics.density;

	    // Offset so the marker's centre sits on the location point
	    mLocIconOffset = (int) (density * 15);

	    mMapViewWrapper.addView(mLocationMarkerWrapper);

	    mMarkerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		    // The offset is 15 density-scaled pixels. At density 2.0 it is 30, so a point
		    // projected to (200,300) gets padding (170,270).
		    mLocationMarkerWrapper.setPadding(msg.arg1 - mLocIconOffset,
			    msg.arg2 - mLocIconOffset, 0, 0);
		}
	    };

	    sm = (SensorManager) getSystemService(SENSOR_SERVICE);
	    sel = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
		    if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// The stored heading is the sensor's first value minus 180; an azimuth of 90 is stored
			// as -90.
			mHeading = event.values[0] - 180;
		    }
		}

		@SuppressWarnings("unused")
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	    };

	    sm.registerListener(sel, sm
		    .getDefaultSensor(Sensor.TYPE_ORIENTATION),
		    SensorManager.SENSOR_DELAY_NORMAL);

	    IconUpdate iconupdater = new IconUpdate();
	    // A non-daemon timer keeps running until hideIcon cancels it.
	    mTimer = new Timer(false);
	    mTimer.schedule(iconupdater, 1000, 2000); // timer
	}

	private class IconUpdate extends TimerTask {
	    @Override
	    public void run() {
		Point locxy = new Point();
		// This runs on the timer thread and reads curlatlong as it stands at that moment. Only the
		// resulting pixel values cross over to the UI thread.
		mapView.getProjection().toPixels(curlatlong, locxy);

		Message msg = new Message();
		msg.arg1 = locxy.x;
		msg.arg2 = locxy.y;
		mMarkerHandler.sendMessage(msg);

	    }
	}

	public void hideIcon() {
	    // Cancels the timer and drops its queued tasks, stops the sensor, and removes the marker
	    // from the map wrapper.
	    mTimer.cancel();
	    mTimer.purge();
	    sm.unregisterListener(sel);
	    mMapViewWrapper.removeView(mLocationMarkerWrapper);
	}
    }
}
