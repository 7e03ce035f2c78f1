package com.taldatra.app.services.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.taldatra.app.AppTest;
import com.taldatra.app.StubServers;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.asynctasks.SavePointTask;
import com.taldatra.app.asynctasks.SavePointTaskInput;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.AuthenticationResult;
import com.taldatra.hamp.type.Datatype;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Response;
import com.taldatra.hamp.type.Tag;

import org.junit.Test;

import java.util.Collections;
import java.util.HashSet;

/** D1: sync with HAMP, up and down, and the initial-sync notification. */
public class SyncTest extends AppTest {

	private static final int SYNC_NOTIFICATION_ID = 2;

	@Test
	public void firstSyncFillsTheDatabaseWithTheSeededTrail() throws Exception {
		syncSeededTrail();
		assertEquals(12, count(MasterContract.Points.CONTENT_URI, "id BETWEEN 3001 AND 3012"));
		assertEquals(3, count(MasterContract.Relations.CONTENT_URI, "id IN (1000, 1500, 2000)"));
		assertEquals(2, count(MasterContract.Tracks.CONTENT_URI, "id IN (800, 801)"));
		assertEquals(InitialSyncState.COMPLETE.convert(), SP.getDef().getInt("INITIAL_SYNC_STATE", -1));
	}

	@Test
	public void pointSavedOnTheDeviceUploadsUnderTheServersId() throws Exception {
		syncSeededTrail();
		// signed in as the app stores a created account
		AuthenticationResult account = StubServers.hamp.createUser("seed-google-token-501", null);
		SP.getDef().edit().putString("authenticationToken", account.getAuthenticationToken())
				.putLong("tokenExpiration", account.getExpiration())
				.putLong("id", account.getResponse().getUser().getId()).commit();

		final String name = "Spring below the ridge " + System.nanoTime();
		Point point = new Point().setName(name).setDescription("Cold water all year")
				.setLate6(44250000).setLone6(-71300000).setEleme2(120000)
				.setSelector_ids(new HashSet<>(Collections.singleton(TRAIL_ID)))
				.setTags(new HashSet<>(Collections.singleton(new Tag().setK("amenity").setV("drinking_water").setDeleted(0))));
		final SavePointTask save = new SavePointTask(new SavePointTaskInput(null, point, true));
		save.execute();
		waitUntil("the point saved", () -> save.getStatus() == SavePointTask.Status.FINISHED, 10000);
		final long proxyId = save.get().getId();
		assertTrue("a new point takes a proxy id", proxyId < 0);
		assertEquals(1, count(MasterContract.Points.CONTENT_URI, "id=" + proxyId + " AND dirty=1"));

		NetworkUtils.syncImmediately();
		waitUntil("the upload", () -> count(MasterContract.Points.CONTENT_URI, "id=" + proxyId) == 0, 30000);

		Point onServer = null;
		for (Response r : StubServers.hamp.getChanges(null, TRAIL_ID, Datatype.POINT, 0, 0)) {
			if (r.isSetPoint() && name.equals(r.getPoint().getName())) {
				onServer = r.getPoint();
			}
		}
		assertNotNull("the server holds the point", onServer);
		assertTrue(onServer.getId() > 0);
		assertEquals("the local row takes the server's id", 1,
				count(MasterContract.Points.CONTENT_URI, "id=" + onServer.getId() + " AND dirty=0"));
	}

	@Test
	public void initialSyncNotificationPausesResumesAndAborts() throws Exception {
		StubServers.startAndPointAppAtThem();
		SP.getDef().edit().putBoolean("INTRO_SEEN", true).putLong("SELECTED_TRAIL", TRAIL_ID)
				.putInt("INITIAL_SYNC_STATE", InitialSyncState.RUNNING).commit();
		SyncAsyncTask.updateSyncNotification();
		assertActions("Pause", "Abort");

		// paused: a sync (MainActivity starts one on every resume until COMPLETE) downloads nothing
		tap("Pause");
		assertEquals(InitialSyncState.PAUSED.convert(), SP.getDef().getInt("INITIAL_SYNC_STATE", -1));
		assertActions("Resume", "Abort");
		SP.getDef().edit().remove("LAST_SYNC_TIME_STARTED").commit();
		NetworkUtils.syncImmediately();
		waitUntil("a sync", () -> SP.getDef().contains("LAST_SYNC_TIME_STARTED"), 10000);
		idleFor(500);
		assertEquals(InitialSyncState.PAUSED.convert(), SP.getDef().getInt("INITIAL_SYNC_STATE", -1));
		assertEquals(0, count(MasterContract.Points.CONTENT_URI, null));

		// resumed: the sync goes on to the end and the notification goes
		tap("Resume");
		waitUntil("the initial sync", () -> SP.getDef().getInt("INITIAL_SYNC_STATE", -1)
				== InitialSyncState.COMPLETE.convert(), 30000);
		assertTrue(count(MasterContract.Points.CONTENT_URI, null) >= 12);
		assertNull(notification());

		// aborted: the state stays ABORTED and the notification goes, until a trail switch
		// (NukeDatabaseTask) sets NOT_STARTED again
		SP.getDef().edit().putInt("INITIAL_SYNC_STATE", InitialSyncState.RUNNING).commit();
		SyncAsyncTask.updateSyncNotification();
		tap("Abort");
		assertEquals(InitialSyncState.ABORTED.convert(), SP.getDef().getInt("INITIAL_SYNC_STATE", -1));
		assertNull(notification());
	}

	private static int count(android.net.Uri uri, String selection) {
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri, null, selection, null, null)) {
			return c.getCount();
		}
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(SYNC_NOTIFICATION_ID);
	}

	private static void assertActions(String... titles) {
		Notification n = notification();
		assertNotNull("the initial sync notification shows", n);
		assertEquals(titles.length, n.actions.length);
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], n.actions[i].title.toString());
		}
	}

	/** Sends the notification action's intent, as a tap on it does. */
	private static void tap(String title) throws Exception {
		for (Notification.Action a : notification().actions) {
			if (title.equals(a.title.toString())) {
				a.actionIntent.send();
				idleFor(100);
				return;
			}
		}
		assertFalse("no action " + title, true);
	}
}
