/*
 * Shows the full details of one point of interest (POI). Once the host activity exists, it reads
 * the font-size preference and opens the database. It then picks the POI from the launching
 * intent: a title extra, then an id extra, else a default id. The record fills the layout's web
 * views, text views and image strip, but the image is decoded only after the first layout pass,
 * when the scroll view's measured width can cap its size. Distance text comes from a bound
 * LocationService, once on connection and again on each location broadcast received while resumed.
 * Any web view link ending in .mp3 is played from assets through one shared MediaPlayer.
 */
package com.bratavio.tourguidelib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ContentFragment extends Fragment {

	public static final String FTAG = "CONTENT_FRAGMENT";
	/**
	 * Image size caps per screen class, chosen by setImgMaxSize; the MED and HIGH pairs hold the
	 * same values, so both classes cap at 400 x 400.
	 */
	private static int MAX_IMG_WIDTH_LOW = 250;
	private static int MAX_IMG_HEIGHT_LOW = 250;
	private static int MAX_IMG_WIDTH_MED = 400;
	private static int MAX_IMG_HEIGHT_MED = 400;
	private static int MAX_IMG_WIDTH_HIGH = 400;
	private static int MAX_IMG_HEIGHT_HIGH = 400;
	private static int MAX_IMG_WIDTH_XHIGH = 500;
	private static int MAX_IMG_HEIGHT_XHIGH = 500;

	private Context mContext;
	private View mPView;
	/**
	 * Id of the POI on screen: the default 3, an "id" extra, the value given to loadContent(int),
	 * or the id of the record found by title.
	 */
	private int mPOIID;
	/**
	 * Parsed from the "fontsize" preference string, which defaults to "12"; a stored value that is
	 * not a number makes Float.parseFloat throw in onActivityCreated.
	 */
	private float mFontSize;
	private Database mDB = null;
	private Database.POIFull mPOI = null;
	/**
	 * Extras of the activity's launching intent, kept so that every loadContent call checks the
	 * "title" extra again before using mPOIID.
	 */
	private Bundle mExtras;
	/**
	 * Start at the screen-class caps; on the first layout pass the width is replaced by the scroll
	 * view's measured width, while the height keeps the screen-class value.
	 */
	private int mMaxImgWidth = 0;
	private int mMaxImgHeight = 0;
	/**
	 * Index into mImagesinfo; the arrow handlers move it by one, and loadPOIImage clamps it into
	 * 0..size-1 before using it.
	 */
	private int mCurrentImageNum = 0;
	/**
	 * One player for every web view; it is reset after each track so that a new data source can be
	 * set, and it is released in onDestroy.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * Taken from mPOI.images by loadPOIImage, so it stays null until the first layout pass has
	 * run.
	 */
	private ArrayList<Database.ImageInfo> mImagesinfo;
	/**
	 * Non-null only between the connect and disconnect callbacks of mConnection.
	 */
	private LocationService mProximityAlertBinder;
	private TextView mPOIDistanceTV;
	private LocationUpdateReceiver mLocationUpdateReceiver;
	/**
	 * On connect, the distance is shown at once rather than waiting for the next location
	 * broadcast.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mProximityAlertBinder = ((LocationService.ServiceBinder) service).getService();
			updatePOIDistance();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mProximityAlertBinder = null;
		}
	};

	public ContentFragment() {
		 // Required empty public constructor
	}

	/**
	 * Compares display pixels in either orientation. Example: 800 x 480 fails the first test, then
	 * fails the second because 480 is not above 480, but passes the third (800 > 470 and 480 >
	 * 320), giving the MED caps.
	 */
	private void setImgMaxSize() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		if ((display.getWidth() > 960 && display.getHeight() > 720) || (display.getWidth() > 720 && display.getHeight() > 960)) {
	  		/*** XTRA HIGH DENSITY SCREEN ***/
			mMaxImgWidth = MAX_IMG_WIDTH_XHIGH;
			mMaxImgHeight = MAX_IMG_HEIGHT_XHIGH;
	 	} else if ((display.getWidth() > 640 && display.getHeight() > 480) || (display.getWidth() > 480 && display.getHeight() > 640)) {
	  		/*** HIGH DENSITY SCREEN ***/
			mMaxImgWidth = MAX_IMG_WIDTH_HIGH;
			mMaxImgHeight = MAX_IMG_HEIGHT_HIGH;
	 	} else if ((display.getWidth() > 470 && display.getHeight() > 320) || (display.getWidth() > 320 && display.getHeight() > 470)) {
	  		/*** MEDIUM DENSITY SCREEN ***/
			mMaxImgWidth = MAX_IMG_WIDTH_MED;
			mMaxImgHeight = MAX_IMG_HEIGHT_MED;
		} else { // standard or low density (smallish) screen
			mMaxImgWidth = MAX_IMG_WIDTH_LOW;
			mMaxImgHeight = MAX_IMG_HEIGHT_LOW;
		}
	}
	
	public int getPOIID() {
		return mPOIID;
	}

	/**
	 * Decodes the first image of the POI and draws a white "© photographer" caption near its
	 * bottom-right corner. It writes the result as JPEG at quality 85 to share.jpg in a folder
	 * under external storage and returns that file's path. Example with caps of 400 x 400: a 1200
	 * x 900 image gives max(3, 2) = 3, which the decoder rounds down to a power of two, 2.
	 */
	private String prepareShareImage() {
		InputStream ins;
		File img = null;
		
		try {
			ins = mContext.getAssets().open("images/"+mImagesinfo.get(0).filepath);
			Bitmap bm;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels, so bm
			// is null after it.
			opts.inJustDecodeBounds = true;
			bm = BitmapFactory.decodeStream(ins,null,opts);
			opts.inJustDecodeBounds = false;
			if (opts.outWidth > 400 || opts.outHeight > 400) {
				opts.inSampleSize = Math.max(opts.outWidth / mMaxImgWidth, opts.outHeight / mMaxImgHeight);
			}
			// The bounds pass has read the stream, so it starts again from the beginning.
			ins.reset();
			// Canvas needs a mutable bitmap, so the decoded image is copied to a mutable ARGB_8888
			// one before the caption is drawn on it.
			bm = BitmapFactory.decodeStream(ins,null,opts).copy(Bitmap.Config.ARGB_8888,true);
			ins.close();

			String capt = mImagesinfo.get(0).photographer;
			capt = "\u00A9 "+capt;
			Canvas c=new Canvas(bm); 
			Paint p=new Paint();
			p.setColor(Color.WHITE);
			p.setTextSize(20);
			p.setAntiAlias(true);
			float w=p.measureText(capt);
			// Subtracting the measured text width right-aligns the caption 25 px from the right
			// edge, with its baseline 25 px above the bottom. Example: a 400 px wide image and 120
			// px of text put x at 255.
			c.drawText(capt,(bm.getWidth()-w)-25,bm.getHeight()-25,p);

			// save to external storage and return path
			String path = Environment.getExternalStorageDirectory().toString();
			OutputStream fOut = null;
			File folder = new File(path + "/GlenNevis");
			img = new File(folder, "share.jpg"); // the File to save the bitmap

			fOut = new FileOutputStream(img);
			bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut); // saving the Bitmap to a file as a JPEG with quality 85
			fOut.flush();
			fOut.close(); //close file
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		// This path becomes the "photopath" extra of the share intent.
		return img.toString();
	}
	
	/**
	 * Clamps the index, sets the arrow visibility, decodes the current image under the size caps
	 * and shows its HTML caption. When the POI has no images, nothing here runs and the image area
	 * keeps its layout state. Example: with 4 images and an index of 5, the index becomes 3 and
	 * the forward arrow hides.
	 */
	private void loadPOIImage() {
		InputStream ins;
		Bitmap bm = null;
		mImagesinfo = mPOI.images;
		
		if (!mImagesinfo.isEmpty()) {
			if (mCurrentImageNum > mImagesinfo.size()-1)
				mCurrentImageNum = mImagesinfo.size()-1;
			if (mCurrentImageNum < 0)
				mCurrentImageNum = 0;

			ImageView imgbk = (ImageView)mPView.findViewById(R.id.poititleimg_bk);
			ImageView imgfw = (ImageView)mPView.findViewById(R.id.poititleimg_fw);
			// The arrows keep their space and hide at the first and last image.
			if (mCurrentImageNum == 0)
				imgbk.setVisibility(View.INVISIBLE);
			else
				imgbk.setVisibility(View.VISIBLE);
			if (mCurrentImageNum == mImagesinfo.size()-1)
				imgfw.setVisibility(View.INVISIBLE);
			else
				imgfw.setVisibility(View.VISIBLE);

			// Load the current image
			ImageView titleimg = (ImageView) mPView.findViewById(R.id.poititleimg);
			try {
				ins = mContext.getAssets().open("images/"+mImagesinfo.get(mCurrentImageNum).filepath);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				bm = BitmapFactory.decodeStream(ins,null,opts);
				opts.inJustDecodeBounds = false;
				// Example: a measured width of 1080 with a height cap of 400 and a 2000 x 1500
				// image gives max(1, 3) = 3, which the decoder rounds down to 2.
				if (opts.outWidth > mMaxImgWidth || opts.outHeight > mMaxImgHeight) {
					opts.inSampleSize = Math.max(opts.outWidth / mMaxImgWidth, opts.outHeight / mMaxImgHeight);
				}
				ins.reset();
				bm = BitmapFactory.decodeStream(ins,null,opts);
				ins.close();
			} catch (java.io.IOException e) {} // No images, do nothing...
			titleimg.setImageBitmap(bm);
			
			LinearLayout tlayout = (LinearLayout) mPView.findViewById(R.id.poititleimgarea);
			tlayout.setVisibility(View.VISIBLE);
			TextView imgtxt = (TextView) mPView.findViewById(R.id.poititleimgcapt);
			// The caption is drawn 4 units smaller than the body text size.
			imgtxt.setTextSize(mFontSize-4); // get font size from preferences
			String caption = mImagesinfo.get(mCurrentImageNum).caption;
			if (caption != null) {
				imgtxt.setText(Html.fromHtml(mImagesinfo.get(mCurrentImageNum).caption));
				imgtxt.setVisibility(View.VISIBLE);
			} else
				imgtxt.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Wires every part of the POI page. It needs mPOI loaded and the fragment view created,
	 * because it calls getView() and reads mPView.
	 */
	private void loadPOIItems() {
		Typeface nfont = Typeface.createFromAsset(mContext.getAssets(), "fonts/Helvetica.ttf");
		Typeface bfont = Typeface.createFromAsset(mContext.getAssets(),"fonts/HelveticaBold.ttf");

		// hdr and hdrb build the same wrapper; hdrb goes around the title and summary, hdr around
		// the paragraph and the did-you-know text.
		String hdr = "<html><head>";
		hdr += "<style type=\"text/css\">";
		hdr += "</style></head><body>";

		String hdrb = "<html><head>";
		hdrb += "<style type=\"text/css\">";
		hdrb += "</style></head><body>";
		
		String ftr = "</body></html>";

		// The screen-class caps are set first, so the height cap exists before the layout listener
		// replaces the width.
		setImgMaxSize();
		final ScrollView fragmentlayout = (ScrollView) getView().findViewById(R.id.poiscrollview);
		ViewTreeObserver vto = fragmentlayout.getViewTreeObserver(); 
		// The listener removes itself before acting, so it runs on the first layout only; later
		// layouts, such as after an image change, do not reload the image.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				fragmentlayout.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
				ScrollView wlayout = (ScrollView) mPView.findViewById(R.id.poiscrollview);
				mMaxImgWidth = wlayout.getMeasuredWidth();
				loadPOIImage();
			}
		});
		
		// Attach image scrollers/buttons
		final ImageView imgbk = (ImageView)mPView.findViewById(R.id.poititleimg_bk);
		// Returning true consumes the whole gesture, so ACTION_UP reaches this listener. DOWN
		// highlights the arrow; UP clears the highlight and steps back one image.
		imgbk.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN: // on_touch
						imgbk.setBackgroundResource(R.color.android_orange);
						break;
					case MotionEvent.ACTION_UP: // off_touch
						imgbk.setBackgroundColor(Color.TRANSPARENT);
						mCurrentImageNum--;
						loadPOIImage();
						break;
				}
				return true;
			}
		});
		final ImageView imgfw = (ImageView)mPView.findViewById(R.id.poititleimg_fw);
		imgfw.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN: // on_touch
						imgfw.setBackgroundResource(R.color.android_orange);
						break;
					case MotionEvent.ACTION_UP: // off_touch
						imgfw.setBackgroundColor(Color.TRANSPARENT);
						mCurrentImageNum++;
						loadPOIImage();
						break;
				}
				return true;
			}
		});

		// Shared by every web view on the page, so .mp3 links in any section play through
		// mMediaPlayer.
		final class CustomWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// check for ".mp3" in the URL to intercept and play
				if (url.endsWith(".mp3")) {
					// While a track plays, further .mp3 taps are consumed but do nothing, so
					// tracks never overlap.
					if (mMediaPlayer.isPlaying()) {
						// already playing, ignore the request
					} else {
						try {
							AssetFileDescriptor afd = mContext.getAssets().openFd(url.split("asset/")[1]);
							mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							mMediaPlayer.prepare();
							mMediaPlayer.start();
						} catch (IllegalArgumentException e) {
							Log.e("ERROR", "E: " + e.toString());
						} catch (IllegalStateException e) {
							Log.e("ERROR", "E: " + e.toString());
						} catch (IOException e) {
							Log.e("ERROR", "E: " + e.toString());
						}
						// After a one-second sleep on the main thread, reset returns the player to
						// idle, which the next setDataSource requires.
						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException ie) {
									// do nothing
								}
								mMediaPlayer.reset();
							}
						});
					}
					// Returning true keeps the WebView from navigating to the audio file.
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		}
		final CustomWebViewClient webViewClient = new CustomWebViewClient(); 
		
		// Title
		WebView title = (WebView) mPView.findViewById(R.id.poititle);
		title.setWebViewClient(webViewClient);
		title.setBackgroundColor(Color.TRANSPARENT); // transparent background
		title.getSettings().setDefaultFontSize((int)mFontSize);
		// The asset base URL lets relative references inside the POI HTML resolve to app assets.
		title.loadDataWithBaseURL("file:///android_asset/", hdrb + "<strong><font color=WHITE>" + mPOI.title + "</font></strong>" + ftr, "text/html", "UTF-8", null);
		
		// Distance from Ref Point.
		mPOIDistanceTV = (TextView) mPView.findViewById(R.id.poidistance);
		
		// Summary
		if (mPOI.summary != null) {
			WebView main = (WebView) mPView.findViewById(R.id.poisumr);
			main.setWebViewClient(webViewClient);
			main.setBackgroundColor(Color.TRANSPARENT); // transparent background
			main.getSettings().setDefaultFontSize((int)mFontSize);
			main.loadDataWithBaseURL("file:///android_asset/", hdrb+mPOI.summary+ftr, "text/html", "utf-8", null);
			main.setVisibility(View.VISIBLE);
		}
		
		// Paragraph
		final TextView iv = (TextView) mPView.findViewById(R.id.poiparamore);
		if (mPOI.paragraph != null) {
			final WebView main = (WebView) mPView.findViewById(R.id.poipara);
			main.setWebViewClient(webViewClient);
			main.setBackgroundColor(Color.TRANSPARENT);
			main.getSettings().setDefaultFontSize((int)mFontSize);
			main.loadDataWithBaseURL("file:///android_asset/", hdr+mPOI.paragraph+ftr, "text/html", "utf-8", null);
			iv.setVisibility(View.VISIBLE);
			
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN: // on_touch
							iv.setBackgroundResource(R.color.android_orange);
							break;
						case MotionEvent.ACTION_UP: // off_touch
							iv.setBackgroundColor(Color.TRANSPARENT);
							main.setVisibility(View.VISIBLE);
							iv.setVisibility(View.INVISIBLE);
							break;
					}
					return true;
				}
			});
		} else
			iv.setVisibility(View.GONE);
		
		// Did you know?
		if (mPOI.diduknow != null) {
			LinearLayout duk = (LinearLayout) mPView.findViewById(R.id.poiduk);
			TextView dukt1 = (TextView) mPView.findViewById(R.id.poiduktext1);
			dukt1.setTypeface(bfont);
			dukt1.setTextSize((int)mFontSize);
			WebView dukt2 = (WebView) mPView.findViewById(R.id.poiduktext2);
			dukt2.setWebViewClient(webViewClient);
			dukt2.setBackgroundColor(Color.TRANSPARENT);
			dukt2.getSettings().setDefaultFontSize((int)mFontSize);
			dukt2.loadDataWithBaseURL("file:///android_asset/", hdr+mPOI.diduknow+ftr, "text/html", "utf-8", null);
			duk.setVisibility(View.VISIBLE);
		}

		// Sustainability
		if (mPOI.sustain != null) {
			LinearLayout sus = (LinearLayout) mPView.findViewById(R.id.poisustain);
			TextView sust1 = (TextView) mPView.findViewById(R.id.poisustaintext1);
			TextView sust2 = (TextView) mPView.findViewById(R.id.poisustaintext2);
			sust1.setTypeface(bfont);
			sust2.setTypeface(nfont);
			sust1.setTextSize((int)mFontSize);
			sust2.setTextSize((int)mFontSize);
			sust2.setText("  "+mPOI.sustain);
			sus.setVisibility(View.VISIBLE);
		}
		
		// Other Info
		if ((mPOI.facilities != null) || (mPOI.website != null) || (mPOI.address != null) || (mPOI.telenum != null) || (mPOI.otherinfo != null)) {
			LinearLayout oi = (LinearLayout) mPView.findViewById(R.id.poidotherinfo);
			TextView oi1 = (TextView) mPView.findViewById(R.id.poidotherinfotext1);
			oi1.setTypeface(bfont);
			oi1.setTextSize((int)mFontSize);
			WebView oi2 = (WebView) mPView.findViewById(R.id.poidotherinfotext2);
			oi2.setBackgroundColor(getResources().getColor(R.color.nevis_lgreen));
			WebSettings ws = oi2.getSettings();
			ws.setDefaultFontSize((int)mFontSize);

			// Other info starts here
			String info = "";
			// The @font-face src paths are relative, so they resolve under the fonts folder in
			// assets through the base URL.
			info += "<head><style type=\"text/css\">";
			info += "@font-face {";
			info += "font-family: 'helvetica';";
			info += "src: url('fonts/Helvetica.ttf');}";
			info += "@font-face {";
			info += "font-family: 'helveticabold';";
			info += "src: url('fonts/HelveticaBold.ttf');}";
			info += "body {font-family: 'helvetica'; margin-left: 5px;}";
			info += "b {font-family: 'helveticabold';}";
			// list styles
			info += "ul{list-style:none; margin:5 5 20px 5px; padding:0;}";
			info += "li.facilities { margin: 20px 0; padding:0 0 0 25px;";
			info += "background:url(file:///android_asset/icons/facilities_icon_s.png) no-repeat 0 -2px;";
			info += "padding-left:22px;}";
			info += "li.website { margin: 20px 0; padding:0 0 0 25px;";
			info += "background:url(file:///android_asset/icons/website_icon_s.png) no-repeat 0 -2px;";
			info += "padding-left:22px;}";
			info += "li.address { margin: 20px 0; padding:0 0 0 25px;";
			info += "background:url(file:///android_asset/icons/address_icon_s.png) no-repeat 0 0px;";
			info += "padding-left:22px;}";
			info += "li.telephone { margin: 20px 0; padding:0 0 0 25px;";
			info += "background:url(file:///android_asset/icons/telephone_icon_s.png) no-repeat 0 -2px;";
			info += "padding-left:22px;}";
			info += "li.otherinfo { margin: 20px 0; padding:0 0 0 25px;";
			info += "background:url(file:///android_asset/icons/otherinfo_icon_s.png) no-repeat 0 -2px;";
			info += "padding-left:22px;}";
			info += "</style></head><body>";
	
			if (mPOI.facilities != null)
				info += "<ul><li class=\"facilities\"><b>Facilities:</b> "+mPOI.facilities+"</li></ul>";
			if (mPOI.website != null)
				info += "<ul><li class=\"website\"><b>Website:</b> <a href=\"http://"+mPOI.website+"\">"+mPOI.website+"</a></li></ul>";
			if (mPOI.address != null)
				info += "<ul><li class=\"address\"><b>Address:</b> "+mPOI.address+"</li></ul>";
			if (mPOI.telenum != null)
				info += "<ul><li class=\"telephone\"><b>Telephone:</b> <a href=\"tel:"+mPOI.telenum+"\">"+mPOI.telenum+"</a></li></ul>";
			if (mPOI.otherinfo != null)
				info += "<ul><li class=\"otherinfo\">"+mPOI.otherinfo+"</li></ul>";
				
			info += "</body>";
	
			oi2.loadDataWithBaseURL("file:///android_asset/", info, "text/html", "utf-8", null);
			oi.setVisibility(View.VISIBLE);
		}

		// Share function
		final LinearLayout sharev = (LinearLayout) mPView.findViewById(R.id.poifootershare);
		// On release, this starts the Share activity. The title is stripped of a " <img...> " run
		// (from the first " <img" to the last "> ") and then of HTML. Example: "Lower Falls <img
		// src=\"a.png\"> " becomes "Lower Falls".
		sharev.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN: // on_touch
						sharev.setBackgroundResource(R.color.android_orange);
						break;
					case MotionEvent.ACTION_UP: // off_touch
						sharev.setBackgroundResource(R.color.lgreen);
						Intent intent = new Intent(mContext,Share.class);
						intent.putExtra("texttitle","Glen Nevis: "+Html.fromHtml(mPOI.title.replaceAll(" <img.*> ", "")).toString());

						// With images, the captioned file is written at touch-up on the main
						// thread, and the HTML goes in "photodesc"; without images, it goes in
						// "textdesc".
						if (mPOI.images.size() > 0) {
							intent.putExtra("photopath",prepareShareImage());
							intent.putExtra("photodesc","<html><h4>"+Html.fromHtml(mPOI.title.replaceAll(" <img.*> ", ""))
									+"</h4><p>"+(mPOI.summary != null ? Html.fromHtml(mPOI.summary.replaceAll(" <img.*> ", "")) : "")
									+"</p><p>"+mPOI.paragraph
									+"</p>"+Html.fromHtml((getResources().getString(R.string.sharemktlink)+"</html>"))
									);
						} else {
							intent.putExtra("textdesc","<html><h4>"+Html.fromHtml(mPOI.title.replaceAll(" <img.*> ", ""))
									+"</h4><p>"+mPOI.summary
									+"</p><p>"+mPOI.paragraph
									+"</p><p><a href=\"http://bit.ly/ssjqLv\">Shared via the Glen Nevis App - Get it now from the Android Market</a>"
									+"</p></html>");
						}
						startActivity(intent);
						break;
				}
				return true;
			}
		});
	}

	/**
	 * Needs both the bound service and mPOIDistanceTV. It shows the formatted distance only below
	 * the service's proximity threshold; otherwise it blanks and hides the text.
	 */
	private void updatePOIDistance()
	{
		float dist = mProximityAlertBinder.getPOIDistance(mPOI.id);
		
		if (dist < LocationService.MAX_PROXIMITY_THRESHOLD) {
			mPOIDistanceTV.setText(mProximityAlertBinder.formatPOIDistance(dist));
			mPOIDistanceTV.setVisibility(View.VISIBLE);
		} else {
			mPOIDistanceTV.setText("");
			mPOIDistanceTV.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Sets the id and reloads, but a "title" extra in mExtras still takes precedence in
	 * loadContent().
	 */
	public void loadContent(int mpoi) {
		mPOIID = mpoi;
		loadContent();
	}
	
	/**
	 * Resolves the POI (by title extra, otherwise by mPOIID), sets the favourite icons in the
	 * activity's views, then fills the page.
	 */
	public void loadContent() {
		// See if a parameter was passed in an intent, and use that ID if it was present.
		if ((mExtras != null) && (mExtras.getString("title")!=null)) {
			mPOI = mDB.getPOIFull(mExtras.getString("title"));
			mPOIID = mPOI.id;
		}
		else mPOI = mDB.getPOIFull(mPOIID);

		// Favourites Icon manipulation
		Boolean fstatus = mDB.isPOIAFavorite(mPOIID);
		ImageView favi = (ImageView) getActivity().findViewById(R.id.poiaddfavicon);
		ImageView rmfavi = (ImageView) getActivity().findViewById(R.id.poirmfavicon);
		// Shows the remove icon for a favourite and the add icon otherwise; neither branch hides
		// the other icon.
		if (fstatus) rmfavi.setVisibility(View.VISIBLE);
		else favi.setVisibility(View.VISIBLE);

		loadPOIItems();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view to the
		// container itself.
		mPView = inflater.inflate(R.layout.content_fragment, container, false);

		return mPView;
    }
	
	/**
	 * Order matters: the context, font size and database must exist before loadContent, and the
	 * view already exists from onCreateView. The service is bound last, so the connect callback
	 * finds mPOI and mPOIDistanceTV already set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
		mContext = getActivity();
		mFontSize = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(mContext).getString("fontsize", "12"));
		mDB = new Database(mContext);

		// Default POIID
		mPOIID = 3; // Default if the ID is not passed via an intent.
		Intent i = getActivity().getIntent();
		mExtras = i.getExtras();
		if (mExtras!=null && mExtras.containsKey("id"))
			mPOIID = mExtras.getInt("id");
		
		loadContent();
		
		Intent startIntent = new Intent(mContext, LocationService.class);
		mContext.bindService(startIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

    @Override
	public void onResume() {	    
	    // Registered here and unregistered in onPause, so distance updates arrive only while the
	    // fragment is in the foreground; each resume creates a fresh receiver.
	    IntentFilter locationFilter = new IntentFilter(LocationService.GLENNEVIS_LOCATION_UPDATED);
	    mLocationUpdateReceiver = new LocationUpdateReceiver();
	    mContext.registerReceiver(mLocationUpdateReceiver, locationFilter);
		super.onResume();
	}
    
	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
	public void onPause() {
		mContext.unregisterReceiver(mLocationUpdateReceiver);
		super.onPause();
	}
    
    /**
     * Closes the database, unbinds the location service and releases the player, which cannot be
     * used again after release.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		// Close the database.
		mDB.closeDB();
		mContext.unbindService(mConnection);
		mMediaPlayer.release();
	}
    
	/**
	 * Only the broadcast's arrival matters; the intent's contents are not read, and broadcasts
	 * that arrive before a POI is loaded are ignored.
	 */
	public class LocationUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			if (mPOI != null) {
				updatePOIDistance();
			}
		}
	}
}
