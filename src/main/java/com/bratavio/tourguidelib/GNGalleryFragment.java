/*
 * Shows a strip of database images as thumbnails in a Gallery, plus a large preview of one image
 * with its caption, chosen by tapping a thumbnail, tapping the back or forward paddles, or
 * flinging sideways. setMainImage decodes the chosen file on a worker thread, scaled to the
 * preview area measured after the first layout. It then hands the bitmap to a Handler on the main
 * thread, which updates the views, mPhotoID and mLastPos. mLastPos is the shared cursor that every
 * navigation path moves, and after a pause onResume reloads the list and re-anchors it. A long
 * press on the preview opens the current photo id full screen, and the activity's menu button
 * opens tools for it.
 */
package com.bratavio.tourguidelib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GNGalleryFragment extends Fragment 
{
	
	/**
	 * Largest vertical drift, in pixels, between a fling's start and end that still counts as a
	 * horizontal swipe.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * Thumbnail edge lengths in pixels by screen size class; medium and large are equal, so
	 * getView scales thumbnails only when the small size is chosen.
	 */
	private static int MAX_THB_SIZE_SML = 65;
	private static int MAX_THB_SIZE_MED = 100;
	private static int MAX_THB_SIZE_LRG = 100;
	/**
	 * Set by setImgMaxSize before the adapter exists; getView compares it with MAX_THB_SIZE_LRG.
	 */
	private int mMaxThumbSize = 0;

	
	private int mCurrentImageNum = 0;


	private ArrayList<Database.ImageInfo> mImageInfo;
	
	private ImageAdapter mImageAdapter;
	private float mFontSize;
	private ImageView mvBK;
	private ImageView mvFW;
	private View mPView;
	
	/**
	 * Gallery type from the fragment arguments; NEVIS_MEMORIES selects that list from the
	 * database, and anything else, including null, selects the general image list.
	 */
	private String mGalleryType = null;
	
	private Database mDB = null; 
	private Bitmap mMainPreview = null;
	
	/**
	 * Database id of the image in the preview, or -1 when none is shown; the menu opens tools only
	 * for ids above zero.
	 */
	private int mPhotoID = -1;
	/**
	 * Set by onPause and onStop so that the next onResume reloads the list.
	 */
	private Boolean mPaused = false;
	
	
	/**
	 * Index of the previewed image and the cursor that paddles and flings move; -1 means no image.
	 */
	private int mLastPos;	
	/**
	 * List size at the last load, so a reload can tell that entries were added.
	 */
	private int mLastGallerySize = 0;
	
	/**
	 * Measured size of the preview wrapper, set on the first global layout; the decode in
	 * setMainImage divides by these.
	 */
	private int mGalleryImageMaxHeight = 0;
	private int mGalleryImageMaxWidth = 0;
	
	private Context mContext;
	
    private int mSwipeMinDistance;

    private int mSwipeThresholdVelocity;
    
    private GestureDetector gestureDetector;
    
    private ImageView mMoreMenu;
    
    /**
     * Main-thread handler for the paddle hide timer; setMainImage makes its own local handler.
     */
    private final Handler handler = new Handler();
    
    /**
     * Picks the thumbnail size from the screen-size bits of the configuration; uses mContext, so
     * it must run after that is set.
     */
    private void setImgMaxSize()
    {
    	DisplayMetrics dm = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    if (
	   	            (getResources().getConfiguration().screenLayout & 
	   	            Configuration.SCREENLAYOUT_SIZE_MASK) == 
	   	            Configuration.SCREENLAYOUT_SIZE_SMALL)
	   	        {
 	    	mMaxThumbSize = MAX_THB_SIZE_SML;
	   	        }
	    else
	    	if ((getResources().getConfiguration().screenLayout & 
	    			Configuration.SCREENLAYOUT_SIZE_MASK) ==
	    			Configuration.SCREENLAYOUT_SIZE_LARGE)
	    	{
	 	    	mMaxThumbSize = MAX_THB_SIZE_LRG;
	    	}
	    else
	    {
	    	mMaxThumbSize = MAX_THB_SIZE_MED;
	    }
	    
	    // One particular application package uses the large size whatever the screen.
	    if (mContext.getApplicationContext().getPackageName().equals("com.garlatec.glennevislitepb"))
	    	mMaxThumbSize = MAX_THB_SIZE_LRG;
    }


    /**
     * Loads the image at position into the preview. Every call starts a new decode thread, so
     * several calls may finish in any order and the last message handled wins. The Handler created
     * here, on the calling main thread, sets the image, the caption, mPhotoID and mLastPos.
     */
    private void setMainImage(final int position)
    {
    	final Handler handler = new Handler() {
    		  public void handleMessage(Message msg)
    		  {
    			  // The bitmap this position's worker decoded, or null when it could not.
    			  mMainPreview = (Bitmap) msg.obj;
    			  RelativeLayout layout = (RelativeLayout)mPView.findViewById(R.id.galleryimagelayout);
    			  ImageView thumbImage = (ImageView)mPView.findViewById(R.id.galleryimage);
    			  TextView thumbText = (TextView)mPView.findViewById(R.id.galleryimagecapt);
    			  thumbText.setTextSize(mFontSize - 4);

    			  final ProgressDialog dialog = ProgressDialog.show(mContext, "", "Please wait...", true, true);
    			  // A null bitmap shows the logo, hides the caption and marks no image by setting
    			  // both mPhotoID and mLastPos to -1.
    			  if (mMainPreview == null)
    			  {
    				  thumbImage.setImageResource(R.drawable.fon_logo);
    				  
    				  thumbText.setText("");
    				  thumbText.setVisibility(View.INVISIBLE);
    				  
    				  mPhotoID = -1;
    				  mLastPos = -1;
    				  
    				  // dismiss can throw IllegalArgumentException once the window is gone; that
    				  // is caught and ignored.
    				  try
    				  {
    					  	dialog.dismiss();
    				  }
    				  catch (IllegalArgumentException e)
    				  {
    					  
    				  }
    			  }
    			  else
    			  {
    				  thumbImage.setImageBitmap(mMainPreview);
    				  // The caption is HTML from the list entry; position must still index
    				  // mImageInfo when this message runs.
    				  thumbText.setText(Html.fromHtml(mImageInfo.get(position).caption));
    				  thumbText.setVisibility(View.VISIBLE);
    				  mPhotoID = mImageInfo.get(position).id;
					  mLastPos = position;
					  try
    				  {
    					  	dialog.dismiss();
    				  }
    				  catch (IllegalArgumentException e)
    				  {
    					  
    				  }
					  showThenHidePaddlesAfterDelay(); // show paddles
				  }
			  
    		  }
    		};
			
			Thread checkUpdate = new Thread() 
			{
			  public void run() 
			  {
			    Bitmap preview = null;
			    try 
			    {
			    	// Position -1 or an empty list sends a null bitmap, which the handler turns
			    	// into the logo.
			    	if ((position == -1 && position < mImageInfo.size()) || (mImageInfo.size()==0))
					  {
			    		    // special case nothing to see here
							handler.sendMessage(handler.obtainMessage(0, preview));
							return;
					  }
			    	
			    	Boolean SDCardFile = false;
			    	// Paths containing sdcard are read from the file system; all others are asset
			    	// names under images/.
			    	SDCardFile = mImageInfo.get(position).filepath.contains("sdcard");
							
					InputStream ins = null;
					  // determine the levels to sample image to
					  
					  BitmapFactory.Options opts = new BitmapFactory.Options();
					  // The first pass reads only the image dimensions into outWidth and
					  // outHeight, without allocating pixels.
					  opts.inJustDecodeBounds = true;
					  opts.inPurgeable = true;
					  
					  
					  
					  if (SDCardFile)
					  {
						  preview = BitmapFactory.decodeFile(mImageInfo.get(position).filepath, opts);
					  }	
					  else
					  {
						  ins = mContext.getAssets().open("images/" +  mImageInfo.get(position).filepath); 
						  BitmapFactory.decodeStream(ins,null,opts);
						  // Rewinds the asset stream so the same stream can be decoded a second
						  // time below.
						  ins.reset();
					  }
					  opts.inJustDecodeBounds = false;
					  
					  // Needs the measured preview size. The sample size is the larger integer
					  // ratio of image to area: a 2000x1200 image in an 800x600 area gives ratios
					  // 2 and 2, so sampleSize is 2. Integer division rounds down, so the decoded
					  // image can still exceed the area.
					  if (opts.outWidth > mGalleryImageMaxWidth ||  opts.outHeight > mGalleryImageMaxHeight) 
					  {
						  int widthRatio = opts.outWidth / mGalleryImageMaxWidth;
						  int heightRatio = opts.outHeight / mGalleryImageMaxHeight;
						  int sampleSize = Math.max(widthRatio, heightRatio);
						  opts.inSampleSize = sampleSize;
					  }
					  
					  if (SDCardFile)
					  {
						  preview = BitmapFactory.decodeFile(mImageInfo.get(position).filepath, opts);
					  }	
					  else
					  {
						  preview = BitmapFactory.decodeStream(ins,null,opts);
						  ins.close();
					  }
									
				} 
			    catch (IOException e) 
			    {
					e.printStackTrace();
				}
			    
			    // Also sent after an IOException, so the view still refreshes. A null preview shows
			    // the logo.
			    handler.sendMessage(handler.obtainMessage(0, preview));
			  }
			};
			checkUpdate.start();	
	  }
	  
	  /**
	   * Reloads the list for the current gallery type, refreshes the adapter and shows a preview
	   * again, keeping the old position when it is still valid.
	   */
	  private void reInitGalleryAndPreview()
	  {
		  if ((mGalleryType != null) && (mGalleryType.contentEquals("NEVIS_MEMORIES")))
				  mImageInfo = mDB.getNevisMemories();
		  else
			  mImageInfo = mDB.getImageInfo();
		  if (mImageAdapter != null)
			  mImageAdapter.notifyDataSetChanged();
		  
		  try
		  {
			  // Checks that mLastPos still indexes the reloaded list. If the list shrank past it,
			  // step back to its last image.
			  mImageInfo.get(mLastPos);
		  }
		  catch (IndexOutOfBoundsException e)
		  {
			  // An empty list gives -1 here, which setMainImage shows as the logo.
			  mLastPos = mImageInfo.size() - 1;
		  }
		  // Growth jumps to the newest entry: 5 images before and 6 now sets mLastPos to 5.
		  if (mImageInfo.size() > mLastGallerySize)
		  {
			  mLastPos = mImageInfo.size() - 1;
		  }
		  mLastGallerySize = mImageInfo.size();
		  setMainImage(mLastPos);
	  }
	  
	  /**
	   * Shows both paddles and restarts a five-second hide timer; removing the pending callback
	   * first means repeated taps extend the delay instead of stacking hides.
	   */
	  private synchronized void showThenHidePaddlesAfterDelay()
	  {
		  mvBK.setVisibility(View.VISIBLE);
		  mvFW.setVisibility(View.VISIBLE);
		  
		  handler.removeCallbacks(hidePaddles);
		  handler.postDelayed(hidePaddles, 5000);
	  }
	  private Runnable hidePaddles = new Runnable() 
	  {
	   	  public void run() 
	   	  {
	   		  mvBK.setVisibility(View.INVISIBLE);
			  mvFW.setVisibility(View.INVISIBLE);
	   	  }
	  };
    
    /**
     * Inflates the root view and keeps it, since every later view lookup goes through mPView.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	mPView = inflater.inflate(R.layout.gngallery_fragment, container, false);
    	return mPView;
    }
    
    /**
     * Runs once the activity exists. It reads preferences and arguments, loads the list, sets up
     * the Gallery, picks the start position and waits to show the first preview until layout has
     * been measured.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        mContext = this.getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The font size preference is stored as a string, default 12; the caption later uses it
        // minus 4.
        mFontSize = Float.parseFloat(prefs.getString("fontsize", "12"));
        
        Bundle extras = getArguments();
        if (extras != null)
		{
			if (extras.containsKey("type"))
			{
				mGalleryType = extras.getString("type");
			}
		}
        // From here on, extras holds the host activity's intent extras, not the fragment arguments
        // read above.
        extras = getActivity().getIntent().getExtras();	
		setImgMaxSize();
			
		mDB = new Database(mContext);
		
		if ((mGalleryType != null) && (mGalleryType.contentEquals("NEVIS_MEMORIES")))
			mImageInfo = mDB.getNevisMemories();
	    else
	    	mImageInfo = mDB.getImageInfo();
		
		mLastGallerySize = mImageInfo.size();
				
		Gallery gallery = (Gallery) mPView.findViewById(R.id.gallery);
		mImageAdapter = new ImageAdapter(mContext);
		gallery.setAdapter(mImageAdapter);
		 // Starts the thumbnail strip at index size/2, so 7 images select index 3.
		 gallery.setSelection(mImageInfo.size()/2);
		 
		 gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		 {
		        public void onItemClick(AdapterView parent, View v, int position, long id) 
		        {
		    
		        	setMainImage(position);
		        	
		    	}
		   });
		 
		 // The default preview is the first image, or -1 for an empty list.
		 mLastPos = 0;
		  try
		  {
			  mImageInfo.get(mLastPos);
		  }
		  catch (IndexOutOfBoundsException e)
		  {
			  mLastPos = -1;
		  }
		  
		  if (extras != null)
		  {
			  if (extras.containsKey("showphoto") && extras.containsKey("id"))
			  {
				  // The intent's id is taken as one-based, so id 3 maps to index 2.
				  mLastPos = extras.getInt("id") - 1;
			  }
		  }
		  
		  final RelativeLayout fragmentlayout = (RelativeLayout)getView().findViewById(R.id.galleryfragment);
		  ViewTreeObserver vto = fragmentlayout.getViewTreeObserver(); 
		  // Sizes are zero before layout, so the first preview waits for the first global layout;
		  // the listener removes itself so it runs only once.
		  vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		  { 
		    	@SuppressWarnings("deprecation")
				@Override 
		    	public void onGlobalLayout() 
		    	{ 
		    		fragmentlayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    		RelativeLayout layout = (RelativeLayout)mPView.findViewById(R.id.galleryimagelayoutwrapper);
		    		mGalleryImageMaxHeight = layout.getMeasuredHeight();
		    		mGalleryImageMaxWidth = layout.getMeasuredWidth();
		    		setMainImage(mLastPos);
		    	} 
		  }); 
		  
		  mMoreMenu = (ImageView) getActivity().findViewById(R.id.mgnmoremenu);
		  if (mMoreMenu != null)
		    mMoreMenu.setOnTouchListener(new View.OnTouchListener() 
		    {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) 
		        {
		            switch (event.getAction()) 
		            {
		            	case MotionEvent.ACTION_DOWN:
		            		mMoreMenu.setBackgroundResource(R.color.android_orange);
		                    break;
		            	case MotionEvent.ACTION_UP:
		            		mMoreMenu.setBackgroundColor(Color.TRANSPARENT);
		            		// Tools open only when a real photo is shown, with an id above zero.
		            		if (mPhotoID > 0)
		            		{
	            				Intent intent = new Intent(mContext, GNGalleryTools.class);
	            				intent.putExtra("photoid", mPhotoID);	
	            				startActivity(intent);
		            		}
		            		break;
		            }
		            // Consumes every touch so the pressed background can toggle on down and up.
		            return true;
		        }
		    });
		  
		  ImageView iv = (ImageView) getActivity().findViewById(R.id.galleryimage);
		  
		  iv.setOnClickListener(new View.OnClickListener() 
		  {
			  @Override
			  public void onClick(View v) 
			  {
			     showThenHidePaddlesAfterDelay();
			  }
		  });
		  
		  iv.setOnLongClickListener(new View.OnLongClickListener() 
		  {
			  @Override
			  public boolean onLongClick(View v) 
			  {
		  		  Intent intent = new Intent(mContext, GNGalleryFullScreen.class);
			      intent.putExtra("type", mGalleryType);
			      intent.putExtra("photoid", mPhotoID);
					
				  startActivity(intent);
				  
				  // Returning false lets the normal click also fire after the long press.
				  return false;
			  }
		  });
		
		  mvBK = (ImageView) getActivity().findViewById(R.id.gallery_bk);
		  mvFW = (ImageView) getActivity().findViewById(R.id.gallery_fw);
		  
		  mvFW.setOnClickListener(new View.OnClickListener() 
		  {
			  @Override
			  public void onClick(View v) 
			  {
				  mLastPos += 1;
				  // Forward clamps to the last index; with an empty list this gives -1, which
				  // shows the logo.
				  if (mLastPos >= mImageInfo.size() - 1)
				  {
					  mLastPos = mImageInfo.size() - 1;
				  }
				  setMainImage(mLastPos);
				}
		  });
		  
		  mvBK.setOnClickListener(new View.OnClickListener() 
		  {
			  @Override
			  public void onClick(View v) 
			  {
				  mLastPos -= 1;
				  if (mLastPos < 0)
				  {
					  // Back clamps at the first index.
					  mLastPos = 0;
				  }
				  setMainImage(mLastPos);
			  }
		  });
		  
		  final ViewConfiguration vc = ViewConfiguration.get(mContext);
		  // Swipe thresholds come from the platform touch slop and minimum fling velocity, scaled
		  // for the display.
		  mSwipeMinDistance = vc.getScaledTouchSlop();
		  mSwipeThresholdVelocity = vc.getScaledMinimumFlingVelocity() ;
		
	      gestureDetector = new GestureDetector(new GNGestureDetector());
	      iv.setOnTouchListener(new View.OnTouchListener() 
	      {
	    	  public boolean onTouch(View v, MotionEvent event) 
	    	  {
	    		  return gestureDetector.onTouchEvent(event);
	    	  }
	      });
    }
    
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        
        if (mMoreMenu != null)
        	mMoreMenu.setVisibility(View.VISIBLE);
        // Only after a pause, so the first resume reuses the list just loaded in
        // onActivityCreated.
        if (mPaused)
    	  reInitGalleryAndPreview();
        
        TextView tv = (TextView)mPView.findViewById(R.id.gallerytxtmessage);
        // An empty list shows a hint in place of the preview.
        if (mImageInfo.size() > 0)
        {
        	tv.setVisibility(View.INVISIBLE);
        }
        else
        {
        	tv.setText("Click the camera icon in the toolbar to add a Nevis Memory");
        	tv.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        mPaused = true;
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        mPaused = true;
    }
    
    public void onDestroy()
    {
       super.onDestroy();
       // Closes the database opened in onActivityCreated.
       mDB.closeDB();
    }
    
    /**
     * Passes the gallery type through the fragment arguments, where onActivityCreated reads it
     * under the key type.
     */
    public static GNGalleryFragment newInstance(String type) 
    {
    	GNGalleryFragment f = new GNGalleryFragment();

        Bundle args = new Bundle();
        args.putString("type", type);
        f.setArguments(args);

        return f;
    }
    
    
    /**
     * Turns horizontal flings on the preview into next and previous steps of mLastPos, with the
     * same clamping as the paddles.
     */
    class GNGestureDetector extends GestureDetector.SimpleOnGestureListener 
    {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	    {
	        try 
	        {
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                return false;
	            // Right-to-left movement past the touch slop, and fast enough, advances;
	            // left-to-right under the same limits goes back.
	            if(e1.getX() - e2.getX() > mSwipeMinDistance && Math.abs(velocityX) > mSwipeThresholdVelocity) 
	            {
	            	mLastPos += 1;
	            	if (mLastPos >= mImageInfo.size() - 1)
	            	{
	            		mLastPos = mImageInfo.size() - 1;
	            	}
	            	
	            	setMainImage(mLastPos);
	            }  
	            else if (e2.getX() - e1.getX() > mSwipeMinDistance&& Math.abs(velocityX) > mSwipeThresholdVelocity) 
	            {
	            	mLastPos -= 1;
	            	if (mLastPos < 0)
	            	{
	            		mLastPos = 0;
	            	}
	            	
	            	setMainImage(mLastPos);
	            }
	        } catch (Exception e) {
	        }
	        // The fling is never reported as consumed.
	        return false;
	    }
    }
    
    

   
    
    
    /**
     * Feeds the Gallery one thumbnail per entry of the outer mImageInfo, read live so that
     * notifyDataSetChanged picks up reloads.
     */
    public class ImageAdapter extends BaseAdapter 
    {
    	int mGalleryItemBackground;
        private Context mContext;
        
        public ImageAdapter(Context c) 
        {
            mContext = c;
        }

        public int getCount() 
        {
        	return mImageInfo.size(); 	
        }

        public Object getItem(int position) 
        {
            return position;
        }

        public long getItemId(int position) 
        {
            return position;
        }

        /**
         * Decodes the thumbnail synchronously on each call, from filepatht rather than the
         * full-size path, and reuses recycled rows through their ViewHolder tag.
         */
        public View getView(final int position, View convertView, ViewGroup parent) 
		{
			View rowView = null;
			ViewHolder holder = null;
			
			System.gc(); // force garbage collect altho android should do itself
			
			Bitmap bm = null;
			if (mImageInfo.size() == 0)
				return null;
			
			try 
			{
				Boolean SDCardFile = false;
				SDCardFile = mImageInfo.get(position).filepatht.contains("sdcard");
				
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPurgeable = true;
				
				
				if (SDCardFile)
				{
					bm = BitmapFactory.decodeFile(mImageInfo.get(position).filepatht);
				}
				else
				{
			    	  InputStream ins = mContext.getAssets().open("images/" + mImageInfo.get(position).filepatht); 
			    	  bm = BitmapFactory.decodeStream(ins,null,opts);
			    	  ins.close();
				}
				
				// scale thumbnails down on smaller screens
				if (bm != null && mMaxThumbSize < MAX_THB_SIZE_LRG)
					bm = Bitmap.createScaledBitmap(bm, mMaxThumbSize, mMaxThumbSize, true);
				
				

			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			// A recycled row already carries its ViewHolder in the tag, so only new rows are
			// inflated.
			rowView = convertView;
			if (rowView == null) 
			{
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.gallery_image_item, null);
	
				holder.mImage = (ImageView) rowView.findViewById(R.id.gallery_image);
				
				rowView.setTag(holder);
				
			} 
			else 
			{
				holder = (ViewHolder)rowView.getTag();
			}
			
			
			// A failed decode leaves bm null, which clears the image.
			holder.mImage.setImageBitmap(bm);
	
			return rowView;
		}
        
        class ViewHolder
		{
			private ImageView mImage;
		}
        
    }
    
    


}
