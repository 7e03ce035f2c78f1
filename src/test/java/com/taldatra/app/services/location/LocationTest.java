/*
 * Checks that LocationService turns a position into a trail mileage stored in preferences, first
 * from a simulated position and then from a live GPS fix. One service controller is started twice:
 * with type 3 while SIMULATING_LOCATION_ONOFF is true, then with type 4 after it is set false and
 * GPS is on. The expected values are not computed here but read from the Mileages rows the seeded
 * sync stored, and the results must land within TOLERANCE_MILESE5 of them. An EventBus subscriber
 * records the last announced Location so its altitude can be checked.
 */
package com.taldatra.app.services.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.taldatra.app.AppTest;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Events.EventLocationUpdate;
import com.taldatra.app.util.SP;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** A position, simulated or live, and the trail mileage it gives. */
public class LocationTest extends AppTest {

	/** Lookout Shelter, on the seeded trail. */
	private static final long POINT_ID = 3005;
	/**
	 * Position in millionths of a degree, the units the SIMULATED_LOCATION preferences take;
	 * 43961002 is latitude 43.961002.
	 */
	private static final int LATE6 = 43961002;
	private static final int LONE6 = -121544570;
	/** Tarn Lake, further on. */
	private static final int LATE6_LIVE = 44085043;
	private static final int LONE6_LIVE = -121459706;
	/**
	 * Allowed difference, in the same units as the stored mileagee5 and milesfromtraile5 values.
	 */
	private static final int TOLERANCE_MILESE5 = 500;

	@Test
	public void simulatedAndLivePositionsGiveTheTrailMileage() throws Exception {
		syncSeededTrail();
		MyApplication app = MyApplication.getInstance();
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
		Fixes fixes = new Fixes();
		// Registered before the first start so the simulated position's event is not missed.
		EventBus.getDefault().register(fixes);

		// the trail list's "simulate position here", as TreeAdapter starts it
		SP.getDef().edit().putBoolean("SIMULATING_LOCATION_ONOFF", true)
				.putInt("SIMULATED_LOCATION_LATE6", LATE6).putInt("SIMULATED_LOCATION_LONE6", LONE6)
				.putInt("SIMULATED_LOCATION_ELEME2", 150000)
				.putLong("SIMULATED_LOCATION_TIME", System.currentTimeMillis())
				.putFloat("SIMULATED_LOCATION_ACCURACY", 0.0f).commit();
		service.withIntent(new Intent(app, LocationService.class).putExtra("type", 3)).startCommand(0, 1);
		// The wait is on contains() rather than on a value, because the key is absent until a
		// first mileage is written.
		waitUntil("the simulated mileage", () -> SP.getDef().contains("LAST_ME_MILEAGE_MILESE5_MAIN"), 10000);
		final int mileage = SP.getDef().getInt("LAST_ME_MILEAGE_MILESE5_MAIN", -1);
		// Worked: the mileage written to preferences may differ from point 3005's stored mileagee5
		// by at most 500 either way.
		assertEquals(storedMileage(POINT_ID)[0], mileage, TOLERANCE_MILESE5);
		assertEquals(storedMileage(POINT_ID)[1], SP.getDef().getInt("LAST_ME_MILES_FROM_TRAILE5_MAIN", -1), TOLERANCE_MILESE5);
		// the stored elevation is in centimetres
		assertEquals(1500, fixes.last.getAltitude(), 0.01);

		// "stop simulating": live GPS fixes take over
		LocationManager lm = gpsOn();
		SP.getDef().edit().putBoolean("SIMULATING_LOCATION_ONOFF", false).commit();
		// startId 2 goes to the same service instance rather than to a newly built one.
		service.withIntent(new Intent(app, LocationService.class).putExtra("type", 4)).startCommand(0, 2);
		idleFor(500);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Back to degrees: 44085043 / 1e6 = 44.085043.
		fix.setLatitude(LATE6_LIVE / 1e6);
		fix.setLongitude(LONE6_LIVE / 1e6);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// Waiting for the stored latitude shows the live fix was taken before the mileage is
		// judged.
		waitUntil("the live fix", () -> SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0) == LATE6_LIVE, 10000);
		final int expected = storedMileage(3009)[0];
		// Polled rather than read once, since the mileage can still hold the simulated value until
		// the live one is written.
		waitUntil("the live mileage", () -> Math.abs(SP.getDef().getInt("LAST_ME_MILEAGE_MILESE5_MAIN", -1) - expected)
				<= TOLERANCE_MILESE5, 10000);
	}

	/** Keeps the last position the app announced. */
	public static class Fixes {
		/**
		 * volatile because, in EventBus's default posting mode, onEvent runs on whichever thread
		 * posts the event, which need not be the test's thread.
		 */
		volatile Location last;

		@Subscribe
		public void onEvent(EventLocationUpdate ev) {
			last = ev.getLocation();
		}
	}

	/** The mileage HAMP gave the point on the main trail, and its distance from the trail. */
	private static int[] storedMileage(long pointId) {
		// Picks the point's main-trail row (isextratrack 0) under TRAIL_ID and returns {mileagee5,
		// milesfromtraile5}. The test fails here, rather than getting a default, when no row
		// exists.
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Mileages.CONTENT_URI,
				new String[]{"mileagee5", "milesfromtraile5"}, "target_id=? AND selector_id=? AND isextratrack=0",
				new String[]{String.valueOf(pointId), String.valueOf(TRAIL_ID)}, null)) {
			assertTrue("point " + pointId + " has a mileage", c.moveToFirst());
			return new int[]{c.getInt(0), c.getInt(1)};
		}
	}
}
