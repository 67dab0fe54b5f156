/*
 * Drives the attractions screens end to end on a booted device. Screens are opened through
 * Android.launch, their rows are read back with WalksJobsTest helpers, and outgoing intents are
 * caught with Android.nextStarted instead of being followed. The expected titles, texts and ids
 * come from the app's content data, so each assertion pins both the screen behaviour and that
 * data. Steps that depend on location feed fixes through Android.moveTo and check the distances
 * and orderings that result.
 */
package com.bratavio.tourguidelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** Jobs 9-12: the attractions list, Nearby, the POI page and the info pages. */
@RunWith(RobolectricTestRunner.class)
public class AttractionsJobsTest {
	/**
	 * The point where the Visitor Centre row reads "(0m)" in the first test.
	 */
	static final double[] VISITOR_CENTRE = { 56.8040, -5.0740 };

	/**
	 * Reads the first text line of each row in adapter order.
	 */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) WalksJobsTest.row(list, i).findViewById(R.id.content_listitemtxt1)).getText().toString());
		return titles;
	}

	/**
	 * Only sees HTML loaded through loadDataWithBaseURL. Pages loaded by URL are checked through
	 * getLastLoadedUrl instead.
	 */
	static String webText(View webView) {
		return shadowOf((WebView) webView).getLastLoadDataWithBaseURL().data;
	}

	private Contents attractions(Intent intent) {
		Contents contents = Android.launch(Contents.class, intent);
		Android.settle();
		return contents;
	}

	@Test
	public void attractionsListSearchesFiltersAndOpensPois() {
		Android.boot(true);
		Contents screen = attractions(new Intent());
		ListView list = (ListView) screen.findViewById(R.id.contlistview);
		assertEquals("Attractions", WalksJobsTest.text(screen, R.id.conttitle));
		assertEquals("[Wishing Stone, Visitor Centre, River Nevis, Old Bridge]", titles(list).toString());
		View first = WalksJobsTest.row(list, 0);
		// The first row shows an image; the fourth has none, so its image view is GONE rather than
		// left empty.
		assertEquals(View.VISIBLE, first.findViewById(R.id.content_listitemimg).getVisibility());
		assertEquals("A huge boulder carried into the glen by the ice and left standing beside the road.",
				((TextView) first.findViewById(R.id.content_listitemtxt2)).getText().toString());
		assertEquals(View.GONE, WalksJobsTest.row(list, 3).findViewById(R.id.content_listitemimg).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.donateinfo).getVisibility());

		Android.moveTo(VISITOR_CENTRE[0], VISITOR_CENTRE[1]);
		// Row 1 is the Visitor Centre, from the order asserted above.
		assertEquals("(0m)", ((TextView) WalksJobsTest.row(list, 1).findViewById(R.id.content_listitemdst)).getText().toString());

		Android.tap(screen.findViewById(R.id.searchicon));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.searchbar).getVisibility());
		((EditText) screen.findViewById(R.id.searchbar_editbox)).setText("pools");
		screen.findViewById(R.id.searchbar_button).performClick();
		Android.settle();
		assertEquals("[River Nevis]", titles(list).toString());
		((EditText) screen.findViewById(R.id.searchbar_editbox)).setText("river's edge");
		screen.findViewById(R.id.searchbar_button).performClick();
		Android.settle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("No Results!", WalksJobsTest.text(screen, R.id.searchempty_msg));
		// A second tap on the search icon closes the search and restores all four attractions.
		Android.tap(screen.findViewById(R.id.searchicon));
		Android.settle();
		assertEquals(4, list.getAdapter().getCount());

		Gallery categories = (Gallery) screen.findViewById(R.id.categorygallery);
		assertEquals("Wildlife", categories.getAdapter().getItem(4));
		// Position 4 of the category gallery is Wildlife, and choosing it filters the list down to
		// River Nevis.
		categories.performItemClick(categories.getAdapter().getView(4, null, categories), 4, 4);
		Android.settle();
		assertEquals("[River Nevis]", titles(list).toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.hiddenselection).getVisibility());
		assertEquals("Wildlife", WalksJobsTest.text(screen, R.id.selectedcategory));
		screen.findViewById(R.id.selectcategory).performClick();
		// Tapping the selected category hides the selection bar; INVISIBLE keeps its space in the
		// layout.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.hiddenselection).getVisibility());

		// Row 0 of the filtered list is River Nevis, id 3. The map icon then passes the listed ids
		// as the string "3".
		list.performItemClick(WalksJobsTest.row(list, 0), 0, 0);
		assertEquals(3, Android.nextStarted().getIntExtra("id", -1));
		Android.tap(screen.findViewById(R.id.poipmapicon));
		assertEquals("3", Android.nextStarted().getStringExtra("multipleid"));
		Android.tap(screen.findViewById(R.id.donatenow));
		assertEquals(Upgrade.class.getName(), Android.nextStarted().getComponent().getClassName());
	}

	@Test
	public void nearbyOrdersByDistanceOrAsksForGps() {
		Android.boot(true);
		// The fix comes before launch, so the list is ordered nearest first from the start.
		Android.moveTo(56.7700, -5.0200);
		Intent nearby = new Intent().putExtra("contenttype", "2").putExtra("filterProximity", "1000");
		Contents screen = attractions(nearby);
		assertEquals("Nearby", WalksJobsTest.text(screen, R.id.conttitle));
		assertEquals("[Old Bridge, River Nevis, Visitor Centre, Wishing Stone]",
				titles((ListView) screen.findViewById(R.id.contlistview)).toString());

		// With the GPS provider off, the Nearby screen launches the GPS prompt instead of listing
		// places.
		shadowOf((LocationManager) Android.app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		attractions(nearby);
		Intent prompt = Android.nextStarted();
		assertEquals(GPSDialogMessage.class.getName(), prompt.getComponent().getClassName());
		assertEquals("GPS Required", prompt.getStringExtra("title"));
	}

	@Test
	public void poiPageShowsItsSectionsDistanceFavouriteMapAndShare() {
		Android.boot(true);
		// Id 2 is the Visitor Centre throughout this test.
		Content poi = Android.launch(Content.class, new Intent().putExtra("id", 2));
		assertTrue(webText(poi.findViewById(R.id.poititle)).contains("Visitor Centre"));
		assertEquals(View.VISIBLE, poi.findViewById(R.id.poititleimgarea).getVisibility());
		assertEquals("The visitor centre at the foot of the mountain track. Photo \u00a9J. Cameron",
				WalksJobsTest.text(poi, R.id.poititleimgcapt));
		assertTrue(webText(poi.findViewById(R.id.poisumr)).contains("weather forecasts"));
		// The long paragraph starts collapsed (GONE), and poiparamore expands it.
		assertEquals(View.GONE, poi.findViewById(R.id.poipara).getVisibility());
		Android.tap(poi.findViewById(R.id.poiparamore));
		assertEquals(View.VISIBLE, poi.findViewById(R.id.poipara).getVisibility());
		assertEquals(View.GONE, poi.findViewById(R.id.poiduk).getVisibility());
		assertEquals("  The centre is heated by a wood-chip boiler fed from local forests.", WalksJobsTest.text(poi, R.id.poisustaintext2));
		String other = webText(poi.findViewById(R.id.poidotherinfotext2));
		for (String part : new String[] { "Toilets, cafe, parking", "http://www.glennevis.example", "Glen Nevis, Fort William",
				"tel:01397 000000", "Open daily from Easter to October." })
			assertTrue(part, other.contains(part));

		// Without a fix the distance stays hidden.
		assertEquals(View.INVISIBLE, poi.findViewById(R.id.poidistance).getVisibility());
		// The fix is 0.0009 degrees of latitude north of the centre, about 0.0009 × 111 km ≈ 100
		// m, which the label rounds to "(100m)".
		Android.moveTo(56.8049, -5.0740);
		assertEquals("(100m)", WalksJobsTest.text(poi, R.id.poidistance));
		assertEquals("a fix after opening shows the distance", View.VISIBLE, poi.findViewById(R.id.poidistance).getVisibility());

		assertEquals(View.VISIBLE, poi.findViewById(R.id.poiaddfavicon).getVisibility());
		// The same icon both adds and removes the favourite; the visible add or remove icon and
		// the database follow each tap.
		Android.tap(poi.findViewById(R.id.poifavicon));
		assertEquals(View.VISIBLE, poi.findViewById(R.id.poirmfavicon).getVisibility());
		assertTrue(new Database(poi).isPOIAFavorite(2));
		Android.tap(poi.findViewById(R.id.poifavicon));
		assertFalse(new Database(poi).isPOIAFavorite(2));

		Android.tap(poi.findViewById(R.id.poipmapicon));
		assertEquals(2, Android.nextStarted().getIntExtra("singleid", -1));
		Android.tap(poi.findViewById(R.id.poifootershare));
		Intent share = Android.nextStarted();
		assertTrue(share.getStringExtra("photopath").endsWith("GlenNevis/share.jpg"));
		assertTrue(share.getStringExtra("photodesc").contains("<h4>Visitor Centre</h4>"));
		// The summary is cleared to check that sharing still builds its text without one.
		DatabaseRulesTest.insert("UPDATE pois SET summary=NULL WHERE id=?", 2);
		Android.tap(Android.launch(Content.class, new Intent().putExtra("id", 2)).findViewById(R.id.poifootershare));
		assertTrue("shared without a summary", Android.nextStarted().getStringExtra("photodesc").contains("<h4>Visitor Centre</h4>"));

		// Id 6, Old Bridge, has no images. Its share sends its paragraphs as text under textdesc
		// instead of a photo.
		Content bridge = Android.launch(Content.class, new Intent().putExtra("id", 6));
		assertEquals(View.GONE, bridge.findViewById(R.id.poititleimgarea).getVisibility());
		Android.tap(bridge.findViewById(R.id.poifootershare));
		String text = Android.nextStarted().getStringExtra("textdesc");
		assertTrue(text.contains("<p>A single-arch packhorse bridge") && text.contains("<p>Cattle were driven over it"));
	}

	@Test
	public void poiImagesStepBackAndForward() {
		// Id 1 has two images. The back arrow is hidden on the first, the forward arrow on the
		// last, and a forward tap on the last image changes nothing.
		Android.boot(true);
		Content poi = Android.launch(Content.class, new Intent().putExtra("id", 1));
		assertEquals(View.INVISIBLE, poi.findViewById(R.id.poititleimg_bk).getVisibility());
		assertEquals(View.VISIBLE, poi.findViewById(R.id.poiduk).getVisibility());
		Android.tap(poi.findViewById(R.id.poititleimg_fw));
		assertEquals("The path up to the stone. Photo \u00a9A. MacLean", WalksJobsTest.text(poi, R.id.poititleimgcapt));
		assertEquals(View.INVISIBLE, poi.findViewById(R.id.poititleimg_fw).getVisibility());
		Android.tap(poi.findViewById(R.id.poititleimg_fw));
		assertEquals("stays on the last image", "The path up to the stone. Photo \u00a9A. MacLean", WalksJobsTest.text(poi, R.id.poititleimgcapt));
		Android.tap(poi.findViewById(R.id.poititleimg_bk));
		assertEquals(View.VISIBLE, poi.findViewById(R.id.poititleimg_fw).getVisibility());
	}

	@Test
	public void mp3LinkPlaysTheBundledClip() {
		Android.boot(true);
		final List<DataSource> played = new ArrayList<DataSource>();
		// Records every data source the player is given. MediaInfo(1000, 0) gives each clip 1000
		// ms of duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				played.add(source);
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		Content poi = Android.launch(Content.class, new Intent().putExtra("id", 3));
		WebView paragraph = (WebView) poi.findViewById(R.id.poipara);
		String link = "file:///android_asset/audio/rivernevis.mp3";
		assertTrue(webText(paragraph).contains(link));
		// The WebViewClient is called directly; true means the app handled the mp3 link itself,
		// and exactly one clip was played.
		assertTrue(shadowOf(paragraph).getWebViewClient().shouldOverrideUrlLoading(paragraph, link));
		assertEquals(1, played.size());
	}

	@Test
	public void infoPagesLoadTheirPageAndFollowPoiLinks() {
		Android.boot(true);
		// The array index equals the contenttype extra used to open each page.
		String[][] pages = { { "Sustainability", "sustainability" }, { "Previsit Info", "previsitinfo" },
				{ "Beta Info", "betainfo" }, { "Credits", "creditinfo" }, { "Help", "helpinfo" } };
		AssetContent page = null;
		for (int type = 0; type < pages.length; type++) {
			page = Android.launch(AssetContent.class, new Intent().putExtra("contenttype", String.valueOf(type)));
			assertEquals(pages[type][0], WalksJobsTest.text(page, R.id.assettitle));
			assertEquals("file:///android_asset/html/" + pages[type][1] + ".html",
					shadowOf((WebView) page.findViewById(R.id.basiccont_webview)).getLastLoadedUrl());
		}
		WebView help = (WebView) page.findViewById(R.id.basiccont_webview);
		// A poi: link opens the Content screen with the decoded title.
		assertTrue(shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, "poi:Visitor%20Centre"));
		Intent open = Android.nextStarted();
		assertEquals(Content.class.getName(), open.getComponent().getClassName());
		assertEquals("Visitor Centre", open.getStringExtra("title"));
		Content poi = Android.launch(Content.class, open);
		assertTrue(webText(poi.findViewById(R.id.poititle)).contains("Visitor Centre"));
		// For "poi:Old%20Bridge:map", everything after the second colon is dropped.
		shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, "poi:Old%20Bridge:map");
		assertEquals("the title ends at the next colon", "Old Bridge", Android.nextStarted().getStringExtra("title"));
		// Ordinary web links go to a VIEW intent outside the app.
		shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, "http://www.glennevis.example/");
		assertEquals(Intent.ACTION_VIEW, Android.nextStarted().getAction());

		// A device without GPS and camera gets its own help page.
		Android.boot(false);
		page = Android.launch(AssetContent.class, new Intent().putExtra("contenttype", "4"));
		assertEquals("file:///android_asset/html/helpinfo_nocamgps.html",
				shadowOf((WebView) page.findViewById(R.id.basiccont_webview)).getLastLoadedUrl());
		// Without a contenttype extra the screen finishes at once.
		assertTrue(Android.launch(AssetContent.class, new Intent()).isFinishing());
	}
}
