/*
 * Shows the list of walks loaded from Database and sends a tap either to a new WalkPagesTabbed
 * activity or to a WalkDetailsFragment already in the layout. onActivityCreated sets things up in
 * order: it reads the font size preference, picks the thumbnail size, opens the database, loads
 * the walks (all of them or only free ones, depending on VersionInfo), and only then attaches
 * WalksAdapter. The adapter's getView reads mWalks, mFontSize and mMaxThumbSize straight from the
 * fragment. The database stays open until onDestroy closes it.
 */
package com.bratavio.tourguidelib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WalksFragment extends Fragment
{
	private Database mDB = null;
	private static int MAX_THB_SIZE_SML = 65; // Maximum Size of the Thumbnail on a small screen
	private static int MAX_THB_SIZE_SML_MED = 100; // Maximum Size of the Thumbnail on a small/medium screen
	/**
	 * The medium and large limits are equal, so getView rescales thumbnails only when the small
	 * limit was chosen.
	 */
	private static int MAX_THB_SIZE_LRG = 100; // Maximum Size of the Thumbnail on a large screen
	/**
	 * Stays 0 until setImgMaxSize runs from onActivityCreated.
	 */
	private int mMaxThumbSize = 0;
	private Context mContext=null;
	private View mPView = null;
	/**
	 * Loaded once in onActivityCreated. List positions index it directly, both in the adapter and
	 * in the click listeners.
	 */
	private ArrayList<Database.WalkInfoShort> mWalks = null;
	private ListView walkslist = null;
	private WalksAdapter mWalksAdapter=null;
    private float mFontSize;

	/**
	 * Picks mMaxThumbSize from the screen-size bits of the configuration. Small gives 65, large
	 * gives 100, and any other size gives 100. It reads mContext, so it must run after
	 * onActivityCreated assigns it.
	 */
	private void setImgMaxSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			mMaxThumbSize = MAX_THB_SIZE_SML;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			mMaxThumbSize = MAX_THB_SIZE_LRG;
		} else {
			mMaxThumbSize = MAX_THB_SIZE_SML_MED;
		}
		
		// This one application package always gets the large limit, whatever the screen size.
		if (mContext.getApplicationContext().getPackageName().equals("com.garlatec.glennevislitepb")) {
			mMaxThumbSize = MAX_THB_SIZE_LRG;
		}
	}
		
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Kept so onActivityCreated can find the list view inside this fragment's own layout.
        mPView = inflater.inflate(R.layout.walks_fragment, container, false);
        return mPView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        // Activity and Fragment are now created, safe to access them.
        super.onActivityCreated(savedInstanceState);
 
        mContext=getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext); // Used for fontsize setting
        // The preference is stored as a string and parsed here. A missing value gives 12, and a
        // non-numeric one makes parseFloat throw.
        mFontSize = Float.parseFloat(prefs.getString("fontsize", "12"));
        
        // Must come before the adapter is created, because getView compares against mMaxThumbSize.
        setImgMaxSize();
        
        mDB = new Database(mContext);
        
        // The filter string passed to getWalkInfosShort decides whether every walk is listed or
        // only the free ones.
        if (VersionInfo.isFullVersion(mContext))
        	mWalks = mDB.getWalkInfosShort("ALL");
        else {
        	mWalks = mDB.getWalkInfosShort("FREEONLY");
	        // Show donation image
	        getActivity().findViewById(R.id.donateinfo).setVisibility(View.VISIBLE); 
		    final ImageView ni = (ImageView)getActivity().findViewById(R.id.donatenow);
		    // Returning true on ACTION_DOWN claims the gesture, which is what lets the ACTION_UP
		    // that follows reach this listener.
		    ni.setOnTouchListener(new OnTouchListener() {
		    	@Override
		    	public boolean onTouch(View v, MotionEvent event) {
		        	if ( event.getAction() == MotionEvent.ACTION_DOWN )
		            {
		        		// Orange while pressed. On release the background goes transparent again
		        		// and Upgrade is opened.
		        		ni.setBackgroundResource(R.color.android_orange);
			        }
			        else if (event.getAction() == MotionEvent.ACTION_UP)
		            {
		        		ni.setBackgroundColor(Color.TRANSPARENT);
		                Intent viewIntent = new Intent(mContext,Upgrade.class);
		                 startActivity(viewIntent);               
		                return true;
		            }
		        	return true;
		    	}
		    });
        }

        walkslist=(ListView)mPView.findViewById(R.id.walkslistview);
        mWalksAdapter = new WalksAdapter(mContext.getApplicationContext());
        walkslist.setAdapter(mWalksAdapter);	
        
        // The branch depends on whether the activity's layout contains the walksfragment view. If
        // it does, a tap opens a separate activity. Otherwise it loads the details into the
        // fragment tagged WALKINFO_FRAGMENT.
        final View fraglayout = getActivity().findViewById(R.id.walksfragment);
        if (fraglayout != null) {
        
	        walkslist.setOnItemClickListener(new OnItemClickListener() {
	    	    @SuppressWarnings({ "unchecked", "rawtypes" })
	    		public void onItemClick(AdapterView parent, View v, int position, long id) {
	    	        // Show walk POIs
	            	ArrayList<Integer> walkpois=mDB.getWalkPOIs(mWalks.get(position).id);
	    	        // Joins the walk's POI ids with commas. For example, [4, 7, 9] becomes
	    	        // "4,7,9", and an empty list leaves "".
	    	        String poiids="";
	    	    	for (int i=0; i<walkpois.size(); i++) {
	    	    		if (i>0) poiids+=",";
	    	    		poiids+=walkpois.get(i);
	    	    	}
	    	    	Intent intent = new Intent(mContext, WalkPagesTabbed.class);
	    	    	intent.putExtra("walkid",mWalks.get(position).id);
	    	    	intent.putExtra("contenttype", String.valueOf(ContentsFragment.CONTENT_TYPE_WALK));
	    	    	// All extras except walkid are passed as strings, including the content type
	    	    	// and proximity value.
	    	    	intent.putExtra("filterProximity", "2000");
	    	    	intent.putExtra("filterpois",poiids);
	    			startActivity(intent);
	    	    
	    	    }
	    	});
        
        } else {

            walkslist.setOnItemClickListener(new OnItemClickListener() {
	    	    @SuppressWarnings({ "unchecked", "rawtypes" })
	    		public void onItemClick(AdapterView parent, View v, int position, long id) {
	            	// Finds the details fragment by tag and asks it to show the tapped walk's id.
	            	WalkDetailsFragment frag = (WalkDetailsFragment) getFragmentManager().findFragmentByTag("WALKINFO_FRAGMENT");
	            	frag.loadWalkInfo(mWalks.get(position).id);
	    	    }
	    	});
        }
        
   }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the Database opened in onActivityCreated.
		mDB.closeDB();
	}

	/**
	 * Inner class, so it reads the fragment's mWalks, mFontSize, mMaxThumbSize and mContext rather
	 * than holding its own copies.
	 */
	public class WalksAdapter extends BaseAdapter {
			private LayoutInflater inflater=null;
		    private Context vContext;
		    
		    private ContentResolver crThumb;
		    
		    public WalksAdapter(Context c) {
		        vContext = c;
		        inflater = (LayoutInflater)vContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        crThumb = c.getContentResolver();
		    }
		    /**
		     * Rounds a float to N places
		     */
		    public float Round(float Rval, int Rpl) {
		        // Scales by 10^Rpl, rounds, then divides back. For example, Round(3.14159f, 2)
		        // gives 314.159, which rounds to 314, and 314 / 100 gives 3.14.
		        float p = (float)Math.pow(10,Rpl);
		        float tmp = Math.round(Rval * p);
		        return tmp/p;
		    }
		    
			@Override
			public int getCount() {
				return mWalks.size();
			}

			@Override
			public Object getItem(int position) {
				// Returns the position itself rather than the walk, so callers index mWalks with
				// it.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View vi=convertView;
				
		        final ViewHolder holder;
		        // Rows are recycled. A new row is inflated and its views are looked up once into a
		        // ViewHolder stored as the tag, and reused rows fetch that holder back.
		        if(convertView==null) {
		            holder = new ViewHolder();
		            holder.id=0;
		            vi = inflater.inflate(R.layout.walkslistitem, null);
		            holder.image=(ImageView)vi.findViewById(R.id.walk_listitemimg); // image
		            holder.text1=(TextView)vi.findViewById(R.id.walk_listitemtxt1); // walk number
		            holder.text2=(TextView)vi.findViewById(R.id.walk_listitemtxt2); // title
		            holder.text3=(TextView)vi.findViewById(R.id.walk_listitemtxt3); // gtitle
		            holder.text4=(TextView)vi.findViewById(R.id.walk_listitemtxt4); // story snippet
		            // Only the snippet text takes the user's font size, and it is set once per
		            // inflated row.
		            holder.text4.setTextSize(mFontSize);
		            vi.setTag(holder);
		        } else {
		            holder=(ViewHolder)vi.getTag();
		        }

		        holder.id=mWalks.get(position).id;
		        holder.text1.setText(mWalks.get(position).walkno+"");
		        holder.text2.setText(mWalks.get(position).title);
		        holder.text3.setText(mWalks.get(position).gtitle);

				// A walk without a title image has its image view set to GONE, so a recycled row
				// does not show the previous walk's picture.
				if (mWalks.get(position).titleimage != null) {
					try {
					    InputStream ins = mContext.getAssets().open("images/"+mWalks.get(position).titleimage);
						// The image comes from the assets images folder. On a small screen (limit
						// 65, which is below 100) it is scaled to 65 by 65. On any other screen it
						// keeps its decoded size.
						Bitmap th = BitmapFactory.decodeStream(ins);
						ins.close();
						//Alter image size for SML and SML/MED screens
				        if (mMaxThumbSize < MAX_THB_SIZE_LRG )
				        	th = Bitmap.createScaledBitmap(th, mMaxThumbSize,mMaxThumbSize, true);
			            holder.image.setImageBitmap(th);						
						holder.image.setVisibility(View.VISIBLE);
					}
					catch (IOException e) {
						Log.e("ERROR","ERROR: "+e);
					}
				} else
					 holder.image.setVisibility(View.GONE) ;
                
		        holder.text4.setText(mWalks.get(position).snippet);
				return vi;
			}
		    /**
		     * Caches a row's child views so getView skips findViewById on reused rows.
		     */
		    public class ViewHolder{
		        public ImageView image;
		        public int id;
		        public TextView text1; // walkno
		        public TextView text2; // title
		        public TextView text3; // gtitle
		        public TextView text4; // snippet
		    }
	}

}
