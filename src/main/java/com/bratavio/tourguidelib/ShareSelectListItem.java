/*
 * A list row view that remembers what a share row stands for: Share's adapter stores a type tag
 * and an intent aimed at one package, and the click handler reads both back.
 */
package com.bratavio.tourguidelib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ShareSelectListItem extends LinearLayout {
	String mItemType;
	Intent mIntent = null;

	
	public ShareSelectListItem(Context context, AttributeSet attrs) {
		 super(context,attrs);
	}

	/* Sets the Intent to be executed on a click */ 
	boolean setItemIntent(Context context, ResolveInfo resInfo, Intent intent)
	{
		// With no package name this returns false and keeps whatever intent it held before.
		String pn = resInfo.activityInfo.applicationInfo.packageName;
		if (pn == null) {
			return false;
		}
		mIntent = new Intent();
		// Setting the package first restricts the launch to that one app. fillIn then copies the
		// action and the data/type from the template.
		mIntent.setPackage(pn);
		mIntent.fillIn(intent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
		// setFlags replaces all flags, so the app opens in a new task that is reset if needed.
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return true;
	}

	/* Gets the Intent to be executed on a click */ 
	Intent getItemIntent()
	{
		return mIntent;
	}

	
	/* Sets the type of item */
	void setItemType(String itemtype)
	{
		mItemType = itemtype;
	}
	/* Gets the type of item */
	String getItemType()
	{
		return mItemType;
	}

}
