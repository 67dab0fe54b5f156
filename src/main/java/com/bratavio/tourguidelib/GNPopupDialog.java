/*
 * Decides whether to show a promotional dialog, such as rate, podcast, donate or buy full, and
 * shows it with a "don't show again" checkbox. Per-message state lives in shared preferences:
 * "LASTOPENED_<msg>" stores the next due date and "#<msg>" stores the checkbox result. openDialog
 * first asks checkDate whether the message is due, which also advances the stored date. It then
 * builds the dialog, and every button records the checkbox before closing.
 */
package com.bratavio.tourguidelib;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GNPopupDialog {
	
	/**
	 * These ids also form the preference key suffixes, so changing one resets that message's
	 * stored state.
	 */
	public static int MSG_RATE_US = 1;
	public static int MSG_PODCAST = 2;
	public static int MSG_DONATE = 3;
	public static int MSG_BUY_FULL = 4;
	
	private static String TXT_RATE_US = "Like this app, then please rate it now";
	private static String TXT_PODCAST = "Did you know there is also a podcast series on Glen Nevis";
	private static String TXT_DONATE = "Donate to Summit Care Trust and help to protect and preserve Ben Nevis";
	private static String TXT_BUY_FULL = "Buying the full app now, all proceeds go to Summit Care Trust helping to protect and preserve Ben Nevis";
	
	/**
	 * Delay is the number of days before the first showing; frequency is the number of days
	 * between later showings.
	 */
	private static int DELAY_RATE_US = 3;
	private static int DELAY_PODCAST = 0;
	private static int DELAY_DONATE = 3;
	private static int DELAY_BUY_FULL = 1;
	
	private static int FREQ_RATE_US = 7;
	private static int FREQ_PODCAST = 7;
	private static int FREQ_DONATE = 7;
	private static int FREQ_BUY_FULL = 7;
	
	public static final String PREFS_NAME = "gnpopupdialogs";

	private SharedPreferences mSettings;
	private SharedPreferences.Editor mPrefEditor;
	private Context mContext;

	GNPopupDialog(Context c) {

		mContext = c;
		mSettings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mPrefEditor = mSettings.edit();
		
	}
	
	/**
	 * Stores "checked" or "NOT checked" under "#<dialog>"; once "checked" is stored, openDialog
	 * stops showing that message.
	 */
	private void checkStatus(CheckBox cb, int dialog) {

		String checkBoxResult = "NOT checked";
		if (cb.isChecked()) checkBoxResult = "checked";
		mPrefEditor.putString("#" + dialog,checkBoxResult);
		mPrefEditor.commit();

	}
	
	/**
	 * On the first call it stores today plus delay and returns false. Later it returns true only
	 * once the stored date has passed, and then stores today plus freq. Example: with delay 3, a
	 * first call on day 0 stores day 3, and calls are due from day 3 onward.
	 */
	private boolean checkDate(int msg, int delay, int freq) {

		boolean shouldShow = false;

		Calendar curcal = Calendar.getInstance();
		Calendar futcal = Calendar.getInstance();
		String lastread = mSettings.getString("LASTOPENED_" + msg, "0");

		SimpleDateFormat dateft = new SimpleDateFormat("yyyy-M-dd");
		// The initial "0" cannot be parsed, so futcal keeps the current time; a stored date parses
		// to midnight.
		try { futcal.setTime(dateft.parse(lastread)); } catch (ParseException e) {}

		if (lastread.contentEquals("0")) {
			// Calendar is lenient, so a day past the end of the month rolls into the next month.
			futcal.set(curcal.get(Calendar.YEAR), curcal.get(Calendar.MONTH), curcal.get(Calendar.DAY_OF_MONTH)+delay);
			mPrefEditor.putString("LASTOPENED_" + msg, new SimpleDateFormat("yyyy-M-dd").format(futcal.getTime()));
			mPrefEditor.commit();
		} else if (curcal.after(futcal)) {
			futcal.set(curcal.get(Calendar.YEAR), curcal.get(Calendar.MONTH), curcal.get(Calendar.DAY_OF_MONTH)+freq);
			mPrefEditor.putString("LASTOPENED_" + msg, new SimpleDateFormat("yyyy-M-dd").format(futcal.getTime()));
			mPrefEditor.commit();
			shouldShow = true;
		}

		return shouldShow;
		
	}

	public boolean openDialog(final int msg) {
		
		AlertDialog alert;
		boolean shown = false;

		boolean checkok = false;

		if (msg == MSG_RATE_US) checkok = checkDate(MSG_RATE_US, DELAY_RATE_US, FREQ_RATE_US);
		else if (msg == MSG_PODCAST) checkok = checkDate(MSG_PODCAST, DELAY_PODCAST, FREQ_PODCAST);
		else if (msg == MSG_DONATE) checkok = checkDate(MSG_DONATE, DELAY_DONATE, FREQ_DONATE);
		else if (msg == MSG_BUY_FULL) checkok = checkDate(MSG_BUY_FULL, DELAY_BUY_FULL, FREQ_BUY_FULL);
		
		// An unknown msg leaves checkok false and returns here.
		if (!checkok) return shown;

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View dialogLayout = inflater.inflate(R.layout.gnpopupdialog, null);
		final CheckBox dontShowAgain = (CheckBox) dialogLayout.findViewById(R.id.skip);
		
		builder.setView(dialogLayout);

		if (msg == GNPopupDialog.MSG_RATE_US) {
			builder
				.setMessage(TXT_RATE_US)
				.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						checkStatus(dontShowAgain, MSG_RATE_US);
						try {
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
						} catch (ActivityNotFoundException e) {
							Toast.makeText(mContext, "Failed to start activity!", Toast.LENGTH_LONG).show();
						}
						dialog.cancel();
					}
				});	
		} else if (msg == GNPopupDialog.MSG_PODCAST) {
			builder
				.setMessage(TXT_PODCAST)
				.setPositiveButton("More Info", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						checkStatus(dontShowAgain, MSG_PODCAST);
						mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.summitcare.example/podcasts/")));
						dialog.cancel();
					}
				});	
		} else if (msg == GNPopupDialog.MSG_DONATE) {
			builder
				.setMessage(TXT_DONATE)
				.setPositiveButton("Donate Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						checkStatus(dontShowAgain, MSG_DONATE);
						mContext.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.summitcare.example/donate/")));
						dialog.cancel();
					}
				});	
		} else if (msg == GNPopupDialog.MSG_BUY_FULL) {
			builder
				.setMessage(TXT_BUY_FULL)
				.setPositiveButton("Donate Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						checkStatus(dontShowAgain, MSG_BUY_FULL);
						mContext.startActivity(new Intent(mContext, Upgrade.class));
						dialog.cancel();
					}
				});	
		} else return shown;

		// Users can leave only through a button, so each exit records the checkbox state.
		builder
			.setCancelable(false)
			.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		checkStatus(dontShowAgain, msg);
            		dialog.cancel();
            	}
			});

		alert = builder.create();

		// A stored "checked" suppresses the dialog even though the due date was advanced.
		if(mSettings.getString("#" + msg, "NOT checked").contentEquals("NOT checked")) alert.show();

    	// true means the message was due, not that the dialog was actually displayed.
    	shown = true;

		return shown;
	
	}

}
