/*
 * Drives the offline maps screen end to end under Robolectric. The seeded trail is synced,
 * MainActivity opens the screen through an EventShowFragment post, and the test taps cards and
 * popup items the way a user would. Each tap leaves a startService request that Robolectric only
 * records, so runDownloadService replays those intents on DownloadService before anything is
 * checked. Results are read from two places, the downloads table through the content resolver and
 * the tile database file directly, with waitUntil because the work finishes on other threads. The
 * south map is downloaded before the north one because the tile counts rely on their overlap.
 */
package com.taldatra.app.services.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.taldatra.app.AppTest;
import com.taldatra.app.R;
import com.taldatra.app.StubServers;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.offlinemaps.ExpandableOfflineTilesAdapter;
import com.taldatra.app.adapters.offlinemaps.MapChildViewHolder;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.fragments.OfflineTilesFragment;
import com.taldatra.app.services.download.services.DownloadService;
import com.taldatra.app.util.Events.EventShowFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

/** Offline maps of the trail downloaded into the tiles database, cancel all, and a region deleted. */
public class OfflineMapsTest extends AppTest {

	/**
	 * Map ids as the downloads table's map_id column holds them; download() looks rows up by
	 * these.
	 */
	private static final long SOUTH = 7501;
	private static final long NORTH = 7502;
	/**
	 * Card titles, which child() matches exactly against each card's text1.
	 */
	private static final String SOUTH_MAP = "South: Pine Hollow to Obsidian Flat";
	private static final String NORTH_MAP = "North: Obsidian Flat to Granite Gap";

	@Test
	public void tileListDownloadFillsTheTilesDatabaseCancelAllKeepsFinishedMapsAndDeleteRemovesTheRegion() throws Exception {
		syncSeededTrail();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EventBus.getDefault().post(new EventShowFragment(EventShowFragment.Type.REGULAR, 5,
				Optional.<Long>absent(), Optional.<Long>absent(), null, Optional.<Integer>absent()));
		idleFor(300);
		final OfflineTilesFragment screen = (OfflineTilesFragment) activity.getActiveFragment();
		// The adapter is set only once the regions load, and two parents are expected; child()
		// expands those parents, so it needs this wait first.
		waitUntil("the regions", () -> screen.getRecyclerView().getAdapter() != null
				&& ((ExpandableOfflineTilesAdapter) screen.getRecyclerView().getAdapter()).getParentList().size() == 2, 10000);

		// unpaid: the free, speed-limited tier
		TextView note = child(screen, SOUTH_MAP).getTextViewSpaceUsed();
		// With nothing paid for, the card's space-used line names the free tier, and the download
		// row afterwards carries is_purchased 0.
		assertTrue(note.getText().toString().contains("free but speed-limited"));
		tap(screen, SOUTH_MAP, R.id.action_download);
		// Status 200 on the row with downloadordelete 0 marks the download finished.
		waitUntil("the south download", () -> download(SOUTH, 0, "status") == 200, 30000);
		assertEquals(0, download(SOUTH, 0, "is_purchased"));
		// Three tiles with data make up the south region.
		waitUntil("the south tiles", () -> tiles() == 3, 10000);

		// the north region shares two of its four tiles with the south one
		tap(screen, NORTH_MAP, R.id.action_download);
		waitUntil("the north download", () -> download(NORTH, 0, "status") == 200, 30000);
		// Worked: 3 south tiles plus the north's 4, less the 2 they share, gives 5 distinct tiles.
		waitUntil("the north tiles", () -> tiles() == 5, 10000);

		// the toolbar's "Cancel all downloads" leaves both finished maps as they are
		waitUntil("both maps shown downloaded", () -> status(screen, SOUTH_MAP).startsWith("Downloaded")
				&& status(screen, NORTH_MAP).startsWith("Downloaded"), 10000);
		((Toolbar) screen.getView().findViewById(R.id.toolbar_legacy)).getMenu()
				.performIdentifierAction(R.id.action_cancel_all_downloads, 0);
		// Cancel all also goes through startService, so the recorded intents are run before both
		// finished rows are checked to still read 200.
		runDownloadService();
		assertEquals(200, download(SOUTH, 0, "status"));
		assertEquals(200, download(NORTH, 0, "status"));

		// deleting the south region keeps what the north one needs
		tap(screen, SOUTH_MAP, R.id.action_delete);
		// A delete gets its own downloads row with downloadordelete 1, and status 200 there marks
		// the delete finished.
		waitUntil("the south delete", () -> download(SOUTH, 1, "status") == 200, 30000);
		// Worked: of the 5 tiles only the south's one unshared tile goes, leaving the north's 4;
		// the 2 shared tiles stay.
		assertEquals(4, tiles());
	}

	/** Opens the region of the map and returns the map's card. */
	private static MapChildViewHolder child(OfflineTilesFragment screen, String name) throws Exception {
		RecyclerView list = screen.getRecyclerView();
		ExpandableOfflineTilesAdapter adapter = (ExpandableOfflineTilesAdapter) list.getAdapter();
		// Every region is expanded first so that the map cards exist as adapter items at all.
		for (int p = 0; p < adapter.getParentList().size(); p++) {
			adapter.expandParent(p);
		}
		idleFor(300);
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Scrolling to each position makes the RecyclerView bind a holder there, since
			// findViewHolderForAdapterPosition returns null for positions with no laid-out holder;
			// parent rows fail the instanceof check and are passed over.
			list.scrollToPosition(i);
			idleFor(50);
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			if (holder instanceof MapChildViewHolder
					&& name.equals(((TextView) holder.itemView.findViewById(R.id.text1)).getText().toString())) {
				return (MapChildViewHolder) holder;
			}
		}
		// Reached when no child card carries the title, which includes the case where the regions
		// have not loaded.
		throw new AssertionError("no map " + name);
	}

	/** The status line of the map's card. */
	private static String status(OfflineTilesFragment screen, String name) throws Exception {
		return ((TextView) child(screen, name).itemView.findViewById(R.id.text2)).getText().toString();
	}

	/** A tap on the map's card and on the popup's item, as the offline maps screen offers them. */
	private static void tap(OfflineTilesFragment screen, String name, int item) throws Exception {
		// The card click opens a PopupMenu that is never really shown, so the latest one is taken
		// from Robolectric's shadow and its listener is called directly with the chosen item.
		child(screen, name).getCardView().performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		popup.dismiss();
		runDownloadService();
	}

	/** Robolectric records startService: the download service runs as the system would run it. */
	private static void runDownloadService() {
		Intent intent;
		// Drains the queue of recorded starts. Intents for other services are dropped, and each
		// DownloadService intent runs on a fresh service instance through create and then
		// startCommand.
		while ((intent = shadowOf(MyApplication.getInstance()).getNextStartedService()) != null) {
			if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** A column of the map's row in the downloads table, -1 for no row. */
	private static int download(long mapId, int downloadOrDelete, String column) {
		try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Downloads.CONTENT_URI,
				new String[]{column}, "map_id=" + mapId + " AND downloadordelete=" + downloadOrDelete, null, null)) {
			// Only the first matching row is read.
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	/** The 512 pixel tiles in the maps' tile database. */
	private static int tiles() {
		// Opens the tiles database read-only at a fixed path under the mount root; rows whose
		// tile_data is empty are not counted.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Mounts.getRoot() + "/maps/granite_topo", null,
				SQLiteDatabase.OPEN_READONLY);
			 Cursor c = db.rawQuery("SELECT COUNT(*) FROM tiles WHERE length(tile_data) > 0", null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}
}
