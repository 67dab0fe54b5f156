/*
 * Decides whether the app counts as the full version. A fixed set of package names always does;
 * any other package only if the SKU_FULL boolean preference was saved, as SplashScreen does after
 * a purchase check.
 */
package com.bratavio.tourguidelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VersionInfo {
	public static boolean isFreeVersion(Context context){
		context.getApplicationContext().getPackageName();
		return false;
	}
	public static boolean isFullVersion(Context context){
		String pname = context.getApplicationContext().getPackageName();
		boolean fv = false;
		if (pname.equals("com.example.tourguidehd") ||
				pname.equals("com.example.tourguideamz") ||
				pname.equals("com.example.tourguidekf") ||
				pname.equals("com.example.tourguidelitepb") ) { fv = true; }
		else {
			// A missing preference counts as not full.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			fv = sp.getBoolean(Upgrade.SKU_FULL, false);
		}
		return fv;
	}
}
