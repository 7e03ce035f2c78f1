package com.taldatra.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.SignInButton;
import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.google.common.base.Optional;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.SelectorWrapper;
import com.taldatra.app.hampclientwrappers.UserWrapper;
import com.taldatra.app.mapping.markers.ElevProfileMarker;
import com.taldatra.app.services.location.GpsState;
import com.taldatra.app.services.location.LocationService;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.SP;
import com.taldatra.app.widgets.materialsearchview.MaterialSearchView;

import com.taldatra.app.util.Enums.SharingLocationOnOff;
import com.taldatra.app.util.TagUtils;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Selector;
import com.taldatra.hamp.type.User;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** B2, B3, B7, B12, B14, B15 and the lists' search, filter and sort (B16): screens of the drawer. */
@Config(qualifiers = "w360dp-h1500dp")
public class DrawerScreensTest extends AppTest {

	private MainActivity mMain;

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
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			frame(((ViewGroup) v).getChildAt(i));
		}
	}

	private void startMain() throws Exception {
		syncSeededTrail();
		// as confirming the trail in the picker leaves it
		SP.getDef().edit().putString("SELECTED_SELECTOR_SHORTNAME", "GRT").commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		advance(500);
	}

	/** Swipes the drawer open and taps the entry of the given screen number. */
	private IfBaseFragment pick(int screen) throws Exception {
		((DrawerLayout) mMain.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		advance(600);
		ListView list = mMain.findViewById(R.id.drawer_lv);
		list.performItemClick(list.getAdapter().getView(screen + 1, null, list), screen + 1, screen + 1);
		advance(1000);
		return mMain.getActiveFragment();
	}

	private static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	private static List<String> texts(View v) {
		List<String> ret = new ArrayList<>();
		texts(v, ret);
		return ret;
	}

	/** The row of the list that shows the text. */
	private static View row(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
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

	private ServiceController<LocationService> mLocationService;

	/** Signs in through the login dialog the app shows, with the seeded user 501's Google account. */
	private void signInThroughTheDialog() throws Exception {
		GoogleSignInApi.setTestAccount(new GoogleSignInAccount("seed-google-token-501", "ridge@example.org", "Ridge Runner", null));
		DialogFragment login = (DialogFragment) mMain.getFragmentManager().findFragmentByTag("dialog_login");
		assertNotNull("the login dialog", login);
		Intent signIn = null;
		for (View v : allViews(login.getDialog().getWindow().getDecorView())) {
			if (v instanceof SignInButton) {
				v.performClick();
				signIn = shadowOf(mMain).getNextStartedActivityForResult().intent;
			}
		}
		shadowOf(mMain).receiveResult(signIn, android.app.Activity.RESULT_OK, new Intent());
		waitUntil("the sign-in", () -> SP.getDef().getLong("id", -1) == 501, 10000);
		advance(500);
	}

	private static List<View> allViews(View v) {
		List<View> ret = new ArrayList<>();
		ret.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ret.addAll(allViews(((ViewGroup) v).getChildAt(i)));
		}
		return ret;
	}

	@Test
	public void trailListShowsMileagesAndSimulatesThePositionOfAPoint() throws Exception {
		startMain();
		TreeFragment tree = (TreeFragment) pick(1);
		RecyclerView list = tree.getView().findViewById(android.R.id.list);
		waitUntil("the towns", () -> texts(list).contains("Granite Gap"), 5000);
		List<String> shown = texts(list);
		assertEquals(shown.indexOf("Pine Hollow") + 2, shown.indexOf("GRT 0 mi"));
		assertEquals(shown.indexOf("Obsidian Flat") + 2, shown.indexOf("GRT 14 mi"));
		assertEquals(shown.indexOf("Granite Gap") + 2, shown.indexOf("GRT 28 mi"));
		// a segment opens to the points along it, each with its mileage
		row(list, "Pine Hollow to Obsidian Flat:  14.0 mi").performClick();
		advance(1000);
		shown = texts(list);
		assertEquals(shown.indexOf("Cedar Spring") + 2, shown.indexOf("GRT 5.39 mi"));
		assertTrue(shown.indexOf("Hollow Creek Crossing") < shown.indexOf("Cedar Spring"));

		// simulate the position at a point from its menu
		row(list, "Cedar Spring").findViewById(R.id.card_header_button_overflow).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue(menu.getMenu().findItem(R.id.action_simulate_position).isVisible());
		menu.getMenu().performIdentifierAction(R.id.action_simulate_position, 0);
		runLocationService();
		waitUntil("the simulated position's mileage", () -> SP.getDef().contains("LAST_ME_MILEAGE_MILESE5_MAIN"), 5000);
		assertEquals(GpsState.SIMULATED, EventBus.getDefault().getStickyEvent(GpsState.class));
		assertEquals(5.39, SP.getDef().getInt("LAST_ME_MILEAGE_MILESE5_MAIN", 0) * 1e-5, 0.1);
		assertTrue(texts(list).contains("Me"));
	}

	@Test
	public void elevationProfileShowsTheTrailsLineAndPointsAndFiltersTowns() throws Exception {
		startMain();
		ElevProfileFragment elev = (ElevProfileFragment) pick(2);
		advance(1000);
		// the line: the 2 tracks' 40 path points, from mile 0 to the trail's end, in feet
		ILineDataSet line = elev.mChart.getLineData().getDataSets().get(0);
		assertEquals(40, line.getEntryCount());
		float top = 0;
		for (int i = 0; i < line.getEntryCount(); i++) {
			top = Math.max(top, line.getEntryForIndex(i).getVal());
		}
		assertEquals(0, line.getEntryForIndex(0).getXVal(), 0.01);
		assertEquals(4101, line.getEntryForIndex(0).getVal(), 1);
		assertEquals(27.95, line.getEntryForIndex(39).getXVal(), 0.01);
		assertEquals(6505, top, 1);
		// the points: each of the trail's points and towns at its mileage and elevation
		IScatterDataSet points = elev.mChart.getScatterData().getDataSets().get(0);
		Entry spring = entry(points, 3004);
		assertEquals(5.39, spring.getXVal(), 0.01);
		assertEquals(6142, spring.getVal(), 1);
		assertNotNull(entry(points, 1500));
		assertNotNull(entry(points, 3012));

		// the filter's Towns row hides the towns, only them
		((Toolbar) elev.getView().findViewById(R.id.toolbar_legacy)).getMenu().performIdentifierAction(R.id.action_filter_elev, 0);
		advance(300);
		row(popupList(), "Towns").performClick();
		advance(500);
		assertFalse(entry(points, 1500).isVisible());
		assertTrue(entry(points, 3004).isVisible());
	}

	private static Entry entry(IScatterDataSet set, long id) {
		for (int i = 0; i < set.getEntryCount(); i++) {
			if (((ElevProfileMarker) set.getEntryForIndex(i).getData()).getId() == id) {
				return set.getEntryForIndex(i);
			}
		}
		return null;
	}

	@Test
	public void trailWikiShowsIsEditedAfterSignInAndSaved() throws Exception {
		startMain();
		WikiFragment wiki = (WikiFragment) pick(6);
		TextView text = wiki.getView().findViewById(R.id.edit_text);
		waitUntil("the wiki", () -> text.getText().toString().startsWith("Granite Ridge Trail"), 5000);
		Toolbar toolbar = wiki.getView().findViewById(R.id.merged_toolbar);
		assertFalse(toolbar.getMenu().findItem(R.id.action_save_wiki).isVisible());
		// editing asks a signed-out hiker to sign in first, then goes on
		toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
		advance(300);
		signInThroughTheDialog();
		waitUntil("the editor", () -> wiki.getEditState() == EditState.EDITING_OBJECT, 5000);
		assertTrue(toolbar.getMenu().findItem(R.id.action_save_wiki).isVisible());
		text.append(" Water is scarce after Tarn Lake.");
		toolbar.getMenu().performIdentifierAction(R.id.action_save_wiki, 0);
		waitUntil("the save", () -> wiki.getEditState() == EditState.NOT_EDITING, 5000);
		// the new version of the trail holds the edited wiki, and the screen shows it
		waitUntil("the saved wiki", () -> wikiBody().contains("Water is scarce after Tarn Lake."), 5000);
		advance(500);
		assertTrue(text.getText().toString().contains("Water is scarce after Tarn Lake."));
	}

	private static String wikiBody() throws Exception {
		Selector trail = new SelectorWrapper().read(TRAIL_ID, Optional.absent(), true, true);
		for (Resource r : trail.getResources()) {
			if ("taldatra/selector_wiki".equals(r.getMime())) {
				return new String(r.getFull().getBody());
			}
		}
		return "";
	}

	@Test
	public void profileFromTheDrawerHeaderSignsInPostsCrumbsAndSharesTheLocation() throws Exception {
		startMain();
		((DrawerLayout) mMain.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		advance(600);
		((ListView) mMain.findViewById(R.id.drawer_lv)).getChildAt(0).performClick();
		advance(1500);
		DetailUserFragment user = (DetailUserFragment) mMain.getActiveFragment();
		assertFalse(mMain.isDrawerOpen());
		// signed out: the profile offers the sign-in
		assertEquals(View.VISIBLE, user.getView().findViewById(R.id.card_signin).getVisibility());
		for (View v : allViews(user.getView())) {
			if (v instanceof SignInButton) {
				GoogleSignInApi.setTestAccount(new GoogleSignInAccount("seed-google-token-501", "ridge@example.org", "Ridge Runner", null));
				v.performClick();
				shadowOf(mMain).receiveResult(shadowOf(mMain).getNextStartedActivityForResult().intent,
						android.app.Activity.RESULT_OK, new Intent());
			}
		}
		waitUntil("the signed-in profile", () -> texts(user.getView()).contains("Ridge Runner"), 10000);
		assertTrue(texts(user.getView()).contains("Achievements"));
		assertTrue(texts(user.getView()).contains("None posted yet"));

		// a crumb: the current position goes into the location history
		runLocationService();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(43.8937);
		fix.setLongitude(-121.585);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mMain.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitUntil("the fix", () -> SP.getDef().contains("LAST_ME_MILEAGE_MILESE5_MAIN"), 5000);
		user.getView().findViewById(R.id.addButton).performClick();
		waitUntil("the crumb", () -> !texts(user.getView()).contains("None posted yet"), 5000);
		List<String> crumb = texts(user.getView().findViewById(R.id.locationParentView));
		assertTrue(crumb.get(0).endsWith(" 5.43 mi"));
		assertTrue(crumb.get(1).endsWith("(not uploaded yet)"));

		// sharing: everyone
		user.getView().findViewById(R.id.editButton).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_share_location_everyone, 0);
		waitUntil("the sharing", () -> "Anyone".contentEquals(
				((TextView) user.getView().findViewById(R.id.hikersTokenView)).getHint()), 5000);
		User me = new UserWrapper().read(501, Optional.absent(), false, false, ReadType.USER, true, true);
		assertEquals(Optional.of(SharingLocationOnOff.ANYONE.convert()), TagUtils.getIntByKey(me.getTags(), "sharing_location_onoff"));
	}

	/** The list of the popup window showing last (filter and sort popups). */
	private ListView popupList() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(mMain.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews();
		for (View v : allViews(views.get(views.size() - 1))) {
			if (v instanceof ListView) {
				return (ListView) v;
			}
		}
		return null;
	}
}
