/*
 * Shows one image full screen with its caption, chosen by the photo id and gallery type passed in
 * the intent. It reads the row from the database, closes the database right away, decodes the file
 * from the sdcard path or from assets under images/, and closes itself when the image is touched.
 */
package com.bratavio.tourguidelib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class GNGalleryFullScreen extends Activity
{
	
	private int mPhotoID;
	private boolean mSlideCmts;
	private Context mContext;
	private ImageView mSlideImg;
	private TextView mSlideCapt;
	
	private Database mDB = null; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        mContext = this;
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Caption preference, default on; when off, the caption view is hidden.
        mSlideCmts = prefs.getBoolean("slidecmts", true);
        Float mFontSize = Float.parseFloat(prefs.getString("fontsize", "12"));
        
        setContentView(R.layout.gngalleryfullscreen);
        
        Bundle extras = getIntent().getExtras();	
		if (extras != null)
		{

				if (extras.containsKey("photoid"))
				{
					mPhotoID = extras.getInt("photoid");
				}
		}
		
		// -1 is the value the gallery sends when no image is shown.
		if (mPhotoID == -1)
			finish();
		
		String mGalleryType = null;
		 if (extras != null)
			{
				if (extras.containsKey("type"))
				{
					mGalleryType = extras.getString("type");
				}
			}
		
		mSlideImg = (ImageView) findViewById(R.id.slideimage);
		mSlideCapt = (TextView) findViewById(R.id.slideimagecapt);
		// Any touch on the image closes the full-screen view.
		mSlideImg.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
	        public boolean onTouch(View v, MotionEvent event) 
			{ 
				finish();
				return true; 
			}
		});
		
	    mSlideCapt.setTextSize(mFontSize);
		
		
		mDB = new Database(this);
		Database.ImageInfo imginfo;
		// NEVIS_MEMORIES looks the id up among memories; any other type looks it up in the general
		// image list.
		if ((mGalleryType != null) && (mGalleryType.contentEquals("NEVIS_MEMORIES")))
			imginfo = mDB.getNevisMemories(mPhotoID);
		else
			imginfo = mDB.getImageInfo(mPhotoID);
		
		// Only imginfo is used after this point, so the database closes before decoding.
		mDB.closeDB();
		
		  BitmapFactory.Options opts = new BitmapFactory.Options();
		  opts.inPurgeable = true;
		  
		  Bitmap slideimg = null;
		  
		  Boolean SDCardFile = false;
		  SDCardFile = imginfo.filepath.contains("sdcard");
		  InputStream ins = null;
		  if (SDCardFile)
		  {
			  slideimg = BitmapFactory.decodeFile(imginfo.filepath, opts);
		  }	
		  else
		  {
			  try {
				ins = mContext.getAssets().open("images/" +  imginfo.filepath);
				slideimg = BitmapFactory.decodeStream(ins,null,opts);
				ins.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		  }
		
		// A failed decode leaves slideimg null, which clears the view.
		mSlideImg.setImageBitmap(slideimg);
		
		if (mSlideCmts)
		{
			mSlideCapt.setText(Html.fromHtml(imginfo.caption));
		}
		else
		{
			mSlideCapt.setVisibility(View.INVISIBLE);
		}
		
    }
}
