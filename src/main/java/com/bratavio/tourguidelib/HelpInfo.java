package com.bratavio.tourguidelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HelpInfo {

	/**
	 * Writes today's date plus days as yyyy-M-dd. Calendar normalises an overflowing day, so Jan
	 * 20 plus 30 is stored as 2nd month, day 19. Write errors are only logged.
	 */
	public static void writeCurrDateToFile(String filename, int days ) { 
        Calendar curcal = Calendar.getInstance(); 
        Calendar futcal = Calendar.getInstance();
        futcal.set(curcal.get(Calendar.YEAR), curcal.get(Calendar.MONTH), curcal.get(Calendar.DAY_OF_MONTH) + days );
        
        /* Write the date to a file. */
        FileWriter fstream;
        try {
			fstream = new FileWriter(filename);
	        BufferedWriter out = new BufferedWriter(fstream);
	
	        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-M-dd");
	        try {
	        	out.write(dateformat.format(futcal.getTime()));
	        } finally {
	        	out.close();
	        }
        } catch (IOException e) {
        	Log.e("ERROR","ERROR: " + e);
        }
	} 

	/**
	 * Shows a help dialog at most once per 30-day window. The message text is part of the hidden
	 * file name, so each distinct message keeps its own next-show date.
	 */
	public static void simpleDialogMessage(Context ctx, String message) {
        /* Read the past date from a file to see when help messages can be displayed. */
        String filename = Environment.getExternalStorageDirectory()+"/GlenNevis/.settings/." + message; 
        File filelastmsg = new File(filename);
        if (filelastmsg.exists()) {
	        try {
	                FileReader input = new FileReader(filelastmsg);
               
	                BufferedReader in = new BufferedReader(input);
	                String lastdate = null;
	                try {
						lastdate = in.readLine();
					} catch (IOException e) { }
	                try {
						in.close();
					} catch (IOException e) { }
                
	                /* A marker with no date in it is treated as one that cannot be parsed. */
	                if (lastdate == null) return;

	                /* Reconstruct calendar date on which help screen could be displayed next time. */
	                Calendar readcal = Calendar.getInstance();          
	                SimpleDateFormat dateft = new SimpleDateFormat("yyyy-M-dd");    
	                try {
						readcal.setTime(dateft.parse(lastdate));
					} catch (ParseException e) { return; }
                
					/* Get the current date. */
	                Calendar curcal = Calendar.getInstance(); 
                
	                /* Check if the current date is after the last query done date to see if next help can be displayed. */
	                if (!curcal.after(readcal)) return;
	                writeCurrDateToFile(filename, 30);
                
	        } catch (FileNotFoundException e) {
	        } catch (android.net.ParseException e) { }
        } else writeCurrDateToFile(filename, 30);
        AlertDialog.Builder confirmDialogue = new AlertDialog.Builder(ctx);
        confirmDialogue.setTitle("Help");
        confirmDialogue.setMessage(message);
        confirmDialogue.setCancelable(true);
        confirmDialogue.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        	}
        });
        confirmDialogue.show();  
	}
}
