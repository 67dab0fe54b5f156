/*
 * Hosts the ContentFragment detail view for a single point of interest, with a back icon, a map
 * icon and a favourite toggle. The map icon opens GNMapView with the fragment's POI id as
 * "singleid". The favourite toggle flips the POI's state in Database, then shows the add or remove
 * icon to match the stored state. LocationService is bound from onCreate to onDestroy, so a
 * favourite change can ask it to refresh its notifications.
 */
package com.bratavio.tourguidelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class Content extends FragmentActivity {

	private ContentFragment mContentFragment;
	/**
	 * Null until the service connects and again after it disconnects; callers check it before use.
	 */
	private LocationService mProximityAlertBinder;
	private Context mContext;
	private Database mDB = null;
	private AdView mAdView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean displayFullScreen = new Boolean(prefs.getBoolean("displayfs", false));
		if(displayFullScreen) {
			// Remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Remove notification bar
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.content);

		// The fragment is declared in the layout, so it exists once setContentView returns, and
		// the touch handlers can ask it for the POI id.
		mContentFragment = (ContentFragment) getSupportFragmentManager().findFragmentById(R.id.contentfragment);

		// AdMob ad view
		mAdView = (AdView) findViewById(R.id.adView);
		// Ads load unless the build is the full version and not the free version.
		if( (VersionInfo.isFullVersion(this)==false) || 
				(VersionInfo.isFreeVersion(this)==true) ) {
			mAdView.loadAd(new AdRequest());
		}
		
		final ImageView iv1 = (ImageView) findViewById(R.id.poibackicon);
		iv1.setOnTouchListener(new OnTouchListener() {
	        // Each icon highlights on press and acts on release; returning true keeps the touch
	        // stream so ACTION_UP arrives.
	        public boolean onTouch(View view, MotionEvent event) {
	        	switch (event.getAction()) {
	        	case MotionEvent.ACTION_DOWN:
		    		iv1.setBackgroundResource(R.color.android_orange);
	        		break;
	        	case MotionEvent.ACTION_UP:
		    		iv1.setBackgroundColor(Color.TRANSPARENT);
		    		finish();
	        		break;
	        	}
                return true;
	    	}
	    });
		
		final ImageView iv2 = (ImageView) findViewById(R.id.poipmapicon);
		iv2.setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View view, MotionEvent event) {
	        	switch (event.getAction()) {
	        	case MotionEvent.ACTION_DOWN:
		    		iv2.setBackgroundResource(R.color.android_orange);
	        		break;
	        	case MotionEvent.ACTION_UP:
		    		iv2.setBackgroundColor(Color.TRANSPARENT);
		    		Intent intent = new Intent(Content.this, GNMapView.class);			
					intent.putExtra("singleid", mContentFragment.getPOIID());
		    		startActivity(intent);
	        		break;
	        	}
                return true;
	    	}
	    });
		
		final RelativeLayout iv3 = (RelativeLayout)findViewById(R.id.poifavicon);
		final ImageView iv3a = (ImageView)findViewById(R.id.poiaddfavicon);
		final ImageView iv3b = (ImageView)findViewById(R.id.poirmfavicon);
		iv3.setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View view, MotionEvent event) {
	        	switch (event.getAction()) {
	        	case MotionEvent.ACTION_DOWN:
		    		iv3.setBackgroundResource(R.color.android_orange);
	        		break;
	        	// Opens a new Database on each tap and closes it afterwards. The icon follows the
	        	// state read back after the toggle: a favourite shows the remove icon, otherwise
	        	// the add icon.
	        	case MotionEvent.ACTION_UP:
		    		iv3.setBackgroundColor(Color.TRANSPARENT);
		    		mDB = new Database(mContext);
		    		int mPOIID = mContentFragment.getPOIID();
		    		mDB.addOrRemovePOIFavorite(mPOIID);
		    		Boolean flag = mDB.isPOIAFavorite(mPOIID);
		    		if(flag) {
			    		iv3a.setVisibility(View.INVISIBLE);
			    		iv3b.setVisibility(View.VISIBLE);		    			
		    		} else {
			    		iv3a.setVisibility(View.VISIBLE);
			    		iv3b.setVisibility(View.INVISIBLE);		    			
		    		}
		    		mDB.closeDB();
		    		// Update POI Favorites
		    		if(mProximityAlertBinder!=null)
		    			mProximityAlertBinder.refreshNotificationsForFavorites();
	        		break;
	        	}
                return true;
	    	}
	    });

		// Start service LocationService
		final Intent bindIntent = new Intent(mContext, LocationService.class);
		bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// Undoes the binding made in onCreate and releases the ad view.
		mContext.unbindService(mConnection);
		mAdView.destroy();
		super.onDestroy();
	}

	/**
	 * Keeps the LocationService reference for the favourite refresh; the service starts
	 * automatically because of BIND_AUTO_CREATE.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mProximityAlertBinder = ((LocationService.ServiceBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mProximityAlertBinder = null;
		}
	};
}
