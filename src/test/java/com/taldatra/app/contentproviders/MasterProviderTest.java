/*
 * Each test starts from the trail that syncSeededTrail writes and reads data back through the same
 * wrappers the app uses. Writes take one of two paths: inTransaction runs a wrapper write inside a
 * database transaction, and a ContentProviderOperation batch is applied with applyBatchAndNotify
 * on the calling thread. count runs raw SQL through the provider's rawquery query parameter. The
 * first test builds up state step by step: later sections rely on the edits made earlier, such as
 * the renumbered point and user versions.
 */
package com.taldatra.app.contentproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Optional;
import com.taldatra.app.AppTest;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.hampclientwrappers.ContestSetWrapper;
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.RelationWrapper;
import com.taldatra.app.hampclientwrappers.SelectorWrapper;
import com.taldatra.app.hampclientwrappers.TrackWrapper;
import com.taldatra.app.hampclientwrappers.UserWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.MeUserUtil;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.TagUtils;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Contest;
import com.taldatra.hamp.type.Crumb;
import com.taldatra.hamp.type.Data;
import com.taldatra.hamp.type.Path;
import com.taldatra.hamp.type.PathPoint;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Selector;
import com.taldatra.hamp.type.Tag;
import com.taldatra.hamp.type.Track;
import com.taldatra.hamp.type.User;
import com.taldatra.hamp.type.UserLocationHistory;
import com.taldatra.hamp.type.Vote;
import com.taldatra.hamp.type.VoteType;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local database behind MasterProvider, written and read through the HAMP wrappers as
 * the sync and the save tasks do, its change notifications, and the reset on a trail switch.
 */
public class MasterProviderTest extends AppTest {

	/**
	 * The sections share one database, so their order matters. For example, the sync step for
	 * point 3004 assumes the batch edit before it has already raised the point to version 2.
	 */
	@Test
	public void objectsWrittenThroughTheirWrappersReadBackTheSame() throws Exception {
		syncSeededTrail();
		// Sets 501 as the signed-in user, the user whose confirm vote and tags are edited further
		// down.
		SP.getDef().edit().putLong("id", 501).commit();

		// a synced point with its tags, trail, mileage and comment
		Point spring = new PointWrapper().read(3004, Optional.absent(), false, true, ReadType.USER);
		assertEquals("Cedar Spring", spring.getName());
		assertEquals(Optional.of("p:1"), TagUtils.getStringByKey(spring.getTags(), "w"));
		assertEquals(542977, spring.getMileages().iterator().next().getMileagee5());
		assertEquals("Spring flowing strong, cold and clear.",
				new String(spring.getResources().iterator().next().getFull().getBody(), StandardCharsets.UTF_8));

		// a new point saved as SavePointTask saves it: a proxy id, on the chosen trail, dirty
		final Point added = new Point().setId(0).setName("Snow Bridge").setDescription("Melts by July.")
				.setLate6(43950000).setLone6(-121550000).setEleme2(188000)
				.setTags(new HashSet<>(Collections.singleton(new Tag().setK("n").setV("b").setDeleted(0))));
		inTransaction(db -> new PointWrapper(added).write(db, WriteParams.USER_META_ONLY));
		// The new point's id starts at 0. The write sets a negative id on the same object, so
		// added.getId() can be read afterwards.
		assertTrue(added.getId() < 0);
		Point read = point(added.getId(), Optional.absent());
		assertEquals("Snow Bridge", read.getName());
		assertEquals(added.getTags(), read.getTags());
		// The test sets no selector ids, yet the saved point lands on trail 100.
		assertEquals(Collections.singleton(100L), read.getSelector_ids());

		// an edit in a batch, as the delete and rotate tasks write: a new version over the old
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// deepCopy leaves spring at its synced version 1 values, which the sync step below reuses.
		new PointWrapper(spring.deepCopy().setName("Cedar Spring (dry)")).write(ops, WriteParams.USER_META_ONLY);
		assertTrue(Utils.applyBatchAndNotify(ops, ApplyBatchParams.THIS_THREAD));
		// The edit turns version 1 into version 2, and version 1 can still be read by asking for
		// it.
		assertEquals(2, point(3004, Optional.absent()).getVersion());
		assertEquals("Cedar Spring", point(3004, Optional.of(1L)).getName());
		// the sync then brings someone else's version 2: it goes under the unsent local edit
		final Point server = spring.deepCopy().setName("Cedar Spring").setVersion(2).setChangeset_id(20).setDescription("Piped, 60 yards east.");
		inTransaction(db -> new PointWrapper(server).write(db, WriteParams.SYNC_META_ONLY));
		assertEquals("Piped, 60 yards east.", point(3004, Optional.of(2L)).getDescription());
		Point local = point(3004, Optional.absent());
		// The local edit went in at version 2. Once the server's version 2 is written, the local
		// edit moves up to 3 and keeps its own name.
		assertEquals(3, local.getVersion());
		assertEquals("Cedar Spring (dry)", local.getName());

		// a town, renamed in a batch as SaveTownTask saves it, keeps its member points
		Relation town = new RelationWrapper().read(1500, Optional.absent(), false, false, ReadType.USER);
		assertEquals(1401706, town.getMileages().iterator().next().getMileagee5());
		// The tag is changed in the town object that was read, and that object is then written
		// back.
		TagUtils.overwriteTag(town.getTags(), "name", "Obsidian Flats");
		ops = new ArrayList<>();
		new RelationWrapper(town).write(ops, WriteParams.USER_META_ONLY);
		Utils.applyBatchAndNotify(ops, ApplyBatchParams.THIS_THREAD);
		Relation renamed = new RelationWrapper().read(1500, Optional.absent(), false, false, ReadType.USER);
		assertEquals(2, renamed.getVersion());
		assertEquals(Optional.of("Obsidian Flats"), TagUtils.getStringByKey(renamed.getTags(), "name"));
		// After the rename the town still has two members, the first being node 3006.
		assertEquals(3006, renamed.getMembers().get(0).getNode_id());
		assertEquals(2, renamed.getMembersSize());

		// a new track with its path, as SaveTrackTask writes it; its box comes from the path
		Track track = new Track().setId(0).setVersion(1).setName("Tarn cutoff").setDescription("Steep shortcut.")
				.setTags(new HashSet<>(Collections.singleton(new Tag().setK("highway").setV("path").setDeleted(0))))
				.setPath(new Path().setId(0).setVersion(1));
		// Each row gives late6, lone6 and eleme2, in that order.
		int[][] path = {{44060000, -121470000, 195000}, {44070000, -121460000, 197000}, {44065000, -121450000, 196000}};
		for (int[] p : path) {
			track.getPath().addToPathpoints(new PathPoint().setId(0).setVersion(1).setLate6(p[0]).setLone6(p[1]).setEleme2(p[2]).setZlfo(5));
		}
		ops = new ArrayList<>();
		// The written track carries the ids that the write assigned, and these are used to read it
		// back.
		Track written = new TrackWrapper(track).write(ops, WriteParams.USER_META_ONLY);
		Utils.applyBatchAndNotify(ops, ApplyBatchParams.THIS_THREAD);
		Track back = new TrackWrapper().read(written.getId(), Optional.absent(), false, false, true, ReadType.USER);
		assertEquals("Tarn cutoff", back.getName());
		assertEquals(3, back.getPath().getPathpointsSize());
		assertEquals(written.getPath().getId(), back.getPath().getId());
		assertEquals(written.getPath().getVersion(), back.getPath().getVersion());
		for (int i = 0; i < path.length; i++) {
			assertEquals(path[i][2], back.getPath().getPathpoints().get(i).getEleme2());
		}
		// The south-west value is the smallest late6 in the path: of 44060000, 44070000 and
		// 44065000 that is 44060000.
		assertEquals(44060000, back.getSwlate6());

		// a synced user with location history and votes; a crumb added as SaveCrumbTask adds it
		User lark = new UserWrapper().read(502, Optional.absent(), false, false, ReadType.USER, true, true);
		// User 502 starts with three crumbs, so the added crumb makes four and sits last, at index
		// 3.
		assertEquals(3, lark.getUser_location_history_set().iterator().next().getCrumbsSize());
		assertEquals(VoteType.VOTE_ACCURATE, lark.getVotes().iterator().next().getVote_type());
		assertTrue(MeUserUtil.addCrumbToUser(502, 100, new Crumb().setId(-900).setVersion(1)
				.setLate6(43915382).setLone6(-121573080).setTime(1717282800000L).setDeleted(0)));
		UserLocationHistory history = new UserWrapper().read(502, Optional.absent(), false, false, ReadType.USER, true, true)
				.getUser_location_history_set().iterator().next();
		assertEquals(4, history.getCrumbsSize());
		assertEquals(43915382, history.getCrumbs().get(3).getLate6());

		// a confirm vote, as SaveConfirmTask writes it for the signed-in user
		final User me = new UserWrapper().read(501, Optional.absent(), true, true, ReadType.USER, true, true);
		TagUtils.overwriteTag(me.getTags(), "sharing_location_onoff", "1");
		me.addToVotes(new Vote().setVote_type(VoteType.VOTE_ACCURATE).setTarget_id(7002).setTarget_version(1)
				.setValue(1).setTimestamp(1717400000000L));
		inTransaction(db -> new UserWrapper(me).write(db, WriteParams.USER_META_ONLY));
		User meBack = new UserWrapper().read(501, Optional.absent(), false, false, ReadType.USER, true, true);
		assertEquals(2, meBack.getVersion());
		assertTrue(voteOn(meBack, 7002));
		// the sync then brings the server's version 2 with an achievement: the unsent local edit
		// goes on at version 3 with its own tags and the achievement
		final User awarded = new UserWrapper().read(501, Optional.of(1L), true, true, ReadType.USER, true, true)
				.setVersion(2).setChangeset_id(21);
		awarded.addToTags(new Tag().setK("achievement:first_report").setV("1").setDeleted(0));
		inTransaction(db -> new UserWrapper(awarded).write(db, WriteParams.SYNC_META_ONLY));
		User mine = new UserWrapper().read(501, Optional.absent(), false, false, ReadType.USER, true, true);
		// Server version 2 plus the local edit gives 3, and the local tag and the server's new tag
		// both appear in it.
		assertEquals(3, mine.getVersion());
		assertEquals(Optional.of("1"), TagUtils.getStringByKey(mine.getTags(), "sharing_location_onoff"));
		assertEquals(Optional.of("1"), TagUtils.getStringByKey(mine.getTags(), "achievement:first_report"));

		// contests of two trails, as the sync writes them: a trail's read finds only its own
		final Set<Contest> contests = new HashSet<>();
		// Makes contests 9100 and 9200, each on one trail, so reading trail 100 finds only 9100.
		for (long trail : new long[] {100, 200}) {
			contests.add(new Contest().setId(9000 + trail).setVersion(1).setChangeset_id(2).setTitle("Fastest hike")
					.setDescription("End to end.").setStartTime(0).setEndTime(1).setDeleted(0)
					.setSelector_ids(new HashSet<>(Collections.singleton(trail))));
		}
		inTransaction(db -> new ContestSetWrapper(contests).write(db, WriteParams.SYNC_META_ONLY));
		Set<Contest> ours = new ContestSetWrapper().read(100);
		assertEquals(1, ours.size());
		assertEquals(9100, ours.iterator().next().getId());

		// a synced photo whose file cannot be written (a folder stands in its place): the write
		// fails and leaves neither the photo's row nor its point
		final Point photographed = new Point().setId(3020).setVersion(1).setChangeset_id(2).setOwner_id(502)
				.setName("Snow Cave").setDescription("Dug out in May.").setLate6(43960000).setLone6(-121560000)
				.setEleme2(190000).setDeleted(0).setSelector_ids(new HashSet<>(Collections.singleton(100L)));
		photographed.addToResources(new Resource().setId(7300).setVersion(1).setChangeset_id(2).setOwner_id(502)
				.setDeleted(0).setMime("image/png").setWidth_px(1).setHeight_px(1).setSizebytes(3)
				.setFull(new Data().setBody(new byte[] {1, 2, 3})));
		// The resource's file name is built from its id and version. A directory created at that
		// path makes writing the file fail.
		assertTrue(new File(Mounts.getRoot(), "resources/7300.1.hb").mkdirs());
		try {
			inTransaction(db -> new PointWrapper(photographed).write(db, WriteParams.SYNC_META_ONLY));
			// Only reached if the write did not throw.
			throw new AssertionError("the write went through without the photo's file");
		} catch (SQLException e) {
			// The write threw before setTransactionSuccessful, so endTransaction rolled the whole
			// transaction back, the resource row and the point row alike.
			assertEquals(0, count("SELECT COUNT(*) FROM resources WHERE id=7300"));
			assertNull(point(3020, Optional.absent()));
		}
	}

	@Test
	public void providerNotifiesObserversOfChanges() throws Exception {
		syncSeededTrail();
		// registered as the photo and user detail loaders register theirs
		final List<Uri> changed = new CopyOnWriteArrayList<>();
		// The observer's handler is on the main looper, so onChange runs only when that looper is
		// allowed to run.
		ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				changed.add(uri);
			}
		};
		ContentResolver resolver = MyApplication.getInstance().getContentResolver();
		// Observing descendants too, so that item URIs under Points reach the observer.
		resolver.registerContentObserver(MasterContract.Points.CONTENT_URI, true, observer);
		resolver.registerContentObserver(MasterContract.Users.CONTENT_URI, true, observer);

		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		new PointWrapper(point(3004, Optional.absent()).setDescription("Piped spring, 60 yards east.")).write(ops, WriteParams.USER_META_ONLY);
		Utils.applyBatchAndNotify(ops, ApplyBatchParams.THIS_THREAD);
		// Gives the main looper time to deliver onChange before the check.
		idleFor(100);
		// A point edit notifies the point's own item URI.
		assertTrue(changed.contains(ContentUris.withAppendedId(MasterContract.Points.CONTENT_URI, 3004)));

		changed.clear();
		assertTrue(MeUserUtil.addCrumbToUser(502, 100, new Crumb().setId(-901).setVersion(1)
				.setLate6(43915382).setLone6(-121573080).setTime(1717282800000L).setDeleted(0)));
		idleFor(100);
		// A crumb change notifies the base Users URI rather than a user's item URI.
		assertTrue(changed.contains(MasterContract.Users.CONTENT_URI));
		resolver.unregisterContentObserver(observer);
	}

	@Test
	public void nukeDatabaseKeepsTheTrails() throws Exception {
		syncSeededTrail();
		masterProvider().nukeDatabase();
		// The table name is used as the assertion message, so a failure names the table that still
		// has rows.
		for (String table : new String[] {"points", "relations", "tracks", "path_points", "users", "crumbs", "votes", "mileages", "feed_tbl"}) {
			assertEquals(table, 0, count("SELECT COUNT(*) FROM " + table));
		}
		assertNull(point(3004, Optional.absent()));
		// the trails stay pickable, with their settings, pictures and wiki
		assertEquals(2, count("SELECT COUNT(*) FROM trails_w_image WHERE width_px=64"));
		Selector trail = new SelectorWrapper().read(100, Optional.absent(), false, true);
		assertNotNull(trail);
		assertEquals(Optional.of("1000"), TagUtils.getStringByKey(trail.getTags(), "initialWalkStartId"));
		// Trail 100 keeps its three resources after the reset.
		assertEquals(3, trail.getResourcesSize());
	}

	/**
	 * Unlike Runnable, this lets a lambda throw checked exceptions.
	 */
	private interface DbWrite {
		void write(SQLiteDatabase db) throws Exception;
	}

	/** Writes as the save tasks do: straight to the provider's database in one transaction. */
	private static void inTransaction(DbWrite write) throws Exception {
		SQLiteDatabase db = masterProvider().getDatabase();
		// A non-exclusive transaction, as the save tasks start it.
		db.beginTransactionNonExclusive();
		try {
			write.write(db);
			// Skipped when the write throws, so endTransaction rolls back and the exception
			// reaches the caller.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static MasterProvider masterProvider() {
		// getLocalContentProvider returns the provider object itself because it runs in this
		// process, which gives access to its database and to nukeDatabase.
		return (MasterProvider) MyApplication.getInstance().getContentResolver()
				.acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
	}

	private static int count(String sql) {
		// The SQL travels as the rawquery query parameter. The first column of the first row is
		// returned, and the cursor is closed when the block ends.
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.BASE_CONTENT_URI.buildUpon()
				.appendQueryParameter("rawquery", sql).build(), null, null, null, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/**
	 * Returns null when there is no such point, which the removal and reset checks assert.
	 */
	private static Point point(long id, Optional<Long> version) {
		return new PointWrapper().read(id, version, false, false, ReadType.USER);
	}

	private static boolean voteOn(User user, long targetId) {
		for (Vote v : user.getVotes()) {
			// Only an accurate vote with value 1 on the target counts.
			if (v.getTarget_id() == targetId && v.getVote_type() == VoteType.VOTE_ACCURATE && v.getValue() == 1) {
				return true;
			}
		}
		return false;
	}
}
