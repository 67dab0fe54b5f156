/*
 * Shows a filterable list of points of interest read from Database, with thumbnails from the app's
 * assets and distances from a bound LocationService. onActivityCreated reads preferences, binds
 * the service, wires up the search bar, the category gallery and list clicks, and reads the
 * launching intent's "contenttype" extra to choose filters and ordering before the first search.
 * searchContents queries the database on a worker thread and, when the service is bound, passes
 * the results through it for distances and ordering. It hands the list to a Handler, where
 * updateContentList swaps it into ContentsAdapter. While the fragment is resumed, location
 * broadcasts refresh the distances through LocationUpdateReceiver, and a service connection starts
 * another search.
 */
package com.bratavio.tourguidelib;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ContentsFragment extends Fragment {

	/**
	 * Text size for every list row, set from the string preference "fontsize" (default "12") in
	 * onActivityCreated; it is zero before then.
	 */
	private float mFontSize = 0;

	private View mPView;
	private Context mContext;
	private Database mDB = null;

	/**
	 * The list currently shown; the search handler and updatePOIDistances replace it as a whole,
	 * and list clicks index into it by position, so it must be the same list the adapter holds.
	 */
	private ArrayList<Database.POIShort> mContents = new ArrayList<Database.POIShort>();

	/**
	 * Stays -1 unless onActivityCreated finds a "contenttype" extra; the switch there acts only on
	 * the four constants below, and any other value keeps the default filters.
	 */
	private int mContentType = -1;
	public static final int CONTENT_TYPE_ALL = 0;
	public static final int CONTENT_TYPE_WALK = 1;
	public static final int CONTENT_TYPE_PROXIMITY = 2;
	public static final int CONTENT_TYPE_FAVORITES = 3;

	private ListView mContentsList = null;
	private ContentsAdapter mContentsAdapter = null;
	private TextView mSearchEmpty;
	private ArrayList<String> mCategories;
	private Boolean mShowSearchBar = false;
    LocationUpdateReceiver receiver;

	// Filters
	private String mPOIFilter = null;
	private String mQueryFilter = null;
	private String mCategoryFilter = null;
	
	
	/**
	 * Passed to getPOIsShort on every search and never assigned here, so it stays 0.
	 */
	private int mProximityFilter = 0;

	private Boolean mFavoritesFilter = false;
	private Boolean mOrderContentByProximity = false;
	/**
	 * Thumbnail edge in pixels chosen by setImgMaxSize; getView rescales only when the value is
	 * below MAX_THB_SIZE_LRG, and since MED and LRG are both 100, only the small-screen value 65
	 * causes scaling.
	 */
	private int mMaxThumbSize = 0;
	private static int MAX_THB_SIZE_SML = 65;
	private static int MAX_THB_SIZE_MED = 100;
	private static int MAX_THB_SIZE_LRG = 100;
	private Gallery mCgallery;

	/**
	 * Picks the thumbnail size from the screen-size bucket: small gives 65, large gives 100, and
	 * every other bucket gives MAX_THB_SIZE_MED (100).
	 */
	private void setImgMaxSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			mMaxThumbSize = MAX_THB_SIZE_SML;
		} else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			mMaxThumbSize = MAX_THB_SIZE_LRG;
		} else {
			mMaxThumbSize = MAX_THB_SIZE_MED;
		}
		// One specific application package always gets the large size, whatever the screen bucket.
		if (mContext.getApplicationContext().getPackageName().equals("example.touroperator.guidelitepb")) {
			mMaxThumbSize = MAX_THB_SIZE_LRG;
		}
		
	}
	
	
	
	/**
	 * Registered in onResume and unregistered in onPause, so distance refreshes arrive only while
	 * the fragment is resumed.
	 */
	public class LocationUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updatePOIDistances();
		}
	}
	
	
	/**
	 * Asks the service to recompute distances (and to reorder when proximity ordering is on) for
	 * the current list, then refreshes the adapter; each step is skipped while the service is
	 * unbound or before the first list has been shown.
	 */
	private void updatePOIDistances() {
		if (mProximityAlertBinder != null) {
			mContents = mProximityAlertBinder.updatePOIShortDistance(mContents, mOrderContentByProximity);
		}
		if (mContentsAdapter != null) {
			updateContentList();
		}
	}
	
	
	/**
	 * Joins the ids in list order with commas, e.g. ids 4, 7 and 9 give "4,7,9"; an empty list
	 * gives "".
	 */
	public String getCurrentPOIsIDStr() {
		String pois="";
		for (int i=0; i<mContents.size(); i++) {
			if (i != 0) 
				pois+=",";
			pois+=mContents.get(i).id;
		}
		return pois;
	}
	
	/**
	 * Class and methods to handle the contents list.
	 */
	public class ContentsAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		private Context vContext;
		private ContentResolver crThumb;
		/**
		 * The adapter's reference to the fragment's list; updateContents replaces it with whatever
		 * list is passed in.
		 */
		private ArrayList<Database.POIShort> mContents = new ArrayList<Database.POIShort>();


		// Constructor
		public ContentsAdapter(Context c, ArrayList<Database.POIShort> mContents) {
			vContext = c;
			this.mContents = mContents;
			inflater = (LayoutInflater)vContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			crThumb = c.getContentResolver();
		}

		/**
		 * Rounds to Rpl decimal places: Round(3.14159f, 2) uses p = 100, rounds 314.159 to 314 and
		 * returns 3.14.
		 */
		public float Round(float Rval, int Rpl) {
			float p = (float)Math.pow(10,Rpl);
			float tmp = Math.round(Rval * p);
			return tmp/p;
		}

		public void updateContents(ArrayList<Database.POIShort> mContents) {
			this.mContents = mContents;
			notifyDataSetChanged();
		}

		public int getCount() {
			return mContents.size();
		}

		/**
		 * Returns the position itself, not the POI; callers that need the POI read the list
		 * directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the holder cached in convertView's tag when a recycled row is given; otherwise it
		 * inflates a new row, looks up its child views once and caches them.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				holder.id = 0;
				vi = inflater.inflate(R.layout.contentlistitem, null);
				holder.image = (ImageView) vi.findViewById(R.id.content_listitemimg);
				holder.text1 = (TextView) vi.findViewById(R.id.content_listitemtxt1);
				holder.text2 = (TextView) vi.findViewById(R.id.content_listitemtxt2);
				holder.text3 = (TextView) vi.findViewById(R.id.content_listitemdst);
				vi.setTag(holder);
			} else {
				holder=(ViewHolder)vi.getTag();
			}

			holder.id = mContents.get(position).id;
			holder.text1.setTextSize(mFontSize);
			// The greedy pattern removes everything from a space-led "<img" to the last "> " in
			// the title; Html.fromHtml then strips the remaining markup, and toString drops the
			// styling.
			holder.text1.setText(Html.fromHtml(mContents.get(position).title.replaceAll(" <img.*> ", "")).toString());
			// The distance text is filled in only while the service is bound.
			if (mProximityAlertBinder != null) {
				holder.text3.setTextSize(mFontSize);
				holder.text3.setText(mProximityAlertBinder.formatPOIDistance(mProximityAlertBinder.getPOIDistance(mContents.get(position).id)));
			}

			// try to load a thumbnail
			if (mContents.get(position).imgtpath != null) {
				try {
					// The thumbnail is decoded from assets/images plus imgtpath each time a row is
					// bound; an IOException, such as a missing file, hides the image view instead.
					InputStream ins = mContext.getAssets().open("images/" + mContents.get(position).imgtpath);
					Bitmap th = BitmapFactory.decodeStream(ins);
					ins.close();
					// At size 65 the bitmap is squashed to 65x65 regardless of its aspect ratio;
					// at 100 it is shown at its decoded size.
					if (mMaxThumbSize < MAX_THB_SIZE_LRG)
						th = Bitmap.createScaledBitmap(th, mMaxThumbSize, mMaxThumbSize, true);
					holder.image.setImageBitmap(th);
					holder.image.setVisibility(View.VISIBLE);
				} catch (IOException e) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				holder.image.setVisibility(View.GONE);
			}

			holder.text2.setTextSize(mFontSize);
			holder.text2.setText(mContents.get(position).snippet);
			return vi;
		}


		/**
		 * Holds a row's child views as its tag, so that recycled rows skip findViewById.
		 */
		public class ViewHolder{
			public int id;
			public ImageView image;
			public TextView text1;
			public TextView text2;
			public TextView text3;
		}
	}


	/**
	 * Null until the service connects and again after it disconnects; each use in this class
	 * checks it first.
	 */
	private LocationService mProximityAlertBinder;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, 
				IBinder service) { 
			/*
			 * This is called when the connection with the service has been
			 * established, giving us the object we can use to
			 * interact with the service.
			 */
			mProximityAlertBinder = ((LocationService.ServiceBinder)service).getService();

			// Searches again once the service is bound, so the list gains distances and proximity
			// ordering that the first search in onActivityCreated may have lacked.
			searchContents();
		}

		public void onServiceDisconnected(ComponentName className) {
			/* This is called when the connection with the service has been
			 * unexpectedly disconnected -- that is, its process crashed. */
			mProximityAlertBinder = null;
		}

	};


	/**
	 * Update the contents List 
	 */
	private void updateContentList() {  
		// An empty list shows the favourites hint when the favourites filter is on, and "No
		// Results!" otherwise.
		if (mContents.isEmpty()) {
			mSearchEmpty.setVisibility(View.VISIBLE);
			if (!mFavoritesFilter)
				mSearchEmpty.setText("No Results!");
			else
				mSearchEmpty.setText("Favourites can be added here by starring attractions!");
		} else {
			mSearchEmpty.setVisibility(View.INVISIBLE);
		}
		// The first call creates the adapter and attaches it to mContentsList, which must already
		// be looked up; later calls only swap in the new list.
		if (mContentsAdapter == null) {
			mContentsAdapter = new ContentsAdapter(mContext, mContents);
			mContentsList.setAdapter(mContentsAdapter);
		} else {
			mContentsAdapter.updateContents(mContents);
		}

	}

	public void searchContents() {
		// When proximity ordering is requested, the service is bound and GPS is off, the list is
		// cleared and GPSDialogMessage is started with title, message and button extras instead of
		// running a query.
		if (mOrderContentByProximity && mProximityAlertBinder != null && !mProximityAlertBinder.isGPSEnabled()) {
			mContents.clear();
			updateContentList();
			Intent intentt = new Intent(mContext, GPSDialogMessage.class);
			intentt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentt.putExtra("title", "GPS Required");
			intentt.putExtra("message", "GPS is required for this feature");
			intentt.putExtra("button", "Enable Now");	
			mContext.startActivity(intentt);
			return;
		}
		// The progress dialog is indeterminate and cancelable; the handler dismisses it when the
		// results arrive.
		final ProgressDialog dialog = ProgressDialog.show(mContext, "", "Please wait...", true, true);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// The list is taken over here, on the UI thread that also reads and sorts it.
				mContents = (ArrayList<Database.POIShort>) msg.obj;
				updateContentList();
				try {
					dialog.dismiss();
				} catch (java.lang.IllegalArgumentException e) {}
			}
		};

		Thread searchDB = new Thread() {
			public void run() {
				
				ArrayList<Database.POIShort> contents;
				// The full version queries with "ALL" and any other version with "FREEONLY"; the
				// filter fields are read when the thread runs, not when searchContents was called.
				if (VersionInfo.isFullVersion(ContentsFragment.this.mContext))
					contents = mDB.getPOIsShort("ALL", mQueryFilter, mPOIFilter, mCategoryFilter, mProximityFilter, mFavoritesFilter);
				else
					contents = mDB.getPOIsShort("FREEONLY", mQueryFilter, mPOIFilter, mCategoryFilter, mProximityFilter, mFavoritesFilter);
				if (mProximityAlertBinder != null)
					contents = mProximityAlertBinder.updatePOIShortDistance(contents, mOrderContentByProximity);
					
				try {
					sleep(1000);
				} catch (InterruptedException e) { }
				// The list travels as the message object to the Handler, which runs on the thread
				// that created it in searchContents.
				handler.sendMessage(handler.obtainMessage(0, contents));

			}
		};
		searchDB.start();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		// Opened here and closed in onDestroy; it must exist before onActivityCreated reads the
		// categories.
		mDB = new Database(getActivity());     
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mPView = inflater.inflate(R.layout.contents_fragment, container, false);
		return mPView;
	}

	@Override   
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mContext = this.getActivity();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The font size preference is stored as a string, and parseFloat throws on text that is
		// not numeric.
		mFontSize = Float.parseFloat(prefs.getString("fontsize", "12"));
		setImgMaxSize();
		Intent bindIntent = new Intent(mContext, LocationService.class);
		// Binding completes asynchronously, and onServiceConnected then runs searchContents again.
		getActivity().bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);

		mCategories = mDB.getDefaultCategories();
		
		
		
		final Button ebs = (Button) mPView.findViewById(R.id.searchbar_button);
		final EditText ets = (EditText) mPView.findViewById(R.id.searchbar_editbox);
		ebs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Stores the typed query, runs a new search and hides the soft keyboard.
				mQueryFilter = ets.getText().toString();
				searchContents();
				getActivity().getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});
		
		
		final TextView mSelCatTV = (TextView)mPView.findViewById(R.id.selectedcategory);
		final RelativeLayout gOverlay = (RelativeLayout)mPView.findViewById(R.id.hiddenselection);
		TextView gOverlaySel = (TextView)mPView.findViewById(R.id.selectcategory);
		
		// Tapping the overlay slides it out to reveal the gallery; choosing a category slides it
		// back with the chosen name shown.
		gOverlaySel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gOverlay.setVisibility(View.INVISIBLE);
				Animation anim1 = AnimationUtils.loadAnimation(mContext, R.anim.slide_left);
				gOverlay.startAnimation(anim1);
			}
		});
		
		mCgallery = (Gallery)mPView.findViewById(R.id.categorygallery);
		mCgallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// The gallery adapter is built from mCategories, so the clicked position indexes
				// the same list.
				mCategoryFilter = mCategories.get(position);
				searchContents();
				mSelCatTV.setText(mCategoryFilter);
				gOverlay.setVisibility(View.VISIBLE);
				Animation anim1 = AnimationUtils.loadAnimation(mContext, R.anim.slide_left_reset);
				gOverlay.startAnimation(anim1);
				
			}
		});
		mCgallery.setAdapter(new ArrayAdapter<String>(mContext, R.layout.text_gallery_item, mCategories));
		
		mSearchEmpty = (TextView)mPView.findViewById(R.id.searchempty_msg);

		mContentsList = (ListView)mPView.findViewById(R.id.contlistview);
		mContentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				Intent intent = new Intent(mContext, Content.class);
				// Opens Content for the tapped POI, taking the id from mContents at the clicked
				// position.
				intent.putExtra("id", mContents.get(position).id);
				startActivity(intent);
			}
		});

		// Searchbox
		final ImageView iv3 = (ImageView)getActivity().findViewById(R.id.searchicon);
		final LinearLayout sbl = (LinearLayout)getActivity().findViewById(R.id.searchbar);

		if (iv3 != null && sbl != null) {
			iv3.setOnTouchListener(new ImageView.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) { 
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						iv3.setBackgroundResource(R.color.android_orange);
						break;
					// On release the bar toggles; closing it resets the query to "" and searches
					// again. Returning true consumes every touch on the icon.
					case MotionEvent.ACTION_UP:
						iv3.setBackgroundColor(Color.TRANSPARENT);	
						if (!mShowSearchBar) {
							sbl.setVisibility(View.VISIBLE);
							mShowSearchBar = true;
						} else {
							sbl.setVisibility(View.GONE);
							mShowSearchBar = false;
							mQueryFilter = "";
							searchContents();
							getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						}
						break;
					}
					return true;
				}
			});
		}

		Bundle extras = getActivity().getIntent().getExtras();
		TextView title = (TextView)getActivity().findViewById(R.id.conttitle);
		RelativeLayout galleryl = (RelativeLayout)mPView.findViewById(R.id.categoryselector);
		if (extras != null) {
			if (extras.containsKey("contenttype")) {
				// The extra is a string parsed to an int; e.g. "1" selects the walk view, with
				// proximity ordering, a hidden gallery and the POIs limited by the "filterpois"
				// extra.
				mContentType = Integer.parseInt(extras.getString("contenttype"));
				switch (mContentType) {
				case CONTENT_TYPE_ALL:
					mOrderContentByProximity = false;
					title.setText("Attractions");
					break;
				case CONTENT_TYPE_WALK:
					mOrderContentByProximity = true;
					galleryl.setVisibility(View.GONE);
					mPOIFilter = extras.getString("filterpois");
					break;
				case CONTENT_TYPE_PROXIMITY:
					mOrderContentByProximity = true;
					title.setText("Nearby");
					break;
				case CONTENT_TYPE_FAVORITES:
					mOrderContentByProximity = false;
					mFavoritesFilter = true;
					if (title != null)
						title.setText("Favorites");
					galleryl.setVisibility(View.GONE);
					break;
				}
			}
		}

		// If not full version display an info box about the donation
		if (!VersionInfo.isFullVersion(mContext)) {
			// Both donation views are looked up in the activity's layout; releasing the button
			// starts Upgrade.
			RelativeLayout ll = (RelativeLayout) getActivity().findViewById(R.id.donateinfo);
			ll.setVisibility(View.VISIBLE);
			final ImageView ni = (ImageView)getActivity().findViewById(R.id.donatenow);
			ni.setOnTouchListener(new ImageView.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) { 
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						ni.setBackgroundResource(R.color.android_orange);
						break;
					case MotionEvent.ACTION_UP:
						ni.setBackgroundColor(Color.TRANSPARENT);	
						Intent viewIntent = new Intent(mContext, Upgrade.class);
						startActivity(viewIntent);
						break;
					}
					return true;
				}
			});
		}

		
		// This first search may run before the service binds, in which case distances are added by
		// the second search from onServiceConnected.
		searchContents();
	}


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is created on each resume, paired with the unregister call in onPause.
		receiver = new LocationUpdateReceiver();
		mContext.registerReceiver( receiver, new IntentFilter(LocationService.GLENNEVIS_LOCATION_UPDATED));
		
		// Only the favourites view queries again on resume; other views keep their list and get
		// distance refreshes from broadcasts.
		if (mFavoritesFilter)
			searchContents();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		mContext.unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate and releases the service binding made in
		// onActivityCreated.
		mDB.closeDB();
		mContext.unbindService(mConnection);
	}

	/**
	 * Takes no arguments; the fragment reads its configuration from the host activity's intent
	 * extras.
	 */
	public static ContentsFragment newInstance() {
		ContentsFragment f = new ContentsFragment();

		return f;
	}
}
