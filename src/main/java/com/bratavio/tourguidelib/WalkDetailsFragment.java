/*
 * Shows one walk's details in a fragment. Once the host activity exists, it reads the font-size
 * preference, opens a Database and takes the walk id from the activity's intent (2 if absent). It
 * then fills the title, summary and description views from Database.getWalkInfoFull. The long
 * description is hidden behind a "more" view that shows it when the touch is released.
 * loadWalkInfo(int) lets the host switch to another walk using the same database, which is closed
 * in onDestroy.
 */
package com.bratavio.tourguidelib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class WalkDetailsFragment extends Fragment {
	public static final String FTAG = "WALKINFO_FRAGMENT";
	/**
	 * -1 until onActivityCreated or loadWalkInfo(int) sets an id.
	 */
	private int mWalkID = -1;
	private Database mDB = null;
	private float mFontSize;
	private Database.WalkInfoFull mWalkInfo = null;
	private Context mContext;
	private LocationUpdateReceiver mLocationUpdateReceiver;
	private TextView mPOIDistanceTV;
	private int mMaxImgWidth = 0,mMaxImgHeight = 0;;
	private int mCurrentImageNum = 0;
	private ArrayList<Database.ImageInfo> mImagesinfo;
	private View mPView;
	private LocationService mProximityAlertBinder;
	/**
	 * Largest image size per screen density, in pixels: width and height pairs for low, medium and
	 * high.
	 */
	private static int MAX_IMG_WIDTH_LOW = 150, MAX_IMG_HEIGHT_LOW = 100;
	private static int MAX_IMG_WIDTH_MED = 300, MAX_IMG_HEIGHT_MED = 200;
	private static int MAX_IMG_WIDTH_HIGH = 400, MAX_IMG_HEIGHT_HIGH = 300;
	/**
	 * Holds the bound LocationService while the connection lasts, and clears it on disconnect.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mProximityAlertBinder = ((LocationService.ServiceBinder) service).getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mProximityAlertBinder = null;
		}
	};

	private void setImgMaxSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Densities other than low, medium and high match no case, so both limits stay 0.
		switch (metrics.densityDpi) {
	    	case DisplayMetrics.DENSITY_HIGH:
	            mMaxImgWidth = MAX_IMG_WIDTH_HIGH;
	            mMaxImgHeight = MAX_IMG_HEIGHT_HIGH;
	            break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	            mMaxImgWidth = MAX_IMG_WIDTH_MED;
	            mMaxImgHeight = MAX_IMG_HEIGHT_MED;
	            break;
	        case DisplayMetrics.DENSITY_LOW:
	            mMaxImgWidth = MAX_IMG_WIDTH_LOW;
	            mMaxImgHeight = MAX_IMG_HEIGHT_LOW;
	            break;
		}
	}
    private void loadWalkItems() {
        final Typeface nfont = Typeface.createFromAsset(mContext.getAssets(),"fonts/Helvetica.ttf");
        Typeface bfont = Typeface.createFromAsset(mContext.getAssets(),"fonts/HelveticaBold.ttf");
        TextView wn = (TextView)mPView.findViewById(R.id.wititletxt1);
        wn.setTypeface(bfont);
        // Joining with an empty string turns the number into text for setText.
        wn.setText(""+mWalkInfo.wnumber);
        TextView title = (TextView)mPView.findViewById(R.id.wititletxt2);
        title.setTypeface(bfont);
        title.setText(mWalkInfo.title);
        TextView gtitle = (TextView)mPView.findViewById(R.id.wititletxt3);
        gtitle.setTypeface(bfont);
        gtitle.setText(mWalkInfo.gtitle);
        TextView ititle = (TextView)mPView.findViewById(R.id.wititletxt4);
        ititle.setTypeface(bfont);
		// For example, distancetime "5km", difficulty "Easy" and ascent "200m" give "5km | Easy |
		// 200m Ascent".
		String finfo = mWalkInfo.distancetime + " | " + mWalkInfo.difficulty;
		if (mWalkInfo.ascent != null) { finfo += (" | " + mWalkInfo.ascent + " Ascent"); }
		ititle.setText(finfo);
        TextView ipara = (TextView)mPView.findViewById(R.id.wisumr);
        ipara.setTextSize(mFontSize); 
        // The two leading spaces indent the first line of the paragraph.
        ipara.setText("  " + mWalkInfo.intropara);
        TextView idesct = (TextView)mPView.findViewById(R.id.wiroutedesctext1);
		idesct.setTextSize(mFontSize);
		idesct.setTypeface(bfont);
		TextView sdesc = (TextView)mPView.findViewById(R.id.wiroutedesctext2);
		sdesc.setTextSize(mFontSize); 
		sdesc.setText(mWalkInfo.descshort);
		final TextView iv = (TextView)mPView.findViewById(R.id.wiroutedesctext3more);
		// The "more" trigger is wired only when a full description exists.
		if (mWalkInfo.descfull != null) {
			iv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					switch (event.getAction()) 
					{
				   		case MotionEvent.ACTION_DOWN: iv.setBackgroundResource(R.color.android_orange); break;
				   		// On release the full text is shown and the trigger becomes INVISIBLE,
				   		// which keeps its space in the layout.
				   		case MotionEvent.ACTION_UP: iv.setBackgroundColor(Color.TRANSPARENT); 
							TextView main = (TextView)mPView.findViewById(R.id.wiroutedesctext3);
							main.setTypeface(nfont);
							main.setTextSize(mFontSize); 
							main.setText("  " + mWalkInfo.descfull);
							main.setVisibility(View.VISIBLE);
							iv.setVisibility(View.INVISIBLE);
						break;
					}
					return true;
				}});
		}
		else 
		{
			// GONE also removes the trigger's space when there is no full description.
			iv.setVisibility(View.GONE);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mPView = inflater.inflate(R.layout.walkdetails_fragment, container, false);
		return mPView;
	}
	/**
	 * Needs onActivityCreated to have run first, because it uses the database and the inflated
	 * view.
	 */
	public void loadWalkInfo(int walkid) {
		mWalkID = walkid;
		loadWalkInfo();
	}
	private void loadWalkInfo() {
        mWalkInfo = mDB.getWalkInfoFull(mWalkID);
        loadWalkItems();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		// The font size is stored as a string, so parseFloat is needed; the default "12" gives
		// 12f.
		mFontSize = Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(mContext).getString("fontsize", "12"));
		mDB = new Database(mContext);
		// Recover Intent Data
		Intent i = getActivity().getIntent();
		Bundle extras = i.getExtras();
		// Falls back to walk 2 when the intent has no walkid extra.
		mWalkID = 2;
		if (extras != null) { if (extras.containsKey("walkid")) { mWalkID = extras.getInt("walkid"); } }
		setImgMaxSize();
		loadWalkInfo();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onActivityCreated.
		mDB.closeDB();
	}
	
	/**
	 * Returns a fragment with no arguments. The walk id comes from the host intent or from
	 * loadWalkInfo(int).
	 */
	public static WalkDetailsFragment newInstance() {
		WalkDetailsFragment f = new WalkDetailsFragment();
		return f;
	}
	
	public class LocationUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
