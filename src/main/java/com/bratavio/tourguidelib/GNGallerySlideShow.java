/*
 * Shows the images listed by the database one at a time from the app's assets, with optional HTML
 * captions, moving on by timer. onCreate reads the delay, caption, loop and font size preferences,
 * loads the image list once and posts a RunSlideShow runnable to the main-thread Handler. Each run
 * draws the slide at mSlideCount, advances the index and posts itself again. Touching the image
 * stops the runnable and closes the activity, and onDestroy removes any pending post.
 */
package com.bratavio.tourguidelib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GNGallerySlideShow extends Activity {

	/**
	 * Index of the next slide to show; loadSlide reads it, and RunSlideShow.run increments it
	 * after each draw or resets it to 0 when looping.
	 */
	private int				         mSlideCount = 0;
	/**
	 * Delay between slides in milliseconds; onCreate overwrites it from the "slidedelay"
	 * preference, which holds seconds, so "5" becomes 5000.
	 */
	private	int				         mSlideDelayMS = 5000;
    private	Boolean				     mSlideCmts = true;
    private 	Boolean		         mCLoop = false;
    private 	Handler              mHandler = new Handler();
    private 	RunSlideShow         mSlideShow;
    private	ArrayList<Database.ImageInfo>	mImagesInfo;
    private 	Context 	         mContext;
    private	ImageView			     mSlideImg;
    private	TextView			     mSlideCapt;
    private	Database			     mDB = null;

    private void loadSlide() {
        InputStream		     ins = null;
        System.gc();
        // Past the last index nothing is drawn and the current slide stays on screen.
        if (mSlideCount <= (mImagesInfo.size()-1)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With this flag the first decode only fills options with the image size and allocates
            // no bitmap.
            options.inJustDecodeBounds    = true;
            options.inPurgeable           = true;
            Bitmap slideimg = null;
            try {
                ins = mContext.getAssets().open("images/"+mImagesInfo.get(mSlideCount).filepath);
                BitmapFactory.decodeStream(ins, null, options);
                options.inJustDecodeBounds = false;
                // The bounds pass has read the stream, so it starts again from the beginning.
                ins.reset();
                slideimg = BitmapFactory.decodeStream(ins, null, options);
                ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If opening or decoding throws, slideimg stays null and the image view is cleared.
            mSlideImg.setImageBitmap(slideimg);
            if (mSlideCmts)  mSlideCapt.setText(Html.fromHtml(mImagesInfo.get(mSlideCount).caption));
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // The preference is a string of whole seconds; a non-numeric value throws
        // NumberFormatException here.
        mSlideDelayMS             = Integer.parseInt(prefs.getString("slidedelay", "5"))*1000;
        mSlideCmts                = prefs.getBoolean("slidecmts", true);
        mCLoop                    = prefs.getBoolean("slideloop", false);
        Float		mFontSize     = Float.parseFloat(prefs.getString("fontsize", "12"));

        setContentView(R.layout.gngalleryslideshow);

        mDB = new Database(this);
        mImagesInfo = mDB.getImageInfo();
        // The image list is fetched only once, so the database can be closed before the views are
        // set up.
        mDB.closeDB();
        mSlideImg			        = (ImageView) findViewById(R.id.slideimage);
        mSlideCapt			        = (TextView)  findViewById(R.id.slideimagecapt);

        mSlideImg.setOnTouchListener(new View.OnTouchListener() {  
            @Override
        	public boolean onTouch(View v, MotionEvent event) {
                // Setting kill first means a run already queued in the Handler does nothing if it
                // fires before onDestroy removes it.
                mSlideShow.finish();
        		finish();
        		return true;
        	}  
        });  

        mSlideCapt.setTextSize(mFontSize);
        if      (mSlideCmts) mSlideCapt.setVisibility(View.VISIBLE);
        else    mSlideCapt.setVisibility(View.INVISIBLE);

        mSlideShow                  = new RunSlideShow();
        mSlideImg.setKeepScreenOn(true);
        // Posting at the current uptime shows the first slide at once, without waiting a full
        // delay.
        mHandler.postAtTime(mSlideShow, SystemClock.uptimeMillis());
	}
    @Override
    public void onDestroy()
    {
        // The screen is kept on only while this activity exists, and no slide follows it.
        mSlideImg.setKeepScreenOn(false);
        mHandler.removeCallbacks(mSlideShow);
        super.onDestroy();
    }

    private class RunSlideShow implements Runnable {

        private 	boolean 	kill = false;

        /**
         * With three images, runs draw indices 0, 1 and 2; after the third draw mSlideCount
         * becomes 3, which is not below 3, so the show either restarts at 0 or stops.
         */
        public void run() {
            if (!kill) {
                loadSlide();
                if (++mSlideCount < mImagesInfo.size())
                    mHandler.postAtTime(this, SystemClock.uptimeMillis()+mSlideDelayMS);
                else
                if (mCLoop) {
                    mSlideCount = 0;
                    mHandler.postAtTime(this, SystemClock.uptimeMillis()+mSlideDelayMS);
                }
                else {
                    // Inside this class finish() resolves to RunSlideShow.finish, so the show
                    // stops and the last slide remains visible.
                    finish();
                }
            }
        }

        // Stops the slide show; does not close the activity
        private void finish() {
            kill = true;
        }
    }
}
