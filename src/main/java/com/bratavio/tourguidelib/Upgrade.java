/*
 * Runs a one-product purchase through the in-app billing service. onCreate binds the service, and
 * the connection callback fills mService once it connects. The buy button asks that service for a
 * buy intent and launches it, and the outcome returns to onActivityResult under BUY_REQUEST. Only
 * a successful result whose purchase data names SKU_FULL stores the flag and closes the screen;
 * every other outcome, exceptions included, ends in the same failure toast. onDestroy releases the
 * binding made in onCreate.
 */
package com.bratavio.tourguidelib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

/**
 * Sells the full version through in-app billing. A purchase of SKU_FULL is stored as the
 * preference of the same name, which VersionInfo.isFullVersion reads.
 */
public class Upgrade extends Activity {
	public static final String SKU_FULL = "full_version";
	private static final int BUY_REQUEST = 1001;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect. A tap on buy in
	 * either state throws inside buy(), which the catch turns into the failure toast.
	 */
	IInAppBillingService mService;

	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade);
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		((Button) findViewById(R.id.upgrade_cancelbutton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.upgrade_buybutton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buy();
			}
		});
	}

	// Asks the billing service for a buy intent and starts it; any refusal tells the user.
	private void buy() {
		try {
			// 3 is the billing API version, and "inapp" marks a one-time product rather than a
			// subscription.
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), SKU_FULL, "inapp", "");
			if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The request code lets onActivityResult tell this result apart from any other
				// activity result.
				startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_REQUEST, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
		}
		purchaseFailed();
	}

	private void purchaseFailed() {
		Toast.makeText(this, "The purchase did not go through.", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes are ignored and show no toast.
		if (requestCode != BUY_REQUEST) return;
		try {
			// A missing RESPONSE_CODE extra defaults to 1 and counts as failure. Null data,
			// missing purchase data or JSON that will not parse all throw, and the catch sends
			// them to purchaseFailed.
			if (resultCode == RESULT_OK && data.getIntExtra("RESPONSE_CODE", 1) == 0
					&& new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId").contentEquals(SKU_FULL)) {
				SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(this).edit();
				spe.putBoolean(SKU_FULL, true);
				// commit writes synchronously, so the flag is stored before the screen finishes.
				spe.commit();
				Toast.makeText(this, "Thank you! The full version is unlocked.", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		} catch (Exception e) {
		}
		purchaseFailed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConn);
	}
}
