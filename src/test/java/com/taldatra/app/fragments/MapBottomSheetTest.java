package com.taldatra.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapContents;
import com.google.common.base.Optional;
import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Events.EventDetailReload;
import com.taldatra.app.widgets.map.MyMapViewWithLoading;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The map's markers and its detail bottom sheet. */
public class MapBottomSheetTest extends AppTest {

	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	private GoogleMapFragment mMap;
	private MyMapViewWithLoading mMapView;

	private void startOnTheMap() throws Exception {
		syncSeededTrail();
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		mMap = (GoogleMapFragment) mActivity.getFragmentManager().findFragmentByTag("0");
		mMapView = (MyMapViewWithLoading) mMap.getView().findViewById(R.id.map);
		waitUntil("the markers", () -> mMapView.getAddedMarkers().containsKey(3001L)
				&& mMapView.getAddedMarkers().get(3001L).getMarker().getMinMaxZoomRendered() != null, 20000);
	}

	private void moveCamera(double lat, double lon, float zoom) throws Exception {
		mMapView.getExtendedMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
		idleFor(100);
	}

	/** Whether the maps library (its stand-in, which keeps its markers in memory) shows the marker of the object. */
	private boolean shown(long id) throws Exception {
		for (com.google.android.gms.maps.model.Marker m : mapContents(mMapView.getExtendedMap().getReal()).markers) {
			if (m.isVisible() && m.getPosition().equals(mMapView.getAddedMarkers().get(id).getMarker().getPosition())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void markersAreClusteredAndShownByZoom() throws Exception {
		startOnTheMap();
		// zoomed out over the trail: the towns stand for their points
		moveCamera(44.0, -121.5, 9);
		assertTrue(shown(1000));
		assertTrue(shown(2000));
		assertTrue(!shown(3001));
		// zoomed in on Pine Hollow: its points show, the town gives way
		moveCamera(43.822, -121.623, 12);
		assertTrue(shown(3001));
		assertTrue(shown(3002));
		assertTrue(!shown(1000));
		// the towns filter hides the town markers at any zoom
		moveCamera(44.0, -121.5, 9);
		com.taldatra.app.util.SP.getDef().edit().putBoolean("FILTER_TOWNS_ON_OFF", false).commit();
		idleFor(200);
		assertTrue(!shown(1000));
		assertTrue(!shown(2000));
	}

	@Test
	public void tappingAMarkerOpensTheSheetOnItsPageAndBackLowersThenHidesIt() throws Exception {
		startOnTheMap();
		moveCamera(43.821, -121.621, 13);
		assertEquals(6, mMap.getApi().getBottomSheetState());

		// tap the trailhead's marker: its info window opens and the pager goes to its page
		Point p = mMapView.getExtendedMap().getProjection().toScreenLocation(new LatLng(43.821, -121.621));
		tap(mMapView, p.x, p.y - 10);
		assertEquals(3001L, (long) mMap.getApi().getSelectedId().get());
		// tap the info window: the sheet rises to its anchor and shows the point
		View title = findText(mMapView, "Pine Hollow Trailhead");
		while (!title.isClickable()) {
			title = (View) title.getParent();
		}
		title.performClick();
		idleFor(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(4, mMap.getApi().getBottomSheetState());
		View sheet = mMap.getView().findViewById(R.id.view_pager_main_content);
		View parent = (View) sheet.getParent();
		assertEquals(parent.getHeight() - mActivity.getResources().getDimensionPixelSize(R.dimen.anchor_point), sheet.getTop());
		waitUntil("the point's page", () -> "Pine Hollow Trailhead".equals(pageTitle()), 10000);

		// back lowers the sheet to its peek, then drops the selection and hides it
		mActivity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(5, mMap.getApi().getBottomSheetState());
		mActivity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(6, mMap.getApi().getBottomSheetState());
		assertEquals(parent.getHeight(), sheet.getTop());
		assertTrue(mActivity.getActiveFragment() instanceof GoogleMapFragment);
	}

	@Test
	public void aPageOpenedFromASearchZoomsTheMapInAsFarAsItsMarkerShows() throws Exception {
		startOnTheMap();
		moveCamera(44.0, -121.5, 9);
		// a search result opens the point's page and brings its marker on screen, unclustered
		EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.POINT, EventDetailReload.Type.REGULAR,
				null, null, null, null, 3001L, Optional.absent(), Optional.of(true), true, true));
		idleFor(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		float shownFrom = mMapView.getAddedMarkers().get(3001L).getMarker().getMinMaxZoomRendered().first / 1000f;
		assertEquals(shownFrom, mMapView.getExtendedMap().getCameraPosition().zoom, 0.001f);
		assertTrue(shown(3001));
	}

	@Test
	public void theFloatingBarStaysHiddenOverAnExpandedSheetOnAScreenMadeAgain() throws Exception {
		startOnTheMap();
		EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.POINT, EventDetailReload.Type.REGULAR,
				null, null, null, null, 3001L, Optional.absent(), Optional.of(true), true, true));
		idleFor(200);
		mMap.getApi().setBottomSheetState(3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View bar = mMap.getView().findViewById(R.id.appbarlayout);
		assertEquals(-bar.getBottom(), bar.getTranslationY(), 0.5f);
		// the screen is made again, as on a rotation, while the sheet is expanded
		mActivity = mController.recreate().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		bar = mActivity.getFragmentManager().findFragmentByTag("0").getView().findViewById(R.id.appbarlayout);
		assertTrue(bar.getBottom() > 0);
		assertEquals(-bar.getBottom(), bar.getTranslationY(), 0.5f);
	}

	private String pageTitle() {
		View page = mMap.getApi().getSelectedPage().getView();
		return page == null ? null : ((TextView) page.findViewById(R.id.poiTitle)).getText().toString();
	}

	/** A finger down and up at x, y of the view, then the wait that tells a tap from a double tap. */
	private static void tap(View view, int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static View findText(View v, String text) {
		for (View c : allViews(v)) {
			if (c instanceof TextView && ((TextView) c).getText().toString().contains(text) && c.isShown()) {
				return c;
			}
		}
		return null;
	}
}
