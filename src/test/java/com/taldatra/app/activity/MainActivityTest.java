package com.taldatra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.activity.backstack.BackStackEntry;
import com.taldatra.app.fragments.ElevProfileFragment;
import com.taldatra.app.fragments.GoogleMapFragment;
import com.taldatra.app.fragments.HelpFragment;
import com.taldatra.app.fragments.LicensesFragment;
import com.taldatra.app.fragments.SettingsFragment;
import com.taldatra.app.fragments.TreeFragment;
import com.taldatra.app.util.SP;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A8, B5, B11: MainActivity's start, its navigation drawer and back stack, and what the drawer opens besides screens. */
public class MainActivityTest extends AppTest {

	private android.app.Activity mShown;

	/** Lets time pass on the main looper, a frame each 16 ms: the drawer slides in computeScroll, which drawing calls. */
	private void advance(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (mShown != null && !mShown.isDestroyed()) {
				mShown.findViewById(R.id.drawer_layout).computeScroll();
			}
			if (t % 160 == 0) {
				Thread.sleep(5);
			}
		}
	}

	private ActivityController<MainActivity> startMain() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		mShown = c.get();
		advance(500);
		return c;
	}

	/** Swipes the drawer open and taps the entry of the given screen number. */
	private void pick(MainActivity a, int screen) throws Exception {
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		advance(600);
		ListView list = a.findViewById(R.id.drawer_lv);
		list.performItemClick(list.getAdapter().getView(screen + 1, null, list), screen + 1, screen + 1);
		advance(1000);
	}

	private static List<Integer> stack(MainActivity a) {
		List<Integer> ret = new ArrayList<>();
		for (BackStackEntry e : a.getBackStack()) {
			ret.add(e.whichFragment());
		}
		return ret;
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

	@Test
	public void drawerOpensScreensAndBackWalksTheBackStack() throws Exception {
		syncSeededTrail();
		MainActivity a = startMain().get();
		assertTrue(a.getActiveFragment() instanceof GoogleMapFragment);
		assertEquals(List.of(0), stack(a));

		pick(a, 1);
		assertTrue(a.getActiveFragment() instanceof TreeFragment);
		assertEquals(List.of(0, 1), stack(a));
		// another screen of the same level takes the place of the first
		pick(a, 2);
		assertTrue(a.getActiveFragment() instanceof ElevProfileFragment);
		assertEquals(List.of(0, 2), stack(a));

		pick(a, 8);
		withText(a.getActiveFragment() instanceof SettingsFragment ? ((SettingsFragment) a.getActiveFragment()).getView() : null,
				a.getString(R.string.settings_licenses)).performClick();
		advance(500);
		assertTrue(a.getActiveFragment() instanceof LicensesFragment);
		assertEquals(List.of(0, 8, 15), stack(a));

		// the stack outlives the activity: a new start shows the last screen
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		a = c.get();
		mShown = a;
		advance(500);
		assertTrue(a.getActiveFragment() instanceof LicensesFragment);
		assertEquals(List.of(0, 8, 15), stack(a));

		a.onBackPressed();
		advance(500);
		assertTrue(a.getActiveFragment() instanceof SettingsFragment);
		a.onBackPressed();
		advance(500);
		assertTrue(a.getActiveFragment() instanceof GoogleMapFragment);
		assertEquals(List.of(0), stack(a));
		// back on the map with nothing selected leaves the app
		a.onBackPressed();
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void drawerSendsInvitationsShowsHelpAndAbout() throws Exception {
		syncSeededTrail();
		MainActivity a = startMain().get();

		pick(a, 4);
		Intent invite = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, invite.getAction());
		assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.invitation_message)));
		assertTrue(a.getActiveFragment() instanceof GoogleMapFragment);

		pick(a, 10);
		assertTrue(a.getActiveFragment() instanceof HelpFragment);
		TextView help = ((HelpFragment) a.getActiveFragment()).getView().findViewById(R.id.edit_text);
		assertTrue(help.getText().toString().contains("FIELD REPORTS"));

		pick(a, 11);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().startsWith("Version "));
		assertTrue(a.getActiveFragment() instanceof HelpFragment);
	}
}
