/*
 * Shows one bundled HTML page in a WebView, chosen by the integer in the "contenttype" string
 * extra, with the title text set to match. Taps on page links never navigate inside the WebView:
 * "poi:" links open Content for that point of interest, and other links go to any app that can
 * view them. Font size and full-screen mode come from shared preferences, ads load for builds that
 * are not the full paid version, and the home icon returns to Dashboard.
 */
package com.bratavio.tourguidelib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.StringTokenizer;

public class AssetContent extends Activity {

	/**
	 * Values expected in the "contenttype" extra; each one selects a title and an asset page in
	 * onCreate.
	 */
	public static final int CONTENT_TYPE_SUSTAIN=0;
	public static final int CONTENT_TYPE_PREVISIT=1;
	public static final int CONTENT_TYPE_BETA=2;
	public static final int CONTENT_TYPE_CREDITS=3;
	public static final int CONTENT_TYPE_HELP=4;
	/**
	 * Parsed from the string preference "fontsize" (default "12"); a non-numeric value makes
	 * parseFloat throw in onCreate.
	 */
	private Float mFontSize;
	private AdView mAdView ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full screen or not
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean displayFullScreen = new Boolean(prefs.getBoolean("displayfs", false));
		if(displayFullScreen) {
		    // The full-screen flag is set before setContentView so the first layout pass already
		    // fills the whole screen.
		    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) ;  //remove notification bar
		}
		
		setContentView(R.layout.assetcontent);
		
		// Font size
		mFontSize = Float.parseFloat(prefs.getString("fontsize", "12"));
		
		// Get the content type passed to the activity
		Intent i = getIntent();
		Bundle extras = i.getExtras();

		// Update the title bar and webview to be loaded
		TextView title = (TextView)findViewById(R.id.assettitle);
		WebView tv = (WebView) findViewById(R.id.basiccont_webview);
		tv.getSettings().setDefaultFontSize(mFontSize.intValue());
		tv.setWebViewClient(new WebViewClient() {
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    }

		    // Always returns true, so the WebView itself never loads a clicked link. Example:
		    // "poi:Some%20Place" splits on ":" into "poi" and "Some%20Place", giving the title
		    // "Some Place"; only %20 is decoded.
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	if( url.startsWith("poi:") ) {
		    		StringTokenizer tokens;
		    		String title;
			    	// We need to launch the content by poi name
		    		tokens = new StringTokenizer(url, ":");
		    		tokens.nextToken();
		    		title = tokens.nextToken().replace("%20", " ");
		    		Intent intent = new Intent(AssetContent.this, Content.class);
		    		intent.putExtra("title", title);
		    		startActivity(intent);
		    	} else {
			        try {
			            // Non-poi links are handed to the system; when no app can handle them, the
			            // error is only logged and the page stays.
			            Intent i = new Intent(Intent.ACTION_VIEW);
			            i.setData(Uri.parse(url));
			            startActivity(i);
			        } catch (ActivityNotFoundException e) {
			            // couldn't find a package to handle intent..
			            String logmsg = "No activity matches intent: ";
			            logmsg += url;
		    			Log.e("ERROR", logmsg);
			        }
		    	}
		    	return true;
		    }
		});
		
		if( (extras!=null) && extras.containsKey("contenttype") ) {
			// The extra is a string parsed as an int: a missing value throws
			// NumberFormatException, and an unknown number loads no page while the activity stays
			// open.
			switch( Integer.parseInt(extras.getString("contenttype")) ) {
				case CONTENT_TYPE_SUSTAIN:
					title.setText("Sustainability"); // This should be in a strings file 
					tv.loadUrl("file:///android_asset/html/sustainability.html");
					break;
				case CONTENT_TYPE_PREVISIT:
					title.setText("Previsit Info"); // This should be in a strings file 
					tv.loadUrl("file:///android_asset/html/previsitinfo.html");
					break;
				case CONTENT_TYPE_BETA:
					title.setText("Beta Info"); // This should be in a strings file 
					tv.loadUrl("file:///android_asset/html/betainfo.html");
					break;
				case CONTENT_TYPE_CREDITS:
					title.setText("Credits"); // This should be in a strings file 
					tv.loadUrl("file:///android_asset/html/creditinfo.html");
					break;
				case CONTENT_TYPE_HELP:
					title.setText("Help"); // This should be in a strings file
					PackageManager pm = getPackageManager();
					// Devices without both a camera and GPS get a help page variant for that case.
					if( pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && 
							pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) ) {
						tv.loadUrl("file:///android_asset/html/helpinfo.html");
					} else {
						tv.loadUrl("file:///android_asset/html/helpinfo_nocamgps.html");						
					}
					break;
			}
		}else {
			// No content type passed, so abort
			finish();
		}
		
		mAdView = (AdView) findViewById(R.id.adView);
		// Ads load unless the build is the full version and not the free version.
		if( (VersionInfo.isFullVersion(this)==false) || 
				(VersionInfo.isFreeVersion(this)==true) ) {
			mAdView.loadAd(new AdRequest());
		}
		
		final ImageView iv1 = (ImageView) findViewById(R.id.achomeicon);
		iv1.setOnTouchListener(new OnTouchListener() {
	        // Highlights the icon on press and acts on release; returning true keeps the touch
	        // stream so the ACTION_UP event arrives.
	        public boolean onTouch(View view, MotionEvent event) {
	        	switch (event.getAction()) {
	        	case MotionEvent.ACTION_DOWN:
		    		iv1.setBackgroundResource(R.color.android_orange);
	        		break;
	        	case MotionEvent.ACTION_UP:
		    		iv1.setBackgroundColor(Color.TRANSPARENT);
		    		Intent intent = new Intent(AssetContent.this, Dashboard.class);     
		    		// CLEAR_TOP returns to an existing Dashboard and removes the activities above
		    		// it instead of stacking a new copy.
		    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		startActivity(intent);
	        		break;
	        	}
                return true;
	    	}
	    });
	}
	
	@Override
	public void onDestroy() {
		// Releases the ad view before the activity is torn down.
		mAdView.destroy();
		super.onDestroy();
	}
}
