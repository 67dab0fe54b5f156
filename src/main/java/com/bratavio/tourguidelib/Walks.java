/*
 * Lists walks through the WalksFragment declared in its layout, switches to full screen when the
 * displayfs preference is set, and has a home icon that returns to the dashboard.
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

public class Walks extends FragmentActivity {

	private WalksFragment 			mWalksFragment;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
 	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean useFullScreen = new Boolean(prefs.getBoolean("displayfs", false));
        if ( useFullScreen.booleanValue() == true ){
         	this.getWindow().setFlags(
       		        WindowManager.LayoutParams.FLAG_FULLSCREEN,
       		        WindowManager.LayoutParams.FLAG_FULLSCREEN);        	
	    }
		
        setContentView(R.layout.walks);
        // The cast assumes the walks layout declares a WalksFragment with id walksfragment; the
        // lookup comes after setContentView because the fragment exists only once that layout is
        // inflated.
        mWalksFragment = (WalksFragment) getSupportFragmentManager().findFragmentById(R.id.walksfragment);        

        
        final ImageView iv1 = (ImageView) this.findViewById(
            R.id.wkhomeicon);
        iv1.setOnTouchListener( new View.OnTouchListener() {

            @Override
	        public boolean onTouch(View v, MotionEvent event) {
        	    // Returning true for every event keeps the gesture on this icon, so ACTION_UP
        	    // arrives after the highlight set on ACTION_DOWN.
        	    switch( event.getAction())
    		    {
        		case MotionEvent.ACTION_DOWN:{
        		     iv1.setBackgroundResource(R.color.android_orange);
        		     break;
                }						        
    		       case MotionEvent.ACTION_UP:{
                     iv1.setBackgroundColor(Color.TRANSPARENT);        		    	
	                 Intent intent = new Intent(Walks.this, Dashboard.class);
	                 // CLEAR_TOP finishes the activities above an existing Dashboard in the task,
	                 // including this one, instead of stacking another dashboard on top.
	                 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                 startActivity(intent);                		    	 
    		       }
                } 			 
                return true;
             }
        });                  
        
        
	}
    
  	
}
