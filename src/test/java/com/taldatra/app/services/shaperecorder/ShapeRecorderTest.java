/*
 * Drives LocationUpdatesService through a whole shape recording. The test writes
 * RECORDING_SHAPE_ID and RECORDING_SHAPE_STATE to preferences, feeds GPS fixes through the shadow
 * LocationManager, and taps the recording notification's actions. Each recorded fix shows up in
 * RECORDING_LAST_LATE6 and RECORDING_LAST_LONE6, which is how recorded fixes are told from ignored
 * ones. The service is bound first, as MainActivity would bind it, and unbound before the pause so
 * that the check that it keeps running means something. Complete must post one
 * EventShapePointSaved, clear the state and the notification, and schedule a sync.
 */
package com.taldatra.app.services.shaperecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.taldatra.app.AppTest;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.util.Events.EventShapePointSaved;
import com.taldatra.app.util.SP;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Shape recording follows RECORDING_SHAPE_STATE and its notification's actions. */
public class ShapeRecorderTest extends AppTest {

	/**
	 * The id under which the recorder's notification is looked up in the shadow
	 * NotificationManager.
	 */
	private static final int SHAPE_RECORDING_NOTIFICATION_ID = 1;

	/**
	 * Counts EventShapePointSaved posts; the test registers after syncSeededTrail.
	 */
	private int mShapesSaved = 0;

	@Subscribe
	public void onEvent(EventShapePointSaved ev) {
		mShapesSaved++;
	}

	@Test
	public void shapeRecordingSavesPointsAndPausesResumesCompletes() throws Exception {
		syncSeededTrail();
		LocationManager lm = gpsOn();
		EventBus.getDefault().register(this);
		// MainActivity binds the recorder while it shows
		ServiceController<LocationUpdatesService> service = Robolectric.buildService(LocationUpdatesService.class).create().bind();
		// No notification is posted before a recording state is written.
		assertNull(notification());

		SP.getDef().edit().putLong("RECORDING_SHAPE_ID", 77).putInt("RECORDING_SHAPE_STATE", ShapeRecorderState.RECORDING).commit();
		// Lets the change of state take effect before the first fix arrives.
		idleFor(200);
		fix(lm, 43961002, -121544570);
		waitUntil("the recorded point", () -> SP.getDef().getInt("RECORDING_LAST_LATE6", 0) == 43961002, 5000);
		assertEquals(-121544570, SP.getDef().getInt("RECORDING_LAST_LONE6", 0));
		// While recording, the notification offers Pause and Complete, in that order.
		assertEquals(List.of("Pause", "Complete"), actions());

		// with MainActivity gone, a pause leaves the recorder running to offer Resume
		service.unbind();
		tap("Pause");
		assertEquals(ShapeRecorderState.PAUSED.convert(), SP.getDef().getInt("RECORDING_SHAPE_STATE", -1));
		assertEquals(List.of("Resume"), actions());
		// The pause leaves the service running even with no client bound.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		// A fix far from the first one, which would change RECORDING_LAST_LATE6 if it were
		// recorded.
		fix(lm, 43998000, -121499000);
		idleFor(300);
		assertEquals("nothing recorded while paused", 43961002, SP.getDef().getInt("RECORDING_LAST_LATE6", 0));

		tap("Resume");
		fix(lm, 44056511, -121481247);
		waitUntil("recording again", () -> SP.getDef().getInt("RECORDING_LAST_LATE6", 0) == 44056511, 5000);
		assertEquals(List.of("Pause", "Complete"), actions());

		tap("Complete");
		assertEquals(ShapeRecorderState.OFF.convert(), SP.getDef().getInt("RECORDING_SHAPE_STATE", -1));
		// The shape id is reset to 0 rather than removed.
		assertEquals(0, SP.getDef().getLong("RECORDING_SHAPE_ID", -1));
		assertEquals(1, mShapesSaved);
		assertNull(notification());
		// the recorded shape goes up with the next sync
		assertTrue(SP.getDef().getBoolean("SYNC_SCHEDULED", false));
	}

	private static void fix(LocationManager lm, int late6, int lone6) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// Degrees from millionths: 43961002 / 1e6 = 43.961002.
		l.setLatitude(late6 / 1e6);
		l.setLongitude(lone6 / 1e6);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(SHAPE_RECORDING_NOTIFICATION_ID);
	}

	/** The titles of the notification's actions. */
	private static List<String> actions() {
		// Asserted first, so a missing notification fails with this message rather than with a
		// NullPointerException.
		assertNotNull("the notification shows", notification());
		return Arrays.stream(notification().actions).map(a -> a.title.toString()).collect(Collectors.toList());
	}

	/** Sends the notification action's intent, as a tap on it does. */
	private static void tap(String title) throws Exception {
		// findFirst().get() throws when no action has the title. The PendingIntent is sent
		// directly, and the looper is idled so that what it starts runs before the next assertion.
		Arrays.stream(notification().actions).filter(a -> title.equals(a.title.toString())).findFirst().get().actionIntent.send();
		idleFor(200);
	}
}
