/*
 * Exercises the loaders behind the trail list, the feed, the detail pages and the map on the seed
 * trail synced by AppTest. Loaders are called directly through loadInBackground rather than a
 * LoaderManager. Filter settings are committed to SP before each load, since the loads that follow
 * pick them up. Each helper rebuilds one screen's view of the data: expandedTreeRows opens every
 * card of the tree, feedLoader builds the feed fragment's own loader, and loadMarkers collects
 * what the map's marker container adds.
 */
package com.taldatra.app.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.util.Pair;

import com.androidmapsextensions.MarkerOptions;
import com.google.common.base.Optional;
import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.activity.CustomAttributeFilter;
import com.taldatra.app.activity.CustomAttributeFilters;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.adapters.lists.Tree;
import com.taldatra.app.adapters.lists.TreeNode;
import com.taldatra.app.asynctasks.SaveResourcesableTask;
import com.taldatra.app.asynctasks.SaveResourcesableTaskInput;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.filtering.CursorWTree;
import com.taldatra.app.filtering.MatrixCursor;
import com.taldatra.app.fragments.FeedFragment;
import com.taldatra.app.hampclientwrappers.ProxyIDWrapper;
import com.taldatra.app.mapping.markers.InternalMarker;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Enums.EventType;
import com.taldatra.app.util.Enums.SortEnum;
import com.taldatra.app.util.Enums.TreeCardTypeEnum;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadGroup;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Data;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Resource;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The screens' loaders over the synced seed trail, and the filters kept in preferences. */
public class LoadersTest extends AppTest {

	@Test
	public void listFeedAndDetailLoadersShowTheSyncedTrail() throws Exception {
		syncSeededTrail();

		// trail list: the towns in trail order, each with its points, the stretches between them
		// holding the points on the trail
		List<Long> towns = new ArrayList<>();
		List<Long> ids = new ArrayList<>();
		// Tree rows come in display order, so positions in ids give the trail order asserted
		// below. Cedar Spring (3004) lies between towns 1000 and 1500, and 3007 and then 3009
		// follow 1500.
		for (Tree.DataHolder row : expandedTreeRows()) {
			ids.add(row.getId());
			if (row.getType() == TreeCardTypeEnum.TOWNS) {
				towns.add(row.getId());
			}
		}
		assertEquals(Arrays.asList(1000L, 1500L, 2000L), towns);
		assertTrue(ids.indexOf(3004L) > ids.indexOf(1000L) && ids.indexOf(3004L) < ids.indexOf(1500L));
		assertTrue(ids.indexOf(3007L) > ids.indexOf(1500L) && ids.indexOf(3009L) > ids.indexOf(3007L));

		// feed: new points with their mileage, towns, users and the crumbs of a shared walk
		Map<Integer, Integer> events = new HashMap<>();
		try (Cursor feed = feedLoader().loadInBackground()) {
			while (feed.moveToNext()) {
				int type = feed.getInt(feed.getColumnIndexOrThrow("eventtype"));
				// Counts rows per event type. The first row of a type stores 1.
				events.put(type, events.containsKey(type) ? events.get(type) + 1 : 1);
				if (feed.getLong(feed.getColumnIndexOrThrow("point_id")) == 3004 && type == EventType.POINTNEW.convert()) {
					assertEquals("Cedar Spring", feed.getString(feed.getColumnIndexOrThrow("recordname")));
					// Mainline mileage is in hundred-thousandths of a mile: 542977 is 5.42977
					// miles.
					assertEquals(542977, feed.getInt(feed.getColumnIndexOrThrow("mainmileagee5")));
				} else if (type == EventType.POINTREPORT.convert() && feed.getLong(feed.getColumnIndexOrThrow("point_id")) == 3004) {
					// a report another hiker left on the point, under that hiker's name
					assertEquals("Meadow Lark", feed.getString(feed.getColumnIndexOrThrow("displayname")));
				}
			}
		}
		// There are 12 new points and 3 new towns, plus three crumbs, two reports, one point photo
		// and one town photo.
		assertEquals(Integer.valueOf(12), events.get(EventType.POINTNEW.convert()));
		assertEquals(Integer.valueOf(3), events.get(EventType.TOWNNEW.convert()));
		assertEquals(Integer.valueOf(3), events.get(EventType.USERCRUMB.convert()));
		assertEquals(Integer.valueOf(2), events.get(EventType.POINTREPORT.convert()));
		assertEquals(Integer.valueOf(1), events.get(EventType.POINTPHOTO.convert()));
		assertEquals(Integer.valueOf(1), events.get(EventType.TOWNPHOTO.convert()));

		// detail pages of a point, a town and a track
		FullPointDetail point = new FullPointLoaderTask().loadInBackground(3004, Optional.absent());
		assertEquals("Cedar Spring", point.getPoint().getName());
		// Cedar Spring has one stored version and a comment carrying the reporter's name, its
		// commit time and the list of voter names.
		assertEquals(1, point.getVersionsCursor().getCount());
		Cursor comments = point.getCommentsCursor();
		assertTrue(comments.moveToFirst());
		assertEquals("Meadow Lark", comments.getString(comments.getColumnIndexOrThrow("reporter_name")));
		assertEquals(1717228800000L, comments.getLong(comments.getColumnIndexOrThrow("committime")));
		assertEquals("Ridge Runner", comments.getString(comments.getColumnIndexOrThrow("voter_displayname_list")));
		assertNotNull(point.getAltitudeDiff());

		FullTownDetail town = new FullTownLoaderTask().loadInBackground(1500, Optional.absent());
		// The town's first mileage is 1401706, just over 14.01 miles.
		assertEquals(1401706, town.getMileages().iterator().next().getMileagee5());
		Set<Long> inTown = new HashSet<>();
		// Gathers point ids from every group of the town's contents. Only 3006 and 3007 belong to
		// town 1500.
		for (List<Point> points : town.getTownContents().values()) {
			for (Point p : points) {
				inTown.add(p.getId());
			}
		}
		assertEquals(new HashSet<>(Arrays.asList(3006L, 3007L)), inTown);
		assertEquals(1, town.getPhotosCursor().getCount());

		FullTrackDetail track = new FullTrackLoaderTask().loadInBackground(801, Optional.absent());
		assertEquals("Obsidian Flat to Granite Gap", track.getTrack().getName());

		// An id with no row makes each detail loader return null rather than an empty detail.
		assertNull(new FullPointLoaderTask().loadInBackground(4242, Optional.absent()));
		assertNull(new FullTownLoaderTask().loadInBackground(4242, Optional.absent()));
		assertNull(new FullTrackLoaderTask().loadInBackground(4242, Optional.absent()));
	}

	@Test
	public void aReportSavedOnAPointShowsInTheFeedBeforeItsUpload() throws Exception {
		syncSeededTrail();
		// Signs in first; the feed later shows the saved report under the name Ridge Runner.
		signInAsSeededUser(Robolectric.buildActivity(Activity.class).get());

		// a new report, as the point page's comment card saves it: a proxy id and the text
		Resourcesable point = new FullPointLoaderTask().loadInBackground(3004, Optional.absent()).getTarget();
		// The proxy id from ProxyIDWrapper is the resource's id before upload. The feed row is
		// matched on it below.
		long id = ProxyIDWrapper.getInstance().getNewProxyID();
		byte[] text = "Still flowing, a little silty.".getBytes();
		// The Data carries the text, its MD5 and its byte length together, all computed from the
		// same bytes.
		point.addToResources(new Resource().setId(id).setVersion(1).setOwner_id(501).setMime("taldatra/comment")
				.setFull(new Data().setBody(text).setBodyHash(Utils.computeMD5(text)).setSize(text.length)));
		SaveResourcesableTask save = new SaveResourcesableTask(new SaveResourcesableTaskInput(point, id));
		// Runs on the USERINPUT_DB_WRITER thread group. The test polls its status for up to 10 s
		// instead of blocking on it.
		save.executeOnThreadGroup(ThreadGroup.USERINPUT_DB_WRITER);
		waitUntil("the report saved", () -> save.getStatus() == SaveResourcesableTask.Status.FINISHED, 10000);

		boolean shown = false;
		try (Cursor feed = feedLoader().loadInBackground()) {
			while (feed.moveToNext()) {
				// |= keeps shown true once any row matches. The id, the type and the author's name
				// must all match in the same row.
				shown |= feed.getLong(feed.getColumnIndexOrThrow("resource_id")) == id
						&& feed.getInt(feed.getColumnIndexOrThrow("eventtype")) == EventType.POINTREPORT.convert()
						&& "Ridge Runner".equals(feed.getString(feed.getColumnIndexOrThrow("displayname")));
			}
		}
		assertTrue("the feed shows the user's report on Cedar Spring", shown);
	}

	@Test
	public void filtersInPreferencesHideWhatTheyShould() throws Exception {
		syncSeededTrail();
		Robolectric.buildActivity(MainActivity.class).setup();

		// a custom filter for springs, users switched off
		CustomAttributeFilters filters = new CustomAttributeFilters();
		List<Integer> springs = new ArrayList<>();
		// Puts every attribute in the set the two keys select, by positive hash code, into one
		// custom filter that is enabled.
		for (Pair<Attribute, Boolean> a : Attributes.getInstance().getAttributeSet("w", "p:1")) {
			springs.add(a.first.getHashCodePositive());
		}
		filters.add(new Pair<>(new CustomAttributeFilter(springs), true));
		// The filter list and the users switch are committed before loadMarkers, so its restarted
		// load sees them.
		SP.getDef().edit().putCustomAttributeFilters(filters).putBoolean("FILTER_USERS_ON_OFF", false).commit();

		// map markers: towns stay, of the points only the spring shows, the sharing user is hidden
		Map<Long, Boolean> shown = loadMarkers();
		// 16 markers are added in all, hidden ones included with visible false. An id missing from
		// the map would make the Boolean unboxing below throw.
		assertEquals(16, shown.size());
		assertTrue(shown.get(1000L) && shown.get(1500L) && shown.get(3004L));
		// 3003 and 3006 fail the custom filter, and user 502's marker is hidden by the users
		// switch.
		assertFalse(shown.get(3003L) || shown.get(3006L) || shown.get(502L));
		SP.getDef().edit().putBoolean("FILTER_POINTS_ON_OFF", false).commit();
		shown = loadMarkers();
		// Switching points off hides even the spring that passed the custom filter, while towns
		// such as 2000 stay visible.
		assertFalse(shown.get(3004L));
		assertTrue(shown.get(2000L));
		// a point with no tags: no attribute's icon, and not among its town's points
		assertEquals(R.drawable.poi_point_of_interest_small, Attributes.getInstance().getSingleIconResourceSmall("", ""));
		// With empty tags the point is kept out of its town's points.
		assertTrue(Attributes.getInstance().isTownDoNotShow("", ""));

		// trail list: of the points only the spring is left
		List<Long> points = new ArrayList<>();
		for (Tree.DataHolder row : expandedTreeRows()) {
			if (row.getType() == TreeCardTypeEnum.POINTS) {
				points.add(row.getId());
			}
		}
		assertEquals(Collections.singletonList(3004L), points);

		// feed: crumbs and new points switched off
		SP.getDef().edit().putBoolean("FEED_FILTER_CRUMB", false).putBoolean("FEED_FILTER_NEWPOINT_NEWTOWN", false).commit();
		// Only crumb, new-point and new-town rows must be gone. Reports and photos keep the count
		// above zero.
		try (Cursor feed = feedLoader().loadInBackground()) {
			while (feed.moveToNext()) {
				int type = feed.getInt(feed.getColumnIndexOrThrow("eventtype"));
				assertTrue(type != EventType.USERCRUMB.convert() && type != EventType.POINTNEW.convert() && type != EventType.TOWNNEW.convert());
			}
			assertTrue(feed.getCount() > 0);
		}
	}

	/** The feed screen's loader, as FeedFragment makes it. */
	private static FeedLoader feedLoader() {
		// Built by the fragment itself, so the query and columns are the ones the feed screen
		// uses.
		return (FeedLoader) new FeedFragment().onCreateLoader(0, null);
	}

	/** The trail list's rows with every card opened, as the user opens them one by one. */
	private static List<Tree.DataHolder> expandedTreeRows() {
		Map<Long, Boolean> open = new HashMap<>();
		// Starts from an empty COLLAPSE_MAP. Each pass below adds the ids it saw, marked false,
		// and refilters, so cards open one level per pass.
		SP.getDef().edit().putLongBooleanMap("COLLAPSE_MAP", open).commit();
		CursorWTree loaded = (CursorWTree) new TreeLoader(SortEnum.BY_MILEAGE).loadInBackground();
		Cursor rows = loaded;
		List<Tree.DataHolder> ret = new ArrayList<>();
		while (true) {
			ret.clear();
			// The first load is a CursorWTree wrapping the MatrixCursor, while later filtered
			// cursors may be the MatrixCursor itself, hence the check.
			MatrixCursor m = (MatrixCursor) (rows instanceof CursorWTree ? ((CursorWTree) rows).getWrappedCursor() : rows);
			// Rewinds so every row is read from the start, even if the cursor was moved before.
			m.moveToPosition(-1);
			while (m.moveToNext()) {
				// Column 0 of each row holds the TreeNode whose value is the row's DataHolder.
				ret.add((Tree.DataHolder) ((TreeNode) m.get(0)).getValue());
			}
			int opened = open.size();
			for (Tree.DataHolder row : ret) {
				open.put(row.getId(), false);
			}
			// A pass that shows only ids already in the map opened nothing new, so the list is
			// complete. The map only grows, so the loop ends.
			if (open.size() == opened) {
				return ret;
			}
			SP.getDef().edit().putLongBooleanMap("COLLAPSE_MAP", open).commit();
			// Refilters the same loaded tree with the updated map instead of querying the database
			// again.
			rows = loaded.getTree().getFilteredCursor().getCursor();
		}
	}

	/** Loads the markers for a new map view through the app's marker container: id to visible. */
	private static Map<Long, Boolean> loadMarkers() throws Exception {
		final Map<Long, Boolean> shown = new ConcurrentHashMap<>();
		// A one-element array lets the anonymous client set the flag. The map is concurrent
		// because the client's callbacks may run on a thread other than the test's.
		final boolean[] done = {false};
		MarkerLoaderClient client = new MarkerLoaderClient() {
			public void removeMarker(long id) { }
			public void addMarker(MarkerOptions markerOptions) { }
			public void updateMarkerId(long currentId, long newId) { }
			public void bulkAddRemoveUpdateMarker(List<MarkerOptions> add, List<InternalMarker> internal,
					Collection<Long> remove, Collection<MarkerOptions> update, boolean interruptIfClustering) {
				for (MarkerOptions mo : add) {
					// Records only added markers, each with its visibility, so hidden markers
					// appear with false.
					shown.put(mo.getOptionalId(), mo.isVisible());
				}
				done[0] = true;
			}
			// A load that clears everything also counts as finished, so the wait ends in that case
			// too.
			public void bulkRemoveAll() { done[0] = true; }
			public void updateTownMarkerTitle(long id, String title) { }
			public void updateMarkerTitleSnippet(long id, String title, String snippet) { }
			public InternalMarker getMarker(long id) { return null; }
			// Reports no markers of its own, as a new map view would.
			public Set<Long> currentMarkers() { return Collections.emptySet(); }
			public boolean isAdded() { return true; }
		};
		// Waits until the map's own client holds markers, so its first load is over before the
		// restart.
		waitUntil("the map's own markers", () -> !MainActivity.sMarkerContainer.getMarkerLoaderClients().isEmpty()
				&& !MainActivity.sMarkerContainer.getMarkerLoaderClients().iterator().next().currentMarkers().isEmpty(), 30000);
		MainActivity.sMarkerContainer.addMarkerLoaderClient(client);
		// Restarts the load so that this client, now registered, receives it from the beginning.
		MainActivity.sMarkerContainer.abandonAndRestart();
		waitUntil("markers", () -> done[0], 30000);
		// Unregisters the client afterwards, so later loads do not write into this map.
		MainActivity.sMarkerContainer.removeMarkerLoaderClient(client);
		return shown;
	}
}
