/*
 * Drives MainActivity through its drawer. Each test first syncs the seeded trail, then starts the
 * activity with or without the location permission and checks the active fragment and the back
 * stack. The back stack is shown as a list of screen codes. The stack outlives the activity, so a
 * second start() in the same test resumes the last screen. The permission and rating checks read
 * dialogs and started intents from Robolectric's shadows.
 */
package com.taldatra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.activity.backstack.BackStackEntry;
import com.taldatra.app.fragments.ElevProfileFragment;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.fragments.HelpFragment;
import com.taldatra.app.fragments.LicensesFragment;
import com.taldatra.app.fragments.NewSelectorFragment;
import com.taldatra.app.fragments.SettingsFragment;
import com.taldatra.app.fragments.TreeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity's start, drawer and back stack, the
 * invitation, help, about, new trail and licences screens, the rating and location permission dialogs.
 */
public class MainActivityTest extends AppTest {

	/**
	 * Reassigned by each start(), so after a second start it is the newer activity.
	 */
	private MainActivity mMain;

	/**
	 * Permission is granted before the activity is built, so onCreate sees it. With false this
	 * helper grants nothing, and the activity asks for the permission itself.
	 */
	private ActivityController<MainActivity> start(boolean locationAllowed) throws Exception {
		if (locationAllowed) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		}
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		mMain = c.get();
		advance(mMain, 500);
		return c;
	}

	/**
	 * Works only while the active fragment is a SettingsFragment. It takes the first view whose
	 * text matches the string and throws if none does.
	 */
	private View button(int text) {
		ArrayList<View> found = new ArrayList<>();
		((SettingsFragment) mMain.getActiveFragment()).getView().findViewsWithText(found, mMain.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/**
	 * The back stack's whichFragment codes, from the bottom entry upward.
	 */
	private List<Integer> stack() {
		List<Integer> ret = new ArrayList<>();
		for (BackStackEntry e : mMain.getBackStack()) {
			ret.add(e.whichFragment());
		}
		return ret;
	}

	@Test
	public void drawerListsAndOpensScreensAndBackWalksTheBackStack() throws Exception {
		// Syncing first leaves a trail selected and INTRO_SEEN set, so MainActivity opens on the
		// map.
		syncSeededTrail();
		start(true);
		assertTrue(mMain.getActiveFragment() instanceof GoogleMapFragment);
		// The map is screen code 0, the only entry on a fresh stack.
		assertEquals(List.of(0), stack());
		// the drawer's rows, after its header, in FragmentSwitchingActivity's order: row n + 1 opens screen n
		ListView list = mMain.findViewById(R.id.drawer_lv);
		List<String> titles = new ArrayList<>();
		// Starts at 1 to skip the header row.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		}
		assertEquals(List.of("Map", "Trail List", "Elevation Profile", "Feed", "Invite Friends", "Offline Maps",
				"Trail Wiki", "Resupply", "Settings", "Compass", "Help", "About"), titles);
		pick(mMain, 1);
		assertTrue(mMain.getActiveFragment() instanceof TreeFragment);
		// A drawer screen is pushed above the map, giving [0, 1].
		assertEquals(List.of(0, 1), stack());
		// another screen of the same level takes the place of the first
		pick(mMain, 2);
		assertTrue(mMain.getActiveFragment() instanceof ElevProfileFragment);
		// The new screen replaces the top entry, so the stack stays two deep: [0, 2].
		assertEquals(List.of(0, 2), stack());
		// Settings: a new trail paints the window white while it shows, and back returns
		pick(mMain, 8);
		button(R.string.settings_create_new_trail).performClick();
		advance(mMain, 1000);
		assertTrue(mMain.getActiveFragment() instanceof NewSelectorFragment);
		// Code 18 is NewSelectorFragment. It is pushed above Settings, so the stack grows to
		// three.
		assertEquals(List.of(0, 8, 18), stack());
		assertEquals(mMain.getResources().getColor(R.color.White), ((ColorDrawable) mMain.getWindow().getDecorView().getBackground()).getColor());
		mMain.onBackPressed();
		advance(mMain, 1000);
		assertEquals(List.of(0, 8), stack());
		// Leaving the new-trail screen removes the window background entirely, so getBackground()
		// returns null.
		assertNull(mMain.getWindow().getDecorView().getBackground());
		// the Licences
		button(R.string.settings_licenses).performClick();
		advance(mMain, 500);
		assertTrue(mMain.getActiveFragment() instanceof LicensesFragment);
		// Code 15 is LicensesFragment, also pushed above Settings.
		assertEquals(List.of(0, 8, 15), stack());

		// the stack outlives the activity: a new start shows the last screen
		start(true);
		assertTrue(mMain.getActiveFragment() instanceof LicensesFragment);
		assertEquals(List.of(0, 8, 15), stack());
		mMain.onBackPressed();
		advance(mMain, 500);
		assertTrue(mMain.getActiveFragment() instanceof SettingsFragment);
		mMain.onBackPressed();
		advance(mMain, 500);
		assertTrue(mMain.getActiveFragment() instanceof GoogleMapFragment);
		assertEquals(List.of(0), stack());
		// back on the map with nothing selected leaves the app
		mMain.onBackPressed();
		// With only the map on the stack and nothing selected, back finishes the activity.
		assertTrue(mMain.isFinishing());
	}

	@Test
	public void drawerSendsInvitationsShowsHelpAndAbout() throws Exception {
		syncSeededTrail();
		start(true);
		// Screen 4, Invite Friends, only fires an ACTION_SEND intent; the map stays active and
		// nothing is pushed.
		pick(mMain, 4);
		Intent invite = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, invite.getAction());
		assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains(mMain.getString(R.string.invitation_message)));
		assertTrue(mMain.getActiveFragment() instanceof GoogleMapFragment);

		pick(mMain, 10);
		TextView help = ((HelpFragment) mMain.getActiveFragment()).getView().findViewById(R.id.edit_text);
		assertTrue(help.getText().toString().contains("FIELD REPORTS"));

		// Screen 11, About, only opens a dialog, so Help stays the active fragment.
		pick(mMain, 11);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().startsWith("Version "));
		assertTrue(mMain.getActiveFragment() instanceof HelpFragment);
	}

	@Test
	public void startUpAsksForARatingAndForTheLocationPermission() throws Exception {
		syncSeededTrail();
		// The controller is kept so this activity can be destroyed before the second start.
		ActivityController<MainActivity> c = start(false);
		// location refused for good: the app offers its settings
		ShadowActivity.PermissionsRequest asked = shadowOf(mMain).getLastRequestedPermission();
		assertEquals("android.permission.ACCESS_FINE_LOCATION", asked.requestedPermissions[0]);
		// The denial is fed to the activity by hand; the test expects it to show the never-ask
		// dialog under the tag looked up below.
		mMain.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		advance(mMain, 300);
		Dialog permission = ((DialogFragment) mMain.getFragmentManager().findFragmentByTag("location_permission_never_ask_dialog")).getDialog();
		((AlertDialog) permission).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(mMain, 300);
		// The positive button opens the app's details settings page, addressed as package:<name>.
		Intent settings = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + mMain.getPackageName(), settings.getDataString());

		// the rating: five stars go to the store page, and the prompt does not come again
		RatingDialog rating = null;
		// Keeps the last showing RatingDialog among all dialogs shown so far.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			rating = d instanceof RatingDialog && d.isShowing() ? (RatingDialog) d : rating;
		}
		RatingBar stars = rating.findViewById(R.id.rating_dialog_bar);
		long now = SystemClock.uptimeMillis();
		// Touching at x = width − 2, near the right end of the bar, selects the highest rating.
		// ACTION_UP follows 50 ms after ACTION_DOWN.
		stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, stars.getWidth() - 2, 5, 0));
		stars.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, stars.getWidth() - 2, 5, 0));
		advance(mMain, 300);
		assertEquals("market://details?id=" + mMain.getPackageName(), shadowOf(mMain).getNextStartedActivity().getDataString());
		assertFalse(rating.isShowing());
		// The first activity is destroyed and the shown-dialog list is reset, so the loop below
		// sees only the second start's dialogs.
		c.pause().stop().destroy();
		ShadowDialog.reset();
		start(false);
		// No RatingDialog on the second start: the five-star choice outlives the activity.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof RatingDialog);
		}
	}
}
