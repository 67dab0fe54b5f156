/*
 * Shows a splash screen in custom fonts, creates the database once on a background thread, and
 * after about three seconds opens Dashboard. For one package name it also binds the in-app billing
 * service. That connection saves ownership of Upgrade.SKU_FULL as a boolean preference under the
 * SKU string, and opens Dashboard at once if disablesplash is set.
 */
package com.bratavio.tourguidelib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class SplashScreen extends Activity {
	private SharedPreferences mPrefs;
	IInAppBillingService mService;
	Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		mContext = this;
		// Preferences
		mPrefs  = PreferenceManager.getDefaultSharedPreferences(this);
		if (getPackageName().toString().contentEquals("com.example.tourguide")) {
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE); }
		TextView titleText = (TextView)findViewById(R.id.splashtext1);
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/HelveticaBold.ttf");
		titleText.setTypeface(font);
		TextView subtitleText = (TextView)findViewById(R.id.splashtext2);
		font = Typeface.createFromAsset(getAssets(), "fonts/HelveticaThin.ttf");
		subtitleText.setTypeface(font);
		Thread welcomeThread = new Thread() {
			int wait = 0;
			@Override
			public void run() {
				try {
					super.run();
					// A Database is created and closed on this worker thread, before the wait
					// begins.
					Database mDB = new Database(mContext);
					mDB.closeDB();
					// Thirty sleeps of 100 ms give a 3000 ms splash.
					while (wait < 3000) {
						sleep(100);
						wait += 100;
					}
				} catch (Exception e) {
					System.out.println("EXc=" + e);
				} finally {
					// Placed in finally so Dashboard opens even if the database setup or a sleep
					// throws.
					startActivity(new Intent(SplashScreen.this, Dashboard.class));
					finish();
				}
			}
		};
		welcomeThread.start();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinding uses the same package check as the bind in onCreate.
		if (getPackageName().toString().contentEquals("com.example.tourguide")) {
			if (mServiceConn != null) { unbindService(mServiceConn); } }
	}
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			try {
				// Billing API version 3, item type "inapp", null continuation token, which fetches
				// the first page of owned items.
				Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				// A response of 0 means the purchase list is valid. Other codes leave the stored
				// flag unchanged.
				if (response == 0) {
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					for (int i = 0; i < ownedSkus.size(); ++i) {
						String sku = ownedSkus.get(i);
						if (sku.contentEquals(Upgrade.SKU_FULL)) {
							SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
							spe.putBoolean(Upgrade.SKU_FULL, true);
							spe.commit();
						};
					}
				}
		    } catch (Exception e) {
		    	Toast.makeText(mContext, "Failed to check license!", Toast.LENGTH_LONG).show();
		    }
			// disablesplash is only read here, so skipping the splash works only once the billing
			// service has connected.
			Boolean disablesplash = new Boolean(mPrefs.getBoolean("disablesplash", false));
			if (disablesplash) {
				startActivity(new Intent(SplashScreen.this, Dashboard.class));
				finish();
			}
		}
	};
}
