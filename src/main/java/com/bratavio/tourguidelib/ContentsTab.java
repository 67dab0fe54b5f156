/*
 * Hosts ContentsFragment in an activity that can be made full screen by the "displayfs"
 * preference, and then looks up the fragment declared in its layout.
 */
package com.bratavio.tourguidelib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

public class ContentsTab extends FragmentActivity {

	private ContentsFragment mContentsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable fullscreen
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean displayfs = new Boolean(prefs.getBoolean("displayfs", false));
        if (displayfs) {
	        // The window feature must be requested before setContentView, because
	        // requestWindowFeature throws once content has been added.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
		
		
		setContentView(R.layout.contents_tab);

		

		// Get the contents fragment
		mContentsFragment = (ContentsFragment)getSupportFragmentManager().findFragmentById(R.id.contentsfragment);

	}


}
