package com.taldatra.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.fragments.ElevProfileFragment;
import com.taldatra.app.fragments.GoogleMapFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

/** A8 / issue 9: the navigation drawer lists the screens in FragmentSwitchingActivity's order and opens them. */
public class NavDrawerTest extends AppTest {

	@Test
	public void drawerListsTheScreensInSwitchingOrderAndOpensThePickedOne() throws Exception {
		syncSeededTrail();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleFor(500);
		assertTrue(activity.getActiveFragment() instanceof GoogleMapFragment);

		// the toolbar's home button opens the drawer
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle(activity);
		assertTrue(activity.isDrawerOpen());

		ListView list = (ListView) activity.findViewById(R.id.drawer_lv);
		String[] expected = new String[FragmentSwitchingActivity.CASE_ABOUT + 1];
		expected[FragmentSwitchingActivity.CASE_MAP] = "Map";
		expected[FragmentSwitchingActivity.CASE_TREE] = "Trail List";
		expected[FragmentSwitchingActivity.CASE_ELEVPROFILE] = "Elevation Profile";
		expected[FragmentSwitchingActivity.CASE_FEED] = "Feed";
		expected[FragmentSwitchingActivity.CASE_INVITE] = "Invite Friends";
		expected[FragmentSwitchingActivity.CASE_OFFLINE_TILES] = "Offline Maps";
		expected[FragmentSwitchingActivity.CASE_WIKI] = "Trail Wiki";
		expected[FragmentSwitchingActivity.CASE_ORDERS] = "Resupply";
		expected[FragmentSwitchingActivity.CASE_SETTINGS] = "Settings";
		expected[FragmentSwitchingActivity.CASE_COMPASS] = "Compass";
		expected[FragmentSwitchingActivity.CASE_HELP] = "Help";
		expected[FragmentSwitchingActivity.CASE_ABOUT] = "About";
		// row 0 is the header, then one row per screen number
		assertEquals(expected.length + 1, list.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			View row = list.getAdapter().getView(i + 1, null, list);
			assertEquals(expected[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
		}

		// picking an entry closes the drawer, then shows that screen
		int pos = FragmentSwitchingActivity.CASE_ELEVPROFILE + 1;
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		settle(activity);
		assertFalse(activity.isDrawerOpen());
		assertTrue(activity.getActiveFragment() instanceof ElevProfileFragment);
		assertEquals(pos, list.getCheckedItemPosition());

		// back returns to the map
		activity.onBackPressed();
		settle(activity);
		assertTrue(activity.getActiveFragment() instanceof GoogleMapFragment);
	}

	/**
	 * Lets the drawer's slide run to its end: Robolectric draws no frames, so each frame's scroll
	 * step, which drawing would run, is run here.
	 */
	private static void settle(MainActivity activity) {
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		for (int frame = 0; frame < 100; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}
}
