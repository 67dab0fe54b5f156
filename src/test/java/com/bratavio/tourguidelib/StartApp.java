/*
 * Runs the app the way the launcher would: the launcher intent opens SplashScreen, and the intent
 * the splash starts next opens Dashboard. It then prints the splash texts, the Dashboard texts and
 * each grid label numbered from 1. It asserts nothing and only writes to standard output.
 */
package com.bratavio.tourguidelib;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app as the launcher does, lets the splash screen build the database and
 * run its three seconds, then prints what the Dashboard shows. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Android.bootFresh(true);
		Intent launcher = Android.launcherIntent();
		SplashScreen splash = Android.launch(SplashScreen.class, launcher);
		// The splash's next intent is passed on to Dashboard unchanged, so Dashboard receives the
		// same extras it would get after the splash.
		Intent next = Android.nextStarted();
		System.out.println("Splash: " + ((TextView) splash.findViewById(R.id.splashtext1)).getText() + " / "
				+ ((TextView) splash.findViewById(R.id.splashtext2)).getText() + " -> " + next.getComponent().getShortClassName());
		Dashboard dashboard = Android.launch(Dashboard.class, next);
		Android.startServices();
		System.out.println("Dashboard: " + ((TextView) dashboard.findViewById(R.id.dashtext1)).getText() + " / "
				+ ((TextView) dashboard.findViewById(R.id.dashtext2)).getText());
		GridView grid = (GridView) dashboard.findViewById(R.id.dashboard_gridview);
		// Each cell is built with a null convertView, so every label comes from a freshly inflated
		// view.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView label = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.dashitemtxt);
			System.out.println("  [" + (i + 1) + "] " + label.getText());
		}
	}
}
