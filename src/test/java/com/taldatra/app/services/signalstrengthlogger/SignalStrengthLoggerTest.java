/*
 * Checks SSLService, which writes signal strength readings into the ss table, and checks that
 * LocationService starts and stops it. In the first test the logger is started with an ON intent,
 * GPS fixes and signal strengths are fed through Robolectric's shadows, and the ss rows are
 * counted straight from the provider's database. A reading is logged only when it changes and the
 * fix is near the seeded trail. The far fix is sent only after the main looper has been advanced
 * past the logger's fix interval. The second test runs LocationService ON and then OFF and reads
 * which intents it sent to SSLService.
 */
package com.taldatra.app.services.signalstrengthlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.taldatra.app.AppTest;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.services.location.LocationService;
import com.taldatra.app.services.location.LocationServiceIntents;
import com.taldatra.app.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.time.Duration;
import java.util.Collections;

/** Signal strengths logged into the ss table, near the trail only. */
public class SignalStrengthLoggerTest extends AppTest {

	@Test
	public void signalStrengthIsLoggedNearTheTrail() throws Exception {
		syncSeededTrail();
		MyApplication app = MyApplication.getInstance();
		LocationManager lm = gpsOn();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Each row is stored with the network country and operator, and the first check matches
		// both.
		shadowOf(tm).setNetworkCountryIso("us");
		shadowOf(tm).setNetworkOperator("310260");

		ServiceController<SSLService> service = Robolectric.buildService(SSLService.class,
				new Intent(app, SSLService.class).putExtra(SSLServiceIntents.TYPE, SSLServiceIntents.Types.ON)).create().startCommand(0, 1);
		idleFor(200);

		// on the trail, at Lookout Shelter
		fix(lm, 43.961002, -121.544570);
		shadowOf(tm).setSignalStrength(gsm(-70));
		idleFor(200);
		// Each stored coordinate may be one unit either side, because degrees as doubles times 1e6
		// need not give exactly 43961002 and -121544570.
		assertEquals(1, rows("late6 BETWEEN 43961001 AND 43961003 AND lone6 BETWEEN -121544571 AND -121544569"
				+ " AND mccmnc='310260' AND country='us'"));
		// nothing changed: nothing new
		shadowOf(tm).setSignalStrength(gsm(-70));
		idleFor(100);
		// The where clause "1" counts every row.
		assertEquals(1, rows("1"));
		// a weaker signal on the trail is logged
		shadowOf(tm).setSignalStrength(gsm(-109));
		idleFor(100);
		// The weaker reading makes the second row.
		assertEquals(2, rows("1"));

		// far from the trail nothing is logged (the logger asks for a fix at most every 10 s)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		fix(lm, 44.5, -120.9);
		shadowOf(tm).setSignalStrength(gsm(-70));
		idleFor(100);
		// Still 2, so the off-trail reading added no row.
		assertEquals(2, rows("1"));

		service.withIntent(new Intent(app, SSLService.class).putExtra(SSLServiceIntents.TYPE, SSLServiceIntents.Types.OFF))
				.startCommand(0, 2);
		// The OFF intent makes the service stop itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void loggingStartsAndStopsWithTheLocationServicesGps() throws Exception {
		// No trail is synced here; only the intents LocationService sends are checked.
		MyApplication app = MyApplication.getInstance();
		gpsOn();
		ServiceController<LocationService> location = Robolectric.buildService(LocationService.class).create();
		location.withIntent(new Intent(app, LocationService.class).putExtra(LocationServiceIntents.TYPE,
				LocationServiceIntents.Types.ON)).startCommand(0, 1);
		assertEquals(SSLServiceIntents.Types.ON, lastLoggerStart().getIntExtra(SSLServiceIntents.TYPE, -1));
		location.withIntent(new Intent(app, LocationService.class).putExtra(LocationServiceIntents.TYPE,
				LocationServiceIntents.Types.OFF)).startCommand(0, 2);
		assertEquals(SSLServiceIntents.Types.OFF, lastLoggerStart().getIntExtra(SSLServiceIntents.TYPE, -1));
	}

	/** The intent of the latest start of the logger's service (Robolectric records starts). */
	private static Intent lastLoggerStart() {
		Intent last = null;
		Intent started;
		// Drains every recorded start and keeps the last one for SSLService, so an earlier ON is
		// not taken for the latest. The assertion below requires at least one such start.
		while ((started = shadowOf(MyApplication.getInstance()).getNextStartedService()) != null) {
			if (SSLService.class.getName().equals(started.getComponent().getClassName())) {
				last = started;
			}
		}
		assertNotNull("the logger's service was started", last);
		return last;
	}

	private static SignalStrength gsm(int rssi) {
		// One GSM cell strength with the given RSSI makes up the whole reading.
		return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
				CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build();
	}

	private static void fix(LocationManager lm, double lat, double lon) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		// Idles so the fix is delivered before the caller sets a signal strength.
		idleFor(200);
	}

	private static int rows(String where) {
		// Reads the provider's own SQLiteDatabase, bypassing content URIs; the where text is
		// spliced into the SQL as given.
		try (Cursor c = ((MasterProvider) MyApplication.getInstance().getContentResolver().acquireContentProviderClient(
				Constants.AUTHORITY_MASTER).getLocalContentProvider()).getDatabase().rawQuery("SELECT COUNT(*) FROM ss WHERE " + where, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}
}
