/*
 * Shows the Glen Nevis screen: it reads the fullscreen preference, requests the window features,
 * then inflates the layout. It loads a banner ad unless the version checks report a full, non-free
 * build. It wires a home icon and an add-memory icon that turn orange while pressed and start
 * another activity on release. On devices without a camera it removes the camera-related icons
 * from the layout.
 */
package com.bratavio.tourguidelib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class MyGlenNevis extends FragmentActivity {
	
	private Context mContext;
	private AdView mAdView;

	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
  		// The preference defaults to false, so the screen goes fullscreen only when "displayfs"
  		// has been stored as true.
  		Boolean fullscreen = new Boolean(sharedPreferences.getBoolean("displayfs", false));
  		
  		if (fullscreen)	{
  			// Window features must be requested before setContentView runs, or Android throws when
  			// it adds the content; that is why this block comes first.
  			requestWindowFeature(Window.FEATURE_NO_TITLE); 
  			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
  		} 
		setContentView(R.layout.myglennevis);
		
        // add the Ad if free version
        mAdView = (AdView) findViewById(R.id.adView);
        // An ad is requested unless both checks agree: for example, full=true with free=true still
        // loads the ad.
        if (VersionInfo.isFullVersion(this) && !VersionInfo.isFreeVersion(this)) {
            
        } else {         
            //Request for ad             
            AdRequest request = new AdRequest();  //Instance of AdRequest
            mAdView.loadAd(request);  //Load the ad set that ad request
        }
        
		
		final ImageView homeIcon = (ImageView) this.findViewById(R.id.mgnhomeicon);
		// Returning true for every event consumes the whole gesture, so DOWN only highlights the
		// icon and the navigation happens on UP.
		homeIcon.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						homeIcon.setBackgroundResource(R.color.android_orange);
					break;
					case MotionEvent.ACTION_UP:
						homeIcon.setBackgroundColor(Color.TRANSPARENT);
						Intent i = new Intent(MyGlenNevis.this, Dashboard.class);
						// CLEAR_TOP finishes any activities above an existing Dashboard in the
						// task, including this one, instead of stacking a second Dashboard.
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		          		startActivity(i);	
					break;
				}
				return true;
			}
		});	
		
		final ImageView addMemoryIcon = (ImageView) this.findViewById(R.id.addnevismemory);
		addMemoryIcon.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				final int action = ev.getAction();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						addMemoryIcon.setBackgroundResource(R.color.android_orange);
					break;
					case MotionEvent.ACTION_UP:
						addMemoryIcon.setBackgroundColor(Color.TRANSPARENT);
						// No flags here, so AddNevisMemory opens on top of this screen and Back
						// returns to it.
						Intent i = new Intent(MyGlenNevis.this, AddNevisMemory.class);
		          		startActivity(i);	
					break;
				}
				return true;
			}
		});	
		
		// GONE removes these icons from layout entirely; the add-memory view is the same one that
		// got the listener above, so it can no longer be touched.
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){	
			ImageView moreIconDiv = (ImageView) this.findViewById(R.id.mgnmoreicondiv);
			moreIconDiv.setVisibility(View.GONE);
			ImageView moreMenu = (ImageView) this.findViewById(R.id.mgnmoremenu);
			moreMenu.setVisibility(View.GONE);
			ImageView photoIconDiv = (ImageView) this.findViewById(R.id.mgnphotoicondiv);
			photoIconDiv.setVisibility(View.GONE);
			ImageView addMemoryIconHidden = (ImageView) this.findViewById(R.id.addnevismemory);
			addMemoryIconHidden.setVisibility(View.GONE);
		}
	}


	@Override
    public void onDestroy() {
        // mAdView is looked up on every onCreate path, even when no ad was requested, so it is
        // destroyed here before the activity itself.
        mAdView.destroy();
        super.onDestroy();
    }
	
}
