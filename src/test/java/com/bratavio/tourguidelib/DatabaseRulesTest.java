/*
 * Checks what Database returns after it loads its bundled data and after rows are added straight
 * to its SQLite file. Before each test a new Database is built, and every assertion reads through
 * its query methods, comparing whole lists in their toString form so that order is checked along
 * with content. The insert helper writes to the same "nevisinfo.db" file by path, so a later query
 * sees its rows. The walkId and titles helpers turn walk numbers into row ids and POI lists into
 * title lists.
 */
package com.bratavio.tourguidelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The rules Database keeps: loading the bundled XML, locations, snippets, filters, favourites, memories and maps. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRulesTest {
	/**
	 * Replaced before every test, so no test keeps another test's Database object.
	 */
	private Database db;

	@Before
	public void open() {
		// No test loads data itself, so everything they expect from the bundled XML comes from
		// constructing this object with the application context.
		db = new Database(Android.app());
	}

	/** Rows the test adds straight to the database file. */
	static void insert(String sql, Object... args) {
		// A flags value of 0 opens the file read-write without going through Database, and execSQL
		// binds args to the ? marks in order. Closing at once leaves no second handle open while
		// Database works on the file.
		SQLiteDatabase file = SQLiteDatabase.openDatabase(Android.app().getDatabasePath("nevisinfo.db").getPath(), null, 0);
		file.execSQL(sql, args);
		file.close();
	}

	private int walkId(int number) {
		// Walk row ids differ from walk numbers, so the "ALL" list is scanned for the number. The
		// test fails here when no walk has it.
		for (Database.WalkInfoShort w : db.getWalkInfosShort("ALL")) if (w.walkno == number) return w.id;
		throw new AssertionError("no walk " + number);
	}

	/**
	 * Keeps the list's order, so a comparison against an expected title list checks the sort as
	 * well.
	 */
	private static List<String> titles(List<Database.POIShort> pois) {
		List<String> titles = new ArrayList<String>();
		for (Database.POIShort p : pois) titles.add(p.title);
		return titles;
	}

	@Test
	public void bundledXmlLinksImagesByTitleAndWalksByNumber() {
		Database.POIFull stone = db.getPOIFull("Wishing Stone");
		assertEquals(2, stone.images.size());
		assertEquals("wishingstonepath.jpg", stone.images.get(1).filepath);
		assertEquals("The path up to the stone. Photo &copy;A. MacLean", stone.images.get(1).caption);
		// getWalkPOIs returns POI ids for a walk id, which is why walkId is needed first.
		assertEquals("[1, 2, 5]", db.getWalkPOIs(walkId(1)).toString());
		assertEquals("[2, 3]", db.getWalkPOIs(walkId(2)).toString());
		assertEquals("\"3.0\" is walk 3, and the repeated 3 is refused", "[4, 5]", db.getWalkPOIs(walkId(3)).toString());
		assertNull("a missing tag stays NULL", db.getPOIFull(6).diduknow);
		assertNull(db.getWalkInfoFull(walkId(2)).ascent);
		// Reading the walk numbers at positions 0, 1 and 2 shows that the "ALL" list comes sorted
		// by walk number.
		assertEquals("[1, 2, 3]", "[" + db.getWalkInfosShort("ALL").get(0).walkno + ", " + db.getWalkInfosShort("ALL").get(1).walkno
				+ ", " + db.getWalkInfosShort("ALL").get(2).walkno + "]");
		assertEquals("rivernevis_t.jpg", db.getWalkInfosShort("ALL").get(1).titleimage);
		// "All Categories" comes first and "Photo Opportunity" is not listed, yet it still has a
		// layer status, set off by default.
		assertEquals("[All Categories, Facility, History and Culture, Landscape, Wildlife]", db.getDefaultCategories().toString());
		assertFalse(db.getCategoriesLayerStatus().get("Photo Opportunity"));
		assertTrue(db.getCategoriesLayerStatus().get("Wildlife"));
		assertEquals(1, Database.getCurrentDBVersion(Android.app()));
	}

	@Test
	public void locationsAreParsedAsPairsWithMissingPartsZeroAndEmptyTextNone() {
		// Four photo rows: one with two pairs split by ';', one with a lone number, one with empty
		// text and one with NULL.
		insert("INSERT INTO images(title,location) VALUES (?,?), (?,?), (?,?), (?,?)",
				"Two", "1.5,2.5;3,4", "Lone", "56.5", "Empty", "", "None", null);
		List<String> spots = new ArrayList<String>();
		for (Database.POILocation p : db.getPhotoLocations())
			if (p.id > 5) spots.add(p.title + " " + p.latitude + "," + p.longitude);
		assertEquals("[Two 1.5,2.5, Two 3.0,4.0, Lone 56.5,0.0]", spots.toString());
		// Every photo location carries the category "Photo Opportunity", whatever the row holds.
		assertEquals("Photo Opportunity", db.getPhotoLocations().get(0).category);
	}

	@Test
	public void snippetsCutAtTheFirstSpacePastOneHundredAndDropImageTags() {
		// "word " is five characters, so the loop stops at 24 repeats, which is 120 characters.
		String words = "";
		while (words.length() < 120) words += "word ";
		String snippet = db.createSnippet(words);
		// Spaces sit at 4, 9, … 5k+4. The first one at or after 101 is at 104, so the snippet is
		// the first 105 characters, ending in a space, followed by "...".
		assertEquals(words.substring(0, words.indexOf(' ', 101) + 1) + "...", snippet);
		// The removed span runs from the space before the first tag to the space after the last,
		// taking " and " between the tags with it.
		assertEquals("greedy: first spaced tag to last", "Fallshere", db.createSnippet("Falls <img src=a> and <img src=b> here"));
		assertEquals("Short text.", db.createSnippet("Short text."));
		assertEquals("", db.createSnippet(null));
		// With no space past 100 there is nowhere to cut, so the long text is kept and gets no
		// "...".
		assertTrue(db.createSnippet(words.replace(" ", "-")).indexOf("...") < 0);
	}

	@Test
	public void poiFiltersCombine() {
		// The free filter keeps four of the six POIs, in this order.
		assertEquals("[Wishing Stone, Visitor Centre, River Nevis, Old Bridge]", titles(db.getPOIsShort("FREEONLY", null, null, 0)).toString());
		assertEquals(6, db.getPOIsShort("ALL", null, null, 0).size());
		// A lower-case part of a category name still matches: "wild" picks both POIs in
		// "Wildlife".
		assertEquals("[River Nevis, Red Squirrel Wood]", titles(db.getPOIsShort("ALL", null, "wild", 0)).toString());
		// "All Categories" acts as no category filter.
		assertEquals(6, db.getPOIsShort("ALL", null, "All Categories", 0).size());
		// "boulder" is not in the title, so the search reaches beyond titles.
		assertEquals("[Wishing Stone]", titles(db.getPOIsShort("FREEONLY", "boulder", null, 0)).toString());
		// An apostrophe in the search text gives an empty list rather than an error.
		assertEquals("[]", titles(db.getPOIsShort("ALL", "river's", null, 0)).toString());
		// The longer overload also takes a comma-separated id list and a favourites-only flag.
		// Here only River Nevis among ids 1 and 3 matches "pools".
		assertEquals("[River Nevis]", titles(db.getPOIsShort("ALL", "pools", "1,3", null, 0, false)).toString());
		assertEquals("[River Nevis]", titles(db.getPOIsShort("ALL", null, "1,3", "Wildlife", 0, false)).toString());
		// The free filter still applies on top of an id list, and removes both 4 and 5.
		assertEquals("[]", titles(db.getPOIsShort("FREEONLY", null, "4,5", null, 0, false)).toString());
		Database.POIShort first = db.getPOIsShort("ALL", null, null, 0).get(0);
		assertEquals("wishingstone_t.jpg", first.imgtpath);
		// A POI gets distance -1 until some location updates it.
		assertEquals(-1, first.distance, 0);

		// addOrRemovePOIFavorite toggles and returns true both when it adds and when it removes,
		// as the second call on 6 shows.
		assertTrue(db.addOrRemovePOIFavorite(3));
		assertTrue(db.addOrRemovePOIFavorite(6));
		assertEquals("[River Nevis, Old Bridge]", titles(db.getPOIsShort("ALL", null, null, null, 0, true)).toString());
		assertEquals("[River Nevis]", titles(db.getPOIsShort("ALL", "pools", null, null, 0, true)).toString());
		assertTrue(db.addOrRemovePOIFavorite(6));
		assertFalse(db.isPOIAFavorite(6));
		// With the favourites flag, only POI 3 is left once 6 has been removed.
		assertEquals(1, db.getPOILocations("ALL", null, true).size());
		ArrayList<Integer> ids = new ArrayList<Integer>();
		assertEquals("an empty id list matches none", 0, db.getPOILocations("ALL", ids).size());
		ids.add(4);
		// POI 4 is dropped by the free filter but found with "ALL".
		assertEquals(0, db.getPOILocations("FREEONLY", ids).size());
		assertEquals(1, db.getPOILocations("ALL", ids).size());
	}

	@Test
	public void memoriesAreSavedReplacedByPathAndDeletedWithTheirFiles() {
		// Real files are made so that deleting the memory can be seen to remove them.
		File photo = MemoriesJobsTest.photoFile("m.jpg");
		File thumb = MemoriesJobsTest.photoFile(".thumbs/m_t.jpg");
		Location here = new Location("gps");
		here.setLatitude(56.79);
		here.setLongitude(-5.05);
		db.saveNevisMemory(photo.getPath(), thumb.getPath(), "First", here);
		// The second save uses the same photo path, so it replaces the first row rather than
		// adding one. Its null location is stored as "".
		db.saveNevisMemory(photo.getPath(), thumb.getPath(), "Second", null);
		ArrayList<Database.ImageInfo> all = db.getNevisMemories();
		assertEquals(1, all.size());
		assertEquals("Second", all.get(0).caption);
		assertEquals("", all.get(0).location);
		Database.POILocation spot = db.getNevisMemoryAsPOILocation(all.get(0).id).get(0);
		assertEquals("unlocated gives 0,0", 0, spot.latitude, 0);
		// A memory's map spot carries id -1, not the memory's id.
		assertEquals(-1, spot.id);

		db.saveNevisMemory(photo.getPath(), thumb.getPath(), "Third", here);
		int id = db.getNevisMemories().get(0).id;
		assertEquals(-5.05, db.getNevisMemoryAsPOILocation(id).get(0).longitude, 1e-9);
		db.deleteNevisMemory(id);
		assertFalse(photo.exists());
		assertFalse(thumb.exists());
		assertEquals(0, db.getNevisMemories().size());
		assertEquals("a deleted memory has no place", 0, db.getNevisMemoryAsPOILocation(id).size());

		db.saveNevisMemory(MemoriesJobsTest.photoFile("gone.jpg").getPath(), thumb.getPath(), "Gone", null);
		// The photo file is removed behind the Database's back. The first read after that is
		// discarded, and the check is made on the read that follows it.
		new File(db.getNevisMemories().get(0).filepath).delete();
		db.getNevisMemories();
		assertEquals("a memory whose photo vanished is dropped", 0, db.getNevisMemories().size());
	}

	@Test
	public void mapsAreReadInMicrodegreesWithTheCentreBetweenTheCorners() {
		HashMap<String, Database.MapParam> maps = db.getMapInfo();
		// All four maps come back when no name is given.
		assertEquals(4, maps.size());
		Database.MapParam overview = db.getMapInfo("Area_Overview").get("Area_Overview");
		assertEquals("harveymaps/Area_Overview.png", overview.name);
		assertEquals("PNG", overview.format);
		assertEquals(13, overview.zoom);
		assertEquals(56.82835, overview.bounds.TLCGeoPoint.getLatitude(), 1e-9);
		assertEquals(-4.971223, overview.bounds.BRCGeoPoint.getLongitude(), 1e-9);
		// The centre is the mean of the corners: latitude (56.82835 + 56.75915) / 2 = 56.79375,
		// and longitude (-5.11794 - 4.971223) / 2 = -5.0445815.
		assertEquals((56.82835 + 56.75915) / 2, overview.bounds.CenterGeoPoint.getLatitude(), 1e-9);
		assertEquals((-5.11794 - 4.971223) / 2, overview.bounds.CenterGeoPoint.getLongitude(), 1e-9);
		// An unknown name, even one with an apostrophe, gives an empty map.
		assertEquals(0, db.getMapInfo("Nowhere's map").size());
	}
}
