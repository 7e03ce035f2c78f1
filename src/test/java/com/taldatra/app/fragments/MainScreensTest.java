/*
 * Robolectric UI tests that drive MainActivity on the seeded trail through its map, lists,
 * elevation profile, wiki, profile, feed, settings and dialogs. Every test calls startMain first,
 * which syncs, waits for the walk and builds the activity. Helpers then find views by text, tap
 * the map at projected marker positions, feed GPS fixes through the started LocationService and
 * the shadow LocationManager, and sign in with a test Google account. Loaders and workers run on
 * their own, so the tests alternate advance, which lets the activity run for a number of
 * milliseconds, with waitUntil, which waits for a condition up to a timeout. Results are read back
 * from shared preferences, the wrappers and the map's contents.
 */
package com.taldatra.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import co.com.zenretia.custombottomsheetbehavior.lib.behaviors.BottomSheetBehaviorGoogleMapsLike;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapContents;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.common.base.Optional;
import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.StubServers;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.adapters.filter.FilterListPopupAdapter;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.fragments.dialogs.reporting.ReportInputDialog;
import com.taldatra.app.fragments.dialogs.reporting.ReportInputPagerAdapter;
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.SelectorWrapper;
import com.taldatra.app.hampclientwrappers.UserWrapper;
import com.taldatra.app.loaders.OfflineOverlayLayer;
import com.taldatra.app.loaders.UrlPattern;
import com.taldatra.app.mapping.markers.ElevProfileMarker;
import com.taldatra.app.mapping.tiles.OfflineMapLayer;
import com.taldatra.app.services.download.services.DownloadConstants;
import com.taldatra.app.services.location.GpsState;
import com.taldatra.app.services.location.LocationService;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Enums.SharingLocationOnOff;
import com.taldatra.app.util.Enums.SortEnum;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.pictures.ProfilePictures;
import com.taldatra.app.widgets.materialsearchview.MaterialSearchView;
import com.taldatra.app.widgets.treecards.junctions.FeedThumbnail;
import com.taldatra.app.widgets.treecards.townsegmentcards.TownSegmentRenderer;
import com.taldatra.hamp.type.Resource;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Screens of MainActivity and their dialogs. */
@Config(qualifiers = "w360dp-h1500dp")
public class MainScreensTest extends AppTest {

	/**
	 * Set by startMain; every helper uses it, so startMain has to run first.
	 */
	private MainActivity mMain;
	/**
	 * Null until getMapAsync calls back inside map(), so contents and marker need map() first.
	 */
	private GoogleMap mMap;
	/**
	 * Built on the first LocationService start that fix sees and reused afterwards, so later
	 * starts send commands to the same service instance.
	 */
	private ServiceController<LocationService> mLocation;

	/** MainActivity on the seeded trail as the trail picker leaves it, location allowed. */
	private void startMain() throws Exception {
		// The trail is synced before the activity is built, so MainActivity opens on data.
		syncSeededTrail();
		// the first sync's end starts the walk's mileages, which the lists show
		waitUntil("the walk", () -> SP.getDef().getBoolean("WALK_COMPUTED", false), 10000);
		// Stored before the activity is built, as are the permission and the walk flag.
		SP.getDef().edit().putFloat("LAST_MAP_ZOOM", 11).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		advance(mMain, 500);
	}

	private static List<String> texts(View v) {
		// Only TextViews that are shown and not empty, in the order allViews walks them. The tests
		// compare indexes in this list, for example a town's mileage two entries after its name.
		List<String> ret = new ArrayList<>();
		for (View c : allViews(v)) {
			if (c instanceof TextView && c.isShown() && ((TextView) c).getText().length() > 0) {
				ret.add(((TextView) c).getText().toString());
			}
		}
		return ret;
	}

	private static View withText(View v, String text) {
		// Unlike texts, this also finds views that are not shown, and it returns the first match.
		for (View c : allViews(v)) {
			if (c instanceof TextView && text.contentEquals(((TextView) c).getText())) {
				return c;
			}
		}
		throw new AssertionError("no " + text);
	}

	private static View row(ViewGroup list, String text) {
		// Only the direct children of the list are tested, each by its shown texts.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** The list of the popup window showing last (filter, sort and suggestion popups). */
	private ListView popupList() {
		// The last view the window manager holds is the window shown most recently, which is the
		// popup just opened.
		List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(mMain.getSystemService(Context.WINDOW_SERVICE))).getViews();
		for (View v : allViews(shown.get(shown.size() - 1))) {
			if (v instanceof ListView) {
				return (ListView) v;
			}
		}
		// Null when that window holds no ListView; callers then fail when they use the list.
		return null;
	}

	private Dialog dialog(String tag) {
		// The fragment is looked up by tag in the framework fragment manager; an unknown tag fails
		// here rather than returning null.
		return ((DialogFragment) mMain.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Runs the location service the app started, as the system would; then a GPS fix unless NaN. */
	private void fix(double lat, double lon) throws InterruptedException {
		// Takes every service start recorded since the last call, and runs only those for
		// LocationService, each with its own intent.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (LocationService.class.getName().equals(i.getComponent().getClassName())) {
				mLocation = mLocation != null ? mLocation : Robolectric.buildService(LocationService.class, i).create();
				mLocation.withIntent(i).startCommand(0, 1);
			}
		}
		// Lets the service start working before the fix is sent.
		advance(mMain, 300);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// A NaN latitude skips the fix. Simulating a position needs the service to run but needs
		// no GPS fix.
		if (!Double.isNaN(lat)) {
			shadowOf((LocationManager) mMain.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		}
	}

	/** Taps the Google sign-in button under v with the seeded user 501's account. */
	private void signIn(View v) throws Exception {
		// The account is set before the click so that the sign-in flow receives it.
		GoogleSignInApi.setTestAccount(new GoogleSignInAccount("seed-google-token-501", "ridge@example.org", "Ridge Runner", null));
		for (View c : allViews(v)) {
			if (c instanceof SignInButton) {
				c.performClick();
				// The sign-in activity the click started is answered at once with RESULT_OK and an
				// empty intent.
				shadowOf(mMain).receiveResult(shadowOf(mMain).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
			}
		}
		// Sign-in counts as finished once the stored user id is 501.
		waitUntil("the sign-in", () -> SP.getDef().getLong("id", -1) == 501, 10000);
	}

	private GoogleMapFragment map() throws Exception {
		// Assumes the active screen is the map; any other fragment fails the cast.
		GoogleMapFragment f = (GoogleMapFragment) mMain.getActiveFragment();
		((MapView) f.getView().findViewById(R.id.map)).getMapAsync(m -> mMap = m);
		// Waits until the map has been delivered and at least 15 markers exist; the first test
		// then expects exactly 16.
		waitUntil("the seeded markers", () -> mMap != null && contents().markers.size() >= 15, 20000);
		return f;
	}

	private MapContents contents() throws Exception {
		return mapContents(mMap);
	}

	private Marker marker(String title) throws Exception {
		for (Marker m : contents().markers) {
			// The first marker with this title wins.
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		throw new AssertionError("no marker " + title);
	}

	private void tap(View v, float x, float y) throws Exception {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same spot, 40 ms apart, make a tap; the 800 ms advance
		// afterwards lets the tap be handled.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
		advance(mMain, 800);
	}

	/** Taps the marker (the upper part of its icon, clear of markers below) and then its info window. */
	private void open(GoogleMapFragment f, String title) throws Exception {
		MapView mv = f.getView().findViewById(R.id.map);
		Marker m = marker(title);
		Point p = mMap.getProjection().toScreenLocation(m.getPosition());
		int h = m.getIcon().getBitmap(mMain).getHeight();
		// The anchor sits at p, so the icon's top edge is at p.y - anchorV*h, and adding 0.2*h
		// aims a fifth of the way down the icon. With h 40 and anchorV 1 that is p.y - 32.
		tap(mv, p.x, p.y - m.getAnchorV() * h + 0.2f * h);
		// The tap must leave this marker as the map's info window marker.
		assertEquals(m, contents().getInfoWindowMarker());
		// The MapView's second child is clicked to open the page.
		mv.getChildAt(1).performClick();
		advance(mMain, 1500);
		// Waits for both the title and the loaded detail, because the title can appear before the
		// detail does.
		waitUntil("the page of " + title, () -> title.equals(shownTitle(f))
				&& ((MyBottomSheetPageBase) f.getApi().getSelectedPage()).getBaseFullDetail() != null, 5000);
	}

	private static String shownTitle(GoogleMapFragment f) {
		// Reads the title from whichever page is selected at the moment.
		MyBottomSheetPageBase page = (MyBottomSheetPageBase) f.getApi().getSelectedPage();
		return ((TextView) page.getView().findViewById(R.id.poiTitle)).getText().toString();
	}

	/** The main-line mileage (E5) the stand-in computed for the seeded point. */
	private static int storedMileage(long pointId) throws Exception {
		return new PointWrapper().read(pointId, Optional.absent(), false, true, ReadType.USER)
				.getMileages().iterator().next().getMileagee5();
	}

	/** The first segment's card: between the access points of Pine Hollow (3001) and Obsidian Flat (3006). */
	private static String firstSegment() throws Exception {
		// Mileages are E5, so the difference times 1e-5 gives miles at one decimal: a difference
		// of 1400000 reads "14.0 mi". The two spaces after the colon are part of the card's text.
		return "Pine Hollow to Obsidian Flat:  " + String.format("%.1f mi", (storedMileage(3006) - storedMileage(3001)) * 1e-5);
	}

	@Test
	public void mapShowsTheTrailAndATappedMarkerOrTrackOpensItsPage() throws Exception {
		startMain();
		GoogleMapFragment f = map();
		MapContents mc = contents();
		// 12 points, 3 towns, a hiker and 2 tracks
		assertEquals(16, mc.markers.size());
		assertEquals(2, mc.polylines.size());
		Set<LatLng> ends = new HashSet<>();
		for (Polyline p : mc.polylines) {
			// Each track has 20 path points, 40 in all, the number the elevation profile expects.
			assertEquals(20, p.getPoints().size());
			ends.add(p.getPoints().get(0));
		}
		// The set holds the first point of each polyline, and one of them must be 43.82, -121.62.
		assertTrue(ends.contains(new LatLng(43.82, -121.62)));
		// my location: a GPS fix puts the blue dot there
		fix(43.95, -121.40);
		// Waits until exactly one circle exists, then checks its centre against the fix.
		waitUntil("the blue dot", () -> mc.circles.size() == 1, 5000);
		assertEquals(new LatLng(43.95, -121.40), mc.circles.get(0).getCenter());

		open(f, "Lookout Shelter");
		assertEquals(Optional.of(3005L), f.getApi().getSelectedId());
		// Opening a page from the map leaves the bottom sheet at its anchor point.
		assertEquals(BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT, f.getApi().getBottomSheetState());
		// zoomed out, the towns show
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.0, -121.5), 8));
		// Lets the map settle at the new camera before the town is tapped.
		advance(mMain, 500);
		open(f, "Obsidian Flat");
		assertEquals(Optional.of(1500L), f.getApi().getSelectedId());
		Polyline track = mc.polylines.get(0);
		LatLng a = track.getPoints().get(3);
		LatLng b = track.getPoints().get(4);
		// The midpoint of the first polyline's fourth and fifth points lies on the track, so the
		// tap lands on the line itself.
		Point p = mMap.getProjection().toScreenLocation(new LatLng((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2));
		tap(f.getView().findViewById(R.id.map), p.x, p.y);
		advance(mMain, 1000);
		assertEquals(DetailTypeEnum.TRACK, f.getApi().getSelectedPageType());
		waitUntil("the track's page", () -> "Pine Hollow to Obsidian Flat".equals(shownTitle(f)), 5000);
		// a screen started from the map by its activity is a screen of that activity's class
		shadowOf(mMain).clearNextStartedActivities();
		f.startActivity(mMain);
		assertEquals(MainActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNewProfilePhotoRedrawsTheHikersMarkerOnTheMap() throws Exception {
		startMain();
		map();
		signInAsSeededUser(mMain);
		advance(mMain, 1000);
		// The later wait compares by reference, so any new Bitmap object counts as redrawn.
		Bitmap before = marker("Ridge Runner").getIcon().getBitmap(mMain);
		// Settings -> change photo, a picked picture
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
		withText(pick(mMain, 8).getView(), mMain.getString(R.string.settings_change_photo)).performClick();
		File photo = File.createTempFile("photo", ".png");
		// A 64 by 64 red PNG is written to a temp file, and its file URI is returned as the picked
		// picture.
		Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(mMain).receiveResult(shadowOf(mMain).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		waitUntil("the new marker icon", () -> marker("Ridge Runner").getIcon().getBitmap(mMain) != before, 5000);
		// a list row's thumbnail of the hiker, loaded again after a change dropped it from the cache
		// (as the change's save does) once its first load had ended
		for (ImageView row : new ImageView[] {new ImageView(mMain), new ImageView(mMain)}) {
			// Evicting before each of the two loads means the second load cannot be served from
			// the cache.
			ProfilePictures.getInstance().evictIdFromCache(501);
			new FeedThumbnail().loadImage(row, 501);
			// Assumes the thumbnail is set as a BitmapDrawable and waits until it holds a bitmap.
			waitUntil("the thumbnail", () -> ((BitmapDrawable) row.getDrawable()).getBitmap() != null, 5000);
		}
	}

	@Test
	public void sunriseAndSunsetOfTheShownPoint() throws Exception {
		startMain();
		GoogleMapFragment f = map();
		open(f, "Tarn Lake");
		Toolbar toolbar = f.getView().findViewById(R.id.merged_toolbar);
		// performIdentifierAction returns true only when the menu handled the item.
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_point_sunrise_sunset, 0));
		advance(mMain, 500);
		Dialog d = dialog("point_sunrise_sunset");
		assertEquals("Tarn Lake", ((TextView) d.findViewById(R.id.name)).getText().toString());
		// times in the point's own time zone (Pacific): the sun rises in the morning, sets in the evening
		String rise = ((TextView) d.findViewById(R.id.sunrise_official_value)).getText().toString();
		String set = ((TextView) d.findViewById(R.id.sunset_official_value)).getText().toString();
		// The ranges allow for any season: sunrise from 4 to 7 AM, sunset from 4 to 10 PM.
		assertTrue(rise, rise.matches("[4-7]:\\d\\d AM"));
		assertTrue(set, set.matches("([4-9]|10):\\d\\d PM"));
	}

	@Test
	public void mapLayersShowAnOfflineMapWhoseVisibleTilesDownloadAgain() throws Exception {
		startMain();
		map();
		// an offline map downloaded to the end: its download row keeps its layer (tile server tiles)
		UrlPattern topo = new UrlPattern(5, true, 17, true, "topo_test", 255, 512,
				StubServers.tiles.getBaseUrl() + "/tiles/topo/§z/§x/§y.png?size=512");
		OfflineMapLayer layer = new OfflineMapLayer(7, 5, 17, null, "Topo",
				Set.of(new OfflineOverlayLayer(1, new HashSet<>(Set.of(topo)))), false);
		// The download row is inserted as already successful, with the layer's JSON under
		// "offlinemaplayer" in its post column, so the map layers dialog can list it without any
		// download running.
		ContentValues row = new ContentValues();
		row.put("selector_id", TRAIL_ID);
		row.put("map_id", 7);
		row.put("status", DownloadConstants.STATUS_SUCCESS);
		row.put("downloadordelete", 0);
		row.put("post", new JSONObject().put("offlinemaplayer", layer.toJson()).toString());
		mMain.getContentResolver().insert(MasterContract.Downloads.CONTENT_URI, row);

		// a Google layer sets the map's type
		assertTrue(mMain.getMenu().performIdentifierAction(R.id.action_maplayers, 0));
		advance(mMain, 500);
		GridView google = dialog("dialog_maplayers").findViewById(R.id.gridview2);
		// The second item of the Google grid selects the satellite map type.
		google.performItemClick(google.getAdapter().getView(1, null, google), 1, 1);
		advance(mMain, 500);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mMap.getMapType());
		// the offline map replaces it with its tiles
		assertTrue(mMain.getMenu().performIdentifierAction(R.id.action_maplayers, 0));
		advance(mMain, 500);
		GridView offline = dialog("dialog_maplayers").findViewById(android.R.id.list);
		// Exactly one entry is expected: the map inserted above.
		waitUntil("the offline map in the dialog", () -> offline.getAdapter().getCount() == 1, 5000);
		offline.performItemClick(offline.getAdapter().getView(0, null, offline), 0, 0);
		advance(mMain, 500);
		// Type NONE with one tile overlay means the offline tiles took the place of the base map.
		assertEquals(GoogleMap.MAP_TYPE_NONE, mMap.getMapType());
		assertEquals(1, contents().tileOverlays.size());
		// re-download: the tiles in view (and one around) are fetched anew into the map's store
		assertTrue(mMain.getMenu().performIdentifierAction(R.id.action_invalidate_tiles, 0));
		File store = new File(Mounts.getRoot(), "maps/topo_test");
		waitUntil("the visible tiles", () -> {
			// The store is opened read-only on each poll and closed by the try block. The check
			// counts tiles at zoom level 11, the same value startMain stores as LAST_MAP_ZOOM.
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
				return DatabaseUtils.queryNumEntries(db, "tiles", "zoom_level=11") >= 4;
			}
		}, 20000);
	}

	@Test
	public void searchOnTheMapOpensTheFoundPointAndFilterHidesPoints() throws Exception {
		startMain();
		GoogleMapFragment f = map();
		assertTrue(mMain.getMenu().performIdentifierAction(R.id.action_search_map, 0));
		advance(mMain, 500);
		MaterialSearchView search = f.getView().findViewById(R.id.search_view);
		assertTrue(search.isSearchOpen());
		((TextView) search.findViewById(R.id.msv_search_src_text)).setText("tarn");
		ListView suggestions = search.findViewById(R.id.msv_suggestion_list);
		waitUntil("suggestions", () -> suggestions.getAdapter().getCount() > 0, 5000);
		// The first suggestion for "tarn" has to select point 3009.
		suggestions.getAdapter().getView(0, null, suggestions).performClick();
		advance(mMain, 1500);
		assertEquals(Optional.of(3009L), f.getApi().getSelectedId());
		waitUntil("the found point's page", () -> "Tarn Lake".equals(shownTitle(f)), 5000);

		assertTrue(marker("Cedar Spring").isVisible());
		mMain.getMenu().performIdentifierAction(R.id.action_filter_map, 0);
		advance(mMain, 300);
		assertTrue(popupList().getAdapter() instanceof FilterListPopupAdapter);
		row(popupList(), "Points").performClick();
		advance(mMain, 500);
		// The default of true means a missing key also fails, so the click must have stored false.
		assertFalse(SP.getDef().getBoolean("FILTER_POINTS_ON_OFF", true));
		assertFalse(marker("Cedar Spring").isVisible());
		// and on again, with no custom filter chosen
		mMain.getMenu().performIdentifierAction(R.id.action_filter_map, 0);
		advance(mMain, 300);
		// Clicking the same row again turns points back on.
		row(popupList(), "Points").performClick();
		advance(mMain, 500);
		assertTrue(marker("Cedar Spring").isVisible());
	}

	@Test
	public void trailListShowsMileagesAndSimulatesThePositionOfAPoint() throws Exception {
		startMain();
		RecyclerView list = pick(mMain, 1).getView().findViewById(android.R.id.list);
		waitUntil("the towns", () -> texts(list).contains("Granite Gap"), 5000);
		List<String> shown = texts(list);
		// The text two entries after a town's name is its mileage: 0, 14 and 28 mi for the three
		// towns.
		assertEquals(shown.indexOf("Pine Hollow") + 2, shown.indexOf("GRT 0 mi"));
		assertEquals(shown.indexOf("Obsidian Flat") + 2, shown.indexOf("GRT 14 mi"));
		assertEquals(shown.indexOf("Granite Gap") + 2, shown.indexOf("GRT 28 mi"));
		// a segment opens to the points along it, each with its mileage
		row(list, firstSegment()).performClick();
		waitUntil("the segment's points", () -> texts(list).contains("Cedar Spring"), 5000);
		// a segment's chart drawn once, and again in another card after the cache was cleared (as a
		// distance unit change clears it)
		CombinedChart[] charts = {new CombinedChart(mMain), new CombinedChart(mMain)};
		for (CombinedChart chart : charts) {
			// Cleared before each load, so the second chart is drawn from scratch and not from the
			// cache.
			TownSegmentRenderer.getInstance().invalidateCaches();
			TownSegmentRenderer.getInstance().loadTownSegment(chart, storedMileage(3001), storedMileage(3006),
					TownSegmentRenderer.LOAD_ON_THREAD.WORKER, null);
			waitUntil("the segment's elevation line", () -> chart.getLineData() != null, 5000);
		}
		shown = texts(list);
		// along the walk, which starts at Pine Hollow's access point
		assertEquals(shown.indexOf("Cedar Spring") + 2, shown.indexOf("GRT " + String.format("%.2f mi", (storedMileage(3004) - storedMileage(3001)) * 1e-5)));
		assertTrue(shown.indexOf("Hollow Creek Crossing") < shown.indexOf("Cedar Spring"));
		// simulate the position at a point from its menu
		row(list, "Cedar Spring").findViewById(R.id.card_header_button_overflow).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		menu.getMenu().performIdentifierAction(R.id.action_simulate_position, 0);
		// Runs the service that the simulate action started, without a GPS fix.
		fix(Double.NaN, 0);
		waitUntil("the simulated position's mileage", () -> SP.getDef().contains("LAST_ME_MILEAGE_MILESE5_MAIN"), 5000);
		assertEquals(GpsState.SIMULATED, EventBus.getDefault().getStickyEvent(GpsState.class));
		// The simulated mileage must be within 0.1 mi of Cedar Spring's stored mileage.
		assertEquals(storedMileage(3004) * 1e-5, SP.getDef().getInt("LAST_ME_MILEAGE_MILESE5_MAIN", 0) * 1e-5, 0.1);
		// the list's own row moves there once the mileage is computed
		String me = String.format("Pine Hollow to Obsidian Flat %.2f mi", SP.getDef().getInt("LAST_ME_MILEAGE_MILESE5_MAIN", 0) * 1e-5);
		waitUntil("my row at the simulated mileage", () -> texts(row(list, "Me")).contains(me), 5000);
		// The Me row must come after Cedar Spring in the list.
		assertTrue(texts(list).indexOf("Cedar Spring") < texts(list).indexOf("Me"));
	}

	private static Entry entry(IScatterDataSet set, long id) {
		// Found by the marker id in each entry's data; an id that is missing fails.
		for (int i = 0; i < set.getEntryCount(); i++) {
			if (((ElevProfileMarker) set.getEntryForIndex(i).getData()).getId() == id) {
				return set.getEntryForIndex(i);
			}
		}
		throw new AssertionError("no entry " + id);
	}

	@Test
	public void elevationProfileShowsTheTrailsLineAndPointsAndFiltersTowns() throws Exception {
		startMain();
		ElevProfileFragment elev = (ElevProfileFragment) pick(mMain, 2);
		// the line: the 2 tracks' 40 path points, from mile 0 to the trail's end, in feet
		ILineDataSet line = elev.mChart.getLineData().getDataSets().get(0);
		// 40 entries: 20 points from each of the two tracks.
		assertEquals(40, line.getEntryCount());
		float top = 0;
		for (int i = 0; i < line.getEntryCount(); i++) {
			top = Math.max(top, line.getEntryForIndex(i).getVal());
		}
		// The last entry's x, the end of the trail, is 27.95 miles to within 0.01.
		assertEquals(27.95, line.getEntryForIndex(39).getXVal(), 0.01);
		// The highest line value is 6505 feet, give or take 1.
		assertEquals(6505, top, 1);
		// the points and towns at their mileage and elevation
		IScatterDataSet points = elev.mChart.getScatterData().getDataSets().get(0);
		assertEquals(storedMileage(3004) * 1e-5, entry(points, 3004).getXVal(), 0.01);
		assertEquals(6142, entry(points, 3004).getVal(), 1);
		// Called only for its check: the entry of point 3012 must exist.
		entry(points, 3012);
		// a town's point is the town's child there, as on the map: Pine Hollow Trailhead of Pine Hollow
		assertEquals(Collections.singletonList(1000L), ((ElevProfileMarker) entry(points, 3001).getData()).getParents().get());
		// Meadow Lark at the mileage of his last crumb, past Cedar Spring
		float hiker = entry(points, 502).getXVal();
		// The hiker's x must lie strictly between the entries of points 3004 and 3005.
		assertTrue(hiker > entry(points, 3004).getXVal() && hiker < entry(points, 3005).getXVal());
		// the filter's Towns row hides the towns, only them
		((Toolbar) elev.getView().findViewById(R.id.toolbar_legacy)).getMenu().performIdentifierAction(R.id.action_filter_elev, 0);
		advance(mMain, 300);
		row(popupList(), "Towns").performClick();
		advance(mMain, 500);
		// Only the town's entry is hidden; the ordinary point stays visible.
		assertFalse(entry(points, 1500).isVisible());
		assertTrue(entry(points, 3004).isVisible());
	}

	@Test
	public void showOnElevationProfileFromTheTrailListOnAFirstVisit() throws Exception {
		startMain();
		RecyclerView list = pick(mMain, 1).getView().findViewById(android.R.id.list);
		waitUntil("the towns", () -> texts(list).contains("Granite Gap"), 5000);
		row(list, firstSegment()).performClick();
		waitUntil("the segment's points", () -> texts(list).contains("Cedar Spring"), 5000);
		row(list, "Cedar Spring").findViewById(R.id.card_header_button_overflow).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_elev_profile, 0);
		// A longer wait covers the switch to the profile screen and its first load.
		advance(mMain, 3000);
		ElevProfileFragment elev = (ElevProfileFragment) mMain.getActiveFragment();
		// a frame drawn: zoomed in beyond the least zoom (scale 20), the point in view
		elev.mChart.draw(new Canvas(Bitmap.createBitmap(elev.mChart.getWidth(), elev.mChart.getHeight(), Bitmap.Config.ARGB_8888)));
		RectF content = elev.mChart.getViewPortHandler().getContentRect();
		float[] shown = {content.left, content.top, content.right, content.bottom};
		// Converts the content corners from pixels to values in place, so indexes 0 and 2 hold the
		// x values at the left and right edges.
		elev.mChart.getTransformer().pixelsToValue(shown);
		assertTrue(elev.mChart.getScaleX() > 20);
		float mile = storedMileage(3004) * 1e-5f;
		assertTrue(shown[0] + " to " + shown[2], shown[0] < mile && mile < shown[2]);
	}

	@Test
	public void trailWikiShowsIsEditedAfterSignInAndSaved() throws Exception {
		startMain();
		WikiFragment wiki = (WikiFragment) pick(mMain, 6);
		TextView text = wiki.getView().findViewById(R.id.edit_text);
		// The wiki's text has loaded once it starts with the trail's name.
		waitUntil("the wiki", () -> text.getText().toString().startsWith("Granite Ridge Trail"), 5000);
		Toolbar toolbar = wiki.getView().findViewById(R.id.merged_toolbar);
		// Save stays hidden until editing starts.
		assertFalse(toolbar.getMenu().findItem(R.id.action_save_wiki).isVisible());
		// editing asks a signed-out hiker to sign in first, then goes on
		toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
		advance(mMain, 300);
		// The sign-in button is looked for under the login dialog's window.
		signIn(dialog("dialog_login").getWindow().getDecorView());
		waitUntil("the editor", () -> wiki.getEditState() == EditState.EDITING_OBJECT, 5000);
		assertTrue(toolbar.getMenu().findItem(R.id.action_save_wiki).isVisible());
		text.append(" Water is scarce after Tarn Lake.");
		toolbar.getMenu().performIdentifierAction(R.id.action_save_wiki, 0);
		waitUntil("the save", () -> wiki.getEditState() == EditState.NOT_EDITING, 5000);
		// the new version of the trail holds the edited wiki, and the screen shows it
		waitUntil("the saved wiki", () -> {
			// Waits until the trail's wiki resource, found by its mime type, contains the appended
			// sentence. The body is decoded with the default charset.
			for (Resource r : new SelectorWrapper().read(TRAIL_ID, Optional.absent(), true, true).getResources()) {
				if ("taldatra/selector_wiki".equals(r.getMime())) {
					return new String(r.getFull().getBody()).contains("Water is scarce after Tarn Lake.");
				}
			}
			return false;
		}, 5000);
		advance(mMain, 500);
		assertTrue(text.getText().toString().contains("Water is scarce after Tarn Lake."));
	}

	@Test
	public void profileFromTheDrawerHeaderSignsInPostsCrumbsAndSharesTheLocation() throws Exception {
		startMain();
		((DrawerLayout) mMain.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		advance(mMain, 600);
		((ListView) mMain.findViewById(R.id.drawer_lv)).getChildAt(0).performClick();
		advance(mMain, 1500);
		DetailUserFragment user = (DetailUserFragment) mMain.getActiveFragment();
		assertFalse(mMain.isDrawerOpen());
		// signed out: the profile offers the sign-in
		assertEquals(View.VISIBLE, user.getView().findViewById(R.id.card_signin).getVisibility());
		signIn(user.getView());
		waitUntil("the signed-in profile", () -> texts(user.getView()).contains("Ridge Runner"), 10000);
		assertTrue(texts(user.getView()).contains("Achievements"));
		// A join date must be shown, not "Unknown".
		assertTrue(texts(user.getView()).stream().anyMatch(s -> s.startsWith("Joined: ") && !s.equals("Joined: Unknown")));
		// a crumb: the current position goes into the location history
		fix(43.8937, -121.585);
		waitUntil("the fix", () -> SP.getDef().contains("LAST_ME_MILEAGE_MILESE5_MAIN"), 5000);
		assertTrue(texts(user.getView()).contains("None posted yet"));
		user.getView().findViewById(R.id.addButton).performClick();
		waitUntil("the crumb", () -> !texts(user.getView()).contains("None posted yet"), 5000);
		List<String> crumb = texts(user.getView().findViewById(R.id.locationParentView));
		// The first line of the crumb ends with 5.43 mi, and the next line marks it as not
		// uploaded yet.
		assertTrue(crumb.get(0).endsWith(" 5.43 mi"));
		assertTrue(crumb.get(1).endsWith("(not uploaded yet)"));
		// sharing with everyone
		user.getView().findViewById(R.id.editButton).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_share_location_everyone, 0);
		// The token view's hint changes to "Anyone" once sharing is saved.
		waitUntil("the sharing", () -> "Anyone".contentEquals(((TextView) user.getView().findViewById(R.id.hikersTokenView)).getHint()), 5000);
		// The stored tag holds ANYONE's converted int value.
		assertEquals(Optional.of(SharingLocationOnOff.ANYONE.convert()), TagUtils.getIntByKey(new UserWrapper()
				.read(501, Optional.absent(), false, false, ReadType.USER, true, true).getTags(), "sharing_location_onoff"));
	}

	@Test
	public void leaderboardLoadsItsListWhereTheAppHostsScreens() throws Exception {
		startMain();
		LeaderboardFragment board = new LeaderboardFragment();
		// Added under the tag "99" into the main fragment container, as the app hosts its screens
		// there.
		mMain.getFragmentManager().beginTransaction().add(R.id.fragment_main, board, "99").commit();
		waitUntil("the list", () -> texts(board.getView()).contains("Meadow Lark created new * Granite Gap Market"), 5000);
		// its list honours the feed's filters
		SP.getDef().edit().putBoolean("FEED_FILTER_NEWPOINT_NEWTOWN", false).commit();
		// Restarting the loader makes it query again under the new filter value.
		board.restartLoader();
		waitUntil("the filtered list", () -> texts(board.getView()).stream().noneMatch(t -> t.contains(" created new ")), 5000);
		assertTrue(texts(board.getView()).contains("Ridge Runner joined TaldaTra"));
	}

	@Test
	public void listSearchAndSortAndFeedFilter() throws Exception {
		startMain();
		Fragment tree = pick(mMain, 1);
		RecyclerView list = tree.getView().findViewById(android.R.id.list);
		waitUntil("the towns", () -> texts(list).contains("Granite Gap"), 5000);
		Toolbar toolbar = tree.getView().findViewById(R.id.toolbar_legacy);
		// search: one hit, under the segment that holds it
		toolbar.getMenu().performIdentifierAction(R.id.action_search_list, 0);
		advance(mMain, 300);
		MaterialSearchView search = tree.getView().findViewById(R.id.search_view);
		assertTrue(search.isSearchOpen());
		TextView query = search.findViewById(R.id.msv_search_src_text);
		query.setText("spring");
		// The search action submits the query.
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// text2 shows the hit count, which must be "1".
		waitUntil("one hit", () -> "1".contentEquals(((TextView) tree.getView().findViewById(R.id.text2)).getText()), 5000);
		assertFalse(texts(list).contains("Pine Hollow"));
		row(list, firstSegment()).performClick();
		waitUntil("the hit", () -> texts(list).contains("Cedar Spring"), 5000);
		// Only the segment holding the hit is listed, and within it only the hit.
		assertFalse(texts(list).contains("Hollow Creek Crossing"));
		// Back closes the search before sorting is tried.
		search.findViewById(R.id.msv_action_back).performClick();
		advance(mMain, 1000);
		// sort: the popup stores the chosen order
		toolbar.getMenu().performIdentifierAction(R.id.action_sort_list, 0);
		advance(mMain, 300);
		row(popupList(), mMain.getString(R.string.sort_by_object_name)).performClick();
		advance(mMain, 500);
		// The popup stores the chosen order as SortEnum's converted int.
		assertEquals(SortEnum.BY_RECORD_NAME.convert(), SP.getDef().getInt("LIST_SORT_TYPE", -1));
		// the feed's filter hides the hikers' locations
		Fragment feed = pick(mMain, 3);
		waitUntil("the feed", () -> texts(feed.getView()).contains("Switchback joined TaldaTra"), 5000);
		assertTrue(texts(feed.getView()).stream().anyMatch(s -> s.startsWith("Meadow Lark was at")));
		((Toolbar) feed.getView().findViewById(R.id.toolbar_legacy)).getMenu().performIdentifierAction(R.id.action_filter_feed, 0);
		advance(mMain, 300);
		row(popupList(), mMain.getString(R.string.filter_crumb)).performClick();
		// The crumb filter removes the "was at" rows and leaves the other feed entries.
		waitUntil("the filtered feed", () -> texts(feed.getView()).stream().noneMatch(s -> s.startsWith("Meadow Lark was at")), 5000);
		assertTrue(texts(feed.getView()).contains("Switchback joined TaldaTra"));
	}

	@Test
	public void reportInputOffersTheReportsOfAWaterSourceAndCloses() throws Exception {
		startMain();
		GoogleMapFragment f = map();
		open(f, "Tarn Lake");
		ReportInputDialog.showDialog(mMain, f.getApi());
		advance(mMain, 500);
		Dialog d = dialog("report_input");
		ViewPager pages = d.findViewById(R.id.view_pager);
		// water: turbidity, temperature and taste
		ReportInputPagerAdapter adapter = (ReportInputPagerAdapter) pages.getAdapter();
		// Three pages, titled from Turbidity to Taste.
		assertEquals(3, adapter.getCount());
		assertEquals("Turbidity", adapter.getItem(0).getTitle());
		assertEquals("Taste", adapter.getItem(2).getTitle());
		View choice = withText(pages, "Crystal clear");
		choice.performClick();
		advance(mMain, 700);
		// A chosen answer is marked TRUE under the selected-choice tag.
		assertEquals(Boolean.TRUE, choice.getTag(R.id.REPORT_CHOICE_SELECTED_TAG));
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(mMain, 300);
		assertFalse(d.isShowing());
	}

	/** Settings' start point: types the start of Obsidian Flat's name and taps its suggestion; waits for the walk to start there. */
	private Dialog pickStartTownObsidianFlat() throws Exception {
		((View) withText(pick(mMain, 8).getView(), mMain.getString(R.string.settings_start_point)).getParent()).performClick();
		advance(mMain, 500);
		Dialog d = dialog("dialog_pick_start_point");
		AutoCompleteTextView towns = d.findViewById(R.id.searchView);
		// typed at the cursor; the suggestions drop down, and tapping the town picks it
		towns.requestFocus();
		// getSelectionEnd is -1 when there is no cursor, so the insert position is clamped at 0.
		towns.getText().insert(Math.max(0, towns.getSelectionEnd()), "Obs");
		// Exactly one town must match "Obs".
		waitUntil("the matching town", () -> towns.getAdapter().getCount() == 1, 3000);
		towns.showDropDown();
		advance(mMain, 100);
		// Clicks the first row of the suggestion popup.
		popupList().performItemClick(popupList().getChildAt(0), 0, 0);
		advance(mMain, 300);
		// the walk's mileages start at the new town
		int access = storedMileage(3006);
		// The walk's new start must equal Obsidian Flat's stored access mileage.
		waitUntil("the new start", () -> SP.getDef().getInt("START_ACCESS_MILEAGE_E5", 0) == access, 5000);
		return d;
	}

	@Test
	public void itemPickerSetsTheStartTownFromSettings() throws Exception {
		startMain();
		Dialog d = pickStartTownObsidianFlat();
		assertFalse(d.isShowing());
		// The picker also stores town 1500 as the start town.
		assertEquals(1500, SP.getDef().getLong("SELECTED_START_TOWN_ID", 0));
	}

	@Test
	public void trailListWithAStartTownListsOnlyTheWalksPointsInItsFirstSegment() throws Exception {
		startMain();
		pickStartTownObsidianFlat();
		int start = storedMileage(3006);
		RecyclerView list = pick(mMain, 1).getView().findViewById(android.R.id.list);
		// The first segment's length is Granite Gap's mileage minus the new start, at one decimal.
		String first = "Obsidian Flat to Granite Gap:  " + String.format("%.1f mi", (storedMileage(3011) - start) * 1e-5);
		waitUntil("the walk's segment", () -> texts(list).contains(first), 5000);
		row(list, first).performClick();
		waitUntil("the segment's points", () -> texts(list).contains("Tarn Lake"), 5000);
		List<String> shown = texts(list);
		// Tarn Lake's mileage, two entries after its name, now counts from the new start.
		assertTrue(shown.get(shown.indexOf("Tarn Lake") + 2).startsWith("GRT " + String.format("%.2f mi", (storedMileage(3009) - start) * 1e-5)));
		// the points before the walk's start are on none of its segments
		for (String before : new String[] {"Pine Hollow Trailhead", "Hollow Creek Crossing", "Cedar Spring", "Lookout Shelter"}) {
			assertFalse(before + " in " + shown, shown.contains(before));
		}
	}

	@Test
	public void offlineMapsInfoShowsAndCloses() throws Exception {
		startMain();
		// The footer of this screen opens the info dialog.
		pick(mMain, 5).getView().findViewById(R.id.footer).performClick();
		advance(mMain, 300);
		Dialog d = dialog("offline_maps_info_dialog");
		// Used for its check: it fails when the dialog has no "Offline maps" text.
		withText(d.getWindow().getDecorView(), "Offline maps");
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(mMain, 300);
		assertFalse(d.isShowing());
	}
}
