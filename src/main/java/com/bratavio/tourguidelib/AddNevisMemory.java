/*
 * Creates or edits a photo memory: a photo comes from the camera, from an image passed in the
 * intent, or from a saved entry looked up by id. takePhoto and importPhoto set mPhotoPath and
 * mPhotoTPath, and onActivityResult then reads them to show a scaled preview and write a 100-pixel
 * square thumbnail. The save button stores both paths, the caption and the latest location through
 * Database. The location comes from a bound LocationService through a broadcast receiver, and it
 * is dropped whenever it falls outside the map bounds.
 */
package com.bratavio.tourguidelib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bratavio.tourguidelib.Database.ImageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AddNevisMemory extends Activity {

	// Constants
	private final static int TAKE_PICTURE = 1;

	// Constants
	private static int MAX_IMG_WIDTH_LOW = 150;
	/**
	 * Preview bounds in pixels for each screen density; setImgMaxSize copies one width/height pair
	 * into mMaxImgWidth and mMaxImgHeight.
	 */
	private static int MAX_IMG_HEIGHT_LOW = 100;
	private static int MAX_IMG_WIDTH_MED = 300;
	private static int MAX_IMG_HEIGHT_MED = 200;
	private static int MAX_IMG_WIDTH_HIGH = 400;
	private static int MAX_IMG_HEIGHT_HIGH = 300;

	// Views
	private ImageView mImageView;
	private EditText  mComment;

	// LocationService
	private LocationService mLocationServiceBinder;
	/**
	 * Stays null until the first location broadcast, and is reset to null when a fix lies outside
	 * the map bounds; saveNevisMemory stores it as it is.
	 */
	private Location        mCurrentLocation; // Always get current location using LocationService
	
	// Misc
	private int     mMaxImgWidth = 0;
	/**
	 * These stay 0 until setImgMaxSize runs, and setImageView divides by them, so onCreate must
	 * call setImgMaxSize before any branch that shows an image.
	 */
	private int 	mMaxImgHeight = 0;
	private Database mDB = null;
	private Uri      imageUri;
	private Bitmap   mPreview = null;
	/**
	 * Stays -1 unless the intent carries a "photoid" extra other than -1; onCreate assigns it
	 * inside its branch condition.
	 */
	private int      mPhotoID = -1;
	private String   mPhotoName;
	/**
	 * Full-size image path and thumbnail path, set by takePhoto or importPhoto, or read from the
	 * database by loadNevisMemory.
	 */
	private String   mPhotoPath;
	private String   mPhotoTPath;
	private Context  mContext;
	private Boolean  mHideGPSMsg;

	/**
	 * Chooses the preview bounds from the display's densityDpi, so denser screens get a larger
	 * preview bitmap.
	 */
	private void setImgMaxSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screentype = metrics.densityDpi;
		switch (screentype) {
		case DisplayMetrics.DENSITY_LOW:
			mMaxImgWidth = MAX_IMG_WIDTH_LOW;
			mMaxImgHeight = MAX_IMG_HEIGHT_LOW;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			mMaxImgWidth = MAX_IMG_WIDTH_MED;
			mMaxImgHeight = MAX_IMG_HEIGHT_MED;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			mMaxImgWidth = MAX_IMG_WIDTH_HIGH;
			mMaxImgHeight = MAX_IMG_HEIGHT_HIGH;
			break;
		default:
			// Other densities use the largest preview size
			mMaxImgWidth = MAX_IMG_WIDTH_HIGH;
			mMaxImgHeight = MAX_IMG_HEIGHT_HIGH;
			break;
		}
	}

	/**
	 * Returns a 14-digit UTC timestamp that makes the file name unique per second; two captures in
	 * the same second get the same name.
	 */
	private static final String getDateTime() {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss") ;
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return(df.format(new Date()));
	}

	/**
	 * Builds the image and thumbnail paths, then asks the camera to write straight to the image
	 * path. The result comes back to onActivityResult under TAKE_PICTURE, which reads the paths
	 * set here.
	 */
	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String ext = ".jpg";
		mPhotoName = "GlenNevisPic_" + getDateTime();
		mPhotoPath = Environment.getExternalStorageDirectory() + "/GlenNevis/" + mPhotoName + ext;
		// Thumbnails go into the hidden .thumbs subfolder with a "_t" suffix before the extension.
		mPhotoTPath = Environment.getExternalStorageDirectory() + "/GlenNevis/.thumbs/" + mPhotoName + "_t" + ext;
		File photo = new File(Environment.getExternalStorageDirectory() + "/GlenNevis", mPhotoName + ext);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		imageUri = Uri.fromFile(photo);
		startActivityForResult(intent, TAKE_PICTURE);
	}

	/**
	 * Re-encodes the source image as JPEG at quality 85 into the app folder, then reuses the
	 * camera result path to build the preview and thumbnail. On any failure the activity says so
	 * and closes without saving.
	 */
	public void importPhoto(String path) {
		String mountedPath = "/mnt" + path; // Prefix the media path with the mount point
		String ext = ".jpg";
		mPhotoName = "GlenNevisPic_" + getDateTime();
		mPhotoPath = Environment.getExternalStorageDirectory() + "/GlenNevis/" + mPhotoName + ext;
		mPhotoTPath = Environment.getExternalStorageDirectory() + "/GlenNevis/.thumbs/" + mPhotoName + "_t" + ext;
		try {
			Options opts = new Options();
			// If the file cannot be decoded, src is null and the compress call throws, which the
			// catch below turns into the failure toast.
			Bitmap src = BitmapFactory.decodeFile(mountedPath, opts);
			File file = new File(mPhotoPath);
			OutputStream fOut = new FileOutputStream(file);
			try {
				src.compress(CompressFormat.JPEG, 85, fOut);
				fOut.flush();
			} finally {
				fOut.close();
			}
			src.recycle();
			// Called directly with null data, which the TAKE_PICTURE branch never reads, so the
			// imported copy gets the same preview and thumbnail steps as a camera shot.
			onActivityResult(TAKE_PICTURE, Activity.RESULT_OK, null);
		} catch (Exception e) {
			Log.e("ERROR", "Error: " + e.toString());
			Toast.makeText(this, "Failed to load image", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Restores a saved entry: it takes the stored paths and caption and shows the image; the
	 * thumbnail is not rebuilt here.
	 */
	void loadNevisMemory() {
		ImageInfo imginfo;
		imginfo = mDB.getNevisMemory(mPhotoID);
		mPhotoPath = imginfo.filepath;
		mPhotoTPath = imginfo.filepatht;
		setImageView();
		mComment.setText(imginfo.caption);	
	}

	/**
	 * The location may be null when no fix has arrived or the last fix was out of bounds; the
	 * toast reports the database result.
	 */
	void saveNevisMemory() {
		Boolean res = mDB.saveNevisMemory(mPhotoPath, mPhotoTPath, mComment.getText().toString(), mCurrentLocation);
		Toast.makeText(this, res ? "Saved Nevis Memory" : "Failed to Save Nevis Memory", Toast.LENGTH_SHORT).show();
		return;
	}

	// SetImageView by rendering mPreview
	private void setImageView() {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mPhotoPath, opts);
		opts.inJustDecodeBounds = false;

		if( (opts.outWidth > mMaxImgWidth) || (opts.outHeight > mMaxImgHeight) ){
			// Integer ratios take the larger of the two, e.g. 1600x1200 against 300x200 gives
			// max(5, 6) = 6.
			opts.inSampleSize = Math.max( 
					opts.outWidth / mMaxImgWidth, 
					opts.outHeight / mMaxImgHeight );
		}
		Log.e("PATH", "PATHL " + mPhotoPath);
		mPreview = BitmapFactory.decodeFile(mPhotoPath, opts);
		mImageView.setImageBitmap(mPreview);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Runs after the camera returns, or is called directly by importPhoto; both paths rely on
		// mPhotoPath already pointing at the saved image.
		case TAKE_PICTURE:
			if (resultCode == Activity.RESULT_OK) {
				try {
					// We will use mPhotoPath and mPhotoTPath from here on
					setImageView();

					// Create thumbnail data
					int THUMB_SIZE = 100;
					// The thumbnail is cut from the downsampled preview, not from the full image,
					// which keeps the bitmap work small.
					float wSRC = mPreview.getWidth();
					float hSRC = mPreview.getHeight();
					float wDST = THUMB_SIZE;
					float hDST = THUMB_SIZE;
					float wScale, hScale;
					Bitmap thumb;
					
					// Crop the centre square and scale it to the thumbnail size
					if (wSRC > hSRC) {
						hScale = hDST / hSRC; 
						Matrix matrix = new Matrix();
						matrix.postScale(hScale, hScale);
						float center = (wSRC - hSRC) / 2;
						thumb = Bitmap.createBitmap(mPreview, 
								(int)(center), 
								0, 
								(int)(wSRC-(center*2)), 
								(int)hSRC,
								matrix, true); 
					} else {
						// Portrait or square images take the mirrored path, cropping top and
						// bottom equally and scaling by the width.
						wScale = wDST / wSRC; 
						Matrix matrix = new Matrix();
						matrix.postScale(wScale, wScale);
						float center = (hSRC - wSRC) / 2;
						thumb = Bitmap.createBitmap(mPreview, 
								0, 
								(int)(center), 
								(int)wSRC, 
								(int)(hSRC-(center*2)),  
								matrix, true); 

					}
										
					File file = new File(mPhotoTPath);
					OutputStream fOut = new FileOutputStream(file);
					thumb.compress(CompressFormat.JPEG, 85, fOut);
					fOut.flush();
					fOut.close();
					thumb.recycle();
				} catch (Exception e) {
					Toast.makeText(this, "Failed to load image", Toast.LENGTH_LONG).show(); 
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintStream stream = new PrintStream(baos);
					e.printStackTrace(stream);
					stream.flush();
					Log.e("MYAPP", new String(baos.toByteArray()));
				}
				// The GPS hint is shown only when the preference read in onCreate is false, the
				// service is bound, and GPS is off.
				if( (mHideGPSMsg==false) && (mLocationServiceBinder!=null) && (mLocationServiceBinder.isGPSEnabled() == false) ) {
					Toast.makeText(mContext, "Enable GPS if you would like to geo tag you photo on the map", Toast.LENGTH_LONG).show();
				}
			}else{
				// A cancelled or failed capture closes the activity, so no entry without an image
				// is left on screen.
				finish();
			}
			break;
		}
	}

	/**
	 * Looks up the file path for a content URI in the media store's DATA column. A null cursor
	 * throws a NullPointerException, and an empty cursor makes getString throw; onCreate catches
	 * both.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor == null) 
		{
			throw new NullPointerException();
		}
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	@Override     
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addnevismemory);
		mContext = this;
		Log.e("asd", "On create.....");

		// Whether to hide the GPS hint
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The "displaygpsmsg" preference defaults to false, which leaves the GPS hint enabled.
		mHideGPSMsg = new Boolean(prefs.getBoolean("displaygpsmsg", false));

		mDB = new Database(mContext);
		setImgMaxSize();
		mImageView = (ImageView) findViewById(R.id.nm_image) ;
		mComment = (EditText) findViewById(R.id.nm_edittext);

		// Get the data passed to the activity
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		String mediaPath = null;
		try {
			// Failures, including a missing intent URI, are swallowed so that the fallbacks below
			// decide the path.
			mediaPath = getRealPathFromURI(i.getData());
		} catch (Exception e) {}
		try {
			// The URI's raw path is used only when the media store could not resolve it.
			if (mediaPath == null) mediaPath = i.getData().getPath();
		} catch (Exception e) {}

		// Take photo, view, edit an existing photo if passed a photo id
		if(extras!=null && extras.containsKey("photoid") && -1!=(mPhotoID=extras.getInt("photoid"))) {
			loadNevisMemory();
		} else if (mediaPath != null) {
			importPhoto(mediaPath);
		} else {
			takePhoto();
		}

		// Buttons
		final Button bcancel = (Button)findViewById(R.id.nm_button_cancel);
		bcancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				finish();
			}
		});

		final Button bsave = (Button)findViewById(R.id.nm_button_save);
		bsave.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				saveNevisMemory();
				finish();
			}
		});
		
		// Get current location
		final Intent bindIntent = new Intent(this, LocationService.class);
		// The receiver must be unregistered and the service unbound in onDestroy, which pairs with
		// these two calls.
		bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
		receiver = new LocationUpdateReceiver();
		mContext.registerReceiver(receiver, new IntentFilter(LocationService.GLENNEVIS_LOCATION_UPDATED));
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Decodes the preview again after onStop has recycled it.
		if((mPreview==null) || (mPreview.isRecycled())) {
			setImageView();
		}
	}

	@Override
	public void onStop() {
		// Frees the preview's pixels while the activity is not visible; onResume decodes it again.
		if(mPreview!=null) {
			mPreview.recycle();
		}
		super.onStop();
	}

	/**
	 * Keeps a reference to the service once bound and asks it for a location, which later arrives
	 * through the broadcast below.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mLocationServiceBinder = ((LocationService.ServiceBinder)service).getService();
			mLocationServiceBinder.getLocation();
		}

		public void onServiceDisconnected(ComponentName className) {
			mLocationServiceBinder = null;
		}
	};
    LocationUpdateReceiver receiver;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mToast!=null) {
			mToast.cancel();
		}
		mDB.closeDB();
		mContext.unregisterReceiver(receiver);
		unbindService(mConnection);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * On each update broadcast, copies the service's current location, but only while the service
	 * is bound; a fix outside the map bounds is cleared so it is not saved.
	 */
	public class LocationUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) 
		{ // Location Service updated our current location
			if(mLocationServiceBinder!=null)
			{
				mCurrentLocation = mLocationServiceBinder.getCurrentLocation();
				if( ! mLocationServiceBinder.CheckWithinMapBounds(mCurrentLocation) ) {
					mCurrentLocation = null;
				}
			}
		}
	}
	
	private Toast mToast = null;

}
