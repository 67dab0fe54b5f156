/*
 * Shows a gallery screen with a banner ad and two tappable images: one returns to the dashboard
 * and the other opens the slideshow activity. Fullscreen follows the displayfs preference, as on
 * the dashboard. The banner loads only for builds that are not both full and not free, and the
 * banner view is destroyed along with the activity.
 */
package com.bratavio.tourguidelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class GNGallery extends FragmentActivity {  
	private AdView mAdView;
    /**  
     * Called when the activity is first created.  
     */  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Boolean sFullScreen = new Boolean(prefs.getBoolean("displayfs",false));
		
		if(sFullScreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		setContentView(R.layout.gngallery);	
		
		mAdView = (AdView)findViewById(R.id.adView);
		if(VersionInfo.isFullVersion(this) && !VersionInfo.isFreeVersion(this)){			
		}
		else{				
			mAdView.loadAd(new AdRequest());		
		}			
		
		ImageView iv1 = (ImageView) findViewById(R.id.poihomeicon);
		// Highlights on press and acts on release; returning true for all events keeps the gesture
		// routed here, so the UP event arrives.
		iv1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					iv1.setBackgroundResource(R.color.android_orange);
					break;
				case MotionEvent.ACTION_UP:
					iv1.setBackgroundColor(Color.TRANSPARENT);			
					Intent intent = new Intent(GNGallery.this, Dashboard.class);
					// CLEAR_TOP brings back an existing dashboard in the task and removes the
					// activities above it, rather than stacking a new dashboard on top.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);					
					break;
				}
				return true;    
			}       
		});		
		
		ImageView iv2 = (ImageView) findViewById(R.id.glslideshow);
		iv2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					iv2.setBackgroundResource(R.color.android_orange);
					break;
				case MotionEvent.ACTION_UP:
					iv2.setBackgroundColor(Color.TRANSPARENT);			
					Intent intent = new Intent(GNGallery.this, GNGallerySlideShow.class);
					startActivity(intent);					
					break;
				}
				return true;    
			}       
		});		
	}  
   

	
	@Override
	public void onDestroy() {
		// Destroy the AdView.
		mAdView.destroy();
		super.onDestroy();
	}	
	
}
