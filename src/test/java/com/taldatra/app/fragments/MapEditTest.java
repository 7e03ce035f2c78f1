package com.taldatra.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.content.ContentProviderClient;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapContents;
import com.google.common.base.Optional;
import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.activity.FragmentSwitchingActivity;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.app.autocomplete.AttributeTokenView;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.loaders.FullPointDetail;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Coordinates;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.Events.EventDetailReload;
import com.taldatra.app.util.Events.EventDetailUserReloadUser;
import com.taldatra.app.util.Events.EventShowFragment;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.PreSetTag;
import com.taldatra.app.widgets.BetterSpinner;
import com.taldatra.app.widgets.map.MyMapViewWithLoading;
import com.taldatra.hamp.type.Tag;
import com.taldatra.hamp.type.VoteType;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Adding points and towns from the map toolbar, and editing (SavePointTask), undoing, picking
 * versions of and deleting a point from its bottom sheet page. Adding a track from a GPX file.
 * Confirming and adding field reports on a point's page, flagging a photo and thanking for a feed
 * entry.
 */
public class MapEditTest extends AppTest {

	private MainActivity mActivity;
	private GoogleMapFragment mMap;
	private MyMapViewWithLoading mMapView;

	/** Starts the map and signs in as the seeded user 501, as account creation does. */
	private void startSignedIn() throws Exception {
		syncSeededTrail();
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		mMap = (GoogleMapFragment) mActivity.getFragmentManager().findFragmentByTag("0");
		mMapView = (MyMapViewWithLoading) mMap.getView().findViewById(R.id.map);
		signInAsSeededUser(mActivity);
		waitUntil("the markers", () -> mMapView.getAddedMarkers().containsKey(3004L), 20000);
	}

	/** Runs what is due, including the delayed and animated steps. */
	private static void settle() throws Exception {
		idleFor(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		idleFor(100);
	}

	private MyBottomSheetPageBase page() {
		return (MyBottomSheetPageBase) mMap.getApi().getSelectedPage();
	}

	private TextView pageText(int id) {
		return (TextView) page().getView().findViewById(id);
	}

	private boolean menu(int toolbar, int item) {
		return ((Toolbar) mMap.getView().findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
	}

	/** Picks one of the two buttons of the add dialog that the map toolbar item opened. */
	private void pickInAddDialog(int button) throws Exception {
		settle();
		DialogFragment dialog = (DialogFragment) mActivity.getFragmentManager().findFragmentByTag("dialog_gps_or_center");
		dialog.getDialog().findViewById(button).performClick();
		settle();
		assertEquals(0L, (long) mMap.getApi().getSelectedId().get());
		assertEquals(3, mMap.getApi().getBottomSheetState());
	}

	/** Adds a row to the page's presets with its button, and picks the key's category in the row. */
	private View addPresetRow(String key) throws Exception {
		ViewGroup presets = (ViewGroup) page().getView().findViewById(R.id.presetView);
		presets.findViewById(R.id.btnAddNewItem).performClick();
		ViewGroup rows = (ViewGroup) presets.findViewById(R.id.presetLL);
		View row = rows.getChildAt(rows.getChildCount() - 1);
		BetterSpinner category = (BetterSpinner) row.findViewById(R.id.spinnerCategory);
		for (int i = 0; i < category.getAdapter().getCount(); i++) {
			if (key.equals(((PreSetTag) category.getAdapter().getItem(i)).getKey())) {
				category.setSelection(i);
			}
		}
		settle();
		return row;
	}

	/** Opens the point's page the way a search suggestion does. */
	private void showPoint(long id) throws Exception {
		EventBus.getDefault().post(new EventDetailReload(DetailTypeEnum.POINT, EventDetailReload.Type.REGULAR,
				null, null, Optional.absent(), Optional.absent(), null, null, null, null, id, Optional.absent(),
				Optional.of(true), true, true));
		waitUntil("the page of " + id, () -> page() != null && page().displayedId() == id
				&& page().getBaseFullDetail() != null && page().getBaseFullDetail().getVersionsCursor() != null, 10000);
	}

	/** The rows the query finds, each as its columns joined by spaces. */
	private static List<String> rows(String sql, Object... args) {
		String[] params = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			params[i] = String.valueOf(args[i]);
		}
		List<String> rows = new ArrayList<>();
		try (ContentProviderClient client = MyApplication.getInstance().getContentResolver()
				.acquireContentProviderClient(Constants.AUTHORITY_MASTER);
				Cursor c = ((MasterProvider) client.getLocalContentProvider()).getDatabase().rawQuery(sql, params)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					row.append(i == 0 ? "" : " ").append(c.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	private static List<String> versions(long pointId) {
		return rows("SELECT version, name, dirty, deleted > 0 FROM points WHERE id = ? ORDER BY version", pointId);
	}

	@Test
	public void addingAPointAtTheMapCentreAndATownAtTheGpsPositionSavesBoth() throws Exception {
		startSignedIn();
		mMapView.getExtendedMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.95, -121.57), 12));
		settle();

		// a point where the map is centred
		menu(R.id.scrolltoolbar, R.id.action_add_point);
		pickInAddDialog(R.id.centerButton);
		pageText(R.id.poiTitle).setText("Bear Spring");
		pageText(R.id.poiDescription).setText("Seeps from the rocks below the trail.");
		((AttributeTokenView) page().getView().findViewById(R.id.typeIconsSearchView)).addObject(Attributes.getInstance()
				.getAlphaSortedAttributeSetForTags(Collections.singleton(new Tag().setK("w").setV("p:1"))).first());
		mActivity.onBackPressed();
		waitUntil("the new point", () -> !rows("SELECT id FROM points WHERE name = 'Bear Spring'").isEmpty(), 10000);
		// a new object gets a negative (proxy) id until it is uploaded
		assertEquals(Collections.singletonList("1 1 501 43950000 -121570000 1"),
				rows("SELECT id < 0, version, owner_id, late6, lone6, dirty FROM points WHERE name = 'Bear Spring'"));
		long id = Long.parseLong(rows("SELECT id FROM points WHERE name = 'Bear Spring'").get(0));
		settle();
		assertEquals("Bear Spring", mMapView.getAddedMarkers().get(id).getMarker().getTitle());
		assertEquals(id, (long) mMap.getApi().getSelectedId().get());

		// a town where the hiker was last located
		SP.getDef().edit().putInt("LAST_ME_LOCATION_LATE6", 43901000).putInt("LAST_ME_LOCATION_LONE6", -121580000).commit();
		mActivity.onOptionsItemSelected(((Toolbar) mMap.getView().findViewById(R.id.scrolltoolbar)).getMenu()
				.findItem(R.id.action_add_town));
		pickInAddDialog(R.id.gpsButton);
		assertEquals(DetailTypeEnum.TOWN, page().getPageType());
		assertEquals(Coordinates.convertLatLngToString(43901000, -121580000), pageText(R.id.editCoordinates).getText().toString());
		// with its size and map priority, which a town needs, back saves it
		pageText(R.id.poiTitle).setText("Cedar Camp");
		pageText(R.id.poiDescription).setText("Tent sites by the spring.");
		((TextView) addPresetRow("sizeMi").findViewById(R.id.et)).setText("0.2");
		((TextView) addPresetRow("mappriority").findViewById(R.id.et)).setText("1");
		mActivity.onBackPressed();
		waitUntil("the new town", () -> !rows("SELECT target_id FROM tags WHERE k = 'name' AND v = 'Cedar Camp'").isEmpty(), 10000);
	}

	@Test
	public void editingAPointSavesANewDirtyVersionThatUndoVersionsAndDeleteFollow() throws Exception {
		startSignedIn();
		showPoint(3004);
		assertEquals("Cedar Spring", pageText(R.id.poiTitle).getText().toString());

		// edit and save (back saves): a new dirty version, shown on the page and on the map
		assertTrue(menu(R.id.merged_toolbar, R.id.action_edit));
		settle();
		pageText(R.id.poiTitle).setText("Upper Cedar Spring");
		mActivity.onBackPressed();
		waitUntil("the new version", () -> versions(3004).size() == 2, 10000);
		assertEquals("[1 Cedar Spring 0 0, 2 Upper Cedar Spring 1 0]", versions(3004).toString());
		// its events: the map's marker and the page follow the new version
		waitUntil("the marker's new name", () -> "Upper Cedar Spring".equals(
				mMapView.getAddedMarkers().get(3004L).getMarker().getTitle()), 10000);
		waitUntil("the page's new version", () -> ((FullPointDetail) page().getBaseFullDetail()).getPoint().getVersion() == 2, 10000);

		// undo drops an edit and shows the saved version again
		assertTrue(menu(R.id.merged_toolbar, R.id.action_edit));
		settle();
		pageText(R.id.poiTitle).setText("Lower Cedar Spring");
		assertTrue(menu(R.id.merged_toolbar, R.id.action_undo));
		waitUntil("the undone page", () -> "Upper Cedar Spring".equals(pageText(R.id.poiTitle).getText().toString()), 10000);
		assertEquals(2, versions(3004).size());

		// the versions popup lists both, newest first; picking the first version shows it
		assertTrue(menu(R.id.merged_toolbar, R.id.action_versions));
		settle();
		ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		assertEquals(2, list.getAdapter().getCount());
		list.getAdapter().getView(1, null, list).performClick();
		waitUntil("the first version", () -> "Cedar Spring".equals(pageText(R.id.poiTitle).getText().toString()), 10000);
		assertEquals(Optional.of(1L), page().overriddenVersion());

		// delete marks the point deleted in a new dirty version and takes it off the map
		showPoint(3004);
		menu(R.id.merged_toolbar, R.id.action_delete_point);
		waitUntil("the deletion", () -> versions(3004).size() == 3, 10000);
		assertEquals("3 Upper Cedar Spring 1 1", versions(3004).get(2));
		settle();
		assertFalse(mMapView.getAddedMarkers().containsKey(3004L));
		assertEquals(6, mMap.getApi().getBottomSheetState());

		// a point with a link to its town keeps the link through an edit
		showPoint(3006);
		assertTrue(menu(R.id.merged_toolbar, R.id.action_edit));
		settle();
		pageText(R.id.poiTitle).setText("Obsidian Flat Tent Sites");
		mActivity.onBackPressed();
		waitUntil("the linked point's new version", () -> versions(3006).size() == 2, 10000);
		assertEquals(List.of("1500"), rows("SELECT v FROM tags WHERE target_id = 3006 AND target_version = 2 AND k = 'ta'"));
	}

	@Test
	public void pickingAPointsNewPlaceOnTheMapShowsTheCentreMarkerUntilTheCentreIsTaken() throws Exception {
		startSignedIn();
		View centre = mMap.getView().findViewById(R.id.center_marker);
		View add = mMap.getView().findViewById(R.id.add);
		assertEquals(View.GONE, centre.getVisibility());
		showPoint(3004);
		assertTrue(menu(R.id.merged_toolbar, R.id.action_edit));
		settle();
		pageText(R.id.poiTitle).requestFocus();
		page().getView().findViewById(R.id.iconPickOnMap).performClick();
		settle();
		assertEquals(View.VISIBLE, centre.getVisibility());
		assertEquals(View.GONE, add.getVisibility());

		mMapView.getExtendedMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.9, -121.6), 14));
		settle();
		mActivity.getWindow().getDecorView().findViewById(R.id.menu_select).performClick();
		settle();
		assertEquals(View.GONE, centre.getVisibility());
		assertEquals(View.VISIBLE, add.getVisibility());
		// the centre marker's middle, to the pixel
		LatLng picked = Coordinates.convertStringToLatLng(pageText(R.id.editCoordinates).getText().toString());
		assertEquals(43.9, picked.latitude, 1e-5);
		assertEquals(-121.6, picked.longitude, 1e-5);
	}

	@Test
	public void addingATrackImportsItsPathFromAPickedGpxFile() throws Exception {
		startSignedIn();
		File gpx = new File(MyApplication.getInstance().getCacheDir(), "spur.gpx");
		Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"test\"><trk><name>Spur</name><trkseg>"
				+ "<trkpt lat=\"43.9\" lon=\"-121.6\"><ele>1300</ele></trkpt><trkpt lat=\"43.91\" lon=\"-121.61\"><ele>1350</ele></trkpt>"
				+ "<trkpt lat=\"43.92\" lon=\"-121.6\"><ele>1400</ele></trkpt><trkpt lat=\"43.93\" lon=\"-121.59\"><ele>1420</ele></trkpt>"
				+ "<trkpt lat=\"43.94\" lon=\"-121.58\"><ele>1440</ele></trkpt></trkseg></trk></gpx>").getBytes("UTF-8"));

		mActivity.onOptionsItemSelected(((Toolbar) mMap.getView().findViewById(R.id.scrolltoolbar)).getMenu()
				.findItem(R.id.action_add_track));
		settle();
		assertEquals(DetailTypeEnum.TRACK, page().getPageType());
		assertEquals(0L, page().displayedId());
		pageText(R.id.poiTitle).setText("Obsidian Spur");
		pageText(R.id.poiDescription).setText("A side trail to the obsidian flow.");

		// a "GPX file" row, whose file picker returns the file
		View row = addPresetRow("filename");
		row.findViewById(R.id.tv).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		shadowOf(mActivity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
		assertEquals("spur.gpx", ((TextView) row.findViewById(R.id.tv)).getText().toString());

		// back saves: a new dirty track whose path holds the file's points
		mActivity.onBackPressed();
		waitUntil("the new track", () -> !rows("SELECT id FROM tracks WHERE name = 'Obsidian Spur'").isEmpty(), 10000);
		assertEquals(Collections.singletonList("1 5"), rows("SELECT t.dirty, COUNT(pp.pp_id) FROM tracks t "
				+ "JOIN paths_map pm ON pm.track_id = t.id AND pm.track_version = t.version "
				+ "JOIN path_points_map pp ON pp.path_id = pm.path_id AND pp.path_version = pm.path_version "
				+ "WHERE t.name = 'Obsidian Spur' GROUP BY t.id"));
		// the map draws it at once, from its path
		MapContents map = mapContents(mMapView.getExtendedMap().getReal());
		waitUntil("the new track's line", () -> map.polylines.size() == 3, 5000);
		assertTrue(map.polylines.stream().anyMatch(p -> p.getPoints().size() >= 2
				&& new LatLng(43.94, -121.58).equals(p.getPoints().get(p.getPoints().size() - 1))));
	}

	@Test
	public void confirmingAndAddingFieldReportsOnThePageWritesTheUsersDirtyRows() throws Exception {
		startSignedIn();
		// the report was also confirmed by a hiker whose name is not stored
		MasterProvider provider = (MasterProvider) MyApplication.getInstance().getContentResolver()
				.acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
		provider.getDatabase().execSQL("INSERT INTO votes (changeset_id, user_id, target_user_id, target_id, "
				+ "target_version, vote_type, value, tm) VALUES (8, ?, 502, 7001, 1, ?, 1, 1717300000000)",
				new Object[] {9999, VoteType.VOTE_ACCURATE.getValue()});
		showPoint(3004);
		RecyclerView reports = (RecyclerView) page().getView().findViewById(R.id.commentsRecyclerView);
		waitUntil("the report", () -> reports.getChildCount() == 1, 10000);

		// confirming another hiker's report is the signed-in user's accurate vote on it
		reports.getChildAt(0).findViewById(R.id.card_accurate).performClick();
		String accurateVote = "SELECT value, dirty FROM votes WHERE user_id = 501 AND target_id = 7001 AND vote_type = ?";
		waitUntil("the vote", () -> !rows(accurateVote, VoteType.VOTE_ACCURATE.getValue()).isEmpty(), 10000);
		assertEquals(Collections.singletonList("1 1"), rows(accurateVote, VoteType.VOTE_ACCURATE.getValue()));

		// the plus button opens a new report; the tick saves it as the user's comment on the point
		View fab = mMap.getView().findViewById(R.id.tickPlusFab);
		fab.performClick();
		settle();
		assertEquals(EditState.EDITING_REPORT, mMap.getEditState());
		// a report too long to keep is not saved, and the report stays open to be shortened
		char[] tooLong = new char[30001];
		Arrays.fill(tooLong, 'a');
		((TextView) reports.getChildAt(0).findViewById(R.id.card_edit_text)).setText(new String(tooLong));
		fab.performClick();
		settle();
		assertEquals(EditState.EDITING_REPORT, mMap.getEditState());
		assertTrue(rows("SELECT id FROM resources WHERE length(data) > 30000").isEmpty());
		((TextView) reports.getChildAt(0).findViewById(R.id.card_edit_text)).setText("Still flowing, a little silty.");
		fab.performClick();
		waitUntil("the new report", () -> !rows("SELECT id FROM resources WHERE data = CAST(? AS BLOB)",
				"Still flowing, a little silty.").isEmpty(), 10000);
		assertEquals(Collections.singletonList("501 1 3004"), rows("SELECT r.owner_id, r.dirty, m.target_id FROM resources r "
				+ "JOIN resource_map m ON m.resource_id = r.id AND m.resource_version = r.version "
				+ "WHERE r.data = CAST(? AS BLOB) ORDER BY m.target_version DESC LIMIT 1", "Still flowing, a little silty."));
	}

	@Test
	public void flaggingAHikersPhotoAndThankingForAFeedEntryWriteTheUsersVotes() throws Exception {
		startSignedIn();
		String vote = "SELECT target_id, value FROM votes WHERE user_id = 501 AND vote_type = ? AND dirty = 1";

		// the flag menu of another hiker's profile photo
		EventBus.getDefault().post(new EventDetailUserReloadUser(502, "Meadow Lark", Optional.absent(), Optional.absent()));
		settle();
		View flag = ((Fragment) mActivity.getActiveFragment()).getView().findViewById(R.id.flagButton);
		waitUntil("the flag menu", () -> {
			flag.performClick();
			return ShadowPopupMenu.getLatestPopupMenu() != null;
		}, 10000);
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_spam, 0);
		waitUntil("the flag", () -> !rows(vote, VoteType.VOTE_SPAM.getValue()).isEmpty(), 10000);
		assertEquals(Collections.singletonList("7202 1"), rows(vote, VoteType.VOTE_SPAM.getValue()));

		// the thanks of a feed entry's menu
		EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR, FragmentSwitchingActivity.CASE_FEED,
				Optional.absent(), Optional.absent(), null, Optional.absent()));
		settle();
		RecyclerView feed = findRecycler(((Fragment) mActivity.getActiveFragment()).getView());
		waitUntil("the feed", () -> feed.getChildCount() > 0, 10000);
		feed.getChildAt(0).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_thank, 0);
		waitUntil("the thanks", () -> !rows(vote, VoteType.VOTE_HELPFUL.getValue()).isEmpty(), 10000);
	}

	private static RecyclerView findRecycler(View v) {
		for (View c : allViews(v)) {
			if (c instanceof RecyclerView) {
				return (RecyclerView) c;
			}
		}
		return null;
	}
}
