/*
 * Offers a list of apps that can receive either a text description (texttitle/textdesc extras) or
 * a photo with its description (photopath/photodesc). onCreate chooses the mode from the launching
 * extras. openShareDialog then asks the package manager for matching activities and merges a "Set"
 * section (photo mode only, ACTION_ATTACH_DATA) and a "Share" section (ACTION_SEND) into one
 * MergeAdapter. Each row is a ShareSelectListItem holding an intent aimed at one package. Tapping
 * a row fills in the content, starts that app and always closes this activity.
 */
package com.bratavio.tourguidelib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;

import java.io.File;
import java.util.List;

public class Share extends Activity {
	private Context mContext;
	private String mTitle,mDesc;
	private String mFilename;
	/**
	 * Becomes "texthtml" or "textandimage" in onCreate. It stays null only when the activity
	 * finishes before openShareDialog.
	 */
	private String mIntentData = null;
	/**
	 * Builds the section header rows that sit between the adapters in the MergeAdapter.
	 */
	private View buildLabel(String labeltext)
	{
		TextView tv = new TextView(mContext);
		tv.setText(labeltext);
	    tv.setPadding(8, 0, 0, 0);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		tv.setBackgroundColor(Color.parseColor("#333333"));
	    return tv;
	}
	void openShareDialog() {
		PackageManager pm = mContext.getPackageManager();
		MergeAdapter mMAdapter = new MergeAdapter();
		ListView listview = (ListView)findViewById(R.id.share_listview);
		
		// In photo mode the "Set" section is added first, so it appears above "Share".
		if (mIntentData.contentEquals("textandimage")) {
			Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
			intent.setType("image/*");
			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
			mMAdapter.addView(buildLabel("Set"));
			mMAdapter.addAdapter(new AddShareItemsToList(mContext,list,intent,pm,"Intent"));
		}
		
		// The MIME type decides which apps the query returns: image handlers in photo mode,
		// otherwise text/html handlers.
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (mIntentData.contentEquals("textandimage")) {
			intent.setType("image/*");
		}
		else
		{
			intent.setType("text/html");
		}
		intent.putExtra(Intent.EXTRA_SUBJECT,"Glen Nevis");
		intent.putExtra(Intent.EXTRA_TEXT,"Glen Nevis");
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		
		mMAdapter.addView(buildLabel("Share"));
		mMAdapter.addAdapter(new AddShareItemsToList(mContext,list,intent,pm,"Intent"));
		
		listview.setAdapter(mMAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows tagged "Intent" launch anything. Every tap, including a header,
				// reaches finish below.
				if ("Intent" == ((ShareSelectListItem)view).getItemType()) {	
					Intent intent = ((ShareSelectListItem)view).getItemIntent();
					Uri mSetImgUri = null;
					ContentValues values = new ContentValues(4);
					values.put(ImageColumns.MIME_TYPE, "image/jpeg");
					// Only an image gets a media store row, and an image already there keeps its row.
					if (mFilename != null) {
						values.put(ImageColumns.DATA, new File(mFilename).toString() );
						Cursor known = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { ImageColumns._ID }, ImageColumns.DATA + "=?", new String[] { values.getAsString(ImageColumns.DATA) }, null);
						// The cursor's only column is _ID, which is appended to the external
						// images URI to form the content URI. With no match, a new row is inserted
						// from the values.
						if (known != null && known.moveToFirst())
							mSetImgUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, known.getLong(0));
						else
							mSetImgUri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						if (known != null) known.close();
					}
					// In text mode mFilename is null, so mSetImgUri stays null here.
					if (intent.getAction() == Intent.ACTION_ATTACH_DATA) {
						intent.setDataAndType(mSetImgUri, "image/*");
					}
					else
					{
						intent.putExtra(Intent.EXTRA_EMAIL, "");
						if (mIntentData.contentEquals("textandimage")) {
							intent.putExtra(Intent.EXTRA_SUBJECT,"My Nevis Memory");
							intent.putExtra(Intent.EXTRA_TITLE,"My Nevis Memory");
							// Html.fromHtml turns the description's markup into styled text for
							// the receiving app.
							intent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(mDesc));
							intent.putExtra(Intent.EXTRA_STREAM,mSetImgUri);
						}
						else
						{
							intent.putExtra(Intent.EXTRA_SUBJECT,mTitle);
							intent.putExtra(Intent.EXTRA_TITLE,mTitle);
							intent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(mDesc));
						}
						if (mIntentData.contentEquals("textandimage")) {
							intent.putExtra(Intent.EXTRA_STREAM, mSetImgUri);	
							// Lets the receiving app read the media-store content URI without
							// holding storage permission of its own.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}
					}
					try {
						mContext.startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						// Catches a target app that can no longer be started, so the user gets a
						// toast instead of a crash.
						Toast.makeText(mContext, "Failed to start activity!", Toast.LENGTH_LONG).show();
					}
				}
				Share.this.finish();
			}});
	   }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.sharefiledialog);
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		// getExtras must be non-null here. When both sets of keys are present, text mode wins.
		if (extras.containsKey("textdesc")) {
			mIntentData = "texthtml";
			mTitle = extras.getString("texttitle");
			mDesc = extras.getString("textdesc");
		}
		else if (extras.containsKey("photopath") && extras.containsKey("photodesc")) {
			mIntentData = "textandimage";
			mFilename = extras.getString("photopath");
			mDesc = extras.getString("photodesc");
		}
		else
		{
			// Without usable extras the activity closes before any list is built.
			finish();
			return;
		}
		openShareDialog();
	}
	
	/**
	 * Turns a list of ResolveInfo matches into rows. Each row gets this adapter's tag and its own
	 * intent, built from the shared template intent.
	 */
	public class AddShareItemsToList extends BaseAdapter {
		private List mSendMethods;
		private Context mContext;
		private LayoutInflater inflater=null;
		private PackageManager mPm;
		private Intent mIntent;
		private String mTag;
		public class ViewHolder {
			public TextView text;
			public ImageView image;
		}
		
		public AddShareItemsToList(Context context, List sendmethods, Intent intent, PackageManager pm, String tag) {
			mContext = context;
			mSendMethods = sendmethods;
			mIntent = intent;
			mPm = pm;
			inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mTag = tag;
		}
		public int getCount() {
			return mSendMethods.size();
		}
		/**
		 * Returns the position, not the ResolveInfo; the click handler reads the row view instead.
		 */
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Reuses recycled rows through the ViewHolder tag. The inflated root must be a
		 * ShareSelectListItem, or the casts below fail.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi=convertView;
			ViewHolder holder;
			if (convertView==null) {
				vi = inflater.inflate(R.layout.shareselectlistitem, null);	
				holder = new ViewHolder();
				holder.image=(ImageView)vi.findViewById(R.id.share_listitemimg);
				holder.text=(TextView)vi.findViewById(R.id.share_listitemtxt);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			((ShareSelectListItem) vi).setItemType(mTag);
			
			((ShareSelectListItem) vi).setItemIntent(mContext, (ResolveInfo) mSendMethods.get(position), mIntent);
			 /* Add the name for this application/intent */
			 holder.text.setText(((ResolveInfo)mSendMethods.get(position)).loadLabel(mPm));
			 holder.image.setTag(((ResolveInfo)mSendMethods.get(position)).loadLabel(mPm));
			 holder.image.setImageDrawable(((ResolveInfo)mSendMethods.get(position)).loadIcon(mPm));
			 
			 /* If there is no icon for the application, use default icon */
			 if (((ResolveInfo)mSendMethods.get(position)).activityInfo.applicationInfo.icon == 0)
			 {
			     holder.image.setImageDrawable(((ResolveInfo)mSendMethods.get(position)).loadIcon(mPm));
			 }
			return vi;
		}
	}
}
