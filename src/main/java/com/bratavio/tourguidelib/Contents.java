/*
 * Hosts the ContentsFragment list of points of interest under a header with home and map icons.
 * The home icon returns to an existing Dashboard by clearing the activities above it. The map icon
 * opens GNMapView with the string of POI ids the fragment currently lists, passed as "multipleid".
 * The full-screen preference is applied before the layout is set, because window features can only
 * be requested before setContentView.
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
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class Contents extends FragmentActivity {

	private ContentsFragment mContentsFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full screen or not
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean displayFullScreen = new Boolean(prefs.getBoolean("displayfs", false));
		if( displayFullScreen ) {
			// Remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Remove notification bar
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.contents);
		// Taken from the layout after setContentView, so it is ready before the map icon's handler
		// can call it.
		mContentsFragment = (ContentsFragment) getSupportFragmentManager().findFragmentById(R.id.contentsfragment);

		final ImageView iv1 = (ImageView) findViewById(R.id.conthomeicon);
		iv1.setOnTouchListener(new OnTouchListener() {
	        // Highlights on press and navigates on release; returning true keeps the touch stream
	        // so ACTION_UP arrives.
	        public boolean onTouch(View view, MotionEvent event) {
	        	switch (event.getAction()) {
	        	case MotionEvent.ACTION_DOWN:
		    		iv1.setBackgroundResource(R.color.android_orange);
	        		break;
	        	case MotionEvent.ACTION_UP:
		    		iv1.setBackgroundColor(Color.TRANSPARENT);
		    		Intent intent = new Intent(Contents.this, Dashboard.class);     
		    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startActivity(intent);
	        		break;
	        	}
                return true;
	    	}
	    });
		
		final ImageView iv2 = (ImageView) findViewById(R.id.poipmapicon);
		iv2.setOnTouchListener(new OnTouchListener() {
	        // The ids are read when the icon is released, so the map shows whatever list the
	        // fragment holds at that moment.
	        public boolean onTouch(View view, MotionEvent event) {
	        	switch (event.getAction()) {
	        	case MotionEvent.ACTION_DOWN:
		    		iv2.setBackgroundResource(R.color.android_orange);
	        		break;
	        	case MotionEvent.ACTION_UP:
		    		iv2.setBackgroundColor(Color.TRANSPARENT);
		    		Intent intent = new Intent(Contents.this, GNMapView.class);			
					intent.putExtra("multipleid", mContentsFragment.getCurrentPOIsIDStr());
		    		startActivity(intent);
	        		break;
	        	}
                return true;
	    	}
	    });
	}
}
