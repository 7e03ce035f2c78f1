/*
 * Reads the selected trail from preferences, then queries the master database with raw SQL: first
 * for the pages ordered by mileage, then for the tracks, the towns and all trails. Items with a
 * mileage are first built with both scroll flags and then rebuilt, so that only the inner stops
 * can step both ways. The loader caches its last result and redelivers it on start. It reloads
 * only when nothing is cached or a content change was flagged.
 */
package com.taldatra.app.loaders;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Optional;
import com.taldatra.app.autocomplete.Item;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.hampclientwrappers.SelectorWrapper;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.Selector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the DetailObjectOrder of the selected trail. The pager pages are first the empty pages
 * (id 0) on which a new point, town or track is added, as the map fragment starts the pager with,
 * then the trail's points and towns in trail order (by main mileage), between which the user can step, then the points and towns
 * without a mileage and the tracks, each on its own, and last the object the detail settings name
 * if the trail does not hold it. Mileage markers get no page.
 */
public class DetailObjectOrderLoader extends ThreadPoolAsyncTaskLoader<DetailObjectOrder> {

	/**
	 * Points count only at their newest version, because SQLite fills the bare version and deleted
	 * columns from the row that holds the maximum. They must also be in the trail's selector_map
	 * at that version, and their mileage is the first non-extra-track mileage for the trail. Towns
	 * take their main mileage. Rows without a mileage sort last, the rest by mileage and then by
	 * id.
	 */
	private static final String ORDER_SQL = "SELECT id, type, mileagee5 FROM ("
			+ "SELECT p.id id, 0 type, (SELECT mileagee5 FROM mileages m WHERE m.target_id=p.id AND m.target_version=p.version "
			+ "AND m.selector_id=sm.selector_id AND m.isextratrack=0 LIMIT 1) mileagee5 "
			+ "FROM (SELECT id, MAX(version) version, deleted FROM points GROUP BY id) p "
			+ "JOIN selector_map sm ON (sm.target_id=p.id AND sm.target_version=p.version AND sm.selector_id=?) "
			+ "WHERE p.deleted=0 AND NOT EXISTS (SELECT 1 FROM tags WHERE target_id=p.id AND target_version=p.version "
			+ "AND k LIKE '%mileage_marker%') "
			+ "UNION ALL SELECT id, 1 type, mainmileagee5 mileagee5 FROM towns_and_children WHERE selector_id=?) "
			+ "ORDER BY mileagee5 IS NULL, mileagee5, id";

	private static final String TRACKS_SQL = "SELECT t.id id, t.name name, t.description description "
			+ "FROM (SELECT id, MAX(version) version, name, description, deleted FROM tracks GROUP BY id) t "
			+ "JOIN selector_map sm ON (sm.target_id=t.id AND sm.target_version=t.version AND sm.selector_id=?) "
			+ "WHERE t.deleted=0 ORDER BY t.id";

	private static final String TOWNS_SQL = "SELECT id, name, description FROM towns_and_children WHERE selector_id=? ORDER BY id";

	private static final String TRAILS_SQL = "SELECT s.id id FROM (SELECT id, MAX(version) version, deleted FROM selectors GROUP BY id) s "
			+ "WHERE s.deleted=0 AND EXISTS (SELECT 1 FROM tags WHERE target_id=s.id AND target_version=s.version "
			+ "AND k='type' AND v='trail') ORDER BY s.id";

	private DetailObjectOrder mDetailObjectOrder;

	public DetailObjectOrderLoader(Context context) {
		super(context);
	}

	@Override
	public DetailObjectOrder loadInBackground() {
		final SQLiteDatabase db;
		try (ContentProviderClient client = getContext().getContentResolver()
				.acquireContentProviderClient(Constants.AUTHORITY_MASTER)) {
			// The provider runs in this process, so its database is used directly for the raw
			// queries below.
			db = ((MasterProvider) client.getLocalContentProvider()).getDatabase();
		}
		final String selectorId = String.valueOf(SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID));

		List<DetailObjectOrderItem> alongTrail = new ArrayList<>();
		List<DetailObjectOrderItem> orderList = new ArrayList<>();
		// The same trail id fills both placeholders, one for points and one for towns.
		try (Cursor c = db.rawQuery(ORDER_SQL, new String[] {selectorId, selectorId})) {
			while (c.moveToNext()) {
				DetailTypeEnum type = c.getInt(1) == 0 ? DetailTypeEnum.POINT : DetailTypeEnum.TOWN;
				if (c.isNull(2)) {
					orderList.add(new DetailObjectOrderItem(c.getLong(0), type, false, false));
				} else {
					alongTrail.add(new DetailObjectOrderItem(c.getLong(0), type, true, true));
				}
			}
		}
		// Example: three stops become (no left, right), (left, right) and (left, no right); a
		// single stop can step neither way.
		for (int i = 0; i < alongTrail.size(); i++) {
			DetailObjectOrderItem item = alongTrail.get(i);
			// the first and the last stop have no neighbour on that side
			alongTrail.set(i, new DetailObjectOrderItem(item.getId(), item.getDetailType(), i > 0, i < alongTrail.size() - 1));
		}
		// Each insert goes at index 0, in reverse order, so the add-pages end up as point, town,
		// track, followed by the trail stops and then the objects without a mileage.
		orderList.addAll(0, alongTrail);
		orderList.add(0, new DetailObjectOrderItem(0L, DetailTypeEnum.TRACK, false, false));
		orderList.add(0, new DetailObjectOrderItem(0L, DetailTypeEnum.TOWN, false, false));
		orderList.add(0, new DetailObjectOrderItem(0L, DetailTypeEnum.POINT, false, false));

		Map<Long, Item> allTracks = new LinkedHashMap<>();
		try (Cursor c = db.rawQuery(TRACKS_SQL, new String[] {selectorId})) {
			while (c.moveToNext()) {
				allTracks.put(c.getLong(0), new Item(c.getLong(0), c.getString(1), c.getString(2), null,
						FilterableOfferTypeEnum.TRACKS));
				// Every track also gets a page of its own, after the points and towns.
				orderList.add(new DetailObjectOrderItem(c.getLong(0), DetailTypeEnum.TRACK, false, false));
			}
		}
		Map<Long, Item> allTowns = new LinkedHashMap<>();
		try (Cursor c = db.rawQuery(TOWNS_SQL, new String[] {selectorId})) {
			while (c.moveToNext()) {
				allTowns.put(c.getLong(0), new Item(c.getLong(0), c.getString(1), c.getString(2), null,
						FilterableOfferTypeEnum.TOWNS));
			}
		}

		// the object on show may be of another trail, or not yet on any
		final long activeId = SP.getDef().getLong("DETAIL_ID", 0L);
		final DetailTypeEnum activeType = DetailTypeEnum.findByValue(SP.getDef().getInt("DETAIL_TYPE", DetailTypeEnum.POINT.convert()));
		boolean hasActive = false;
		for (DetailObjectOrderItem item : orderList) {
			if (item.getId() == activeId && item.getDetailType() == activeType) {
				hasActive = true;
				break;
			}
		}
		// A stored type that findByValue cannot map gives null and is skipped, as is an id of 0,
		// which names an add-page.
		if (!hasActive && activeId != 0 && activeType != null) {
			orderList.add(new DetailObjectOrderItem(activeId, activeType, false, false));
		}

		SelectorWrapper selectorWrapper = new SelectorWrapper();
		List<Selector> allSelectors = new ArrayList<>();
		try (Cursor c = db.rawQuery(TRAILS_SQL, null)) {
			while (c.moveToNext()) {
				// Trails that the wrapper cannot read come back null and are left out.
				Selector s = selectorWrapper.read(c.getLong(0), Optional.<Long>absent(), false, false);
				if (s != null) {
					allSelectors.add(s);
				}
			}
		}
		// The selected trail is read on its own, so it is present even when it is not among the
		// tagged trails; like any wrapper read, it may be null.
		Selector selector = selectorWrapper.read(Long.parseLong(selectorId), Optional.<Long>absent(), false, false);

		return new DetailObjectOrder(orderList, allTracks, allTowns, allSelectors, selector);
	}

	@Override
	public void deliverResult(DetailObjectOrder data) {
		// A result that arrives after reset is dropped; it holds nothing that needs releasing.
		if (isReset()) {
			return;
		}
		mDetailObjectOrder = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mDetailObjectOrder != null) {
			deliverResult(mDetailObjectOrder);
		}
		// A cached result is shown at once and, if the content changed, replaced by a fresh load.
		if (takeContentChanged() || mDetailObjectOrder == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		mDetailObjectOrder = null;
	}
}
