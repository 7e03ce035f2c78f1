/*
 * Feeds push messages and a token refresh to the app's listener services and checks which of them
 * start a sync. Before each push a new point is put on the stub HAMP server under the seeded
 * trail, and whether its id appears in the local Points table shows whether a sync ran.
 * EventSyncSuccess posts are counted in mSyncs, and the test registers only after the seeded
 * sync's own result has passed, so the count starts at zero. The order matters: first a message
 * for another trail, then one naming this trail, then a token refresh.
 */
package com.taldatra.app.services.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.taldatra.app.AppTest;
import com.taldatra.app.StubServers;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Events.EventSyncSuccess;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Tag;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.HashSet;

/** A push message about the trail, or a new push token, brings a sync. */
public class PushTest extends AppTest {

	@Test
	public void pushMessageForTheTrailAndTokenRefreshTriggerASync() throws Exception {
		syncSeededTrail();
		// the result of the seeded trail's sync reaches the main thread first
		idleFor(300);
		EventBus.getDefault().register(this);
		// A separate user authors the points, so they reach the device as another hiker's edits.
		final String token = StubServers.hamp.createUser("seed-google-token-503", null).getAuthenticationToken();

		// another hiker's new point, and a message about another trail: nothing happens
		final long first = newPointOnServer(token);
		deliver(MyGcmListenerService.class, new Intent(GcmListenerService.ACTION_RECEIVE)
				.putExtra("from", "hamp").putExtra("message", "new data").putExtra("selector_ids", "200"));
		idleFor(1000);
		// With no sync and no pending-data marker, the preference stays unset and the point stays
		// absent locally.
		assertFalse(SP.getDef().contains("GCM_DATA_AVAILABLE_TIME"));
		assertEquals(0, localRows(first));

		// a message naming this trail among others: the sync brings the point
		deliver(MyGcmListenerService.class, new Intent(GcmListenerService.ACTION_RECEIVE)
				.putExtra("from", "hamp").putExtra("message", "new data").putExtra("selector_ids", "200, " + TRAIL_ID));
		// The ids here come comma-separated with a space, and TRAIL_ID is the second one.
		waitUntil("the pushed sync", () -> mSyncs == 1, 15000);
		assertEquals(1, localRows(first));

		// a refreshed push token syncs as well
		final long second = newPointOnServer(token);
		deliver(MyInstanceIDListenerService.class, new Intent(InstanceIDListenerService.ACTION_INSTANCE_ID));
		// The refresh intent names no trail at all, yet a second sync follows and brings the new
		// point.
		waitUntil("the sync after a token refresh", () -> mSyncs == 2, 15000);
		assertEquals(1, localRows(second));
	}

	/** Syncs that ended: a test ends after its syncs, whose posts would outlive it. */
	private int mSyncs = 0;

	@Subscribe
	public void onEvent(EventSyncSuccess ev) {
		mSyncs++;
	}

	private static long newPointOnServer(String token) throws Exception {
		// Placed on TRAIL_ID with one tag; the method returns the id the server assigned.
		Point p = new Point().setName("Trail magic cooler").setDescription("Sodas at the road crossing")
				.setLate6(43990000).setLone6(-121510000).setEleme2(160000).setDeleted(0)
				.setSelector_ids(new HashSet<>(Collections.singleton(TRAIL_ID)))
				.setTags(new HashSet<>(Collections.singleton(new Tag().setK("amenity").setV("trail_magic").setDeleted(0))));
		return StubServers.hamp.putPoint(token, p).getPoint().getId();
	}

	private static int localRows(long pointId) {
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Points.CONTENT_URI,
				null, "id=" + pointId, null, null)) {
			// 0 while the point is not stored locally, 1 once a sync has brought it.
			return c.getCount();
		}
	}

	/** Play services starts the listener service with the intent. */
	private static void deliver(Class<? extends Service> cls, Intent intent) {
		// setClass gives the intent its component, and the service is created and started once
		// with it, as the system would deliver it.
		Robolectric.buildService(cls, intent.setClass(MyApplication.getInstance(), cls)).create().startCommand(0, 1);
	}
}
