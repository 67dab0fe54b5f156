/*
 * Activity that inflates the walkdetails_tab layout when created; all its content comes from that
 * layout, and WalkPagesTabbed launches it as the Info tab.
 */
package com.bratavio.tourguidelib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class WalkDetailsTab extends FragmentActivity {
	private Context 				mContext;	
	private Database 				mDB = null;	
	private ContentFragment 		mContentFragment;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.walkdetails_tab);		
        
	}
    
}
