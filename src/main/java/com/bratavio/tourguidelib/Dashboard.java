/*
 * Builds the home screen: a grid of tiles that each open another activity with optional string
 * extras, plus an options menu, three tappable images and an about dialog. The tile list is fixed
 * at construction and trimmed once in onCreate by device features. The adapter and the click
 * listener both index into that same list. onCreate also tries a chain of start-up messages,
 * starts the background location service and arms an advert timer. onStart prepares storage
 * folders and an interstitial ad for non-full builds, onResume requests that ad once the timer has
 * passed, and onDestroy stops the service if this instance started it.
 */
package com.bratavio.tourguidelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class Dashboard extends Activity implements AdListener {
	private Context mContext;
	/**
	 * Component returned by startService in startLocationService; it stays null when this instance
	 * did not start the service, and onDestroy uses that to skip stopping it.
	 */
	private ComponentName mLocationService;
	private InterstitialAd interstitial;
	private String mPackageName;
	private static int DASHICONSMALL = 70;
	private static int DASHICONMEDIUM = 90;
	private static int DASHICONLARGE = 120;
	                  

	
	private Time curTime = new Time();
	/**
	 * Earliest time at which onResume may request the next interstitial; it is set one minute
	 * after creation, then moved forward five minutes on each request.
	 */
	private Time advertTime = new Time();
		
	
	/**
	 * Extras hold String values because the grid click listener casts each value to String before
	 * putting it on the intent.
	 */
	private ItemExtra[] susExtras = {new ItemExtra("contenttype", String.valueOf(AssetContent.CONTENT_TYPE_SUSTAIN))};
	private ItemExtra[] pvExtras = {new ItemExtra("contenttype", String.valueOf(AssetContent.CONTENT_TYPE_PREVISIT))};
	private ItemExtra[] favExtras = {new ItemExtra("contenttype", String.valueOf(ContentsFragment.CONTENT_TYPE_FAVORITES))};
	private ItemExtra[] nearbyExtras = {new ItemExtra("contenttype", String.valueOf(ContentsFragment.CONTENT_TYPE_PROXIMITY)),new ItemExtra("filterProximity", "1000")};
	private ItemExtra[] credExtras = {new ItemExtra("contenttype", String.valueOf(AssetContent.CONTENT_TYPE_CREDITS))};
	
	private class ItemExtra{
		private String key;
		private Object value;
		ItemExtra(String key, Object value){
			this.key = key;
			this.value = value;
		}
	}
	
	/**
	 * One grid tile: its label, drawable, target activity class and the extras sent when it is
	 * tapped, or null for none.
	 */
	private class DashboardItem{
		private String name;
		private int icon;
		private Class<?> activity;
		private ItemExtra[] extras;
		
		DashboardItem(String name, int icon, Class<?> activity, ItemExtra[] extras){
			this.name = name;
			this.icon = icon;
			this.activity = activity;
			this.extras = extras;
		}
	}
	
	/**
	 * Order matters: onCreate removes entries by index, 8 for Credits and 6 for Nearby, so
	 * inserting or reordering tiles here changes which entry is dropped.
	 */
	private ArrayList<DashboardItem> mDashboardItems = new ArrayList<DashboardItem>(Arrays.asList(
			new DashboardItem("Walks",R.drawable.walks_icon,Walks.class, null),
			new DashboardItem("Attractions",R.drawable.contents_icon,Contents.class, null),
			new DashboardItem("Sustainability",R.drawable.sustain_icon,AssetContent.class, susExtras),
			new DashboardItem("Pre-Visit",R.drawable.previsit_icon,AssetContent.class, pvExtras),
			new DashboardItem("Map View",R.drawable.map_icon,GNMapView.class, null),
			new DashboardItem("My Glen Nevis",R.drawable.myglennevis_icon,MyGlenNevis.class, favExtras),
			new DashboardItem("Nearby",R.drawable.nearby_icon,Contents.class, nearbyExtras),
			new DashboardItem("Gallery",R.drawable.gallery_icon,GNGallery.class, null),
			new DashboardItem("Credits",R.drawable.credits_icon,AssetContent.class, credExtras),
			new DashboardItem("Settings",R.drawable.settings_icon,Settings.class, null)
			));	
	
	/**
	 * The argument is appended to the external storage path as is, so it needs a leading slash;
	 * mkdirs also creates missing parent folders, and its result is ignored.
	 */
	private void createDirectoryIfNotExist(String dirname){
		File sdCard = Environment.getExternalStorageDirectory();
		dirname = sdCard.getPath() + dirname;
	    File dir = new File(dirname);
	    if (!dir.exists()) dir.mkdirs();		
	}
	
	/**
	 * Runs on every onStart; the existence check makes repeat calls do nothing once the three
	 * folders exist.
	 */
	private void checkFirstRun() {		
		createDirectoryIfNotExist("/GlenNevis/.maps");
		createDirectoryIfNotExist("/GlenNevis/.thumbs");
		createDirectoryIfNotExist("/GlenNevis/.settings");
	

	}

	
	/**
	 * Used by the menu and the help image; the type is passed as a string extra, the same form the
	 * grid tiles use for AssetContent.
	 */
	public void openAssetContent(int type){
		Intent intent = new Intent(this,AssetContent.class);
		intent.putExtra("contenttype", String.valueOf(type));			
		startActivity(intent);
	}	

	public void openAboutDialog(){
		// Stays Unknown if the package lookup throws, so the dialog still opens.
		String version = "Unknown";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		
		}

		android.app.AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle("Version Info").setCancelable(false).setPositiveButton("Dismiss", null);
		LayoutInflater inflater = getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.version,null);
		TextView v = (TextView) dialoglayout.findViewById(R.id.softversion);
		v.setText("(v" + version + ")");
		v = (TextView) dialoglayout.findViewById(R.id.dbversion);
		// Relies on mContext, which is set in onCreate.
		v.setText("(v" + Database.getCurrentDBVersion(mContext) + ")");

		builder.setView(dialoglayout);
		builder.show();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu resource depends on whether this is a full build; onOptionsItemSelected takes
		// no action for ids it does not match.
		if(VersionInfo.isFullVersion(mContext))
			inflater.inflate(R.menu.main_menu, menu);
		else
			inflater.inflate(R.menu.main_menu_free, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_help){
			openAssetContent(AssetContent.CONTENT_TYPE_HELP);
		}else if (item.getItemId() == R.id.menu_credits){
			openAssetContent(AssetContent.CONTENT_TYPE_CREDITS);
		}else if (item.getItemId() == R.id.menu_upgrade){
			Intent intent = new Intent(this, Upgrade.class);			
			startActivity(intent);
		} else if(item.getItemId() == R.id.menu_about){
			this.openAboutDialog();
		}

		return false;
	}
	



	/**
	 * Tries candidate messages in order and stops at the first branch whose condition is true.
	 * Some package names end the chain without any dialog, and once an openDialog call returns
	 * true, no later message is tried. Donate and buy-full prompts are only tried for non-full
	 * builds.
	 */
	private void openMsgDialog(){
		if(mPackageName.contentEquals("com.garlatec.glennevislitepb")){
			// Do Nothing			
		}
		else if(!VersionInfo.isFullVersion(mContext) && new GNPopupDialog(mContext).openDialog(GNPopupDialog.MSG_DONATE)){
			// Do nothing			
		}
		else if (new GNPopupDialog(mContext).openDialog(GNPopupDialog.MSG_PODCAST)){
			// Do nothing
		}
		else if(mPackageName.contentEquals("com.garlatec.glennevisamz")){ 
			///Do Nothing
		}else if(mPackageName.contentEquals("com.garlatec.glenneviskf")){ 
			///Do Nothing
		}else if(!VersionInfo.isFullVersion(mContext) && new GNPopupDialog(mContext).openDialog(GNPopupDialog.MSG_BUY_FULL)){
			// Do Nothing
		}else if(new GNPopupDialog(mContext).openDialog(GNPopupDialog.MSG_RATE_US)){
			// Do Nothing
		}
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Only the first press of Back finishes the activity; key repeats and other keys go to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}	
	
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		// Load up our preference defaults. This will not overwrite previously
		// stored values.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		// The second resource adds defaults for its own keys to the same default preferences.
		PreferenceManager.setDefaultValues(this, R.xml.settings_nocamgps, false);
		

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Fullscreen follows the displayfs preference and is off when the key is absent.
		Boolean sFullScreen = new Boolean(prefs.getBoolean("displayfs",false));

		if(sFullScreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// set the main layout
		setContentView(R.layout.dashboard);

		// Cached for openMsgDialog and startLocationService, which both compare it against fixed
		// package names.
		mPackageName = mContext.getPackageName();

		TextView txt = (TextView) findViewById(R.id.dashtext1);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/HelveticaBold.ttf");
		txt.setTypeface(font);
		TextView txt1 = (TextView) findViewById(R.id.dashtext2);
		font = Typeface.createFromAsset(getAssets(), "fonts/HelveticaThin.ttf");
		txt1.setTypeface(font);

		
		// With GPS drop the Credits entry, otherwise drop Nearby
		if(mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
				 && !getApplicationContext().getPackageName().equals("com.garlatec.glennevislitepb")) {	
			// Index 8 is Credits in the initial list; removal happens before the adapter is set,
			// so the grid never shows the dropped entry.
			mDashboardItems.remove(8);
		}else{
			// Index 6 is Nearby; Credits then moves to index 7 and later tiles shift down by one,
			// which works because the adapter and the click listener both read positions from this
			// same list.
			mDashboardItems.remove(6);
		}	
		
		
		// Set adapter for dashboard gridview
		GridView gridview = (GridView) findViewById(R.id.dashboard_gridview);
		
    	// The adapter reads mDashboardItems directly, so changing the list after this needs the
    	// adapter to be notified.
    	gridview.setAdapter(new DashItemAdapter(this));
		
		
		gridview.setOnItemClickListener(new GridView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> a, View v, int position, long id)
			{
				// Position maps straight to mDashboardItems because the adapter shows that list in
				// order; for example, tapping the third tile opens AssetContent with the
				// sustainability content type.
				Intent intent = new Intent(Dashboard.this,mDashboardItems.get(position).activity);	
				if(mDashboardItems.get(position).extras != null){				
					for(ItemExtra e : mDashboardItems.get(position).extras){
						// The cast requires every extra value to be a String; the nearby tile's
						// filterProximity value is passed the same way.
						intent.putExtra(e.key,(String) e.value);
					}
				}
				startActivity(intent);
			}
		});				
		
		
		

		
		
		ImageView hb = (ImageView) findViewById(R.id.dashhelpbutton);
		// Highlights on press and acts on release; returning true for every event keeps the
		// gesture routed to this listener, so ACTION_UP arrives after the DOWN.
		hb.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					// Button Actions Go Here
					hb.setBackgroundResource(R.color.android_orange);
					break;
				case MotionEvent.ACTION_UP:
					hb.setBackgroundColor(Color.TRANSPARENT);
					openAssetContent(AssetContent.CONTENT_TYPE_HELP);	
					break;
				}
				return true;    
			}       
		});		


		ImageView fu = (ImageView) findViewById(R.id.dashboard_facebookfind);
		// Same press-highlight and release-action pattern as the help image, here opening a fixed
		// web page through ACTION_VIEW.
		fu.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					// Button Actions Go Here
					fu.setBackgroundResource(R.color.android_orange);
					break;
				case MotionEvent.ACTION_UP:
					fu.setBackgroundColor(Color.TRANSPARENT);
					Intent viewIntent = 
							new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.facebook.com/pages/Example-Page/100000000000000"));
					startActivity(viewIntent);
					break;
				}
				return true;    
			}       
		});		
		
		
		ImageView ni = (ImageView) findViewById(R.id.nevis_logo);
		// Same pattern again, opening a second fixed web page when the logo is released.
		ni.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					// Button Actions Go Here
					ni.setBackgroundResource(R.color.android_orange);
					break;
				case MotionEvent.ACTION_UP:
					ni.setBackgroundColor(Color.TRANSPARENT);
					Intent viewIntent = 
							new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.tourguide.example/"));
					startActivity(viewIntent);
					break;
				}
				return true;    
			}       
		});			
		

		openMsgDialog();


		startLocationService();


		// Arms the first interstitial one minute after creation. normalize carries overflow, so
		// 10:59 becomes minute 60 and then 11:00; true tells it to ignore the daylight-saving
		// flag.
		advertTime.setToNow();
		advertTime.minute++;
		advertTime.normalize(true);
	
	}
	
	private void startLocationService(){
		// The glenneviskf package does not run the LocationService
		if(!mPackageName.contentEquals("com.garlatec.glenneviskf") && !LocationService.isRunning){ 
			mLocationService = startService(new Intent(this, LocationService.class));
		}		
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			Toast.makeText(mContext, "SDCard Error - mounted read only!",Toast.LENGTH_LONG).show();
		} else {
			// Something else is wrong. It may be one of many other states, but all we need 
			//  to know is we can neither read nor write

			Toast.makeText(mContext, "SDCard Error!",Toast.LENGTH_LONG).show();
		}

		checkFirstRun();				
		
		// Ads are skipped only for a build that is full and not free. Otherwise a fresh
		// interstitial is created on each start, with this activity as its listener so that
		// onReceiveAd can show it.
		if(VersionInfo.isFullVersion(this) && !VersionInfo.isFreeVersion(this))
		{

		}
		else{		
			interstitial = new InterstitialAd(this, "YOUR_AD_UNIT_ID");
			interstitial.setAdListener(this);	
		}	
	}

	@Override
	protected void onResume() {
		super.onResume();		
		if(VersionInfo.isFullVersion(this) && !VersionInfo.isFreeVersion(this)){
			
		}
		else{
			// Same condition as onStart, which runs before onResume, so interstitial is already
			// set here.
			curTime.setToNow();			

			// Five minutes are added to advertTime itself, not to now. For example, creation at
			// 10:00 gives 10:01, and a resume at 10:02 loads an ad and sets 10:06. A resume at
			// 10:30 then loads again and sets 10:11, which is still past, so the next resume loads
			// too.
			if(advertTime.before(curTime)){	
				AdRequest adRequest = new AdRequest();
				interstitial.loadAd(adRequest);		
				advertTime.minute = advertTime.minute + 5;
				advertTime.normalize(true);
			}	
		}
	}	
	
	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {}

	@Override
	public void onReceiveAd(Ad ad) {
		// Only the interstitial created in onStart is shown, and it appears as soon as it finishes
		// loading.
		if(ad == interstitial){
			interstitial.show();
		}
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}
	
	
	@Override
	public void onDestroy() {
	      super.onDestroy();
	      
	      try {
	    	  // A null component means this instance never started the service; throwing jumps to
	    	  // the empty catch, so nothing is stopped.
	    	  if(mLocationService == null){
	    		  throw new java.lang.ClassNotFoundException();
	    	  }
	    	  
	    	  // The service class is resolved by name from the component that startService
	    	  // returned, then stopped with an explicit intent.
	    	  Class<?> lService = Class.forName(mLocationService.getClassName());
			// Stop the background location service
			  stopService(new Intent(this,lService));
			} catch (ClassNotFoundException e) {		
			}
	}	
	
	
	/**
	 * Feeds the grid from mDashboardItems, so the count and each tile's icon and label follow the
	 * trimmed list.
	 */
	public class DashItemAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context mContext;

		public DashItemAdapter(Context c) {
			mContext = c;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mDashboardItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}        

		/**
		 * Holds a tile's two child views so that a recycled tile skips findViewById.
		 */
		public class ViewHolder {
			public ImageView image;
			public TextView text1;
		}
		
	

		
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View vi = convertView;
				ViewHolder holder;
				// A null convertView means there is no view to reuse, so a new tile is inflated
				// and its holder stored as the tag; otherwise the holder is read back and only the
				// content changes.
				if(convertView == null){
					holder = new ViewHolder();
					vi = inflater.inflate(R.layout.dashboarditem, null);

					holder.image = (ImageView) vi.findViewById(R.id.dashitemimg);
					holder.text1 = (TextView) vi.findViewById(R.id.dashitemtxt);
					vi.setTag(holder);
				} else {
					holder = (ViewHolder) vi.getTag();
				}					

				holder.image.setImageResource(mDashboardItems.get(position).icon);
				holder.text1.setText(mDashboardItems.get(position).name);	
				
				return vi;
			}
		}
		
	
}
