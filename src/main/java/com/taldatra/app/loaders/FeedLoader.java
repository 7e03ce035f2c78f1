/*
 * Builds the feed list for a screen by turning stored preferences (page limit and offset, selected
 * selector id, sort type, search text and event-type toggles) into raw SQL, then running two
 * queries through the base loader. A count query gives the number of grouped feed entries, and a
 * load query returns one page of them with names, coordinates, tag lists and mileage joined in.
 * Subclasses decide per row, through keepRow, which rows stay visible, and cursorChanged sees each
 * non-empty result first. The result is wrapped with the kept positions and the total count. A
 * content observer registered at construction restarts the load whenever the feed notification URI
 * changes, until the loader is reset.
 */
package com.taldatra.app.loaders;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.filtering.FilteredCursorWrapperWCount;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.EventType;
import com.taldatra.app.util.Enums.SortEnum;
import com.taldatra.app.util.SP;

import java.util.ArrayList;
import java.util.List;

import static android.text.TextUtils.join;
import static com.taldatra.app.util.Constants.FEED_SORT_TYPE_DEFAULT;
import static com.taldatra.app.util.Constants.RECORD_SEPARATOR_STRING;

/**
 * Abstract loader: subclasses supply only the row filter and the cursor hook, while this class
 * owns query building, the count-then-load sequence and change observation.
 */
abstract public class FeedLoader extends CursorLoaderNoObserver {
	/**
	 * One observer instance per loader, created with the loader so the same object can be
	 * registered in the constructor and unregistered in onReset.
	 */
	private final FeedContentObserver mObserver = new FeedContentObserver();

	/**
	 * Forwards feed change notifications to the loader's onContentChanged.
	 */
	private final class FeedContentObserver extends ContentObserver {
		FeedContentObserver() {
			// The no-argument Handler binds to the Looper of the constructing thread, so the
			// loader must be created on a thread that has one, and onChange runs on that thread.
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Returning false tells the platform this observer does not want notifications marked
			// as self changes.
			return false;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Only an exact match on the feed URI counts; a null URI or any other URI delivered
			// here is ignored.
			if (uri != null && uri.equals(MasterContract.FEED_NOTIFICATION_URI)) {
				Log.e("e", "Feed content observer onChange uri="+uri);
				// Loader.onContentChanged forces a new load when the loader is started, and
				// otherwise marks the content as changed so the next start reloads.
				onContentChanged();
			}
		}
	}

	/**
	 * Uses the application object as context, so the loader does not hold an activity.
	 */
	public FeedLoader() {
		super(MyApplication.getInstance());
		final ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
		// Observation starts in the constructor and is registered with notifyForDescendants false,
		// so only an exact match on the feed URI is delivered. The observer is unregistered when
		// the loader is reset.
		contentResolver.registerContentObserver(MasterContract.FEED_NOTIFICATION_URI, false, mObserver);
	}

	@Override
	protected void onReset() {
		// The base reset runs first, then observation stops, so a reset loader no longer reacts to
		// feed changes.
		super.onReset();
		MyApplication.getInstance().getContentResolver().unregisterContentObserver(mObserver);
	}
    
    /**
     * Called once per row of the loaded page with the cursor positioned on that row; returning
     * true keeps the row's position in the filter map.
     */
    abstract protected boolean keepRow(Cursor cursor);
    /**
     * Called once with the raw page cursor before any keepRow call, and only when that cursor is
     * non-null and non-empty.
     */
    abstract protected void cursorChanged(Cursor cursor);
    
    @Override
	public Cursor loadInBackground() {
    	// Runs on a background thread; every input is read fresh from the default preferences on
    	// each load, so changing a preference and restarting the loader changes the next page.
    	int limit = SP.getDef().getInt("FEED_LOADER_LIMIT", Constants.DEFAULT_LOADER_LIMIT);
		int offset = SP.getDef().getInt("FEED_LOADER_OFFSET", Constants.DEFAULT_LOADER_OFFSET);
		long selector_id = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);
		SortEnum sortOrderEnum = SortEnum.findByValue(SP.getDef().getInt("FEED_SORT_TYPE", FEED_SORT_TYPE_DEFAULT));
		// This default sort clause is used by the BY_TIME and search queries; the hiker-name and
		// record-name branches replace it with their own.
		String sortOrder = MasterContract.Feed.sort(sortOrderEnum);
		// A null or empty value selects the unfiltered branch below; any other text switches to
		// the search queries.
		String feedSearchQuery = SP.getDef().getString("FEED_SEARCH_QUERY", null);
		// Each toggle defaults to true, so with no stored preferences all 18 type codes are
		// accepted: three user types, then three groups of three, then a group of six.
		List<Integer> acceptedEventTypeList = new ArrayList<>(10);
		if (SP.getDef().getBoolean("FEED_FILTER_NEWUSER", true)) acceptedEventTypeList.add(EventType.USERNEW.convert());
		if (SP.getDef().getBoolean("FEED_FILTER_UPDATEUSER", true)) acceptedEventTypeList.add(EventType.USERUPDATE.convert());
		if (SP.getDef().getBoolean("FEED_FILTER_CRUMB", true)) acceptedEventTypeList.add(EventType.USERCRUMB.convert());
		// One toggle controls a whole family, so the point, town and track variants of an event
		// are always accepted or rejected together.
		if (SP.getDef().getBoolean("FEED_FILTER_NEWPOINT_NEWTOWN", true)) {
			acceptedEventTypeList.add(EventType.POINTNEW.convert());
			acceptedEventTypeList.add(EventType.TOWNNEW.convert());
			acceptedEventTypeList.add(EventType.TRACKNEW.convert());
		}
		if (SP.getDef().getBoolean("FEED_FILTER_UPDATEPOINT_UPDATETOWN", true)) {
			acceptedEventTypeList.add(EventType.POINTUPDATE.convert());
			acceptedEventTypeList.add(EventType.TOWNUPDATE.convert());
			acceptedEventTypeList.add(EventType.TRACKUPDATE.convert());
		}
		if (SP.getDef().getBoolean("FEED_FILTER_PHOTOPOINT_PHOTOTOWN", true)) {
			acceptedEventTypeList.add(EventType.POINTPHOTO.convert());
			acceptedEventTypeList.add(EventType.TOWNPHOTO.convert());
			acceptedEventTypeList.add(EventType.TRACKPHOTO.convert());
		}
		// The comment toggle also admits the three confirm event types, giving six codes for this
		// one switch.
		if (SP.getDef().getBoolean("FEED_FILTER_COMMENTPOINT_COMMENTTOWN", true)) {
			acceptedEventTypeList.add(EventType.POINTREPORT.convert());
			acceptedEventTypeList.add(EventType.TOWNREPORT.convert());
			acceptedEventTypeList.add(EventType.TRACKREPORT.convert());
			acceptedEventTypeList.add(EventType.USERPOINTCONFIRM.convert());
			acceptedEventTypeList.add(EventType.USERTOWNCONFIRM.convert());
			acceptedEventTypeList.add(EventType.USERTRACKCONFIRM.convert());
		}

		// Every branch below assigns both strings, so both are defined when the URIs are built.
		String rawQueryCount, rawQueryLoad;

		if (TextUtils.isEmpty(feedSearchQuery) ) {
			// Counts groups, not raw feed rows: the inner query groups by user, point, event type
			// and a time key, the same way the load queries group, so the count matches the number
			// of entries the feed shows. The time key is tm when it is non-zero, otherwise a
			// rounded local julian day number of the commit time, with committime treated as
			// milliseconds (times 0.001 gives seconds for unixepoch) and 0 meaning now. The WHERE
			// test on changesets.user_id also drops feed rows with no matching changeset, because
			// NULL != 1 is not true. A point belongs to the selected selector when selector_map
			// maps its latest version in points (or else in relations) to selector_id. The
			// accepted codes are quoted, so codes 3 and 7 produce eventtype IN ('3','7').
			rawQueryCount = (new StringBuilder("SELECT COUNT(*) FROM (")

					// only last_point_version is needed for counting
					.append("   SELECT (CASE WHEN (SELECT MAX(version) FROM points WHERE id=point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=point_id) END) last_point_version")

					.append("   FROM feed_tbl")
					.append("   LEFT JOIN changesets ON (changeset_id = changesets.id)")
					.append("   LEFT JOIN selector_map sm ON (sm.target_id = feed_tbl.point_id AND sm.target_version = last_point_version)")
					.append("   WHERE changesets.user_id != 1 AND changesets.user_id != 9")
					.append("   AND (sm.selector_id=")
					.append(selector_id)

					// if record has not been translated (selector_id is NULL) and it is not USER-EVENT, it shall be ignored
					.append("  OR (sm.selector_id IS NULL AND eventtype IN (")
					.append(EventType.USERNEW.convert())
					.append(",")
					.append(EventType.USERCRUMB.convert())
					.append(",")
					.append(EventType.USERUPDATE.convert())
					.append(") ) )")

					.append("   AND eventtype IN ('")
					// accepted event types
					.append(join("','", acceptedEventTypeList))
					.append("')")

					.append("   GROUP BY changesets.user_id, ")
					.append("point_id, ")
					.append("eventtype, ")
					.append("CASE WHEN tm!=0 THEN tm ELSE (CASE WHEN changesets.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(changesets.committime*0.001, 'unixepoch', 'localtime')+0.5) END ) END ")

					.append(") ")
			).toString();

			// Grouping, sorting and LIMIT/OFFSET happen in the inner query; users, points and
			// mileages are joined afterwards per grouped row. Because the outer WHERE drops
			// deleted points after paging, a page can hold fewer rows than limit. Event types 14
			// to 17 take their name and late6/lone6 coordinates from tags rows of the latest
			// version; other types use points, or the latest tracks row when the point has no
			// name. The oldvalue, newvalue and attributename lists are built with IFNULL because
			// group_concat skips NULLs, so a group whose values are NULL and 'a' yields an empty
			// item, the separator, then 'a', and the three lists stay position-aligned. tm is kept
			// only for event types 4, 5 and 6 and is 0 otherwise. changeset_id is also exposed as
			// _id, the column name Android cursor adapters look for.
			if (sortOrderEnum == SortEnum.BY_TIME) {
				rawQueryLoad = (new StringBuilder("SELECT grps.changeset_id _id, grps.point_id point_id, grps.resource_id resource_id, grps.crumb_id crumb_id, grps.oldvalue oldvalue, grps.newvalue newvalue, grps.attributename attributename, grps.eventcount eventcount, grps.eventtype eventtype, grps.changeset_id changeset_id, grps.committime committime, grps.user_id user_id, users.displayname displayname, users.gender gender, grps.tm tm,")
						.append("(CASE WHEN points.name IS NOT NULL THEN points.name ELSE ")
						.append("( CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN ")
						.append("(SELECT v FROM tags relname WHERE (relname.target_id=grps.point_id AND relname.target_version=grps.last_point_version AND relname.k='name')) ")
						.append("ELSE ")
						.append("(SELECT name FROM tracks WHERE (tracks.id=grps.point_id AND tracks.version=(SELECT MAX(version) FROM tracks WHERE id=grps.point_id)) ) ")
						.append("END ) ")
						.append("END) recordname, ")

						.append("(CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN ")
						.append("(SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='late6') ")
						.append("ELSE points.late6 END) late6, ")
						.append("(CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN ")
						.append("(SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='lone6') ")
						.append("ELSE points.lone6 END) lone6, ")

						.append("0 accuracym, ")

						.append("(SELECT group_concat(tags.k,\"").append(RECORD_SEPARATOR_STRING).append("\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) ks, ")
						.append("(SELECT group_concat(tags.v,\"").append(RECORD_SEPARATOR_STRING).append("\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) vs, ")
						.append("mmain.selector_id mileage_selector_id, mmain.mileagee5 mainmileagee5, mmain.milesfromtraile5 mainmilesfromtraile5, mmain.bearingfromtraile6 mainbearingfromtraile6 ")

						.append("FROM ( ")
						.append("SELECT point_id, resource_id, crumb_id, group_concat(IFNULL(oldvalue,\"\"),\"").append(RECORD_SEPARATOR_STRING).append("\") oldvalue, group_concat(IFNULL(newvalue,\"\"),\"").append(RECORD_SEPARATOR_STRING).append("\") newvalue, group_concat(IFNULL(attributename,\"\"),\"").append(RECORD_SEPARATOR_STRING).append("\") attributename, COUNT(eventtype) eventcount, ")

						.append("        eventtype, ")
						.append("        (CASE WHEN (SELECT MAX(version) FROM points WHERE id=point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=point_id) END) last_point_version, ")
						.append("        (SELECT MAX(version) FROM users WHERE id=changesets.user_id) last_user_version, ")
						.append("        changesets.id changeset_id, changesets.user_id user_id, changesets.committime, ")
						.append("        (CASE WHEN eventtype IN (4,5,6) THEN tm ELSE 0 END) tm, ")
						.append("        CASE WHEN changesets.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(changesets.committime*0.001, 'unixepoch', 'localtime')+0.5) END daysago ")
						.append("FROM feed_tbl grps ")
						.append("LEFT JOIN changesets ON (grps.changeset_id = changesets.id) ")
						.append("LEFT JOIN selector_map sm ON (sm.target_id = grps.point_id AND sm.target_version = last_point_version) ")
						.append("WHERE changesets.user_id != 1 AND changesets.user_id != 9 ")
						.append("AND (sm.selector_id=")
						.append(selector_id)

						// if record has not been translated (selector_id is NULL) and it is not USER-EVENT, it shall be ignored
						.append("  OR (sm.selector_id IS NULL AND grps.eventtype IN (")
						.append(EventType.USERNEW.convert())
						.append(",")
						.append(EventType.USERCRUMB.convert())
						.append(",")
						.append(EventType.USERUPDATE.convert())
						.append(") ) ) ")

						.append("AND grps.eventtype IN ('")
						// accepted event types
						.append(join("','", acceptedEventTypeList))
						.append("') ")

						.append("GROUP BY changesets.user_id, ")
						.append("point_id, ")
						.append("eventtype, ")
						.append("CASE WHEN tm!=0 THEN tm ELSE (CASE WHEN committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(committime*0.001, 'unixepoch', 'localtime')+0.5) END) END ")

						.append("ORDER BY ").append(sortOrder).append(" ")

						.append("LIMIT ").append(limit)
						.append(" OFFSET ").append(offset)

						.append(" ) grps")
						.append(" LEFT JOIN users ON (users.id=grps.user_id AND users.version=grps.last_user_version)")
						.append(" LEFT JOIN points ON (points.id=grps.point_id AND points.version=grps.last_point_version)")
						.append(" LEFT JOIN mileages mmain ON (mmain.isextratrack=0 AND mmain.selector_id=")
						.append(selector_id)
						.append(" AND mmain.target_id = grps.point_id AND mmain.target_version=grps.last_point_version ) ")
						.append("WHERE (points.deleted IS NULL OR points.deleted='0') AND (mileage_selector_id=")
						.append(selector_id)
						.append(" OR mileage_selector_id IS NULL)" )
				).toString();
			}
			else if (sortOrderEnum == SortEnum.BY_HIKER_NAME){
				// Sorts case-insensitively by hiker name, then by changeset id descending, with
				// negative ids moved above all normal ones: -5 becomes 9999999999994 and -1
				// becomes 9999999999998, so within one name -1 comes before -5, and both come
				// before any id below those values.
				sortOrder = "displayname COLLATE NOCASE ASC, " +
						"CAST(CASE WHEN grps.changeset_id<0 THEN 9999999999999+grps.changeset_id ELSE grps.changeset_id END AS INTEGER) DESC, " +
						"grps.eventtype DESC";

				// The innermost query joins every version of the changeset's user and groups by
				// feed row; with MAX(users.version) SQLite takes the bare displayname and gender
				// from the row holding the highest version, so each feed row carries its user's
				// latest name. The middle query then groups by user, point, type and commit day
				// only; tm plays no part in grouping here and is returned as 0. Paging is applied
				// on that grouped, name-sorted result before points and mileages are joined.
				rawQueryLoad = (new StringBuilder("SELECT grps.changeset_id _id, grps.point_id point_id, grps.resource_id resource_id, grps.crumb_id crumb_id, grps.oldvalue oldvalue, grps.newvalue newvalue, grps.attributename attributename, grps.eventcount eventcount, grps.eventtype eventtype, grps.changeset_id changeset_id, grps.committime committime, grps.user_id user_id, grps.displayname displayname, grps.gender gender, 0 tm,")
						.append("(CASE WHEN points.name IS NOT NULL THEN points.name ELSE ")
						.append("( CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN ")
						.append("(SELECT v FROM tags relname WHERE (relname.target_id=grps.point_id AND relname.target_version=grps.last_point_version AND relname.k='name')) ")
						.append("ELSE ")
						.append("(SELECT name FROM tracks WHERE (tracks.id=grps.point_id AND tracks.version=(SELECT MAX(version) FROM tracks WHERE id=grps.point_id)) ) ")
						.append("END ) ")
						.append("END) recordname, ")

						.append("(CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN ")
						.append("(SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='late6') ")
						.append("ELSE points.late6 END) late6, ")
						.append("(CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN ")
						.append("(SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='lone6') ")
						.append("ELSE points.lone6 END) lone6, ")

						.append("0 accuracym, ")

						.append("(SELECT group_concat(tags.k,\"").append(RECORD_SEPARATOR_STRING).append("\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) ks, ")
						.append("(SELECT group_concat(tags.v,\"").append(RECORD_SEPARATOR_STRING).append("\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) vs, ")
						.append("mmain.selector_id mileage_selector_id, mmain.mileagee5 mainmileagee5, mmain.milesfromtraile5 mainmilesfromtraile5, mmain.bearingfromtraile6 mainbearingfromtraile6 ")

						.append("FROM ( ")
						.append("SELECT point_id, resource_id, crumb_id, group_concat(IFNULL(oldvalue,\"\"),\"").append(RECORD_SEPARATOR_STRING).append("\") oldvalue, group_concat(IFNULL(newvalue,\"\"),\"").append(RECORD_SEPARATOR_STRING).append("\") newvalue, group_concat(IFNULL(attributename,\"\"),\"").append(RECORD_SEPARATOR_STRING).append("\") attributename, COUNT(eventtype) eventcount, ")

						.append("        eventtype, ")
						.append("        (CASE WHEN (SELECT MAX(version) FROM points WHERE id=point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=point_id) END) last_point_version, ")
						.append("        grps.changeset_id changeset_id, grps.cuser_id user_id, grps.committime committime, ")
						.append("        0 tm, ")
						.append("        grps.displayname displayname, grps.gender gender, ")
						.append("        CASE WHEN grps.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(grps.committime*0.001, 'unixepoch', 'localtime')+0.5) END daysago ")

						.append("FROM ")
						.append("(SELECT feed_tbl.*, MAX(users.version), changesets.id changeset_id, changesets.user_id cuser_id, changesets.committime, users.displayname, users.gender, ")
						.append("(CASE WHEN (SELECT MAX(version) FROM points WHERE id=point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=point_id) END) last_point_version ")
						.append("FROM feed_tbl ")
						.append("LEFT JOIN changesets ON (changesets.id=feed_tbl.changeset_id) ")
						.append("LEFT JOIN selector_map sm ON (sm.target_id=feed_tbl.point_id AND sm.target_version=last_point_version) ")
						.append("LEFT JOIN users ON (users.id=changesets.user_id) ")
						.append("WHERE changesets.user_id!=1 AND changesets.user_id!=9 ")
						.append("AND (sm.selector_id=")
						.append(selector_id)

						// if record has not been translated (selector_id is NULL) and it is not USER-EVENT, it shall be ignored
						.append("  OR (sm.selector_id IS NULL AND feed_tbl.eventtype IN (")
						.append(EventType.USERNEW.convert())
						.append(",")
						.append(EventType.USERCRUMB.convert())
						.append(",")
						.append(EventType.USERUPDATE.convert())
						.append(") ) ) ")

						.append("AND feed_tbl.eventtype IN ('")
						// accepted event types
						.append(join("','", acceptedEventTypeList))
						.append("') ")
						.append("GROUP BY feed_tbl.rowid) grps ")

						.append("GROUP BY grps.cuser_id, ")
						.append("grps.point_id, ")
						.append("grps.eventtype, ")
						.append("CASE WHEN grps.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(grps.committime*0.001, 'unixepoch', 'localtime')+0.5) END ")

						.append("ORDER BY ").append(sortOrder).append(" ")

						.append("LIMIT ").append(limit)
						.append(" OFFSET ").append(offset)

						.append(" ) grps")
						.append(" LEFT JOIN points ON (points.id=grps.point_id AND points.version=grps.last_point_version)")
						.append(" LEFT JOIN mileages mmain ON (mmain.isextratrack=0 AND mmain.selector_id=")
						.append(selector_id)
						.append(" AND mmain.target_id = grps.point_id AND mmain.target_version=grps.last_point_version ) ")
						.append("WHERE (points.deleted IS NULL OR points.deleted='0') AND (mileage_selector_id=")
						.append(selector_id)
						.append(" OR mileage_selector_id IS NULL)" )
				).toString();
			}
			else if(sortOrderEnum == SortEnum.BY_RECORD_NAME){
				// Rows with a name come first (true sorts as 1 under DESC), then names
				// case-insensitively, then changeset id descending with every negative id mapped
				// to 9999999999999, so all negative-id rows with the same name tie above the
				// positive ones.
				sortOrder = "recordname IS NOT NULL DESC, recordname COLLATE NOCASE ASC, CAST(CASE WHEN changeset_id<0 THEN 9999999999999 ELSE changeset_id END AS INTEGER) DESC";
				// recordname is computed in the innermost subqueries, before grouping and paging,
				// so the ORDER BY inside the paged query can sort on it. Here the point name is
				// looked up at the exact latest point version; otherwise the lookup order matches
				// the other branches: points, then name tags for types 14 to 17, then the latest
				// tracks row. tm is not part of the grouping and is returned as 0.
				rawQueryLoad = (new StringBuilder("SELECT grps.changeset_id _id, grps.point_id point_id, grps.resource_id resource_id, grps.crumb_id crumb_id, grps.oldvalue oldvalue, grps.newvalue newvalue, grps.attributename attributename, grps.eventcount eventcount, grps.eventtype eventtype, grps.changeset_id changeset_id, grps.committime committime, grps.user_id user_id, users.displayname displayname, users.gender gender, 0 tm,")
						.append("grps.recordname recordname, ")

						.append("(CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN ")
						.append("(SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='late6') ")
						.append("ELSE points.late6 END) late6, ")
						.append("(CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN ")
						.append("(SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='lone6') ")
						.append("ELSE points.lone6 END) lone6, ")

						.append("0 accuracym, ")

						.append("(SELECT group_concat(tags.k,\"").append(RECORD_SEPARATOR_STRING).append("\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) ks, ")
						.append("(SELECT group_concat(tags.v,\"").append(RECORD_SEPARATOR_STRING).append("\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) vs, ")
						.append("mmain.selector_id mileage_selector_id, mmain.mileagee5 mainmileagee5, mmain.milesfromtraile5 mainmilesfromtraile5, mmain.bearingfromtraile6 mainbearingfromtraile6 ")

						.append("FROM ( ")
						.append("SELECT point_id, resource_id, crumb_id, group_concat(IFNULL(oldvalue,\"\"),\"").append(RECORD_SEPARATOR_STRING).append("\") oldvalue, group_concat(IFNULL(newvalue,\"\"),\"").append(RECORD_SEPARATOR_STRING).append("\") newvalue, group_concat(IFNULL(attributename,\"\"),\"").append(RECORD_SEPARATOR_STRING).append("\") attributename, COUNT(eventtype) eventcount, ")

						.append("        eventtype, ")
						.append("        grps.last_point_version last_point_version, ")
						.append("        grps.recordname recordname, ")
						.append("        (SELECT MAX(version) FROM users WHERE id=changesets.user_id) last_user_version, ")
						.append("        grps.changeset_id changeset_id, changesets.user_id user_id, changesets.committime committime, ")
						.append("        0 tm, ")
						.append("        CASE WHEN changesets.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(changesets.committime*0.001, 'unixepoch', 'localtime')+0.5) END daysago ")
						.append("FROM ")
						.append("( SELECT grps.*, (CASE WHEN (SELECT name FROM points WHERE id=grps.point_id AND version=grps.last_point_version) IS NOT NULL THEN (SELECT name FROM points WHERE id=grps.point_id AND version=grps.last_point_version) ELSE ")
						.append("( CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN ")
						.append("(SELECT v FROM tags relname WHERE (relname.target_id=grps.point_id AND relname.target_version=grps.last_point_version AND relname.k='name')) ")
						.append("ELSE ")
						.append("(SELECT name FROM tracks WHERE (tracks.id=grps.point_id AND tracks.version=(SELECT MAX(version) FROM tracks WHERE id=grps.point_id)) ) ")
						.append("END ) ")
						.append("END) recordname  ")
						.append("FROM (SELECT feed_tbl.*, (CASE WHEN (SELECT MAX(version) FROM points WHERE id=feed_tbl.point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=feed_tbl.point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=feed_tbl.point_id) END) last_point_version FROM feed_tbl ) grps ) grps ")
						.append("LEFT JOIN changesets ON (changesets.id=grps.changeset_id) ")
						.append("LEFT JOIN selector_map sm ON (sm.target_id = grps.point_id AND sm.target_version = grps.last_point_version ) ")
						.append("WHERE changesets.user_id != 1 AND changesets.user_id != 9 ")
						.append("AND (sm.selector_id=")
						.append(selector_id)

						// if record has not been translated (selector_id is NULL) and it is not USER-EVENT, it shall be ignored
						.append("  OR (sm.selector_id IS NULL AND grps.eventtype IN (")
						.append(EventType.USERNEW.convert())
						.append(",")
						.append(EventType.USERCRUMB.convert())
						.append(",")
						.append(EventType.USERUPDATE.convert())
						.append(") ) ) ")

						.append("AND grps.eventtype IN ('")
						// accepted event types
						.append(join("','", acceptedEventTypeList))
						.append("') ")

						.append("GROUP BY changesets.user_id, ")
						.append("grps.point_id, ")
						.append("grps.eventtype, ")
						.append("CASE WHEN changesets.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(changesets.committime*0.001, 'unixepoch', 'localtime')+0.5) END ")

						.append("ORDER BY ").append(sortOrder).append(" ")

						.append("LIMIT ").append(limit)
						.append(" OFFSET ").append(offset)

						.append(" ) grps ")
						.append("LEFT JOIN users ON (users.id=grps.user_id AND users.version=grps.last_user_version) ")
						.append("LEFT JOIN points ON (points.id=grps.point_id AND points.version=grps.last_point_version) ")
						.append("LEFT JOIN mileages mmain ON (mmain.isextratrack=0 AND mmain.selector_id=")
						.append(selector_id)
						.append(" AND mmain.target_id = grps.point_id AND mmain.target_version=grps.last_point_version ) ")
						.append("WHERE (points.deleted IS NULL OR points.deleted='0') AND (mileage_selector_id=")
						.append(selector_id)
						.append(" OR mileage_selector_id IS NULL)" )
				).toString();
			}
			else {
				// Any other sort value reaches the provider as an empty rawquery parameter.
				rawQueryLoad = "";
			}
		}

		else {
			// single quotes are doubled so the search text stays inside the SQL literal
			String escapedQuery = feedSearchQuery.replace("'", "''");

			// The search count groups first, then joins the latest user version and the latest
			// point to test the text against displayname or recordname with LIKE '%text%', which
			// SQLite matches case-insensitively for ASCII letters. Only quotes are escaped, so a %
			// or _ in the search text still acts as a LIKE wildcard. The selector test runs after
			// grouping here, unlike the unfiltered count. In this grouping the time key is tm for
			// event types 4, 5 and 6 and the commit day for all others.
			rawQueryCount = (new StringBuilder("SELECT COUNT(*) FROM ")
					.append("(SELECT ")
					.append("(CASE WHEN points.name IS NOT NULL THEN points.name ELSE ( CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN (SELECT v FROM tags relname WHERE (relname.target_id=grps.point_id AND relname.target_version=grps.last_point_version AND relname.k='name')) ELSE (SELECT name FROM tracks WHERE (tracks.id=grps.point_id AND tracks.version=(SELECT MAX(version) FROM tracks WHERE id=grps.point_id)) ) END ) END) recordname ")

					.append(" FROM (SELECT ")
					.append(" feed_tbl.point_id, feed_tbl.eventtype, ")
					.append(" (CASE WHEN (SELECT MAX(version) FROM points WHERE id=point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=point_id) END) last_point_version, ")
					.append(" changesets.user_id last_user_id, ")
					.append(" (SELECT MAX(version) FROM users WHERE id=changesets.user_id) last_user_version ")
					.append(" FROM feed_tbl ")
					.append(" LEFT JOIN changesets ON (changeset_id = changesets.id)")
					.append("  WHERE changesets.user_id != 1 AND changesets.user_id != 9 ")
					.append(" AND eventtype IN ('")
					// accepted event types
					.append(join("','", acceptedEventTypeList))
					.append("') ")

					.append(" GROUP BY changesets.user_id, ")
					.append("point_id, ")
					.append("eventtype, ")
					.append("CASE WHEN eventtype IN (4,5,6) THEN tm ELSE (CASE WHEN changesets.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(changesets.committime*0.001, 'unixepoch', 'localtime')+0.5) END ) END ")

					.append(") grps")
					.append(" LEFT JOIN users ON (users.id=grps.last_user_id AND users.version=grps.last_user_version)")
					.append(" LEFT JOIN points ON (points.id=grps.point_id AND points.version=grps.last_point_version)")
					.append(" LEFT JOIN selector_map sm ON (sm.target_id = grps.point_id AND sm.target_version = grps.last_point_version)")
					.append(" WHERE ( users.displayname LIKE '%")
					.append(escapedQuery)
					.append("%'    OR recordname LIKE '%")
					.append(escapedQuery)
					.append("%' )")

					.append(" AND (sm.selector_id=")
					.append(selector_id)

					// if record has not been translated (selector_id is NULL) and it is not USER-EVENT, it shall be ignored
					.append("  OR (sm.selector_id IS NULL AND grps.eventtype IN (")
					.append(EventType.USERNEW.convert())
					.append(",")
					.append(EventType.USERCRUMB.convert())
					.append(",")
					.append(EventType.USERUPDATE.convert())
					.append(") ) ) ")

					.append(")")
			).toString();

			// Unlike the unfiltered branches, the selector and search filters run in the outer
			// query, so LIMIT and OFFSET are applied to rows that already passed the search and
			// deletion tests. The default sort clause is used for every sort type while searching.
			// selector_map is joined on the latest point version, and its selector_id is added as
			// an extra output column.
			rawQueryLoad = (new StringBuilder("SELECT grps.changeset_id _id, grps.point_id point_id, grps.resource_id resource_id, grps.crumb_id crumb_id, grps.oldvalue oldvalue, grps.newvalue newvalue, grps.attributename attributename, grps.eventcount eventcount, grps.eventtype eventtype, grps.changeset_id changeset_id, grps.committime committime, grps.user_id user_id, users.displayname displayname, users.gender gender, grps.tm,")
					.append("(CASE WHEN points.name IS NOT NULL THEN points.name ELSE ")
					.append("( CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN ")
					.append("(SELECT v FROM tags relname WHERE (relname.target_id=grps.point_id AND relname.target_version=grps.last_point_version AND relname.k='name')) ")
					.append("ELSE ")
					.append("(SELECT name FROM tracks WHERE (tracks.id=grps.point_id AND tracks.version=(SELECT MAX(version) FROM tracks WHERE id=grps.point_id)) ) ")
					.append("END ) ")
					.append("END) recordname, ")

					.append("        (CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN ")
					.append("(SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='late6') ")
					.append("ELSE points.late6 END) late6, ")
					.append("        (CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN ")
					.append("(SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='lone6') ")
					.append("ELSE points.lone6 END) lone6, ")

					.append("        0 accuracym, ")

					.append("        (SELECT group_concat(tags.k,\"").append(RECORD_SEPARATOR_STRING).append("\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) ks, ")
					.append("        (SELECT group_concat(tags.v,\"").append(RECORD_SEPARATOR_STRING).append("\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) vs, ")
					.append("        mmain.selector_id mileage_selector_id, mmain.mileagee5 mainmileagee5, mmain.milesfromtraile5 mainmilesfromtraile5, mmain.bearingfromtraile6 mainbearingfromtraile6, ")
					.append("        sm.selector_id selector_id ")

					.append("       FROM  ")
					.append(" ( SELECT point_id, resource_id, crumb_id, group_concat(IFNULL(oldvalue,\"\"),\"").append(RECORD_SEPARATOR_STRING).append("\") oldvalue, group_concat(IFNULL(newvalue,\"\"),\"").append(RECORD_SEPARATOR_STRING).append("\") newvalue, group_concat(IFNULL(attributename,\"\"),\"").append(RECORD_SEPARATOR_STRING).append("\") attributename, COUNT(eventtype) eventcount, ")

					.append("        eventtype, ")
					.append("        (CASE WHEN (SELECT MAX(version) FROM points WHERE id=point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=point_id) END) last_point_version, ")
					.append("        (SELECT MAX(version) FROM users WHERE id=changesets.user_id) last_user_version, ")
					.append("        changesets.id changeset_id, changesets.user_id user_id, changesets.committime, ")
					.append("        (CASE WHEN eventtype IN (4,5,6) THEN tm ELSE 0 END) tm, ")
					.append("        CASE WHEN changesets.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(changesets.committime*0.001, 'unixepoch', 'localtime')+0.5) END daysago ")
					.append("FROM feed_tbl ")
					.append("LEFT JOIN changesets ON (feed_tbl.changeset_id = changesets.id) ")
					.append("WHERE changesets.user_id != 1 AND changesets.user_id != 9 ")

					.append("AND eventtype IN ('")
					// accepted event types
					.append(join("','", acceptedEventTypeList))
					.append("') ")

					.append("GROUP BY changesets.user_id, ")
					.append("point_id, ")
					.append("eventtype, ")
					.append("CASE WHEN tm!=0 THEN tm ELSE (CASE WHEN committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(committime*0.001, 'unixepoch', 'localtime')+0.5) END) END ")

					.append(") grps")
					.append(" LEFT JOIN users ON (users.id=grps.user_id AND users.version=grps.last_user_version)")
					.append(" LEFT JOIN points ON (points.id=grps.point_id AND points.version=grps.last_point_version)")

					.append(" LEFT JOIN selector_map sm ON (sm.target_id = grps.point_id AND sm.target_version = grps.last_point_version ) ")
					.append("LEFT JOIN selectors ON (selectors.id = sm.selector_id AND selectors.version=(SELECT MAX(version) FROM selectors WHERE id=sm.selector_id) ) ")
					.append("LEFT JOIN mileages mmain ON (mmain.isextratrack=0 AND mmain.selector_id=").append(selector_id).append(" AND mmain.target_id=grps.point_id AND mmain.target_version=grps.last_point_version ) ")
					.append("WHERE (points.deleted IS NULL OR points.deleted='0') ")
					.append("AND (sm.selector_id=")
					.append(selector_id)

					// if record has not been translated (selector_id is NULL) and it is not USER-EVENT, it shall be ignored
					.append("  OR (sm.selector_id IS NULL AND eventtype IN (")
					.append(EventType.USERNEW.convert())
					.append(",")
					.append(EventType.USERCRUMB.convert())
					.append(",")
					.append(EventType.USERUPDATE.convert())
					.append(") ) ) ")

					.append("AND (recordname LIKE '%")
					.append(escapedQuery)
					.append("%' OR users.displayname LIKE '%")
					.append(escapedQuery)
					.append("%')")

					.append("ORDER BY ").append(sortOrder).append(" ")

					.append("LIMIT ").append(limit)
					.append(" OFFSET ").append(offset)
					.append(" ")
			).toString();
		}
    	
    	// Each SQL text travels as the rawquery parameter of the base content URI; Uri.Builder
    	// percent-encodes it, so quotes, spaces and separators survive.
    	Uri countUri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", rawQueryCount).build();
        Uri loadUri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", rawQueryLoad).build();

        // Stays 0 if the count cursor is null, closed or has no first row.
        int availableCount = 0;
        // Every query setting of the base loader is overwritten before the count, so only the SQL
        // in the URI shapes the count result.
        setUri(countUri);
        setProjection(null);
        setSelection(null);
        setSelectionArgs(null);
        setSortOrder("");
        setLimit(-1);
        setOffset(0);

        // The count is read from column 0 of the first row, the single COUNT(*) value.
        Cursor c = super.loadInBackground();
        if (c != null && !c.isClosed()) {
        	if (c.moveToFirst()) {
        		availableCount = c.getInt(0);
        		c.close();
        	}
        }

        // Only the URI and sort change for the load; projection, selection, arguments, limit and
        // offset keep the values set for the count.
        setUri(loadUri);
        setSortOrder("");

		Log.e("e", "FeedLoader: loading in bg ");
        // May return null; getFilterMap and the wrapper receive whatever comes back.
        c = super.loadInBackground();
		Log.e("e", "FeedLoader: finished loading, got cursor");

		// Runs the subclass filter on the loaded page inside the same background call, so keepRow
		// and cursorChanged execute off the main thread.
		int[] filterMap = getFilterMap(c);
    	
    	// The wrapper gets the raw page, the kept positions, the grouped total from the count
    	// query, and the same offset and limit that were put into the SQL.
    	FilteredCursorWrapperWCount wrappedCursor = new FilteredCursorWrapperWCount(c, filterMap, availableCount, offset, limit);
    	return wrappedCursor;
	}
    

	
	/**
	 * Returns the ascending positions of rows kept by keepRow, or null both for a null or empty
	 * cursor and when keepRow rejects every row. For example, on a four-row page where rows 1 and
	 * 3 are kept it returns {1, 3}.
	 */
	private int[] getFilterMap(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        
        // The subclass sees the whole page once before per-row decisions, for example to read
        // column indexes.
        cursorChanged(cursor);

        List<Integer> res = new ArrayList<Integer>(cursor.getCount());

        // Walks every row in order and leaves the cursor past the last row when done.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (keepRow(cursor)) {
                // Positions are recorded in ascending order because the loop only moves forward.
                res.add(cursor.getPosition());
            }
        }

        // An empty result gives null rather than a zero-length array, the same value returned for
        // an empty cursor.
        if (res.size() > 0) {
            // Copies the list into a primitive int array to hand to the wrapper.
            int[] ret = new int[res.size()];
            for (int i = 0; i < res.size(); i++) {
                ret[i] = res.get(i);
            }
            return ret;
        } else {
            return null;
        }
    }
}
