/*
 * Shows a non-cancelable alert whose title, message and settings-button label come from the
 * launching intent's "title", "message" and "button" extras. The settings button opens the system
 * location-source settings and the "Cancel" button dismisses the dialog; both then finish the
 * activity. The dialog is built in onStart, so it is built and shown again each time the activity
 * starts.
 */
package com.bratavio.tourguidelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class GPSDialogMessage extends Activity {
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	public void onStart() {
	    super.onStart();
		Intent i = getIntent();
		Bundle b = i.getExtras();
		 
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("GPS Required For Some Features");
	    // Without extras the fixed message above stays and no title is set.
	    if(b!=null) {
		    builder.setTitle(b.getString("title"));
		    builder.setMessage(b.getString("message"));
	    }
	    builder.setCancelable(false)
	           .setNegativeButton(b!=null ? b.getString("button") : null,	new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	            	   startActivity(gpsOptionsIntent);
	            	   finish();
	               }
	           });
	    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	        	dialog.cancel();
	            finish();
	        }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
}
