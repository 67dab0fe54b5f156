/*
 * Presents a horizontal Gallery of four tool icons for one stored photo, whose id arrives as the
 * "photoid" intent extra. onCreate opens the Database, loads that photo's ImageInfo and sends item
 * clicks to share, map, edit or delete. A tool either starts another activity, shows a
 * confirmation dialog or, for an untagged photo, shows a toast. The database stays open so the
 * delete action can use it, and onDestroy closes it.
 */
package com.bratavio.tourguidelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

public class GNGalleryTools extends Activity {

    /**
     * -1 stands for no photo id, the same value the extras check in onCreate rejects.
     */
    private int          mPhotoID = -1;
    private Context      mContext;
    private Gallery      mTools;
    private Database.ImageInfo		mImginfo;
    private Database	 mDB = null;

    /**
     * Share receives the image file path and its caption as the "photopath" and "photodesc"
     * extras.
     */
    private void share() {
        Intent intent = new Intent(GNGalleryTools.this, Share.class);
        intent.putExtra("photopath", mImginfo.filepath);
        intent.putExtra("photodesc", mImginfo.caption);
        startActivity(intent);
        finish();
    }

    private void showOnMap() {
        // An empty location string means the photo has no geo tag; the toast is shown and this
        // screen stays open so another tool can be picked.
        if (mImginfo.location.contentEquals("")) Toast.makeText(mContext, "Image is not geo tagged", Toast.LENGTH_LONG).show();
        else {
            Intent intent = new Intent(GNGalleryTools.this, GNMapView.class);
            intent.putExtra("photoid", mPhotoID);
            startActivity(intent);
            finish();
        }
    }

    private void editPhoto() {
        Intent intent = new Intent(GNGalleryTools.this, AddNevisMemory.class);
        intent.putExtra("photoid", mPhotoID);
        startActivity(intent);
        finish();
    }

    /**
     * Both buttons cancel the dialog and close this activity; setCancelable(false) keeps the back
     * key from dismissing it, so one of the two must be chosen.
     */
    private void deletePhoto() {
        final AlertDialog.Builder confirmDialogue = new AlertDialog.Builder(mContext);
        confirmDialogue.setMessage("Delete Nevis memory and image from SD card?");
        confirmDialogue.setCancelable(false);
        // "Yes" sits on the negative button and "No" on the positive one, so it is the label text
        // that matches the action, deleting the memory through mDB.
        confirmDialogue.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mDB.deleteNevisMemory(mPhotoID);
                dialog.cancel();
                finish();
            }
        });
        confirmDialogue.setPositiveButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        confirmDialogue.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gngallerytools);

        mContext = this;

        Intent i = getIntent();
        Bundle extras = i.getExtras();
        // The id is assigned inside the condition, and the short-circuit order means getInt runs
        // only when extras exist and contain the key.
        if (extras == null || !extras.containsKey("photoid") || -1 == (mPhotoID = extras.getInt("photoid"))) finish();

        mDB      = new Database(mContext);
        // mImginfo supplies the file path, caption and location that the tool actions use.
        mImginfo = mDB.getNevisMemory(mPhotoID);

        mTools = (Gallery) findViewById(R.id.gngallery_tools);
        mTools.setAdapter(new ToolAdapter(this));
        // Positions follow mImageIds (share, map, edit, delete), so index 2 starts with the edit
        // tool selected.
        mTools.setSelection(2);

        mTools.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // These cases must stay in the same order as mImageIds in ToolAdapter.
                switch(position) {
                    case 0: {
                        share();
                    } break;
                    case 1: {
                        showOnMap();
                    } break;
                    case 2: {
                        editPhoto();
                    } break;
                    case 3: {
                        deletePhoto();
                    } break;
                    default:
                        break;
                } // switch
            } // onItemClick
        }
        );
    }

    @Override
    public void onStart() {
    	super.onStart();
    }

    @Override
    public void onDestroy(){
    	super.onDestroy();
        // The database is closed only here because the delete dialog still needs mDB while this
        // activity is alive.
        mDB.closeDB();
    }
    
    /**
     * Maps each position to one tool icon; getItem and getItemId both just return the position.
     */
    public class ToolAdapter extends BaseAdapter {
        private Integer[] mImageIds = { R.drawable.gntool_share_icon,
                R.drawable.gntool_map_icon, R.drawable.gntool_edit_icon,
                R.drawable.gntool_delete_icon };
        private Context mContext;
        int mGalleryItemBackground;

        public ToolAdapter(Context c) {
            mContext = c;
            // Reads the GNGallery styleable; index 0 gives the item background resource id, or 0
            // if unset, and recycle releases the TypedArray.
            TypedArray attr = mContext.obtainStyledAttributes(R.styleable.GNGallery);
            mGalleryItemBackground = attr.getResourceId(0, 0);
            attr.recycle();
        }
        public int getCount() {
            return mImageIds.length;
        }
        public Object getItem(int position) {
            return position;
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * A new item layout is inflated only when convertView is null; recycled views get their
         * holder back from the tag and only have their icon swapped.
         */
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder  holder;
            View        rowView = convertView;
            if (rowView == null) {
                holder          = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView         = inflater.inflate(R.layout.gallery_image_item, null);
                holder.mImage   = (ImageView)   rowView.findViewById(R.id.gallery_image);
                rowView.setTag(holder);
            }
            else holder = (ViewHolder) rowView.getTag();
            holder.mImage.setImageResource(mImageIds[position]);
            return rowView;
        }
        /**
         * Caches the item's ImageView in the view's tag so reused views skip findViewById.
         */
        class  ViewHolder  {
            private ImageView   mImage;
        }
    }
}
