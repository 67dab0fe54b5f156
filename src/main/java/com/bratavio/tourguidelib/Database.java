/*
 * Keeps one SQLite database of tour content and user data and turns its rows into small value
 * objects for the app's screens. On first open, the nested helper creates every table and fills
 * them from XML assets in a fixed order: images, maps, categories, walks, then POIs. The POI
 * loader must run last because it links each POI to rows it finds by image title and walk number.
 * The public read methods query the shared writable handle mDB, parse stored "lat,lon;lat,lon"
 * text with parseLocations, and build POILocation, ImageInfo, MapParam, walk and POI objects. User
 * state (favorites, saved photo memories and per-category layer visibility) is written through
 * statements compiled once in the constructor against that same handle, so closeDB must come after
 * the last call.
 */
package com.bratavio.tourguidelib;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.mapsforge.core.GeoPoint;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Each instance opens its own helper and writable handle, so creating one runs the full XML load
 * if the database file does not exist yet.
 */
public class Database {
	/**
	 * File name given to SQLiteOpenHelper; a different name makes the helper create and load a new
	 * database, and favorites and memories stored in the old file would no longer be read.
	 */
	private static final String DATABASE_NAME="nevisinfo.db";
	/**
	 * Writable handle opened once in the constructor; every query and the three compiled inserts
	 * below go through it.
	 */
	private SQLiteDatabase mDB;
	private DatabaseHelper databaseHelper;
	/**
	 * Held only to build the helper; the helper keeps its own reference for reading assets.
	 */
	private Context mContext;
	/* Insert Statements */
	private SQLiteStatement mInsertPOIFav;
	/**
	 * Reused for every saved memory; each call to saveNevisMemory overwrites all four bindings
	 * before executing.
	 */
	private SQLiteStatement mInsertNevMem;
	/**
	 * Reused by saveCatLayerStatus for each category it writes.
	 */
	private SQLiteStatement mInsertCatLayer;
	
	/* Insert Commands */
	private static final String INSERT_WALK = "INSERT INTO walks(title,gtitle,titleimage,distancetime,difficulty,ascent,wnumber,intropara,descshort,descfull,mapname,freeorpaid) values (?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Links an image row to a POI row; the UNIQUE(imgid,poiid) constraint makes a repeated pair
	 * fail with SQLException.
	 */
	private static final String INSERT_POIIMG = "INSERT INTO poiimages(imgid,poiid) values (?,?)";
	/**
	 * Placeholder order fixes the bind indices used in LoadImgsFromXML: 1 filepath, 2 filepatht, 3
	 * title, 4 caption, 5 photographer, 6 location.
	 */
	private static final String INSERT_IMG = "INSERT INTO images(filepath,filepatht,title,caption,photographer,location) values (?,?,?,?,?,?)";
	/**
	 * zoom is bound as text by LoadMapsFromXML; the INTEGER column affinity stores numeric text
	 * such as "14" as the integer 14, which getMapInfo reads with getInt.
	 */
	private static final String INSERT_MAP = "INSERT INTO maps(title,filepath,bounds,zoom) values (?,?,?,?)";
	/**
	 * Thirteen placeholders; the pois.images column is not among them and stays NULL, because
	 * image links are kept in poiimages instead.
	 */
	private static final String INSERT_POI = "INSERT INTO pois(title,location,category,diduknow,sustain,summary,paragraph,facilities,address,telenum,website,otherinfo,freeorpaid) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * The UNIQUE(walkid,poiid) constraint rejects a second link between the same walk and POI.
	 */
	private static final String INSERT_WALKPOI = "INSERT INTO walkpois(walkid,poiid) values (?,?)";
	/**
	 * poifavs has UNIQUE(poiid), so inserting an id that is already a favorite fails;
	 * addOrRemovePOIFavorite checks membership first.
	 */
	private static final String INSERT_POIFAV = "INSERT INTO poifavs(poiid) values (?)";
	/**
	 * With UNIQUE(filepath), OR REPLACE deletes an earlier memory that has the same file path and
	 * inserts a new row, which receives a new id.
	 */
	private static final String INSERT_NEVMEM = "INSERT OR REPLACE INTO nevismemories(filepath,filepatht,caption,location) values (?,?,?,?)";
	/**
	 * UNIQUE(category) makes a category repeated in the XML fail; LoadPOICatsFromXML logs that and
	 * goes on.
	 */
	private static final String INSERT_POICAT = "INSERT INTO poicats(category) values (?)";
	/**
	 * Keyed by category, so writing an existing category overwrites its showlayer value instead of
	 * adding a row.
	 */
	private static final String INSERT_POICATLAYER = "INSERT OR REPLACE INTO poicatslayer(category,showlayer) values (?,?)";
	
	/* Table Names */
	private static final String TABLE_IMGS = "images";
	/**
	 * These names feed the CREATE commands and most queries, but several raw queries spell images,
	 * pois, poifavs and poiimages literally, so renaming a constant alone would not reach them.
	 */
	private static final String TABLE_MAPS = "maps";
	private static final String TABLE_WALKS = "walks";
	private static final String TABLE_POIS = "pois";
	private static final String TABLE_WALKPOIS = "walkpois";
	private static final String TABLE_POIIMGS = "poiimages";
	private static final String TABLE_POIFAVS = "poifavs";
	private static final String TABLE_NEVMEM = "nevismemories";
	private static final String TABLE_POICATS = "poicats";
	private static final String TABLE_POICATSLAYER = "poicatslayer";
	
	/* Create Commands */
	private static final String CREATE_IMGS = "CREATE TABLE "+TABLE_IMGS+"(id INTEGER PRIMARY KEY, filepath TEXT, filepatht TEXT, title TEXT, caption TEXT, photographer TEXT, location TEXT)";
	/**
	 * bounds holds "lat,lon;lat,lon" text that getMapInfo splits with parseLocations; the first
	 * point is the top-left corner, the second the bottom-right.
	 */
	private static final String CREATE_MAPS = "CREATE TABLE "+TABLE_MAPS+"(id INTEGER PRIMARY KEY, title TEXT, filepath TEXT, bounds TEXT, zoom INTEGER)";
	/**
	 * wnumber is the walk's own number: getWalkInfosShort sorts by it and the POI loader finds
	 * walks by it, separately from the row id.
	 */
	private static final String CREATE_WALKS = "CREATE TABLE "+TABLE_WALKS+"(id INTEGER PRIMARY KEY, title TEXT, gtitle TEXT, titleimage TEXT, distancetime TEXT, difficulty TEXT, ascent TEXT,wnumber INTEGER, intropara TEXT, descshort TEXT, descfull TEXT, mapname TEXT, freeorpaid TEXT)";
	/**
	 * location uses the same "lat,lon;lat,lon" text as map bounds, so one POI can have several
	 * points.
	 */
	private static final String CREATE_POIS = "CREATE TABLE "+TABLE_POIS+"(id INTEGER PRIMARY KEY, title TEXT, images TEXT, location TEXT, category TEXT, diduknow TEXT, sustain TEXT, summary TEXT, paragraph TEXT, facilities TEXT, address TEXT, telenum TEXT, website TEXT, otherinfo TEXT, freeorpaid TEXT)";
	/**
	 * Join table between images and pois; it has no key of its own and is read only through joins
	 * on imgid and poiid.
	 */
	private static final String CREATE_POIIMGS = "CREATE TABLE "+TABLE_POIIMGS+"(imgid INTEGER, poiid INTEGER, UNIQUE(imgid,poiid))";
	/**
	 * Only membership matters; a POI is a favorite exactly when its id has a row here.
	 */
	private static final String CREATE_POIFAVS = "CREATE TABLE "+TABLE_POIFAVS+"(poiid INTEGER, UNIQUE(poiid))";
	/**
	 * Join table filled only by LoadPOIsFromXML and read by getWalkPOIs.
	 */
	private static final String CREATE_WALKPOIS = "CREATE TABLE "+TABLE_WALKPOIS+"(walkid INTEGER, poiid INTEGER, UNIQUE(walkid,poiid))";
	/**
	 * Rows here are user photo memories; UNIQUE(filepath) drives the replace behavior of
	 * INSERT_NEVMEM.
	 */
	private static final String CREATE_NEVMEM = "CREATE TABLE "+TABLE_NEVMEM+"(id INTEGER PRIMARY KEY, filepath TEXT, filepatht TEXT, caption TEXT, location TEXT, UNIQUE(filepath))";
	/**
	 * Holds the category names offered for filtering; the "Photo Opportunity" layer is not stored
	 * here.
	 */
	private static final String CREATE_POICATS = "CREATE TABLE "+TABLE_POICATS+"(category TEXT, UNIQUE(category))";
	/**
	 * showlayer holds the text "TRUE" or "FALSE", not a boolean; getCategoriesLayerStatus compares
	 * against "TRUE".
	 */
	private static final String CREATE_POICATSLAYER = "CREATE TABLE "+TABLE_POICATSLAYER+"(category TEXT, showlayer TEXT, UNIQUE(category))";
	
	/* Tags for XML */
	private static final String WALKS_TAG = "walks";
	/**
	 * Every tag below is compared with equalsIgnoreCase in the loaders, so letter case in the XML
	 * assets does not matter.
	 */
	private static final String TITLE_TAG = "title";
	private static final String GTITLE_TAG = "gtitle";
	private static final String TITLEIMG_TAG = "titleimage";
	private static final String DISTTIME_TAG = "distancetime";
	private static final String DIFFICULTY_TAG = "difficulty";
	private static final String ASCENT_TAG = "ascent";
	private static final String INTOPARA_TAG = "intropara";
	private static final String WALKNUMB_TAG = "wnumber";
	private static final String DESCSHORT_TAG = "descshort";
	private static final String DESCFULL_TAG = "descfull";
	private static final String CAPTION_TAG = "caption";
	private static final String BOUNDS_TAG = "bounds";
	private static final String ZOOM_TAG = "zoom";
	private static final String FILEPATH_TAG = "filepath";
	private static final String FILEPATHT_TAG = "filepatht";
	private static final String MAPNAME_TAG = "mapname";
	/**
	 * "walk" opens one walk record in the walks asset, while WALKS_TAG ("walks") is a child of a
	 * POI that lists walk numbers.
	 */
	private static final String WALKTAG= "walk";
	private static final String POITAG= "poi";
	/**
	 * A "photo" element opens one image record; its child tags are bound until the matching end
	 * tag inserts the row.
	 */
	private static final String IMGTAG = "photo";
	private static final String MAPTAG = "map";
	private static final String SUMMARY_TAG =  "summary";
	private static final String PARAGRAPH_TAG =  "paragraph";
	private static final String DIDUKNOW_TAG =  "diduknow";
	/**
	 * The XML tag is "sustainability" but the value goes into the sustain column (bind index 5).
	 */
	private static final String SUSTAIN_TAG =  "sustainability";
	private static final String FACILITIES_TAG =  "facilities";
	private static final String ADDRESS_TAG =  "address";
	private static final String TELENUM_TAG =  "telenum";
	private static final String WEBSITE_TAG =  "website";
	private static final String OTHERINFO_TAG =  "otherinfo";
	/**
	 * Inside a POI this holds comma-separated image titles, which the loader resolves against
	 * images.title to create poiimages links.
	 */
	private static final String IMAGES_TAG =  "images";
	private static final String LOCATION_TAG =  "location";
	private static final String CATEGORY_TAG =  "category";
	private static final String PHOTOGRAPHER_TAG =  "photographer";
	private static final String FREEORPAID_TAG = "freeorpaid";
	
	
	
	/**
	 * getWritableDatabase runs the helper's onCreate on first use, so the first construction also
	 * parses and inserts every XML asset before returning.
	 */
	Database(Context context) {
		 mContext = context;
		 databaseHelper = new DatabaseHelper(mContext);
		 mDB = databaseHelper.getWritableDatabase();
		 // Statements are compiled only after the database exists, since compiling needs the
		 // tables they insert into.
		 mInsertPOIFav = mDB.compileStatement(INSERT_POIFAV);
		 mInsertNevMem = mDB.compileStatement(INSERT_NEVMEM);
		 mInsertCatLayer = mDB.compileStatement(INSERT_POICATLAYER);
	   }
	
	// Returns the version of the open database
	public int getDBVersion()
	{
		// The helper sets the stored version from getCurrentDBVersion; because onUpgrade does
		// nothing, a higher asset version changes only this number and leaves the tables as they
		// were.
		return mDB.getVersion();
	}
	
	// Get information about every image in the database
	public ArrayList<ImageInfo> getImageInfo()
	{
        // Each caption is built as caption + " Photo &copy;" + photographer, an HTML entity meant
        // for HTML rendering; for caption "Harbour" and photographer "J" it reads "Harbour Photo
        // &copy;J", and a null part appears as the text null.
        ArrayList<ImageInfo> imgs = new ArrayList<ImageInfo>();
        // A null selection returns every row of the images table.
        String query = null;
	    Cursor cursor = mDB.query(TABLE_IMGS,
	    		new String[]{"id","filepath","filepatht","caption","photographer","location"},query, null, null, null, null);
        // moveToFirst is false on an empty table, so the method then returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                imgs.add(new ImageInfo(cursor.getInt(0),cursor.getString(1),cursor.getString(2),cursor.getString(3)+" Photo &copy;"+cursor.getString(4),cursor.getString(4),cursor.getString(5)));
            } while (cursor.moveToNext());
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }
        return imgs;
	}


	// Get information about an image based on its ID
	public ImageInfo getImageInfo(int id)
	{
		ImageInfo img = null;
		// The id is a primary key, so the loop below sees at most one row; with no match, img
		// stays null and null is returned.
		String query = "id="+id;
		Cursor cursor = mDB.query(TABLE_IMGS,
				new String[]{"id","filepath","filepatht","caption","photographer","location"},query, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				img = new ImageInfo(cursor.getInt(0),cursor.getString(1),cursor.getString(2),cursor.getString(3)+" Photo &copy;"+cursor.getString(4),cursor.getString(4),cursor.getString(5));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return img;
	}
	
	// Get a array of POILocation objects which have the location and information of all the photo locations listed in the database 
	public ArrayList<POILocation> getPhotoLocations()
	{
        // An image whose location holds several ";"-separated points yields one POILocation per
        // point, all with the image's id and title.
        ArrayList<POILocation> locations = new ArrayList<POILocation>();
	    Cursor cursor = mDB.query(TABLE_IMGS,
	    		new String[]{"id","title","location"},null,null,null,null,null);
        if (cursor.moveToFirst()) {
            do {
                // A null or empty location makes parseLocations return an empty list, so that
                // image adds no points.
                ArrayList<GNLocation>  locs = parseLocations(cursor.getString(2));
                // Every point gets category "Photo Opportunity", the layer that LoadPOICatsFromXML
                // stores as hidden by default.
                for(int i=0;i<locs.size();i++) locations.add(new POILocation(cursor.getInt(0),cursor.getString(1),locs.get(i).latitude,locs.get(i).longitude,"Photo Opportunity"));
            } while (cursor.moveToNext());
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }
        return locations;
	}

	
	// Get the information about all the maps in the DB
	public HashMap<String,MapParam> getMapInfo()
	{
		// A null map name means no WHERE clause, so every map is returned.
		return getMapInfo(null);
	}
	
	// Get the information about a specific map
	public HashMap<String,MapParam> getMapInfo(String mapname)
	{
		// Results are keyed by map title; if two rows shared a title, the later one would replace
		// the earlier one in the map.
		HashMap<String,MapParam> mapParams = new HashMap<String,MapParam>();
		String search = null;
        // Single quotes are doubled to keep the name inside the SQL literal, e.g. O'Hara becomes
        // 'O''Hara'.
        if(mapname!=null)search="title='"+mapname.replace("'","''")+"'";
	    Cursor cursor = mDB.query(TABLE_MAPS,
	    		new String[]{"title","filepath","bounds","zoom"},search, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                // The bounds text must hold at least two points, since indexes 0 and 1 are read
                // right below.
                ArrayList<GNLocation>  locs = parseLocations(cursor.getString(2));
                // The first two bound locations are the top left and bottom right corners
            	MapBounds mb = new MapBounds(new GeoPoint((int) (locs.get(0).latitude*1e6),(int) (locs.get(0).longitude*1e6)), new GeoPoint((int) (locs.get(1).latitude*1e6),(int) (locs.get(1).longitude*1e6)),new GeoPoint(0,0),new GeoPoint(0,0));
            	// Every map is given the format "PNG"; the format is not read from the table.
            	String format = "PNG";
            	// The filepath column becomes MapParam.name while the title becomes the key, and
            	// the zoom column is read as an int.
            	mapParams.put(cursor.getString(0), new MapParam(cursor.getString(1),format,mb,cursor.getInt(3)));
            } while (cursor.moveToNext());
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }
        return mapParams;
	}
	
	// Returns an array containing a list of POILocation objects containing information and position of all the pois in the POI database
	// filtered by the given type
	public ArrayList<POILocation> getPOILocations(String type)
	{
		// No id list and no favorites restriction, so only the type decides the filter.
		return getPOILocations(type,null,false);
	}
	
	// Returns an array containing a list of POILocation objects containing information and position of all the ids in 
	// the id array 
	public ArrayList<POILocation> getPOILocations(String type, ArrayList<Integer> ids)
	{
		// Same as the three-argument form with the favorites restriction off.
		return getPOILocations(type,ids,false);
	}
	
	// Returns an array containing a list of POILocation objects, optionally restricted to the favorite POIs
	public ArrayList<POILocation> getPOILocations(String type, ArrayList<Integer> ids, Boolean favorite)
	{
	    // type must be non-null, since contentEquals is called on it; only the exact value
	    // "FREEONLY" adds a filter.
	    Cursor cursor;
	    
		String search="";
		if(type.contentEquals("FREEONLY"))
		{
			search = "freeorpaid='Free'";
			// The AND joiner is added only when the id clause will follow, so the clause never
			// ends with a dangling AND.
			if(ids!=null) search+=" AND ";
		}
		if(ids!=null)
		{
			// The ids are written as numbers into an IN list, e.g. [3,7] gives "id IN(3,7)", and
			// with FREEONLY the full text is "freeorpaid='Free' AND id IN(3,7)".
			search += "id IN(";
			for(int i=0;i<ids.size();i++){
				if(i!=0) search+=",";
				search+=ids.get(i);
			}
			search+=")";
		}
	   
		// An empty search string passed to query means no WHERE clause, so all POIs are returned
		// when neither filter applies.
		if(!favorite)
			cursor = mDB.query(TABLE_POIS,new String[]{"id","title","location","category"},search,null, null, null, null);
		else
		{
			String q="";
			// The raw join has no selection argument, so the WHERE keyword is added only when
			// there is a condition, otherwise the query would end in a bare WHERE.
			if(!search.contentEquals("")) q=" where "+search;
			// Inner join with poifavs keeps only POIs whose id is a favorite; the selected summary
			// column is not read here.
			cursor = mDB.rawQuery("SELECT id,title,location,category,summary FROM poifavs a INNER JOIN pois b ON a.poiid=b.id"+q, null);
		}
        ArrayList<POILocation> locations = new ArrayList<POILocation>();
        if (cursor.moveToFirst()) {
            do {
                // Like getPhotoLocations, a POI with several stored points yields several
                // POILocations that share its id, title and category.
                ArrayList<GNLocation>  locs = parseLocations(cursor.getString(2));
                for(int i=0;i<locs.size();i++) locations.add(new POILocation(cursor.getInt(0),cursor.getString(1),locs.get(i).latitude,locs.get(i).longitude,cursor.getString(3)));
            } while (cursor.moveToNext());
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }
        return locations;
	}
	
	/**
	 * The first entry "All Categories" is not a database value; getPOIsShort treats exactly that
	 * string as no category filter.
	 */
	public ArrayList<String> getDefaultCategories()
	{
		ArrayList<String> categories= new ArrayList<String>();
		categories.add("All Categories");
	    // The distinct flag (first argument) removes repeated names, although UNIQUE(category)
	    // already keeps them apart in the table.
	    Cursor cursor = mDB.query(true,TABLE_POICATS,
	    		new String[]{"category"},null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
            	categories.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }
        return categories;
	}

	/**
	 * Maps each category to whether its layer is shown; only the exact text "TRUE" gives true, any
	 * other stored text gives false.
	 */
	public HashMap<String,Boolean> getCategoriesLayerStatus()
	{
		HashMap<String,Boolean> categorieslayerstatus= new HashMap<String,Boolean>();
		
	    Cursor cursor = mDB.query(true,TABLE_POICATSLAYER,
	    		new String[]{"category","showlayer"},null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
            	categorieslayerstatus.put(cursor.getString(0),new Boolean(cursor.getString(1).contentEquals("TRUE")));
            } while (cursor.moveToNext());
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }
        return categorieslayerstatus;
	}

	/**
	 * Each entry is upserted on its own, with no surrounding transaction, so if one insert fails
	 * the rest still run and earlier entries stay saved.
	 */
	public void saveCatLayerStatus(HashMap<String,Boolean> catlayerstatus)
	{
		for(String key:catlayerstatus.keySet())
		    try {
		    	mInsertCatLayer.bindString(1, key);
		    	// Booleans are stored as the text "TRUE" or "FALSE", matching what
		    	// getCategoriesLayerStatus and LoadPOICatsFromXML use.
		    	mInsertCatLayer.bindString(2, (catlayerstatus.get(key)) ? "TRUE" : "FALSE" );
		    	mInsertCatLayer.executeInsert();
			} catch (SQLException e) {
			    Log.e(toString(),"Error inserting catlayerstatus");
			}
	}
	
	/*
	*  Helper function to parse the strings stored in the database containing location information
	*  Returns the location information stored in a SQLIte friendly string in an array of GNLocation structures
	*/
	private ArrayList<GNLocation> parseLocations(String string)
	{
        // Input form is "lat,lon;lat,lon;…"; for "17.1,-62.6;17.2,-62.5" the result is two
        // GNLocations in that order.
        ArrayList<GNLocation> location = new ArrayList<GNLocation>();
        try
        {
        	// A null string throws here and an empty string throws at the first nextToken; the
        	// outer catch turns both into an empty list.
        	StringTokenizer tk3 = new StringTokenizer(string,";");
        	do 
        	{
        		// Defaults are kept when parsing fails part way: "17.1,x" yields (17.1, 0), and
        		// "17.1" alone also yields (17.1, 0).
        		double lat=0,lon=0;
        		String tstr = tk3.nextToken();
        		try {
					StringTokenizer tk2 = new StringTokenizer(tstr,",");
					lat=Double.parseDouble(tk2.nextToken());
					lon=Double.parseDouble(tk2.nextToken());
			        
        		} catch (Exception e) {}
	            location.add(new GNLocation(lat,lon));
        	} while(tk3.hasMoreTokens());
        } catch (Exception e) {}
        return location;
	}
	
	/*
	*  Helper function to create a short summary out of a given string containing possible <img> tags
	*  Returns a string of about 100 characters with the last word completed and with ...s added to the end.
	*/
	public String createSnippet(String text)
	{
		if(text!=null)
		{
		    // The greedy pattern removes everything from the first " <img" to the last "> " in the
		    // text; Html.fromHtml then drops the remaining tags and decodes entities before the
		    // text is cut.
		    String snipLine = Html.fromHtml(text.replaceAll(" <img.*> ", "")).toString();
	        char[] charline = snipLine.toCharArray();
	        String shline = "";
	        int i=0;
	        // Characters are copied until the first space at index 101 or later; that space is
	        // kept and "..." follows, e.g. a space at index 104 gives 105 characters plus "...".
	        while(i<charline.length)
	        {
	            shline+= charline[i];
	            // If no space occurs after index 100 the loop copies the whole text and no "..."
	            // is added, so texts of 101 characters or fewer come back unchanged.
	            if(i>100 && charline[i]==' ')
	            {
	                shline+="...";
	                break;
	            }
	            i++;
	        }
	        return shline;
		}
		// A null text gives an empty snippet instead of failing.
		return "";
	}
	
	// Given the walkid, returns a list of the POIs associated with that walk
	public ArrayList<Integer> getWalkPOIs(int id)
	{
        // Returns poiid values in the order the query returns them, with no ORDER BY; an unknown
        // walk id gives an empty list.
        ArrayList<Integer> walkpois  = new ArrayList<Integer>();
	    Cursor cursor = mDB.query(TABLE_WALKPOIS,
	    		new String[]{"poiid"},"walkid="+id, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
            	walkpois.add(Integer.valueOf(cursor.getInt(0)));
            } while (cursor.moveToNext());
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }

	    return walkpois;
	}
	
	// Returns an array containing a list of WalkInfo Shorts of all the walks in the database, ordered by walk number
	public ArrayList<WalkInfoShort> getWalkInfosShort(String type)
	{
        // Only the exact type "FREEONLY" restricts to free walks; the last query argument sorts
        // the list by wnumber.
        ArrayList<WalkInfoShort> walks  = new ArrayList<WalkInfoShort>();
        String filter=null;
        if(type.contentEquals("FREEONLY")) filter="freeorpaid='Free'";
	    Cursor cursor = mDB.query(TABLE_WALKS,
	    		new String[]{"id","wnumber","title","gtitle","titleimage","distancetime","difficulty","ascent","intropara"},filter, null, null, null, "wnumber");
        if (cursor.moveToFirst()) {
            do {
                // Grab title image
                String imgtpath = null;

                // titleimage holds an image title, not a path; it is looked up in images.title to
                // get that image's thumbnail path (filepatht), issuing one extra query per walk.
                Cursor cursor2 = mDB.rawQuery("SELECT filepatht FROM images WHERE title=?",new String[]{cursor.getString(4)});
                if (cursor2.moveToFirst()) {
                	// Only the first matching image is used; with no match the walk's titleimage
                	// stays null.
                	imgtpath = cursor2.getString(0);
                }
                if (cursor2 != null && !cursor2.isClosed()) {
    				cursor2.close();
                }
                
	            // The snippet comes from the intro paragraph through createSnippet, so list rows
	            // show at most about 100 characters plus "...".
	            walks.add(new WalkInfoShort(cursor.getInt(0),cursor.getInt(1),cursor.getString(2),cursor.getString(3),imgtpath,cursor.getString(5),cursor.getString(6),cursor.getString(7),createSnippet(cursor.getString(8))));
            } while (cursor.moveToNext());
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }

	    return walks;
	}

	// Returns a WalkInfoFull object containing all the pertinent information for the walk info page
	public WalkInfoFull getWalkInfoFull(int id)
	{
		// Returns null when no walk has this id; titleimage and freeorpaid are not loaded into the
		// full object.
		WalkInfoFull walk = null;
		String search = "id="+id;
	    Cursor cursor = mDB.query(TABLE_WALKS,
	    		new String[]{"id","wnumber","title","gtitle","distancetime","difficulty","ascent","intropara","descshort","descfull","mapname"},search, null, null, null, null);
        if (cursor.moveToFirst()) {
            	walk=new WalkInfoFull(cursor.getInt(0),cursor.getInt(1),cursor.getString(2),cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getString(8),cursor.getString(9),cursor.getString(10));
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }

	    return walk;
	}
	
	// Get an array of shorter POI description for the lists in the POI activity
	public ArrayList<POIShort> getPOIsShort(String type, String queryFilter, String categoryFilter, int proximityFilter)
	{
		// Delegates with no id list and favorites off.
		return getPOIsShort(type, queryFilter, null, categoryFilter, proximityFilter, false);
	}
	
	/**
	 * Builds one WHERE clause from up to four optional filters; empty strings and null both count
	 * as "not set", and "All Categories" disables the category filter.
	 */
	public ArrayList<POIShort> getPOIsShort(String type, String queryFilter, String poisfilter, String categoryFilter, int proximityFilter, boolean favorite)
	{
		String query="";
		if(type.contentEquals("FREEONLY"))
		{
			query = "freeorpaid='Free'";
			// The joiner is added ahead of time when any later clause will follow, so "FREEONLY"
			// alone gives just "freeorpaid='Free'".
			if((poisfilter!=null && poisfilter!="") || (queryFilter!=null && queryFilter!="") || (categoryFilter!=null && categoryFilter!="" && !categoryFilter.contentEquals("All Categories"))) query+=" AND ";
		}
		if(poisfilter!=null && poisfilter!="")
			query+="id IN("+poisfilter+")";
		if(queryFilter!=null && queryFilter!="")
		{
			// Quotes are doubled so the search text stays inside the SQL string literal
			String safeQuery = queryFilter.replace("'","''");
			if(poisfilter!=null && poisfilter!="") query+=" AND ";
			// The text is matched as a substring of title, summary or paragraph; SQLite's LIKE
			// ignores case for ASCII letters, so "bay" also finds "Bay".
			query+="(title like '%"+safeQuery+"%' OR summary like '%"+safeQuery+"%' OR paragraph like '%"+safeQuery+"%')";
		}
		if(categoryFilter!=null && categoryFilter!="" && !categoryFilter.contentEquals("All Categories"))
		{
			// The AND is added only if an earlier user clause exists; the FREEONLY joiner was
			// already handled at the top.
			if((queryFilter!=null && queryFilter!="") || (poisfilter!=null && poisfilter!="")) query+=" AND ";
			// Also a substring match, so "Beach" matches a category "Beaches"; with FREEONLY and
			// search "bay" the full clause is "freeorpaid='Free' AND (title like '%bay%' OR …) AND
			// category like '%Beach%'".
			query+="category like '%"+categoryFilter.replace("'","''")+"%'";
		}
		Cursor cursor;
		if(!favorite)
			cursor = mDB.query(TABLE_POIS,new String[]{"id","title","location","category","summary"},query, null, null, null, null);
		else
		{
			String q="";
			// As in getPOILocations, WHERE is added to the raw join only when there is a
			// condition.
			if(!query.contentEquals("")) q=" where "+query;
			cursor = mDB.rawQuery("SELECT id,title,location,category,summary FROM poifavs a INNER JOIN pois b ON a.poiid=b.id"+q, null);
		}
		
        ArrayList<POIShort> list = new ArrayList<POIShort>();
        if (cursor.moveToFirst()) {
            do {
            	ArrayList<GNLocation> location = parseLocations(cursor.getString(2));

                // Grab title image
                String imgtpath = null;

                // The first image linked through poiimages supplies the list thumbnail; which one
                // comes first is not fixed by an ORDER BY.
                Cursor cursor2 = mDB.rawQuery("SELECT filepatht FROM poiimages a INNER JOIN images b ON a.imgid=b.id"+" WHERE poiid=?",new String[]{cursor.getString(0)});
                if (cursor2.moveToFirst()) {
                	imgtpath = cursor2.getString(0);
                }
                if (cursor2 != null && !cursor2.isClosed()) {
    				cursor2.close();
                }
	            
                // Distance starts at -1 so callers can tell it has not yet been set through
                // setDistance.
                list.add(new POIShort(cursor.getInt(0),cursor.getString(1),-1,location,cursor.getString(3),imgtpath,createSnippet(cursor.getString(4))));
            } while (cursor.moveToNext());
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }
        return list;
	}
	
	// Gets the full information on a POI based on its ID or its title
	// If only the title is given, then use -1 as the ID
	public POIFull getPOIFull(int id)
	{
		// Looks up by id only; title stays null.
		return getPOIFull(id,null);
	}
	
	public POIFull getPOIFull(String title)
	{
		// -1 is passed as the id, which is ignored because a non-null title takes precedence.
		return getPOIFull(-1,title);
	}
	
	/**
	 * When title is non-null it decides the lookup and id is ignored; otherwise id is used, and
	 * null is returned if no row matches.
	 */
	public POIFull getPOIFull(int id, String title)
	{
        ArrayList<ImageInfo> imgs  = new ArrayList<ImageInfo>();
		POIFull poi = null;
		String search;
		
		// Quotes in the title are doubled; the match is exact, and if several POIs share a title
		// only the first row returned is used.
		if(title!=null)  search = "title='"+title.replace("'","''")+"'";
		else search = "id="+id;
	    Cursor cursor = mDB.query(TABLE_POIS,
	    		new String[]{"id","title","location","category","diduknow","sustain","summary","paragraph","facilities","address","telenum","website","otherinfo"},search, null, null, null, null);
        if (cursor.moveToFirst()) {
        	ArrayList<GNLocation> location = parseLocations(cursor.getString(2));

	        //Grab Other Images
	        Cursor cursor2 = mDB.rawQuery("SELECT imgid,filepath,filepatht,caption,photographer,location FROM poiimages a INNER JOIN images b ON a.imgid=b.id"+" WHERE poiid=?",new String[]{cursor.getString(0)});
            if (cursor2.moveToFirst()) {
                do {
	                imgs.add(new ImageInfo(cursor2.getInt(0),cursor2.getString(1),cursor2.getString(2),cursor2.getString(3)+" Photo &copy;"+cursor2.getString(4),cursor2.getString(4),cursor2.getString(5)));
                } while (cursor2.moveToNext());
            }
            if (cursor2 != null && !cursor2.isClosed()) {
				cursor2.close();
		    }
	            
        	// freeorpaid is not read, and POIFull's latitude and longitude fields are not set;
        	// points are in the location list.
        	poi=new POIFull(cursor.getInt(0),cursor.getString(1),location,cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7),cursor.getString(8),cursor.getString(9),cursor.getString(10),cursor.getString(11),cursor.getString(12),imgs);
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }

	    return poi;
	}
	
	/**
	 * True when at least one row in poifavs has this id.
	 */
	public Boolean isPOIAFavorite(int id)
	{
		Boolean rflag=false;
	    Cursor cursor = mDB.query(TABLE_POIFAVS,
	    		new String[]{"poiid"},"poiid="+id, null, null, null,null);
        if (cursor.moveToFirst()) {
                rflag=true;
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }
	    return rflag;
	}
	
	/**
	 * Toggles membership; the result is true both after removing and after adding, and false only
	 * when the insert fails, so it does not say which state the POI is now in.
	 */
	public Boolean addOrRemovePOIFavorite(int id)
	{
		if(isPOIAFavorite(id)) // remove POI from favorite list
		{
			// The id is written quoted, which still matches because the column's integer affinity
			// converts the text operand before comparing.
			mDB.delete(TABLE_POIFAVS, "poiid='"+id+"'", null);
		}
		else // add POI to the favorite list
		{
			try
			{
		    	mInsertPOIFav.bindLong(1, id);
		    	mInsertPOIFav.executeInsert();
			} catch (SQLException e) {
			    Log.e(toString(),"Error inserting POI");
			    return false;
			}
		}
		return true;
	}
	
	//
	// NEVIS MEMORY
	//
	// Returns a list of information on all of the saved memories from the user
	public ArrayList<ImageInfo> getNevisMemories()
	{
        // Walks every saved memory; a row whose full-size file no longer exists is removed with
        // deleteNevisMemory (row and files) and left out of the result.
        ArrayList<ImageInfo> imgs = new ArrayList<ImageInfo>();
        String query = null;
	    Cursor cursor = mDB.query(TABLE_NEVMEM,
	    		new String[]{"id","filepath","filepatht","caption","location"},query, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
            	File filepath = new File(cursor.getString(1));
            	if (!filepath.exists()) deleteNevisMemory(cursor.getInt(0));
            	else
	                imgs.add(new ImageInfo(cursor.getInt(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),null,cursor.getString(4)));
            } while (cursor.moveToNext());
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }
        return imgs;
	}
	
	// Returns information on a specific saved memory from the user based on its id
	public ImageInfo getNevisMemories(int id)
	{
		// Returns null when no memory has this id; the lookup is by primary key, so the loop sees
		// at most one row.
		ImageInfo img = null;
		String query = "id="+id;
	    Cursor cursor = mDB.query(TABLE_NEVMEM,
	    		new String[]{"id","filepath","filepatht","caption","location"},query, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
            	File filepath = new File(cursor.getString(1));
            	if (!filepath.exists()) deleteNevisMemory(cursor.getInt(0));
                img = new ImageInfo(cursor.getInt(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),null,cursor.getString(4));
            } while (cursor.moveToNext());
        }
    	if (cursor != null && !cursor.isClosed()) {
				cursor.close();
	    }
        return img;
	}
	
	public ArrayList<POILocation> getNevisMemoryAsPOILocation(int id)
	{
		// A memory's location is a single "lat,lon" pair, not the ";"-separated list that
		// parseLocations handles, so it is split here directly.
		ImageInfo ii = getNevisMemory(id);
		ArrayList<POILocation> locations = new ArrayList<POILocation>();
		// A memory that no longer exists has no location.
		if (ii == null) return locations;
		double lat=0,lon=0;
		try
		{
			StringTokenizer tk2 = new StringTokenizer(ii.location,",");
			lat=Double.parseDouble(tk2.nextToken());
			lon=Double.parseDouble(tk2.nextToken());
		} catch (Exception e) {}
		// The id is -1 because the point is not a POI row, and the category puts it on the "Photo
		// Opportunity" layer.
		locations.add(new POILocation(-1,ii.caption,lat,lon,"Photo Opportunity"));
		return locations;
	}
	
	// Returns a specific memory as ImageInfo based on its DB id
	public ImageInfo getNevisMemory(int id)
	{
		// Plain lookup by id; unlike getNevisMemories it does not check that the files still
		// exist, and it returns null for an unknown id.
		Cursor cursor;
		ImageInfo imginfo = null;
		cursor = mDB.query(TABLE_NEVMEM,
	    		new String[]{"id","filepath","filepatht","caption","location"},"id="+id,null, null, null, null);
		 if (cursor.moveToFirst()) {
			 imginfo = new ImageInfo(cursor.getInt(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),null,cursor.getString(4));
		 }
		if (cursor != null && !cursor.isClosed()) {
				cursor.close();
    	}
    	return imginfo;
	}
	
	// Insert a new memory into the DB given the full path, full thumb path and comment for the picture
	public Boolean saveNevisMemory(String path, String tpath, String cmt, Location mCurrentLocation)
	{
		// Stored as "latitude,longitude" from the Location doubles, e.g. "17.15,-62.58", or an
		// empty string when no location is known.
		String loc="";
	   	if(mCurrentLocation!=null) 
	   		loc = mCurrentLocation.getLatitude()+","+mCurrentLocation.getLongitude();
	    try {
	    	mInsertNevMem.bindString(1, path);
	    	mInsertNevMem.bindString(2, tpath);
	    	mInsertNevMem.bindString(3, cmt);
	    	mInsertNevMem.bindString(4, loc);
	    	// Saving a path that is already stored replaces the earlier row through INSERT OR
	    	// REPLACE instead of adding a second one.
	    	mInsertNevMem.executeInsert();
		} catch (SQLException e) {
		    Log.e(toString(),"Error inserting nevis memory: "+e);
		    return false;
		}
		return true;
	}
	
	// Get rid of a nevismemory and its files based on its DB ID
	public Boolean deleteNevisMemory(int id)
	{
		// The row is read before it is deleted because the file paths are needed afterwards; the
		// id must exist, since imginfo's fields are dereferenced.
		ImageInfo imginfo = getNevisMemory(id);
		mDB.delete(TABLE_NEVMEM, "id="+id, null);
		File filepath = new File(imginfo.filepath);
		// File.delete results are not checked, so the method reports true even if a file was
		// already gone.
		filepath.delete();
		File filepath2 = new File(imginfo.filepatht);
		filepath2.delete();
		return true;
	}
	
	//
	// Helper Functions
	//
	// Get the dbversion from the assets
	public static int getCurrentDBVersion(Context context)
	{
		// The version is the last integer in the databaseversion asset, or 1 if the file holds
		// none or cannot be opened.
		int version=1;
	    InputStream is = null;
		try {
			is = context.getAssets().open("databaseversion");
			
		} catch (IOException e) {
			e.printStackTrace();
			return version;
		}

	    // The Scanner keeps reading while the next token is an int, so "3" gives 3, "2 5" gives 5,
	    // and a first token that is not a number leaves the default 1.
	    Scanner scanner = new Scanner(is);
	    
	    while (scanner.hasNextInt()) {
	    	version = scanner.nextInt();
	    }
	    scanner.close();
	    return version;
	}
	
    /**
     * Creates the schema and fills it from the XML assets; onUpgrade is empty, so later asset
     * versions do not reload content.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

    	/**
    	 * Static, so each new helper overwrites it; the loaders read their assets through
    	 * whichever context was stored last.
    	 */
    	private static Context mContext;
    	
        DatabaseHelper(Context context) {
            // The asset version becomes the helper's version, so raising the number in the asset
            // makes the helper call onUpgrade on the next open.
            super(context, DATABASE_NAME, null, getCurrentDBVersion(context));
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase mDB) {
        	mDB.execSQL(CREATE_IMGS);
        	mDB.execSQL(CREATE_MAPS);
        	mDB.execSQL(CREATE_POICATS);
        	mDB.execSQL(CREATE_POICATSLAYER);
        	mDB.execSQL(CREATE_POIS);
        	mDB.execSQL(CREATE_POIIMGS);
        	mDB.execSQL(CREATE_POIFAVS);
        	mDB.execSQL(CREATE_WALKS);
        	mDB.execSQL(CREATE_WALKPOIS);
        	mDB.execSQL(CREATE_NEVMEM);
        	// Images and walks must be loaded before POIs, because LoadPOIsFromXML finds image ids
        	// by title and walk ids by wnumber; the loaders' boolean results are ignored, so a
        	// missing asset only leaves its table empty.
        	LoadImgsFromXML(mDB);
        	LoadMapsFromXML(mDB);
        	LoadPOICatsFromXML(mDB);
        	LoadWalksFromXML(mDB);
        	LoadPOIsFromXML(mDB);

        }

		/**
		 * Empty body: moving to a higher version keeps the existing tables and rows, and only the
		 * stored version number changes.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
        // Load the Image information from the nevisphotos.xml file into the DB
        public boolean LoadImgsFromXML(SQLiteDatabase mDB)
        {
            // A "photo" start tag compiles a fresh statement and turns binding on; each recognised
            // child binds its text by index, and the "photo" end tag executes the insert and turns
            // binding off.
            boolean mStartCompile=false;
            SQLiteStatement mInsertPOIImg = null;
            boolean success = true;
            InputStream raw = null;
            try {
                XmlPullParserFactory factory;
                XmlPullParser myxml;
                factory = XmlPullParserFactory.newInstance();
                factory.setValidating(false);
                myxml = factory.newPullParser();
                raw = mContext.getAssets().open("nevisphotos.xml");
                
                // A null encoding lets the parser detect the encoding from the document itself.
                myxml.setInput(raw, null);
                int event = myxml.getEventType();
                
                while (event != XmlPullParser.END_DOCUMENT){
                	if(event==XmlPullParser.START_DOCUMENT){
                		;
                    } else if(event==XmlPullParser.START_TAG){
                            String strNode = myxml.getName();
                            if (strNode.equalsIgnoreCase(IMGTAG)) {
                            	mStartCompile = true;
                                // A new statement per record starts with no bindings, so a child
                                // tag missing from a record leaves that column NULL instead of
                                // carrying over the previous record's value.
                                mInsertPOIImg = mDB.compileStatement(INSERT_IMG);
                            } else if (mStartCompile) {
                                try {
                                    // nextText reads the element's text and leaves the parser on
                                    // its end tag, so the END_TAG branch below only ever matches
                                    // the "photo" element itself.
                                    if (strNode.equalsIgnoreCase(FILEPATH_TAG)) 
                                    	mInsertPOIImg.bindString(1, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(FILEPATHT_TAG)) 
                                    	mInsertPOIImg.bindString(2, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(TITLE_TAG)) 
                                    	mInsertPOIImg.bindString(3, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(CAPTION_TAG)) 
                                    	mInsertPOIImg.bindString(4, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(PHOTOGRAPHER_TAG)) 
                                    	mInsertPOIImg.bindString(5, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(LOCATION_TAG)) 
                                    	mInsertPOIImg.bindString(6, myxml.nextText());
                                } catch (SQLException sqlError) {
                                    Log.e(toString(),"Error inserting image");
                                }
                            } else {
                            	;
                            }
                    } else if(event==XmlPullParser.END_TAG){
                            String strNode = myxml.getName();
                            if (strNode.equalsIgnoreCase(IMGTAG)) {
                                try {
                                    // Insert failures are logged and parsing continues with the
                                    // next record.
                                    mInsertPOIImg.executeInsert();
                                } catch (SQLException sqlError) {
	                                Log.e(toString(),"Error inserting image");
                                }
                                mStartCompile = false;
                            }
                    } else{
                            ;
                    }
                    event = myxml.next();
                }
            } catch (XmlPullParserException ex) {
                // A parse or read error ends the loop; records already inserted stay, and the
                // method returns false.
                Log.e(toString(),"Error with pull parser!");
                success = false;
            }
            catch (IOException ex)
            {
            	ex.printStackTrace();
                success = false;
            }
            finally {
                try { if (raw != null) raw.close(); } catch (IOException e) {}
            }
            return success;
        }
        
        // Load the Map information from the nevismaps.xml file into the DB
        public boolean LoadMapsFromXML(SQLiteDatabase mDB)
        {
            // Same record pattern as LoadImgsFromXML, keyed on the "map" element, with title,
            // filepath, bounds and zoom bound at indexes 1 to 4.
            boolean mStartCompile=false;
            SQLiteStatement mInsertMap = null;
            boolean success = true;
            InputStream raw = null;
            try {
                XmlPullParserFactory factory;
                XmlPullParser myxml;
                factory = XmlPullParserFactory.newInstance();
                factory.setValidating(false);
                myxml = factory.newPullParser();
                raw = mContext.getAssets().open("nevismaps.xml");

                
                myxml.setInput(raw, null);
                int event = myxml.getEventType();
                
                while (event != XmlPullParser.END_DOCUMENT){
                	if(event==XmlPullParser.START_DOCUMENT){
                		;
                    } else if(event==XmlPullParser.START_TAG){
                            String strNode = myxml.getName();
                            if (strNode.equalsIgnoreCase(MAPTAG)) {
                            	mStartCompile = true;
                                mInsertMap = mDB.compileStatement(INSERT_MAP);
                            } else if (mStartCompile) {
                                try {
                                    if (strNode.equalsIgnoreCase(TITLE_TAG)) 
                                    	mInsertMap.bindString(1, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(FILEPATH_TAG)) 
                                    	mInsertMap.bindString(2, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(BOUNDS_TAG)) 
                                    	mInsertMap.bindString(3, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(ZOOM_TAG)) 
                                    	mInsertMap.bindString(4, myxml.nextText());
                                } catch (SQLException sqlError) {
                                    Log.e(toString(),"Error inserting map");
                                }
                            } else {
                            	;
                            }
                    } else if(event==XmlPullParser.END_TAG){
                            String strNode = myxml.getName();
                            if (strNode.equalsIgnoreCase(MAPTAG)) {
                                try {
                                    mInsertMap.executeInsert();
                                } catch (SQLException sqlError) {
	                                Log.e(toString(),"Error inserting map");
                                }
                                mStartCompile = false;
                            }
                    } else{
                            ;
                    }
                    event = myxml.next();
                }
            } catch (XmlPullParserException ex) {
                Log.e(toString(),"Error with pull parser!");
                success = false;
            }
            catch (IOException ex)
            {
            	ex.printStackTrace();
                success = false;
            }
            finally {
                try { if (raw != null) raw.close(); } catch (IOException e) {}
            }
            return success;
        }
        
        // Load the POI categories from the neviscategories.xml file into the DB, with their layers shown
        public boolean LoadPOICatsFromXML(SQLiteDatabase mDB)
        {
            // Every "category" element anywhere in the file adds one category and a visible layer
            // row for it; there is no enclosing record element.
            boolean success = true;
            InputStream raw = null;
            try {
                XmlPullParserFactory factory;
                XmlPullParser myxml;
                factory = XmlPullParserFactory.newInstance();
                factory.setValidating(false);
                myxml = factory.newPullParser();
                raw = mContext.getAssets().open("neviscategories.xml");

                
                myxml.setInput(raw, null);
                int event = myxml.getEventType();
                SQLiteStatement mInsertCat = mDB.compileStatement(INSERT_POICAT);
                SQLiteStatement mInsertCatLayer = mDB.compileStatement(INSERT_POICATLAYER);
                
                while (event != XmlPullParser.END_DOCUMENT){
                	if(event==XmlPullParser.START_DOCUMENT){
                		;
                    } else if(event==XmlPullParser.START_TAG){
                            String strNode = myxml.getName();
                            if (strNode.equalsIgnoreCase(CATEGORY_TAG)) {
                                try {
                                	String cat = myxml.nextText();
                                    mInsertCat.bindString(1, cat);
                                    mInsertCatLayer.bindString(1, cat);
                                    mInsertCatLayer.bindString(2, "TRUE");
                                    // The category insert runs first, so a duplicate name fails
                                    // there and its layer insert is skipped; the layer row from
                                    // the first occurrence remains.
                                    mInsertCat.executeInsert();
                                    mInsertCatLayer.executeInsert();
                                } catch (SQLException sqlError) {
                                    Log.e(toString(),"Error inserting category");
                                }
                            }
                    } else{
                            ;
                    }
                    event = myxml.next();
                }

                // Adds the photo layer as hidden after the loop, so a "Photo Opportunity" entry in
                // the XML would also end up hidden; this category is not in poicats and so is not
                // offered by getDefaultCategories.
                mInsertCatLayer.bindString(1, "Photo Opportunity");
                mInsertCatLayer.bindString(2, "FALSE");
                mInsertCatLayer.executeInsert();

            } catch (XmlPullParserException ex) {
                Log.e(toString(),"Error with pull parser!");
                success = false;
            }
            catch (IOException ex)
            {
            	ex.printStackTrace();
                success = false;
            }
            finally {
                try { if (raw != null) raw.close(); } catch (IOException e) {}
            }
            return success;
        }
        
        // Load the walk information from the neviswalks.xml file into the DB
        public boolean LoadWalksFromXML(SQLiteDatabase mDB)
        {
            // Same record pattern, keyed on "walk", with twelve bound fields in INSERT_WALK order.
            boolean mStartCompile=false;
            SQLiteStatement mInsertWalk = null;
            boolean success = true;
            InputStream raw = null;
            try {
                XmlPullParserFactory factory;
                XmlPullParser myxml;
                factory = XmlPullParserFactory.newInstance();
                factory.setValidating(false);
                myxml = factory.newPullParser();
                raw = mContext.getAssets().open("neviswalks.xml");

                
                myxml.setInput(raw, null);

                int event = myxml.getEventType();
                
                while (event != XmlPullParser.END_DOCUMENT){
                	if(event==XmlPullParser.START_DOCUMENT){
                		;
                    } else if(event==XmlPullParser.START_TAG){
                            String strNode = myxml.getName();
                            if (strNode.equalsIgnoreCase(WALKTAG)) {
                            	mStartCompile = true;
                                mInsertWalk = mDB.compileStatement(INSERT_WALK);
                            } else if (mStartCompile) {
                                try {
                                    if (strNode.equalsIgnoreCase(TITLE_TAG)) mInsertWalk.bindString(1, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(GTITLE_TAG)) mInsertWalk.bindString(2, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(TITLEIMG_TAG)) mInsertWalk.bindString(3, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(DISTTIME_TAG)) mInsertWalk.bindString(4, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(DIFFICULTY_TAG)) mInsertWalk.bindString(5, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(ASCENT_TAG)) mInsertWalk.bindString(6, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(WALKNUMB_TAG)) mInsertWalk.bindString(7, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(INTOPARA_TAG)) mInsertWalk.bindString(8, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(DESCSHORT_TAG)) mInsertWalk.bindString(9, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(DESCFULL_TAG)) mInsertWalk.bindString(10, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(MAPNAME_TAG)) mInsertWalk.bindString(11, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(FREEORPAID_TAG)) mInsertWalk.bindString(12, myxml.nextText());
                                } catch (SQLException e) {
                                    Log.e(toString(),"Error inserting Walk" + e.toString());
                                }
                            } else {
                            	;
                            }
                    } else if(event==XmlPullParser.END_TAG){
                            String strNode = myxml.getName();
                            if (strNode.equalsIgnoreCase(WALKTAG)) {
                                try {
                                    mInsertWalk.executeInsert();
                                } catch (SQLException sqlError) {
	                                Log.e(toString(),"Error inserting Walk");
                                }
                                mStartCompile = false;
                            }
                    } else{
                            ;
                    }
                    event = myxml.next();
                }
            } catch (XmlPullParserException e) {
                Log.e(toString(),"Error with pull parser!" + e.toString());
                success = false;
            }
            catch (IOException e) {
	            e.printStackTrace();
	            success = false;
            }
            finally {
                try { if (raw != null) raw.close(); } catch (IOException e) {}
            }
            return success;
        }
        
        // Load the POIs from the nevispoi.xml file into the DB and link them to their images and walks
        public boolean LoadPOIsFromXML(SQLiteDatabase mDB)
        {
            // Same record pattern for POIs, with two extra lists per record: image titles (tk3)
            // and walk numbers (tk2), which are turned into link rows after the POI is inserted.
            boolean mStartCompile=false;
            SQLiteStatement mInsertPOI = null;
            // The tokenizers are not cleared between POIs, but the linking loops below consume all
            // their tokens, so a later POI without its own lists adds no links.
            StringTokenizer tk2=null,tk3=null;
            XmlPullParserFactory factory;
            XmlPullParser myxml;
            InputStream raw = null;
            try {
                factory = XmlPullParserFactory.newInstance();
                factory.setValidating(false);
                myxml = factory.newPullParser();
                raw = mContext.getAssets().open("nevispoi.xml");
                myxml.setInput(raw, null);
                int event = myxml.getEventType();
                
                while (event != XmlPullParser.END_DOCUMENT){
                	if(event==XmlPullParser.START_DOCUMENT){
                		;
                    } else if(event==XmlPullParser.START_TAG){
                            String strNode = myxml.getName();
                            if (strNode.equalsIgnoreCase(POITAG)) {
                            	mStartCompile = true;
                                mInsertPOI = mDB.compileStatement(INSERT_POI);
                            } else if (mStartCompile) {
                                try {
                                    if (strNode.equalsIgnoreCase(TITLE_TAG)) mInsertPOI.bindString(1, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(LOCATION_TAG)) mInsertPOI.bindString(2, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(WALKS_TAG)) tk2 = new StringTokenizer(myxml.nextText(),",");
                                    else if (strNode.equalsIgnoreCase(CATEGORY_TAG)) mInsertPOI.bindString(3, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(DIDUKNOW_TAG)) mInsertPOI.bindString(4, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(SUSTAIN_TAG)) mInsertPOI.bindString(5, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(SUMMARY_TAG)) mInsertPOI.bindString(6, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(PARAGRAPH_TAG)) mInsertPOI.bindString(7, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(FACILITIES_TAG)) mInsertPOI.bindString(8, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(ADDRESS_TAG)) mInsertPOI.bindString(9, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(TELENUM_TAG)) mInsertPOI.bindString(10, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(WEBSITE_TAG)) mInsertPOI.bindString(11, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(OTHERINFO_TAG)) mInsertPOI.bindString(12, myxml.nextText());
                                    else if (strNode.equalsIgnoreCase(IMAGES_TAG)) tk3 = new StringTokenizer(myxml.nextText(),",");
                                    else if (strNode.equalsIgnoreCase(FREEORPAID_TAG)) mInsertPOI.bindString(13, myxml.nextText());
                                } catch (SQLException sqlError) {
                                    Log.e(toString(),"Error inserting POI");
                                }
                            } else {
                            	;
                            }
                    } else if(event==XmlPullParser.END_TAG){
                            String strNode = myxml.getName();
                            if (strNode.equalsIgnoreCase(POITAG)) {
                                try {
                                	// Insert POI and get its id
                                	mInsertPOI.executeInsert();
                                	String poiid=null;
                                	// MAX(id) is read as the new POI's id; this matches the row
                                	// just inserted because rowids are handed out above the
                                	// current maximum and nothing else writes pois during loading.
                                	Cursor cursor = mDB.query(TABLE_POIS, new String[]{"MAX(id)"}, null, null, null, null, null, null);
                                    if (cursor.moveToFirst())
                                    	poiid = cursor.getString(0);

                                    if (cursor != null && !cursor.isClosed()) {
        				    			cursor.close();
                                    }
                                    if(tk3!=null)
                                    {
                                       	while(tk3.hasMoreTokens())
                                    	{
                                    		String img = tk3.nextToken();
                                    		String imgid = null;
                                    		// An image title that matches no image row leaves
                                    		// imgid null and the link is skipped without a
                                    		// message.
                                    		cursor = mDB.query(TABLE_IMGS, new String[]{"id"}, "title='"+img+"'", null, null, null, null, null);
                                        	if (cursor.moveToFirst())
                                        		imgid = cursor.getString(0);
                                        	if (cursor != null && !cursor.isClosed()) {
                				    			cursor.close();
                                        	}
                                        	if(poiid!=null && imgid!=null)
                                        	{
                                           		SQLiteStatement mInsertPOIIMG = mDB.compileStatement(INSERT_POIIMG);
                                         		mInsertPOIIMG.bindString(1,imgid);
                                         		mInsertPOIIMG.bindString(2,poiid);
                                         		try {
                                         			// A duplicate link breaks the UNIQUE constraint; the
                                         			// finally still closes the statement and the
                                         			// SQLException goes to the catch below, which skips
                                         			// the rest of this POI's links.
                                         			mInsertPOIIMG.executeInsert();
                                         		} finally {
                                         			mInsertPOIIMG.close();
                                         		}
                                        	}
                                    	}
                                    }
                                    if(tk2!=null)
                                    {
                                    	while(tk2.hasMoreTokens())
                                    	{
                                    		// Walk numbers are parsed as doubles and truncated, so
                                    		// "3" and "3.0" both become 3.
                                    		Integer id = (int) Double.parseDouble(tk2.nextToken());
                                    		String walkid = null;
                                    		// Walks are found by their number, not their row id; a
                                    		// number with no walk leaves walkid null and no link
                                    		// is made.
                                    		cursor = mDB.query(TABLE_WALKS, new String[]{"id"}, "wnumber="+id, null, null, null, null, null);
                                        	if (cursor.moveToFirst())
                                        		walkid = cursor.getString(0);
                                        	if (cursor != null && !cursor.isClosed()) {
                    		    				cursor.close();
                                        	}
                                           	if(poiid!=null && walkid!=null)
                                           	{
                                           		SQLiteStatement mInsertWalkPOI = mDB.compileStatement(INSERT_WALKPOI);
                                         		// walkid is bound as a number while poiid is bound
                                         		// as text, which the INTEGER column stores as a
                                         		// number.
                                         		mInsertWalkPOI.bindLong(1, Integer.parseInt(walkid));
                                         		mInsertWalkPOI.bindString(2,poiid);
                                         		try {
                                         			mInsertWalkPOI.executeInsert();
                                         		} finally {
                                         			mInsertWalkPOI.close();
                                         		}
                                           	}
                                    	}
                                    }
                                } catch (SQLException sqlError) {
	                                Log.e(toString(),"Error inserting POI"+sqlError);
                                }
                                mStartCompile = false;
                            }
                    } else{
                            ;
                    }
                    event = myxml.next();
                }
            }
            catch (XmlPullParserException ex) {
                Log.e(toString(),"Error with pull parser!");
                // Unlike the other loaders this returns at once on a parse or read error; POIs and
                // links already inserted remain.
                return false;
            }
            catch (IOException e) {
	            e.printStackTrace();
	            return false;
            }
            finally {
                try { if (raw != null) raw.close(); } catch (IOException e) {}
            }
	        return true;
        }
    }
    
    /**
     * Closing the helper closes the handle behind mDB and the compiled statements, so this
     * instance is not usable afterwards; an SQLException during close is ignored.
     */
    public void closeDB() {
        try { 
        	databaseHelper.close(); 
        } catch (SQLException e) {}
       }
    
	/**
	 * One map point for a POI, image or memory; a POI with several stored points produces several
	 * of these sharing the same id.
	 */
	public static class POILocation
	{
		public String title;
		public int id;
		public double latitude;
		public double longitude;
		/**
		 * Starts at 5000 until setDistance replaces it.
		 */
		public float distance=5000;
		public String category;
		
		POILocation(int id, String title, double latitude, double longitude, String category)
		{
			this.id=id;
			this.title=title;
			this.latitude = latitude;
			this.longitude = longitude;
			this.category = category;
		}
		
		public void setDistance(float distance)
		{
			this.distance=distance;
		}
	}
	
	/**
	 * A bare latitude/longitude pair in degrees as parsed from the stored location text;
	 * unparsable parts are 0.
	 */
	public static class GNLocation
	{
		public double latitude;
		public double longitude;
		
		GNLocation(double latitude, double longitude)
		{
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}
	
	/**
	 * Shared shape for bundled images and user memories; for bundled images the caption already
	 * includes the " Photo &copy;" suffix, while memories have a null photographer.
	 */
	public static class ImageInfo
	{
		public int id;
		public String filepath;
		public String filepatht;
		public String caption;
		public String photographer;
		/**
		 * Raw location text as stored: possibly several "lat,lon" pairs for images, a single pair
		 * or empty for memories.
		 */
		public String location;
		
		public ImageInfo(int id, String filepath, String filepatht, String caption, String photographer, String location)
		{
			this.id=id;
			this.filepath = filepath;
			this.filepatht = filepatht;
			this.caption = caption;
			this.photographer = photographer;
			this.location = location;
		}
	}
	
	public static class MapBounds
	{
		// Corners with offset & scale added
		public GeoPoint TLCGeoPoint;
		public GeoPoint BRCGeoPoint;
		public GeoPoint CenterGeoPoint;
		
		/**
		 * The top-left corner is shifted by toffset and the bottom-right by toffset plus soffset;
		 * getMapInfo passes zero GeoPoints for both, so the corners are kept as given.
		 */
		MapBounds(GeoPoint TLCGeoPoint,GeoPoint BRCGeoPoint,GeoPoint toffset,GeoPoint soffset)
		{
			double Longitude,Latitude;
			this.TLCGeoPoint = new GeoPoint(TLCGeoPoint.getLatitude()+toffset.getLatitude(),TLCGeoPoint.getLongitude()+toffset.getLongitude());
			this.BRCGeoPoint = new GeoPoint(BRCGeoPoint.getLatitude()+toffset.getLatitude()+soffset.getLatitude(),BRCGeoPoint.getLongitude()+toffset.getLongitude()+soffset.getLongitude());
			// The center is the midpoint of the unshifted input corners: for top-left (17.2,
			// -62.7) and bottom-right (17.1, -62.5) it is (17.2 - 0.1/2, -62.5 - 0.2/2) = (17.15,
			// -62.6).
			Latitude = TLCGeoPoint.getLatitude()-(TLCGeoPoint.getLatitude()-BRCGeoPoint.getLatitude())/2;
			Longitude = BRCGeoPoint.getLongitude()-(BRCGeoPoint.getLongitude()-TLCGeoPoint.getLongitude())/2;
			this.CenterGeoPoint = new GeoPoint(Latitude,Longitude);
		}
	}

	/**
	 * name holds the map's file path from the filepath column; the map's title is only the key in
	 * getMapInfo's result.
	 */
	public static class MapParam {
		public MapBounds bounds;
		public String name;
		public String format;
		public int zoom;
		 
		MapParam(String name, String format, MapBounds bounds,int zoom) {
			this.name=name;
			this.format=format;
			this.bounds=bounds;
			this.zoom=zoom;
		}
	}
	
	/**
	 * titleimage here is the resolved thumbnail path, not the image title stored in the walks
	 * table, and may be null.
	 */
	public static class WalkInfoShort {
	    public int id;
		public int walkno;
        public String title;
        public String gtitle;
        public String titleimage;
        public String distancetime;
        public String difficulty;
        public String ascent;
        public String snippet; //  Shortened text from the intropara
        
        public WalkInfoShort(int id, int walkno,String title, String gtitle, String titleimage, String distancetime, String difficulty, String ascent, String snippet)
        {
        	this.id=id;
        	this.walkno=walkno;
            this.title=title;
            this.gtitle=gtitle;
            this.titleimage=titleimage;
            this.distancetime=distancetime;
            this.difficulty=difficulty;
            this.ascent=ascent;
            this.snippet=snippet;
        }
    }
	
	/**
	 * Filled by getWalkInfoFull from one walks row; mapname can be passed to getMapInfo to fetch
	 * that walk's map.
	 */
	public static class WalkInfoFull {
	    public int id;
		public int wnumber;
        public String title;
        public String gtitle;
        public String distancetime;
        public String difficulty;
        public String ascent;
        public String intropara;
        public String descshort;
        public String descfull;
        public String mapname;
        
        public WalkInfoFull(int id, int wnumber,String title, String gtitle, String distancetime, String difficulty, String ascent, String intropara, String descshort, String descfull, String mapname)
        {
        	this.id=id;
        	this.wnumber=wnumber;
            this.title=title;
            this.gtitle=gtitle;
            this.distancetime=distancetime;
            this.difficulty=difficulty;
            this.ascent=ascent;
            this.intropara=intropara;
            this.descshort=descshort;
            this.descfull=descfull;
            this.mapname=mapname;
        }
    }
	
	/**
	 * A list entry for the POI screens: imgtpath is the first linked thumbnail or null, and
	 * snippet is the shortened summary.
	 */
	public static class POIShort {
		public int id;
	    public String title;
	    /**
	     * -1 means the distance has not been computed; the constructor's float argument overwrites
	     * it, and getPOIsShort passes -1.
	     */
	    public double distance=-1;
	    public ArrayList<GNLocation>  location;
	    public String category;
	    public String imgtpath;
	    public String snippet;
	    public POIShort(int id,String title, float distance, ArrayList<GNLocation>  location, String category, String imgtpath, String snippet) {
	        this.id=id;
	        this.title=title;
	        this.distance=distance;
	        this.location=location;
	        this.category=category;
	        this.imgtpath=imgtpath;
	        this.snippet=snippet;
	    }

	    /**
	     * Called by users of the list once a distance is known, replacing the -1 placeholder.
	     */
	    public void setDistance(double distance) {
	        this.distance=distance;
	    }
	}
	
	/**
	 * Everything the POI detail view needs; images come from the poiimages join, each with its
	 * decorated caption.
	 */
	public static class POIFull {
		public int id;
		public String title;
		/**
		 * The constructor does not set latitude or longitude, so they stay 0.0; the points are in
		 * location.
		 */
		public double latitude;
		public double longitude;
		public ArrayList<GNLocation>  location;
		public String category;
		public String diduknow;
		public String sustain;
		public String summary;
		public String paragraph;
		public String facilities;
		public String address;
		public String telenum;
		public String website;
		public String otherinfo;
	    public ArrayList<ImageInfo> images;
	    
	    public POIFull(int id,String title, ArrayList<GNLocation>  location, String category,
	    		String diduknow, String sustain, String summary, String paragraph,
	    		String facilities, String address, String telenum, String website,
	    		String otherinfo, ArrayList<ImageInfo> images)
	    {
	        this.id=id;
	        this.title=title;
	        this.location=location;
	        this.category=category;
	        this.diduknow=diduknow;
	        this.sustain=sustain;
	        this.summary=summary;
	        this.paragraph=paragraph;
	        this.facilities=facilities;
	        this.address=address;
	        this.telenum=telenum;
	        this.website=website;
	        this.otherinfo=otherinfo;
	        this.images=images;
	    }
	}
}
