/*
 * Shows the app's preference screen, loading the XML with camera and GPS options only when the
 * device has both features. It keeps the proximity-alert options enabled or greyed out to match
 * the "disableprox" checkbox. onCreate applies the starting state, then a shared-preference
 * listener applies it again whenever that checkbox changes, until onDestroy unregisters the
 * listener. Pressing Back restarts LocationService, stopping it first if it is running, while the
 * back icon only finishes the activity.
 */
package com.bratavio.tourguidelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class Settings extends PreferenceActivity {
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		PackageManager pm = getPackageManager();
		if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			addPreferencesFromResource(R.xml.settings);
		}
		else
		{
			addPreferencesFromResource(R.xml.settings_nocamgps);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Full screen is read from the same default preferences this screen edits, and defaults to
		// windowed.
		Boolean dfs = new Boolean(prefs.getBoolean("displayfs", false));
		 if (dfs) {
			 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 };
		setContentView(R.layout.settings);
		// findPreference returns null when the loaded XML has no such key. A ticked checkbox means
		// alerts are off, so the inverse is passed.
		CheckBoxPreference pref = (CheckBoxPreference)findPreference("disableprox");
		if (pref != null) {
				setNotificationOptionStatus((pref.isChecked()) ?  false : true);
		}
		SharedPreferences mprefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefListener  = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged (SharedPreferences prefs, String key) {
				// Only this key changes the dependent options. A missing value reads as false,
				// which enables them.
				if (key.equals("disableprox"))
				{
					Boolean proxEnabled = (prefs.getBoolean(key, false)) ?  false : true;
					setNotificationOptionStatus(proxEnabled);
					onContentChanged();
				}
			}	
		};
		mprefs.registerOnSharedPreferenceChangeListener(mPrefListener);
		final ImageView backIcon = (ImageView)findViewById(R.id.setgbackicon);
		backIcon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) 
				{
					case MotionEvent.ACTION_DOWN: backIcon.setBackgroundResource(R.color.android_orange); break;
					case MotionEvent.ACTION_UP: backIcon.setBackgroundColor(Color.TRANSPARENT); Settings.this.finish(); break;
				}
				return true;
			}});
	}
	@Override
	protected void onDestroy() {
		// Unregistering comes before super so the listener is not called after the activity is
		// gone.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPrefListener);
		super.onDestroy();
	}
	private static SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;
	// Notifications Option
	void setNotificationOptionStatus(Boolean proxEnabled) {
		ListPreference alertTypePref = (ListPreference) getPreferenceScreen().findPreference("proxalerttype");
		alertTypePref.setEnabled(proxEnabled);
		CheckBoxPreference photoAlertPref = (CheckBoxPreference) getPreferenceScreen().findPreference("proxphotoalert");
		photoAlertPref .setEnabled(proxEnabled);
		ListPreference alertDistPref = (ListPreference) getPreferenceScreen().findPreference("proxalertdist");
		alertDistPref .setEnabled(proxEnabled);
		CheckBoxPreference soundPref = (CheckBoxPreference) getPreferenceScreen().findPreference("proxysound");
		soundPref .setEnabled(proxEnabled);
		CheckBoxPreference vibratePref = (CheckBoxPreference) getPreferenceScreen().findPreference("proxvibrate");
		vibratePref .setEnabled(proxEnabled);
		onContentChanged();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the first Back event, not on auto-repeats. The event still goes to super,
		// which closes the activity as usual.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Stopping a running service first means startService always begins from a stopped
			// state.
			if (LocationService.isRunning) {
				stopService(new Intent(this,LocationService.class));
			}
			Intent service = new Intent(this,LocationService.class);
			startService(service);
			
		}
		return super.onKeyDown(keyCode, event);
	}
}
