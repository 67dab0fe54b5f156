/*
 * Shows the pages of one walk in an activity with a home button and an add-memory button that
 * appears only on devices with a camera, and links the walk's points of interest to the bound
 * LocationService. onCreate reads the walk id and the alert preference, opens the Database, then
 * binds the service. Once the binder arrives, the connection callback sends the walk's POIs to the
 * service. onDestroy closes the database, sends an empty POI list while the binder is still held,
 * and only then unbinds.
 */
package com.bratavio.tourguidelib;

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
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

public class WalkPages extends FragmentActivity {
	private Context 				mContext;	
	private Boolean 				mUseWalkNotifications = false;
	private Database 				mDB = null;	
	private ContentFragment 		mContentFragment;
	/**
	 * Set and cleared by the connection callbacks, so it is null before the service connects and
	 * after it disconnects.
	 */
	private LocationService			mProximityAlertBinder; 
	/**
	 * Walk whose POIs are sent to the service; it stays 0 when the launching intent has no walkid
	 * extra.
	 */
	private int 					mWalkID;

	private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	mProximityAlertBinder = ((LocationService.ServiceBinder) service).getService();
			// The callback arrives asynchronously after bindService. Registers only when alerts are
			// limited to the current walk; walk id 0 means no walk was passed.
			if ( mUseWalkNotifications && mWalkID > 0 ){
				mProximityAlertBinder.refreshNotifications(mDB.getWalkPOIs(mWalkID)); 
			}
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	mProximityAlertBinder = null;
        }
    };	
	
	

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		mContext = this;

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);        
        Boolean useFullScreen = new Boolean(prefs.getBoolean("displayfs", false));
        if ( useFullScreen.booleanValue() == true ){
        	// requestWindowFeature must run before setContentView, which is why the full-screen
        	// setup comes before the layout is inflated.
        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
         	this.getWindow().setFlags(
    		        WindowManager.LayoutParams.FLAG_FULLSCREEN,
    		        WindowManager.LayoutParams.FLAG_FULLSCREEN);			
        }
		
        setContentView(R.layout.walkpages);
		
		Bundle extras = getIntent().getExtras();
		mWalkID = 0;
		if ( extras != null ) {
			if ( extras.containsKey("walkid")) {
				mWalkID = extras.getInt("walkid");
			}
		}			
		
		
		//  Check whether proximity alerts are limited to the points of
		//  interest within the current walk.
		mUseWalkNotifications = prefs.getString("proxalerttype", "").contentEquals("CURRENT_WALK_ONLY");
		
		// The database has to exist before binding, because onServiceConnected reads the walk's
		// POIs from it.
		mDB = new Database(mContext);
				
        Intent bindIntent = new Intent(mContext, LocationService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
        // mConnection, not on return from this call.
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);		
        
        final ImageView iv1 = (ImageView) this.findViewById(
        	                           R.id.walkhomeicon);
        iv1.setOnTouchListener( new View.OnTouchListener() {

        	@Override
	        public boolean onTouch(View v, MotionEvent event) {
        		// Returning true for every event keeps the touch stream on this view, so the
        		// ACTION_UP that follows the orange highlight set on ACTION_DOWN is delivered
        		// here; releasing clears the highlight and closes the activity.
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
        
        final ImageView iv3 = (ImageView) this.findViewById(R.id.addnevismemory);
        ImageView iv3a = (ImageView) this.findViewById(R.id.mgnphotoicondiv);
    	// Without a camera, the add-memory icon and its divider are removed from the layout, so
    	// their touch handler can never fire.
    	if (!mContext.getPackageManager()
    			.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
    		 iv3.setVisibility(View.GONE); 
    		 iv3a.setVisibility(View.GONE);
    	}        
        
        iv3.setOnTouchListener( new View.OnTouchListener() {

        	@Override
	        public boolean onTouch(View v, MotionEvent event) {
        		switch( event.getAction())
        		{
        		  case MotionEvent.ACTION_DOWN:{
        		   	  iv3.setBackgroundResource(R.color.android_orange);
        		   	  break;
        		  } 
        		  case MotionEvent.ACTION_UP:{
        		   	  iv3.setBackgroundColor(Color.TRANSPARENT);        		    	
		        	  Intent intent = new Intent(WalkPages.this, AddNevisMemory.class);
		        	  startActivity(intent);                		    	 
        		  }
        		} 			 
                return true;
	        }
        });        
	}    
	
	@Override
	public void onDestroy(){
		mDB.closeDB();
		
		// Sends an empty POI list before unbinding, the counterpart of the walk list sent on
		// connection; it is skipped if the binder never arrived.
		if ( mUseWalkNotifications && mProximityAlertBinder != null ) {
			ArrayList<Integer> walkPOIs = new ArrayList<Integer>();
			mProximityAlertBinder.refreshNotifications(walkPOIs); 
		}
    	mContext.unbindService(mConnection);
		super.onDestroy();				
	}
    
}
