package com.taldatra.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import co.com.zenretia.custombottomsheetbehavior.lib.behaviors.BottomSheetBehaviorGoogleMapsLike;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapContents;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.taldatra.app.AppTest;
import com.taldatra.app.StubServers;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.adapters.filter.FilterListPopupAdapter;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.loaders.OfflineOverlayLayer;
import com.taldatra.app.loaders.UrlPattern;
import com.taldatra.app.mapping.tiles.OfflineMapLayer;
import com.taldatra.app.services.download.services.DownloadConstants;
import com.taldatra.app.services.location.LocationService;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.SP;
import com.taldatra.app.widgets.materialsearchview.MaterialSearchView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** B1, C4, C6 and the map's search (B16): the map screen, as MainActivity starts it. */
public class MapScreenTest extends AppTest {

	private MainActivity mMain;
	private GoogleMap mMap;
	private ServiceController<LocationService> mLocationService;

	/** Lets time pass on the main looper, a frame each 16 ms (scrollers and the drawer move in computeScroll). */
	private void advance(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			frame(mMain.getWindow().getDecorView());
			if (t % 160 == 0) {
				Thread.sleep(5);
			}
		}
	}

	private static void frame(View v) {
		v.computeScroll();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				frame(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	/** MainActivity on the seeded trail, its map on the trail as confirming the trail in the picker leaves it. */
	private GoogleMapFragment startMap() throws Exception {
		syncSeededTrail();
		SP.getDef().edit().putInt("LAST_MAP_CENTER_LATE6", 44000000).putInt("LAST_MAP_CENTER_LONE6", -121500000)
				.putFloat("LAST_MAP_ZOOM", 11).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		advance(500);
		GoogleMapFragment f = (GoogleMapFragment) mMain.getActiveFragment();
		((MapView) f.getView().findViewById(R.id.map)).getMapAsync(m -> mMap = m);
		waitUntil("the seeded markers", () -> mMap != null && titles().containsAll(Set.of("Cedar Spring", "Tarn Lake", "Obsidian Flat")), 20000);
		return f;
	}

	/** Starts the location service for each start the app asked for, as the system would. */
	private void runLocationService() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (LocationService.class.getName().equals(i.getComponent().getClassName())) {
				if (mLocationService == null) {
					mLocationService = Robolectric.buildService(LocationService.class, i).create();
				}
				mLocationService.withIntent(i).startCommand(0, 1);
			}
		}
	}

	/** What the maps stand-in holds. */
	private MapContents contents() throws Exception {
		Field f = GoogleMap.class.getDeclaredField("contents");
		f.setAccessible(true);
		return (MapContents) f.get(mMap);
	}

	private Set<String> titles() throws Exception {
		Set<String> ret = new HashSet<>();
		for (Marker m : contents().markers) {
			ret.add(m.getTitle());
		}
		return ret;
	}

	private Marker marker(String title) throws Exception {
		for (Marker m : contents().markers) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		throw new AssertionError("no marker " + title);
	}

	/** Taps the upper part of the marker's icon, clear of markers that overlap it from below. */
	private void tapMarker(View mapView, Marker m) throws Exception {
		Point p = mMap.getProjection().toScreenLocation(m.getPosition());
		int h = m.getIcon() == null ? 20 : m.getIcon().getBitmap(mMain).getHeight();
		tap(mapView, p.x, p.y - m.getAnchorV() * h + 0.2f * h);
		assertEquals(m, contents().getInfoWindowMarker());
	}

	private void tap(View v, float x, float y) throws Exception {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
		advance(800);
	}

	@Test
	public void mapShowsTheTrailAndATappedMarkerOpensItsPage() throws Exception {
		GoogleMapFragment f = startMap();
		MapContents mc = contents();
		// the 12 points and 3 towns of the trail, and its 2 tracks from end to end
		assertTrue(titles().containsAll(Set.of("Pine Hollow Trailhead", "Granite Gap Market", "Pine Hollow", "Granite Gap")));
		assertEquals(2, mc.polylines.size());
		Set<LatLng> ends = new HashSet<>();
		for (Polyline p : mc.polylines) {
			assertTrue(p.isVisible() && p.getPoints().size() > 10);
			ends.add(p.getPoints().get(0));
			ends.add(p.getPoints().get(p.getPoints().size() - 1));
		}
		assertTrue(ends.contains(new LatLng(43.82, -121.62)));

		// my location: a GPS fix puts the blue dot there
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(43.95);
		fix.setLongitude(-121.40);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		runLocationService();
		advance(300);
		LocationManager lm = (LocationManager) mMain.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		waitUntil("the blue dot", () -> mc.circles.size() == 1, 5000);
		assertEquals(new LatLng(43.95, -121.40), mc.circles.get(0).getCenter());

		// a tap on a marker opens its info window and moves the pager to its page; a tap on the
		// window brings up the sheet with the point
		MapView mv = f.getView().findViewById(R.id.map);
		tapMarker(mv, marker("Cedar Spring"));
		View window = (View) mv.getChildAt(1);
		window.performClick();
		advance(1500);
		assertEquals(Long.valueOf(3004), f.getApi().getSelectedId().get());
		assertEquals(BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT, f.getApi().getBottomSheetState());
		waitUntil("the point's page", () -> "Cedar Spring".equals(shownTitle(f)), 5000);

		// zoomed out, the towns show; a tap on one and on its window opens the town's page
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(44.0, -121.5), 8));
		advance(500);
		tapMarker(mv, marker("Obsidian Flat"));
		((View) mv.getChildAt(1)).performClick();
		advance(1500);
		assertEquals(Long.valueOf(1500), f.getApi().getSelectedId().get());
		waitUntil("the town's page", () -> "Obsidian Flat".equals(shownTitle(f)), 5000);

		// a tap on a track opens the track's page
		Polyline track = mc.polylines.get(0);
		LatLng a = track.getPoints().get(3);
		LatLng b = track.getPoints().get(4);
		Point p = mMap.getProjection().toScreenLocation(new LatLng((a.latitude + b.latitude) / 2, (a.longitude + b.longitude) / 2));
		tap(mv, p.x, p.y);
		advance(1000);
		assertEquals(DetailTypeEnum.TRACK, f.getApi().getSelectedPageType());
		waitUntil("the track's page", () -> "Pine Hollow to Obsidian Flat".equals(shownTitle(f)), 5000);
	}

	private static String shownTitle(GoogleMapFragment f) {
		MyBottomSheetPageBase page = (MyBottomSheetPageBase) f.getApi().getSelectedPage();
		return ((TextView) page.getView().findViewById(R.id.poiTitle)).getText().toString();
	}

	private Set<String> titlesVisible() throws Exception {
		Set<String> ret = new HashSet<>();
		for (Marker m : contents().markers) {
			if (m.isVisible()) {
				ret.add(m.getTitle());
			}
		}
		return ret;
	}

	/** Taps the marker and its info window, as a user opens a point's page. */
	private void openPage(GoogleMapFragment f, String title) throws Exception {
		MapView mv = f.getView().findViewById(R.id.map);
		tapMarker(mv, marker(title));
		((View) mv.getChildAt(1)).performClick();
		advance(1500);
		waitUntil("the page of " + title, () -> title.equals(shownTitle(f)), 5000);
	}

	@Test
	public void sunriseAndSunsetOfTheShownPoint() throws Exception {
		GoogleMapFragment f = startMap();
		openPage(f, "Tarn Lake");
		Toolbar toolbar = f.getView().findViewById(R.id.merged_toolbar);
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_point_sunrise_sunset, 0));
		advance(500);
		Dialog d = ((DialogFragment) mMain.getFragmentManager().findFragmentByTag("point_sunrise_sunset")).getDialog();
		assertTrue(d.isShowing());
		assertEquals("Tarn Lake", ((TextView) d.findViewById(R.id.name)).getText().toString());
		// the point's own time zone (Pacific): the sun rises in the morning and sets in the evening,
		// civil twilight around them
		SimpleDateFormat hm = new SimpleDateFormat("h:mm a", Locale.US);
		long dawn = hm.parse(((TextView) d.findViewById(R.id.sunrise_twilight_value)).getText().toString()).getTime();
		long rise = hm.parse(((TextView) d.findViewById(R.id.sunrise_official_value)).getText().toString()).getTime();
		long set = hm.parse(((TextView) d.findViewById(R.id.sunset_official_value)).getText().toString()).getTime();
		long dusk = hm.parse(((TextView) d.findViewById(R.id.sunset_twilight_value)).getText().toString()).getTime();
		assertTrue(hm.parse("4:00 AM").getTime() < dawn && dawn < rise && rise < hm.parse("8:00 AM").getTime());
		assertTrue(hm.parse("4:00 PM").getTime() < set && set < dusk && dusk < hm.parse("10:00 PM").getTime());
	}

	@Test
	public void mapLayersShowAnOfflineMapWhoseVisibleTilesDownloadAgain() throws Exception {
		startMap();
		// an offline map downloaded to the end, as the offline maps screen leaves it: its
		// download row keeps the map's layer, whose tiles come from the tile server
		UrlPattern topo = new UrlPattern(5, true, 17, true, "topo_test", 255, 512,
				StubServers.tiles.getBaseUrl() + "/tiles/topo/§z/§x/§y.png?size=512");
		OfflineMapLayer layer = new OfflineMapLayer(7, 5, 17, null, "Topo",
				Set.of(new OfflineOverlayLayer(1, new HashSet<>(Set.of(topo)))), false);
		ContentValues download = new ContentValues();
		download.put("selector_id", TRAIL_ID);
		download.put("map_id", 7);
		download.put("sku", "offline_map_topo");
		download.put("downloadordelete", 0);
		download.put("status", DownloadConstants.STATUS_SUCCESS);
		download.put("post", new JSONObject().put("offlinemaplayer", layer.toJson()).toString());
		mMain.getContentResolver().insert(MasterContract.Downloads.CONTENT_URI, download);

		assertEquals(GoogleMap.MAP_TYPE_NORMAL, mMap.getMapType());
		assertTrue(mMain.getMenu().performIdentifierAction(R.id.action_maplayers, 0));
		advance(500);
		Dialog d = ((DialogFragment) mMain.getFragmentManager().findFragmentByTag("dialog_maplayers")).getDialog();
		// a Google layer sets the map's type
		GridView google = d.findViewById(R.id.gridview2);
		google.performItemClick(google.getAdapter().getView(1, null, google), 1, 1);
		advance(500);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mMap.getMapType());
		assertFalse(d.isShowing());
		// the offline map replaces it with its tiles
		assertTrue(mMain.getMenu().performIdentifierAction(R.id.action_maplayers, 0));
		advance(500);
		d = ((DialogFragment) mMain.getFragmentManager().findFragmentByTag("dialog_maplayers")).getDialog();
		GridView offline = d.findViewById(android.R.id.list);
		waitUntil("the offline map in the dialog", () -> offline.getAdapter().getCount() == 1, 5000);
		offline.performItemClick(offline.getAdapter().getView(0, null, offline), 0, 0);
		advance(500);
		assertEquals(GoogleMap.MAP_TYPE_NONE, mMap.getMapType());
		assertEquals(1, contents().tileOverlays.size());

		// re-download: each tile in view (and one around) is fetched anew into the map's store
		assertTrue(mMain.getMenu().performIdentifierAction(R.id.action_invalidate_tiles, 0));
		File store = new File(Mounts.getRoot(), "maps/topo_test");
		waitUntil("the visible tiles", () -> store.exists() && tiles(store) >= 4, 20000);
	}

	private static long tiles(File store) {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			return DatabaseUtils.queryNumEntries(db, "tiles", "zoom_level=11");
		}
	}

	@Test
	public void searchOnTheMapOpensTheFoundPointAndFilterHidesPoints() throws Exception {
		GoogleMapFragment f = startMap();
		assertTrue(mMain.getMenu().performIdentifierAction(R.id.action_search_map, 0));
		advance(500);
		MaterialSearchView search = f.getView().findViewById(R.id.search_view);
		assertTrue(search.isSearchOpen());
		((TextView) search.findViewById(R.id.msv_search_src_text)).setText("tarn");
		ListView suggestions = search.findViewById(R.id.msv_suggestion_list);
		waitUntil("suggestions", () -> suggestions.getAdapter().getCount() > 0, 5000);
		suggestions.getAdapter().getView(0, null, suggestions).performClick();
		advance(1500);
		assertEquals(Long.valueOf(3009), f.getApi().getSelectedId().get());
		waitUntil("the found point's page", () -> "Tarn Lake".equals(shownTitle(f)), 5000);

		// the filter popup's Points row hides the point markers
		assertTrue(marker("Cedar Spring").isVisible());
		mMain.getMenu().performIdentifierAction(R.id.action_filter_map, 0);
		advance(300);
		ListView filter = popupList();
		assertTrue(filter.getAdapter() instanceof FilterListPopupAdapter);
		row(filter, "Points").performClick();
		advance(500);
		assertFalse(SP.getDef().getBoolean("FILTER_POINTS_ON_OFF", true));
		assertFalse(marker("Cedar Spring").isVisible());
		assertFalse(marker("Tarn Lake").isVisible());
	}

	/** The list of the popup window showing last (filter and sort popups). */
	private ListView popupList() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(mMain.getSystemService(Context.WINDOW_SERVICE))).getViews();
		return listIn(views.get(views.size() - 1));
	}

	private static ListView listIn(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = listIn(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The row of the list that shows the text. */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (withText(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static View withText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
