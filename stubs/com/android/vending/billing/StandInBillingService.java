/*
 * Stand-in for the store's in-app billing service (a host service, not rebuilt). It answers
 * unpaid: it owns nothing and refuses every buy, until a test's own call to sell(sku) puts an
 * item on sale. A buy of an item on sale is then owned, and the buy intent it hands out carries
 * the answer the store's purchase screen returns (RESPONSE_CODE and INAPP_PURCHASE_DATA).
 * The app never creates it: whoever plays Android hands its binder to bindService.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private final Context context;
	private final ArrayList<String> onSale = new ArrayList<String>();
	private final ArrayList<String> owned = new ArrayList<String>();

	public StandInBillingService(Context context) {
		this.context = context;
	}

	public void sell(String sku) {
		onSale.add(sku);
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		// Only product IDs come back; the store also returns purchase data, signatures and a
		// continuation token.
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		if (!onSale.contains(sku)) {
			b.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return b;
		}
		// The item becomes owned as soon as the intent is made, not when the purchase screen
		// finishes.
		owned.add(sku);
		Intent answer = new Intent();
		answer.putExtra("RESPONSE_CODE", RESULT_OK);
		try {
			answer.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("packageName", packageName)
					.put("productId", sku).put("developerPayload", developerPayload).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, answer, 0));
		return b;
	}
}
