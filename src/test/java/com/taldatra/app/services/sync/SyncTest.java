/*
 * Runs the sync with the stub HAMP server in both directions and checks the initial-sync
 * notification. Each test starts from the seeded trail or from a bare RUNNING initial sync. Sync
 * outcomes arrive as EventBus posts that the onEvent handlers count or record, and registration
 * waits until idleFor has let the seeded sync's own result pass, so mSyncs starts at zero. Saves
 * go through SavePointTask, which stores a new point under a negative proxy id marked dirty; a
 * later sync uploads it and the local row ends up under the server's id. Network type, the
 * Wi-Fi-only setting, the sign-in token and INITIAL_SYNC_STATE are set through preferences or
 * shadows before NetworkUtils.syncImmediately starts a sync.
 */
package com.taldatra.app.services.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.taldatra.app.AppTest;
import com.taldatra.app.StubServers;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.asynctasks.SavePointTask;
import com.taldatra.app.asynctasks.SavePointTaskInput;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Enums.InitialSyncState;
import com.taldatra.app.util.Events.EventSyncFailureNetwork;
import com.taldatra.app.util.Events.EventSyncSuccess;
import com.taldatra.app.util.Events.EventTrySilentSignin;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadGroup;
import com.taldatra.hamp.type.AuthenticationResult;
import com.taldatra.hamp.type.Datatype;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Tag;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/** Sync with HAMP, up and down, and the initial-sync notification. */
public class SyncTest extends AppTest {

	/**
	 * The id under which the sync notification is looked up in the shadow NotificationManager.
	 */
	private static final int SYNC_NOTIFICATION_ID = 2;

	/**
	 * Stays null until a sync fails for want of a suitable network.
	 */
	private NetworkUtils.SyncNetworkAvailability mNetworkFailure = null;
	/**
	 * Counts EventTrySilentSignin posts, the app's requests to sign in again.
	 */
	private int mSignInRequests = 0;
	/** Syncs that ended: a test ends after its syncs, whose posts would outlive it. */
	private int mSyncs = 0;

	@Test
	public void firstSyncFillsTheDatabaseWithTheSeededTrail() throws Exception {
		syncSeededTrail();
		// Seeded ids 3001 to 3012 make 12 points.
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
		// The token, its expiry and the user id are stored as the app stores them after sign-in.
		SP.getDef().edit().putString("authenticationToken", account.getAuthenticationToken())
				.putLong("tokenExpiration", account.getExpiration())
				.putLong("id", account.getResponse().getUser().getId()).commit();
		listenForSyncs();

		// nanoTime makes the name unique, so the server lookup by name finds only this point.
		final String name = "Spring below the ridge " + System.nanoTime();
		final SavePointTask save = new SavePointTask(new SavePointTaskInput(null, newPoint(name), true));
		save.execute();
		waitUntil("the point saved", () -> save.getStatus() == SavePointTask.Status.FINISHED, 10000);
		final long proxyId = save.get().getId();
		// A negative id means the server has not assigned one yet.
		assertTrue("a new point takes a proxy id", proxyId < 0);
		assertEquals(1, count(MasterContract.Points.CONTENT_URI, "id=" + proxyId + " AND dirty=1"));

		NetworkUtils.syncImmediately();
		waitUntil("the sync", () -> mSyncs == 1, 30000);
		// After the sync the proxy row is gone rather than kept beside the server's row.
		assertEquals(0, count(MasterContract.Points.CONTENT_URI, "id=" + proxyId));

		// The server's point changes are searched by name because the test does not know the
		// server's id.
		Point onServer = StubServers.hamp.getChanges(null, TRAIL_ID, Datatype.POINT, 0, 0).stream()
				.filter(r -> r.isSetPoint() && name.equals(r.getPoint().getName())).findFirst().get().getPoint();
		assertTrue("the server holds the point under a real id", onServer.getId() > 0);
		assertEquals("the local row takes it", 1, count(MasterContract.Points.CONTENT_URI, "id=" + onServer.getId() + " AND dirty=0"));
	}

	@Test
	public void anEditSavedAsTheEditorSavesItGoesUpOnItsOwn() throws Exception {
		syncSeededTrail();
		signInAsSeededUser(Robolectric.buildActivity(Activity.class).get());
		listenForSyncs();

		final String name = "Cairn at the saddle " + System.nanoTime();
		final SavePointTask save = new SavePointTask(new SavePointTaskInput(null, newPoint(name), true));
		// Runs on the USERINPUT_DB_WRITER thread group rather than through plain execute.
		save.executeOnThreadGroup(ThreadGroup.USERINPUT_DB_WRITER);
		waitUntil("the point saved", () -> save.getStatus() == SavePointTask.Status.FINISHED, 10000);
		// syncs after saves are at least a minute apart
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// Nothing here calls syncImmediately, so this sync comes from the save alone.
		waitUntil("the sync", () -> mSyncs == 1, 30000);
		assertTrue(StubServers.hamp.getChanges(null, TRAIL_ID, Datatype.POINT, 0, 0).stream()
				.anyMatch(r -> r.isSetPoint() && name.equals(r.getPoint().getName())));
	}

	@Test
	public void syncKeepsToWifiWhenAskedAndAsksForSignInWhenTheTokenHasExpired() throws Exception {
		syncSeededTrail();
		listenForSyncs();

		// Wi-Fi only, on mobile data: no sync
		SP.getDef().edit().putBoolean("DOWNLOAD_OVER_3G", false).commit();
		// With DOWNLOAD_OVER_3G false, mobile data is not enough for a sync.
		network(ConnectivityManager.TYPE_MOBILE);
		NetworkUtils.syncImmediately();
		waitUntil("the network failure", () -> mNetworkFailure != null, 10000);
		// The failure names NO_WIFI, and no success was posted.
		assertEquals(NetworkUtils.SyncNetworkAvailability.NO_WIFI, mNetworkFailure);
		assertEquals(0, mSyncs);
		network(ConnectivityManager.TYPE_WIFI);
		NetworkUtils.syncImmediately();
		waitUntil("the sync on Wi-Fi", () -> mSyncs == 1, 10000);

		// an edit waits while the sign-in has expired, and the user is asked to sign in again
		SP.getDef().edit().putString("authenticationToken", "hamp-expired").putLong("tokenExpiration", 1).putLong("id", 502).commit();
		final SavePointTask save = new SavePointTask(new SavePointTaskInput(null, newPoint("Washed-out bridge"), true));
		save.execute();
		waitUntil("the point saved", () -> save.getStatus() == SavePointTask.Status.FINISHED, 10000);
		NetworkUtils.syncImmediately();
		// The sync still ends with EventSyncSuccess, which makes 2.
		waitUntil("the sync", () -> mSyncs == 2, 10000);
		// Exactly one request to sign in again was posted.
		assertEquals(1, mSignInRequests);
		// The point keeps its proxy id and stays dirty.
		assertEquals("the edit waits", 1, count(MasterContract.Points.CONTENT_URI, "id=" + save.get().getId() + " AND dirty=1"));
	}

	@Test
	public void initialSyncNotificationPausesResumesAndAborts() throws Exception {
		// Only the stub servers are started and no sync has run, so the database starts with no
		// points.
		StubServers.startAndPointAppAtThem();
		SP.getDef().edit().putBoolean("INTRO_SEEN", true).putLong("SELECTED_TRAIL", TRAIL_ID)
				.putInt("INITIAL_SYNC_STATE", InitialSyncState.RUNNING).commit();
		EventBus.getDefault().register(this);
		// Posts the notification for the RUNNING state written above.
		SyncAsyncTask.updateSyncNotification();
		assertEquals(List.of("Pause", "Abort"), actions());

		// paused: a sync (MainActivity starts one on every resume until COMPLETE) downloads nothing
		tap("Pause");
		assertEquals(InitialSyncState.PAUSED.convert(), SP.getDef().getInt("INITIAL_SYNC_STATE", -1));
		assertEquals(List.of("Resume", "Abort"), actions());
		NetworkUtils.syncImmediately();
		// The sync still posts success, though it downloads nothing.
		waitUntil("a sync", () -> mSyncs == 1, 10000);
		assertEquals(InitialSyncState.PAUSED.convert(), SP.getDef().getInt("INITIAL_SYNC_STATE", -1));
		// A null selection counts every point.
		assertEquals(0, count(MasterContract.Points.CONTENT_URI, null));

		// resumed: the sync goes on to the end and the notification goes
		tap("Resume");
		// The Resume tap alone starts the second sync; nothing here calls syncImmediately.
		waitUntil("the initial sync", () -> mSyncs == 2, 30000);
		assertEquals(InitialSyncState.COMPLETE.convert(), SP.getDef().getInt("INITIAL_SYNC_STATE", -1));
		// At least the 12 seeded points are now stored.
		assertTrue(count(MasterContract.Points.CONTENT_URI, null) >= 12);
		assertNull(notification());

		// aborted: the notification goes and later syncs leave the state ABORTED, until a trail
		// switch (NukeDatabaseTask) sets NOT_STARTED again
		SP.getDef().edit().putInt("INITIAL_SYNC_STATE", InitialSyncState.RUNNING).commit();
		// With the state written back to RUNNING and the notification posted again, Abort has a
		// notification to tap.
		SyncAsyncTask.updateSyncNotification();
		tap("Abort");
		assertEquals(InitialSyncState.ABORTED.convert(), SP.getDef().getInt("INITIAL_SYNC_STATE", -1));
		assertNull(notification());
		NetworkUtils.syncImmediately();
		waitUntil("a sync", () -> mSyncs == 3, 10000);
		// The third sync leaves the state ABORTED and posts no notification.
		assertEquals(InitialSyncState.ABORTED.convert(), SP.getDef().getInt("INITIAL_SYNC_STATE", -1));
		assertNull(notification());
	}

	@Subscribe
	public void onEvent(EventSyncSuccess ev) {
		mSyncs++;
	}

	/** Lets the result of the seeded trail's sync reach the main thread, then counts the syncs that end. */
	private void listenForSyncs() throws Exception {
		idleFor(300);
		EventBus.getDefault().register(this);
	}

	@Subscribe
	public void onEvent(EventSyncFailureNetwork ev) {
		mNetworkFailure = ev.getSyncNetworkAvailability();
	}

	@Subscribe
	public void onEvent(EventTrySilentSignin ev) {
		mSignInRequests++;
	}

	private static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes a connected, available network of the given type, with subtype 0, the active one.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	private static Point newPoint(String name) {
		// Sits on TRAIL_ID with one hazard tag, under the name the caller gives.
		return new Point().setName(name).setDescription("Reported by a hiker")
				.setLate6(43900000).setLone6(-121580000).setEleme2(180000).setDeleted(0)
				.setSelector_ids(new HashSet<>(Collections.singleton(TRAIL_ID)))
				.setTags(new HashSet<>(Collections.singleton(new Tag().setK("hazard").setV("yes").setDeleted(0))));
	}

	private static int count(android.net.Uri uri, String selection) {
		// A null projection is enough, since only the row count is used.
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri, null, selection, null, null)) {
			return c.getCount();
		}
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(SYNC_NOTIFICATION_ID);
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
		// directly, and the looper is idled so that what it starts runs before the next check.
		Arrays.stream(notification().actions).filter(a -> title.equals(a.title.toString())).findFirst().get().actionIntent.send();
		idleFor(100);
	}
}
