/*
 * Shows one walk in three tabs, Info, Map and Attr, each an activity started with intent extras
 * built from the walk's database record. onCreate reads the walk id, loads the walk's details and
 * POI ids, and joins the ids into a comma-separated string for the map and attractions tabs. It
 * then binds LocationService and builds the tabs, the ad and the toolbar icons. Proximity alerts
 * for the walk's POIs follow the lifecycle: they are sent when the service connects, cleared with
 * an empty list in onPause, and sent again in onResume after a pause.
 */
package com.bratavio.tourguidelib;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;

public class WalkPagesTabbed extends TabActivity {
	
	private Context 								mContext;
	/**
	 * POI ids of the current walk, loaded in onCreate before binding so that both the connection
	 * callback and onResume can send them to the service.
	 */
	private ArrayList<Integer> 						mWalkPOIs;
	private Boolean 								mUseWalkNotifications;
	private ViewPager               				mPager;	
	private TabHost 								mTabHost;  
	private Database 								mDB = null;
	/**
	 * Becomes true at the first onPause and stays true, which lets onResume tell a return from a
	 * pause apart from the first start.
	 */
	private Boolean 								mRefreshNotificationsNeeded = false;
	private LocationService							mProximityAlertBinder; 
	private AdView 									mAdView;
	private int 									mWalkID;

	private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	mProximityAlertBinder = ((LocationService.ServiceBinder) service).getService();
			// The walk id defaults to 1 in this class, so this test fails only when the intent
			// passes a walkid of 0 or less.
			if ( mUseWalkNotifications && mWalkID > 0 ){
				mProximityAlertBinder.refreshNotifications(mWalkPOIs); 
			}
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	mProximityAlertBinder = null;
        }
    };
	
    /**
     * Key/value pair copied into a tab's launch intent by the loop in onCreate.
     */
    private class PageExtra 
    {
    	    private String key;
            private Object value;
    	    
    	    PageExtra(String key, Object value) {
    		   this.key = key;
    		   this.value = value;
    	    }    	    
    }    
    
    /**
     * Describes one tab: the title is also its tag, the activity class is launched as the tab's
     * content, and the extras are put into that launch intent.
     */
    public class WalkPageView
    {
    	    public String title;
    	    public Class<?> activity;
    	    public PageExtra[] extras;
    	    
    	    WalkPageView(String title, Class<?> activity, PageExtra[] extras) {
    		   this.title = title;
    		   this.activity = activity;
    		   this.extras = extras;
    	    }    	    
    }                               
  
    /**
     * The tag is also the indicator text, so onTabChanged later receives the title as the tab id.
     */
    private void setupTab( Intent intent, String tag ){
        View tabview = createTabView(mTabHost.getContext(), tag); 
    	mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tabview)
                .setContent(intent));
    }
    
    private static View createTabView(final Context context, final String text) {
    	// Builds a custom tab indicator from the tabs_bg layout, with the given text placed in its
    	// tabsText view.
    	View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
    	TextView tv = (TextView) view.findViewById(R.id.tabsText);
    	tv.setText(text);
    	return view;
        }

	
	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		mContext = this;
		
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean useFullScreen = new Boolean(prefs.getBoolean("displayfs", false));
        if ( useFullScreen.booleanValue() == true ){
         	this.getWindow().setFlags(
    		        WindowManager.LayoutParams.FLAG_FULLSCREEN,
    		        WindowManager.LayoutParams.FLAG_FULLSCREEN);        	
        }        
		
        setContentView(R.layout.walkpagetab);

		//  Check whether proximity alerts are limited to the points of
		//  interest within the current walk.
		mUseWalkNotifications = prefs.getString("proxalerttype", "").contentEquals("CURRENT_WALK_ONLY");		
		
        //  Resolve walk object to use to show details of the walk to 
        //  user
		Bundle extras = getIntent().getExtras();
		// Walk 1 is used when the intent carries no walkid extra.
		mWalkID = 1;
		if ( extras != null ) {
			if ( extras.containsKey("walkid")) {
				mWalkID = extras.getInt("walkid");
			}
		}			
		
		// Open database and resolve details to use.
		mDB = new Database(mContext);
		// Both lookups come before binding and before the tabs are built: the map tab needs the
		// walk's mapname, and the POI list feeds the tab extras and the service callback.
		Database.WalkInfoFull mWalkInfo = mDB.getWalkInfoFull(mWalkID);	
		mWalkPOIs = mDB.getWalkPOIs(mWalkID);
		String poiids = "";
		// Joins the ids with commas: POIs 3, 7 and 12 give "3,7,12", and an empty POI list gives
		// an empty string.
		for(int i=0; i < mWalkPOIs.size(); i++){
			if (i > 0){
				poiids += ",";
			}
			poiids += mWalkPOIs.get(i);
		}
     
		Intent bindIntent = new Intent(mContext, LocationService.class);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        
		// mWalkID is boxed as an Integer, so the copy loop below puts it into the intent as an int
		// extra.
		final PageExtra[] detailsExtras = { 
				new PageExtra("walkid", mWalkID)
		};
		
		// The Map and Attr tabs both get the same POI id string and a filterProximity of "1000",
		// under different keys: multipleid for the map and filterpois for the list.
		final PageExtra[] mapViewExtras = { 
				new PageExtra("notoolbar", "TRUE"),
			    new PageExtra("usemap", mWalkInfo.mapname),
			    new PageExtra("filterProximity", "1000"),
			    new PageExtra("multipleid", poiids)
		};
		
		final PageExtra[] poiExtras = { 
				new PageExtra("contenttype", String.valueOf(ContentsFragment.CONTENT_TYPE_WALK)),
			    new PageExtra("filterProximity", "1000"),
			    new PageExtra("filterpois", poiids)
		};

        final WalkPageView[] mWalkPageViews = {
		    new WalkPageView("Info", WalkDetailsTab.class, detailsExtras),
		    new WalkPageView("Map", GNMapView.class, mapViewExtras),
                    new WalkPageView("Attr", ContentsTab.class, poiExtras)
        };
        
        /** TabHost will have Tabs */   
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // setup must be called before any tab is added when the TabHost is obtained with
        // findViewById.
        mTabHost.setup();
        mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        for ( int i = 0; i < mWalkPageViews.length; i++ ){
            Intent intent = new Intent(this, mWalkPageViews[i].activity);
            if ( mWalkPageViews[i].extras != null ){
               for (PageExtra entry : mWalkPageViews[i].extras) {
                   // Values are copied by type; an extra that is neither an Integer nor a String
                   // is skipped without error.
                   if ( entry.value instanceof Integer ){
            	      intent.putExtra(entry.key, ((Integer)entry.value).intValue());                   
                   }
                   if ( entry.value instanceof String ){
                   	 intent.putExtra(entry.key, ((String)entry.value));                   
                   }                   
               }            	
            }
        	setupTab(intent, mWalkPageViews[i].title);
        }

        // Look up the AdView
        mAdView = (AdView) this.findViewById(R.id.adView);
        
		//  If we are showing ads in this version of the application
		//  then use admob ad request
		if ( (VersionInfo.isFullVersion(this) == false)
			|| (VersionInfo.isFreeVersion(this) != false) ){			    
            // Initiate a generic request to load it with an ad
            AdRequest adRequest = new AdRequest();
            mAdView.loadAd(adRequest);
		}        
        
        final ImageView iv1 = (ImageView) this.findViewById(
        	                           R.id.walkhomeicon);
        iv1.setOnTouchListener( new View.OnTouchListener() {				    
        	@Override
	            public boolean onTouch(View v, MotionEvent event) {
                    // Same press feedback as the add-memory icon: orange while held, cleared on
                    // release, then the activity finishes. Returning true keeps ACTION_UP coming
                    // to this view.
                    switch( event.getAction())
                    {
        		      case MotionEvent.ACTION_DOWN:{
        		    	  iv1.setBackgroundResource(R.color.android_orange);
        		    	  break;
        		      } 
        		      case MotionEvent.ACTION_UP:{
        		    	  iv1.setBackgroundColor(Color.TRANSPARENT);        		    	
			               finish();
        		      }
                    } 			 
                    return true;
	        }
        });                  
        
        final ImageView iv3a = (ImageView) this.findViewById(
	                   R.id.mvlayericondiv);
        final ImageView iv22 = (ImageView) this.findViewById(
	                   R.id.mvlayericon);
        final ImageView iv3 = (ImageView) this.findViewById(
	                   R.id.addnevismemory);        
        final ImageView iv4a = (ImageView) this.findViewById(
	                   R.id.mgnphotoicondiv);
        
    	//  If there is no camera then make this option disappear
        PackageManager pm = mContext.getPackageManager();
    	// Without a camera, the add-memory icon and its divider are removed from the layout.
    	if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
    		 iv3.setVisibility(View.GONE); 
    		 iv4a.setVisibility(View.GONE);
    	}
	        
		 iv3.setOnTouchListener( new View.OnTouchListener() {
		
		 	@Override
	         public boolean onTouch(View v, MotionEvent event) {
	             switch( event.getAction()){
	                case MotionEvent.ACTION_DOWN:{
	             	   iv3.setBackgroundResource(R.color.android_orange);
	             	   break;
	                }
	                case MotionEvent.ACTION_UP:{
	             	   iv3.setBackgroundColor(Color.TRANSPARENT);        		    	
		        	   Intent intent = new Intent(WalkPagesTabbed.this, AddNevisMemory.class);
		        	   startActivity(intent);                		    	 
	             }
	          } 			 
	          return true;
	       }
	   });        
	        
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {			
				@Override
				public void onTabChanged(String tabId) {
				  // Tab ids are the titles, so the layer icons show only while the Map tab is
				  // selected; INVISIBLE keeps their space in the toolbar.
				  if ( tabId.contentEquals("Map")){
					  iv3a.setVisibility(View.VISIBLE);
					  iv22.setVisibility(View.VISIBLE);
				  } else {
					  iv3a.setVisibility(View.INVISIBLE);
					  iv22.setVisibility(View.INVISIBLE);
				  }			  
				}
			});      	        
	  
	}
    
    @Override
    public void onResume() {
     	// The flag is false on the first resume, so initial registration comes from
     	// onServiceConnected. After a pause, the walk POIs are registered again here when alerts
     	// are limited to the current walk.
     	if ( mRefreshNotificationsNeeded && mUseWalkNotifications && mProximityAlertBinder != null && mWalkID > 0 ) {
			mProximityAlertBinder.refreshNotifications(mWalkPOIs); 
    	}
    	super.onResume();
	}
    
    public void onStop() {

    	super.onStop();
    }    

    public void onPause() {
		// Sends an empty list while the activity is paused. The flag is set even when the binder
		// is missing, so the next onResume sends mWalkPOIs again.
		if ( mUseWalkNotifications && mProximityAlertBinder != null ) {
			ArrayList<Integer> walkPOIs = new ArrayList<Integer>();
			mProximityAlertBinder.refreshNotifications(walkPOIs); 
		}
		mRefreshNotificationsNeeded = true;
    	super.onPause();
    }    
    
   public void onDestroy(){
      // Releases the ad view and the database before unbinding; this happens whether or not an ad
      // was requested.
      mAdView.destroy();
      mDB.closeDB();
      mContext.unbindService(mConnection);
      super.onDestroy();
   }
   
}
