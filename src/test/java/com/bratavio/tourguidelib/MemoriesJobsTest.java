/*
 * Drives the memory screens: MyGlenNevis, GNGallery, GNGallerySlideShow, AddNevisMemory,
 * GNGalleryTools and Share. Memories are made with real files copied from a bundled image into
 * external storage, either through savedMemory or through a camera result faked by takePhoto. Each
 * test then checks the screens, the activities they start and the rows in Database. Slideshow and
 * gallery timing is run by idling the main Looper for set durations. Share targets come from fake
 * apps registered with the shadow package manager.
 */
package com.bratavio.tourguidelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** Jobs 14-19: My Glen Nevis, the gallery, the slideshow, adding memories, memory tools and sharing. */
@RunWith(RobolectricTestRunner.class)
public class MemoriesJobsTest {

	/** A real photo (a copy of a bundled one) on the device's storage. */
	static File photoFile(String name) {
		// Files go under "GlenNevis/" in external storage. mkdirs also makes subfolders such as
		// ".thumbs" when the name has one.
		File file = new File(Environment.getExternalStorageDirectory(), "GlenNevis/" + name);
		file.getParentFile().mkdirs();
		try {
			// Copies the asset in 4096-byte chunks. The loop ends when read returns 0 or -1.
			InputStream in = Android.app().getAssets().open("images/rivernevis.jpg");
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
			out.close();
		} catch (IOException e) {
			// Wrapped as unchecked so callers need no throws clause.
			throw new IllegalStateException(e);
		}
		return file;
	}

	/** A saved memory with both its files; located when a place is given. */
	static int savedMemory(String caption, double... where) {
		// Only exactly two values make a location, latitude then longitude. Any other count leaves
		// the memory unlocated.
		Location at = null;
		if (where.length == 2) {
			at = new Location("gps");
			at.setLatitude(where[0]);
			at.setLongitude(where[1]);
		}
		Database db = new Database(Android.app());
		// The photo is named caption + ".jpg" and the thumbnail ".thumbs/" + caption + "_t.jpg".
		// Saving the same caption twice therefore reuses the photo path and replaces that row.
		db.saveNevisMemory(photoFile(caption + ".jpg").getPath(), photoFile(".thumbs/" + caption + "_t.jpg").getPath(), caption, at);
		ArrayList<Database.ImageInfo> all = db.getNevisMemories();
		// Takes the newest memory to be last in the list.
		return all.get(all.size() - 1).id;
	}

	static String caption(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void myGlenNevisPagesMemoriesAndFavourites() {
		Android.boot(true);
		int memory = savedMemory("Summit");
		new Database(Android.app()).addOrRemovePOIFavorite(3);
		// The "contenttype" value "3" opens the screen these tests check.
		MyGlenNevis mine = Android.launch(MyGlenNevis.class, new Intent().putExtra("contenttype", "3"));
		Android.settle();
		ViewPagerIndicator indicator = (ViewPagerIndicator) mine.findViewById(R.id.indicator);
		// Indicator children 2 and 3 hold the page titles.
		assertEquals("Nevis Memories", ((TextView) indicator.getChildAt(2)).getText().toString());
		assertEquals("Favourites", ((TextView) indicator.getChildAt(3)).getText().toString());
		assertEquals("Summit", caption(mine, R.id.galleryimagecapt));

		// The more menu opens GNGalleryTools for the memory being shown.
		Android.tap(mine.findViewById(R.id.mgnmoremenu));
		Intent tools = Android.nextStarted();
		assertEquals(GNGalleryTools.class.getName(), tools.getComponent().getClassName());
		assertEquals(memory, tools.getIntExtra("photoid", -1));
		Android.tap(mine.findViewById(R.id.addnevismemory));
		assertEquals(AddNevisMemory.class.getName(), Android.nextStarted().getComponent().getClassName());

		// Clicking the fourth indicator child moves the pager to page 1. That page hides the more
		// menu and lists the favourite POI 3.
		indicator.getChildAt(3).performClick();
		Android.settle();
		assertEquals(1, ((ViewPager) mine.findViewById(R.id.mgnpager)).getCurrentItem());
		assertEquals(View.INVISIBLE, mine.findViewById(R.id.mgnmoremenu).getVisibility());
		assertEquals("[River Nevis]", AttractionsJobsTest.titles((ListView) mine.findViewById(R.id.contlistview)).toString());
	}

	@Test
	public void withoutCameraOnlyFavouritesShow() {
		Android.boot(false);
		MyGlenNevis mine = Android.launch(MyGlenNevis.class, new Intent().putExtra("contenttype", "3"));
		Android.settle();
		// After boot(false) the page indicator and the add button are gone, and only the
		// favourites message shows.
		assertEquals(View.GONE, mine.findViewById(R.id.indicator).getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.addnevismemory).getVisibility());
		assertEquals("Favourites can be added here by starring attractions!", caption(mine, R.id.searchempty_msg));
	}

	@Test
	public void memoriesGalleryFollowsDeletionsMadeWhileItWasAway() {
		Android.boot(true);
		savedMemory("Summit");
		int middle = savedMemory("Falls");
		int last = savedMemory("Tent");
		ActivityController<MyGlenNevis> screen = Robolectric.buildActivity(MyGlenNevis.class, new Intent().putExtra("contenttype", "3")).setup();
		Android.settle();
		// Two steps forward from Summit reach Tent, the last of three.
		screen.get().findViewById(R.id.gallery_fw).performClick();
		Android.settle();
		screen.get().findViewById(R.id.gallery_fw).performClick();
		Android.settle();
		assertEquals("Tent", caption(screen.get(), R.id.galleryimagecapt));
		screen.pause();
		// Falls and Tent are deleted while the screen is paused. On resume the shown memory is
		// gone, and the gallery falls back to Summit.
		new Database(Android.app()).deleteNevisMemory(middle);
		new Database(Android.app()).deleteNevisMemory(last);
		screen.resume();
		Android.settle();
		assertEquals("Summit", caption(screen.get(), R.id.galleryimagecapt));
	}

	@Test
	@Config(qualifiers = "small")
	public void smallScreenStripShowsAMemoryWithoutItsThumbnailEmpty() {
		Android.boot(true);
		savedMemory("Summit");
		// The thumbnail file is removed and invalid image data is no longer allowed, so the
		// strip's drawable holds a null bitmap rather than an image.
		new File(new Database(Android.app()).getNevisMemories().get(0).filepatht).delete();
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		MyGlenNevis mine = Android.launch(MyGlenNevis.class, new Intent().putExtra("contenttype", "3"));
		Gallery strip = (Gallery) mine.findViewById(R.id.gallery);
		assertNull(((BitmapDrawable) ((ImageView) strip.getAdapter().getView(0, null, strip).findViewById(R.id.gallery_image)).getDrawable()).getBitmap());
	}

	@Test
	public void galleryPreviewsPaddlesSwipesAndOpensFullScreenAndSlideshow() {
		Android.boot(true);
		GNGallery gallery = Android.launch(GNGallery.class);
		Android.settle();
		// The gallery lists the five bundled photos.
		assertEquals(5, ((Gallery) gallery.findViewById(R.id.gallery)).getAdapter().getCount());
		ImageView preview = (ImageView) gallery.findViewById(R.id.galleryimage);
		assertTrue(preview.getDrawable() instanceof BitmapDrawable);
		// The stored caption holds "&copy;", and the screen shows it as the © sign.
		assertEquals("The Wishing Stone beside the glen road. Photo \u00a9A. MacLean", caption(gallery, R.id.galleryimagecapt));
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_fw).getVisibility());

		gallery.findViewById(R.id.gallery_fw).performClick();
		Android.settle();
		assertEquals("The path up to the stone. Photo \u00a9A. MacLean", caption(gallery, R.id.galleryimagecapt));
		// Two steps back from the second photo stop at the first.
		gallery.findViewById(R.id.gallery_bk).performClick();
		gallery.findViewById(R.id.gallery_bk).performClick();
		Android.settle();
		assertEquals("stays on the first", "The Wishing Stone beside the glen road. Photo \u00a9A. MacLean", caption(gallery, R.id.galleryimagecapt));

		long t = SystemClock.uptimeMillis();
		// The finger moves left from x 300 to x 20, which counts as a right-to-left swipe and
		// moves to the next photo.
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 20, 100, 0));
		Android.settle();
		assertEquals("a right-to-left swipe moves on", "The path up to the stone. Photo \u00a9A. MacLean", caption(gallery, R.id.galleryimagecapt));
		// Idling 6 s runs the hide timer for the paddle buttons.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals("paddles hide after 5 s", View.INVISIBLE, gallery.findViewById(R.id.gallery_fw).getVisibility());

		// A long press opens the full-screen view on the photo shown, id 2.
		preview.performLongClick();
		Intent full = Android.nextStarted();
		assertEquals(2, full.getIntExtra("photoid", -1));
		GNGalleryFullScreen screen = Android.launch(GNGalleryFullScreen.class, full);
		assertEquals("The path up to the stone. Photo \u00a9A. MacLean", caption(screen, R.id.slideimagecapt));
		// A tap on the full-screen image closes it.
		Android.tap(screen.findViewById(R.id.slideimage));
		assertTrue(screen.isFinishing());

		Android.tap(gallery.findViewById(R.id.glslideshow));
		assertEquals(GNGallerySlideShow.class.getName(), Android.nextStarted().getComponent().getClassName());
		// "showphoto" set to "TRUE" with an id opens the gallery on that photo.
		GNGallery shown = Android.launch(GNGallery.class, new Intent().putExtra("showphoto", "TRUE").putExtra("id", 4));
		Android.settle();
		assertEquals("Pools on the River Nevis. Photo \u00a9J. Cameron", caption(shown, R.id.galleryimagecapt));
	}

	@Test
	public void slideshowShowsEachPhotoAtTheDelayLoopsWhenSetAndEndsOnTouch() {
		Android.boot(true);
		GNGallerySlideShow show = Android.launch(GNGallerySlideShow.class);
		assertEquals("The Wishing Stone beside the glen road. Photo \u00a9A. MacLean", caption(show, R.id.slideimagecapt));
		// By default a slide lasts 5 s and shows captions. After 30 s more the show has stopped on
		// the last photo.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("The path up to the stone. Photo \u00a9A. MacLean", caption(show, R.id.slideimagecapt));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("stops on the last", "The ramparts of the hill fort. Photo \u00a9M. Grant", caption(show, R.id.slideimagecapt));

		// Looping on, captions off, and a 3 s delay given as a string.
		PreferenceManager.getDefaultSharedPreferences(Android.app()).edit().putBoolean("slideloop", true)
				.putBoolean("slidecmts", false).putString("slidedelay", "3").commit();
		GNGallerySlideShow loop = Android.launch(GNGallerySlideShow.class);
		assertEquals(View.INVISIBLE, loop.findViewById(R.id.slideimagecapt).getVisibility());
		// After 15 s and then 3 s more the drawable has changed, so the show goes on past its last
		// slide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		ImageView image = (ImageView) loop.findViewById(R.id.slideimage);
		Object fifth = image.getDrawable();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue("a new slide after the last", fifth != image.getDrawable());
		Android.tap(image);
		assertTrue(loop.isFinishing());

		ActivityController<GNGallerySlideShow> left = Robolectric.buildActivity(GNGallerySlideShow.class).setup();
		Object shown = ((ImageView) left.get().findViewById(R.id.slideimage)).getDrawable();
		// Once destroyed, idling 6 s changes no slide.
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue("Back ends the show", shown == ((ImageView) left.get().findViewById(R.id.slideimage)).getDrawable());
	}

	/** The camera app's part: writes the photo where it was asked to and returns OK. */
	static AddNevisMemory takePhoto() {
		Android.launch(Dashboard.class);
		AddNevisMemory add = Android.launch(AddNevisMemory.class);
		// AddNevisMemory starts the camera for a result as soon as it opens. EXTRA_OUTPUT gives
		// the path to write to.
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A real image is written under that file name in "GlenNevis" before the OK result is
		// delivered.
		File taken = photoFile(new File(output.getPath()).getName());
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(taken.exists());
		return add;
	}

	@Test
	public void addMemoryTakesAPhotoMakesItsThumbnailAndSavesItGeotagged() {
		Android.boot(true);
		AddNevisMemory add = takePhoto();
		// Taking the photo made exactly one thumbnail in ".thumbs".
		File[] thumbs = new File(Environment.getExternalStorageDirectory(), "GlenNevis/.thumbs").listFiles();
		assertEquals(1, thumbs.length);
		assertNotNull(((ImageView) add.findViewById(R.id.nm_image)).getDrawable());
		// Pausing must leave the shown bitmap usable.
		new Instrumentation().callActivityOnPause(add);
		assertFalse("a paused screen may still be seen",
				((BitmapDrawable) ((ImageView) add.findViewById(R.id.nm_image)).getDrawable()).getBitmap().isRecycled());
		// The fix is moved inside the area before saving, so the location is stored as
		// "56.79,-5.05", latitude then longitude.
		Android.moveTo(56.7900, -5.0500);
		((EditText) add.findViewById(R.id.nm_edittext)).setText("By the river");
		add.findViewById(R.id.nm_button_save).performClick();
		assertTrue(add.isFinishing());
		assertEquals("Saved Nevis Memory", ShadowToast.getTextOfLatestToast());
		Database.ImageInfo saved = new Database(Android.app()).getNevisMemories().get(0);
		assertEquals("By the river", saved.caption);
		assertEquals("56.79,-5.05", saved.location);
		assertEquals(thumbs[0].getPath(), saved.filepatht);

		// A "photoid" extra opens the existing memory for editing. Saving it replaces the caption
		// and adds no row.
		AddNevisMemory edit = Android.launch(AddNevisMemory.class, new Intent().putExtra("photoid", saved.id));
		assertEquals("By the river", ((EditText) edit.findViewById(R.id.nm_edittext)).getText().toString());
		((EditText) edit.findViewById(R.id.nm_edittext)).setText("Pools");
		edit.findViewById(R.id.nm_button_save).performClick();
		assertEquals(1, new Database(Android.app()).getNevisMemories().size());
		assertEquals("Pools", new Database(Android.app()).getNevisMemories().get(0).caption);
	}

	@Test
	public void addMemoryOutsideTheAreaIsNotGeotaggedAndCancelSavesNothing() {
		Android.boot(true);
		AddNevisMemory add = takePhoto();
		// Outside the area, the memory is saved with location "".
		Android.moveTo(51.5, -0.12);
		add.findViewById(R.id.nm_button_save).performClick();
		assertEquals("", new Database(Android.app()).getNevisMemories().get(0).location);

		AddNevisMemory cancelled = takePhoto();
		// Cancel finishes the screen and leaves one memory.
		cancelled.findViewById(R.id.nm_button_cancel).performClick();
		assertTrue(cancelled.isFinishing());
		assertEquals(1, new Database(Android.app()).getNevisMemories().size());
	}

	@Test
	public void addMemoryImportsAnImageHandedInByAnotherApp() {
		Android.boot(true);
		Android.launch(Dashboard.class);
		File handed = photoFile("handed.jpg");
		// The activity reads the image at "/mnt" + the URI's path, the media mount point.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/.." + handed.getPath())));
		AddNevisMemory add = Android.launch(AddNevisMemory.class, view);
		// A handed-in image starts no camera.
		assertEquals(null, shadowOf(add).getNextStartedActivityForResult());
		add.findViewById(R.id.nm_button_save).performClick();
		Database.ImageInfo saved = new Database(Android.app()).getNevisMemories().get(0);
		assertTrue(new File(saved.filepath).exists());
		assertTrue(new File(saved.filepatht).exists());

		// Invalid image data is now refused, so this save must decode real bytes reached through
		// the media store row.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, "/.." + photoFile("gallery.jpg").getPath());
		// The insert returns a content URI, which is handed to the screen in place of a file URI.
		Uri picked = Android.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		AddNevisMemory fromGallery = Android.launch(AddNevisMemory.class, new Intent(Intent.ACTION_VIEW, picked));
		assertFalse("a content URI is read through the media store", fromGallery.isFinishing());
		fromGallery.findViewById(R.id.nm_button_save).performClick();
		ArrayList<Database.ImageInfo> all = new Database(Android.app()).getNevisMemories();
		assertTrue(new File(all.get(all.size() - 1).filepath).length() > 0);

		// A file that does not exist finishes the screen with a toast and adds no memory.
		AddNevisMemory broken = Android.launch(AddNevisMemory.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/../nowhere.jpg"))));
		assertTrue(broken.isFinishing());
		assertEquals("Failed to load image", ShadowToast.getTextOfLatestToast());
		assertEquals(all.size(), new Database(Android.app()).getNevisMemories().size());
	}

	private GNGalleryTools tools(int memory) {
		return Android.launch(GNGalleryTools.class, new Intent().putExtra("photoid", memory));
	}

	/**
	 * Clicks the tools strip item at this position. In the test below, 0 shares, 1 maps, 2 edits
	 * and 3 deletes.
	 */
	private void pick(GNGalleryTools tools, int position) {
		Gallery strip = (Gallery) tools.findViewById(R.id.gngallery_tools);
		strip.performItemClick(strip.getAdapter().getView(position, null, strip), position, position);
		Android.settle();
	}

	@Test
	public void memoryToolsShareMapEditAndDelete() {
		Android.boot(true);
		int plain = savedMemory("Tent");
		int located = savedMemory("Falls", 56.7900, -5.0500);

		GNGalleryTools t = tools(plain);
		pick(t, 0);
		Intent share = Android.nextStarted();
		assertEquals(Share.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getStringExtra("photopath").endsWith("Tent.jpg"));
		// Sharing starts Share with the photo path and closes the tools.
		assertTrue(t.isFinishing());

		t = tools(plain);
		pick(t, 1);
		// An unlocated memory gets a toast on map, and the tools stay open.
		assertEquals("Image is not geo tagged", ShadowToast.getTextOfLatestToast());
		assertFalse(t.isFinishing());
		t = tools(located);
		pick(t, 1);
		assertEquals(located, Android.nextStarted().getIntExtra("photoid", -1));

		pick(tools(plain), 2);
		Intent edit = Android.nextStarted();
		assertEquals(AddNevisMemory.class.getName(), edit.getComponent().getClassName());
		assertEquals(plain, edit.getIntExtra("photoid", -1));

		t = tools(plain);
		pick(t, 3);
		assertEquals("Delete Nevis memory and image from SD card?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The negative button confirms the delete, taking the memories from 2 to 1. photoFile("x")
		// writes a file named x only to get at the folder.
		Android.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(1, new Database(Android.app()).getNevisMemories().size());
		assertFalse(photoFile("x").getParentFile().toPath().resolve("Tent.jpg").toFile().exists());
	}

	/** Another app installed on the device, with an activity taking this action and type. */
	static void install(String pkg, String label, String action, String type) throws Exception {
		// The activity is named pkg + ".Main" and labelled. Its filter takes one action and one
		// MIME type.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(Android.app().getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(action);
		filter.addDataType(type);
		shadowOf(Android.app().getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	@Test
	public void shareListsTargetsAndSendsTextOrTheImage() throws Exception {
		Android.boot(true);
		install("com.example.mail", "Mail", Intent.ACTION_SEND, "text/html");
		install("com.example.photos", "Photos", Intent.ACTION_SEND, "image/*");
		install("com.example.wallpaper", "Wallpaper", Intent.ACTION_ATTACH_DATA, "image/*");

		Share text = Android.launch(Share.class, new Intent().putExtra("texttitle", "Glen Nevis: Old Bridge")
				.putExtra("textdesc", "<p>A bridge</p>"));
		ListView list = (ListView) text.findViewById(R.id.share_listview);
		// Text sharing lists a disabled "Share" header row and then only the apps that take
		// ACTION_SEND with "text/html".
		assertEquals("[Share, Mail]", labels(list));
		assertEquals("Share", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertFalse(list.getAdapter().isEnabled(0));
		View mail = list.getAdapter().getView(1, null, list);
		assertEquals("Mail", ((TextView) mail.findViewById(R.id.share_listitemtxt)).getText().toString());
		list.performItemClick(mail, 1, 1);
		Intent sent = Android.nextStarted();
		assertEquals("com.example.mail", sent.getPackage());
		assertEquals("text/html", sent.getType());
		assertEquals("Glen Nevis: Old Bridge", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The HTML description is sent as plain text, which trims to "A bridge".
		assertEquals("A bridge", sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		assertTrue(text.isFinishing());
		assertEquals("text goes to no media store row", 0, Android.MediaProvider.rows.size());

		Share image = Android.launch(Share.class, new Intent().putExtra("photopath", photoFile("share.jpg").getPath())
				.putExtra("photodesc", "Falls"));
		list = (ListView) image.findViewById(R.id.share_listview);
		// An image lists a "Set" header with the ACTION_ATTACH_DATA apps, then a "Share" header
		// with the ACTION_SEND image apps.
		assertEquals("[Set, Wallpaper, Share, Photos]", labels(list));
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		sent = Android.nextStarted();
		assertEquals("com.example.photos", sent.getPackage());
		// The image goes out as a content URI rather than a file path.
		assertEquals("content", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
		// The same image shared again through Wallpaper reuses its media store row, leaving one
		// row.
		Share set = Android.launch(Share.class, image.getIntent());
		list = (ListView) set.findViewById(R.id.share_listview);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		sent = Android.nextStarted();
		assertEquals(Intent.ACTION_ATTACH_DATA, sent.getAction());
		assertEquals("content", sent.getData().getScheme());
		assertEquals("the image shared twice has one row", 1, Android.MediaProvider.rows.size());
	}

	private static String labels(ListView list) {
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Header rows are bare TextViews, while app rows hold their label in
			// share_listitemtxt.
			TextView label = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.share_listitemtxt);
			labels.add(label.getText().toString());
		}
		return labels.toString();
	}
}
