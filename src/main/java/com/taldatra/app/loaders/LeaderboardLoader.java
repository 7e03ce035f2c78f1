/*
 * Merges raw feed events into grouped entries with SQL over feed_tbl, first counting all groups
 * and then loading one page of them, and lets subclasses decide which rows of that page survive.
 * loadInBackground reads paging, trail, sort, search and event-type filter settings from the
 * default preferences. It picks one of four query shapes: three sort orders without a search term
 * and one with a search term. Each SQL string is passed to the content provider as a "rawquery"
 * URI parameter. The count and the page are loaded one after the other through the same inherited
 * loader fields, so each group of setter calls must stay paired with its query. A content
 * observer, held from construction until onReset, turns feed change notifications into reloads.
 */
package com.taldatra.app.loaders;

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

/**
 * Subclasses supply only the row filter, through cursorChanged and keepRow. The queries, paging
 * and counting stay here. loadInBackground returns a FilteredCursorWrapperWCount built from the
 * page cursor, the kept positions, the total group count, the offset and the limit.
 */
public abstract class LeaderboardLoader extends CursorLoaderNoObserver {
	/**
	 * Created together with the loader and kept in a field, so onReset can unregister the same
	 * object that the constructor registered.
	 */
	private final FeedContentObserver mObserver = new FeedContentObserver();

	public LeaderboardLoader() {
		super(MyApplication.getInstance());
		// Registration happens in the constructor, not on start, so notifications are watched from
		// construction until onReset. Passing false for notifyForDescendants means only
		// notifications for FEED_NOTIFICATION_URI itself reach the observer, not URIs below it.
		MyApplication.getInstance().getContentResolver().registerContentObserver(
				MasterContract.FEED_NOTIFICATION_URI, false, mObserver);
	}

	@Override
	protected void onReset() {
		super.onReset();
		// After this call, feed changes no longer reach onContentChanged. Registration exists only
		// in the constructor, so a loader that is reset and later started again has no observer.
		MyApplication.getInstance().getContentResolver().unregisterContentObserver(mObserver);
	}

	/**
	 * Runs two queries in a fixed order: the number of matching groups, then the page picked by
	 * limit and offset. Both are built from the same preference values, so the count and the page
	 * use the same trail, event-type filter and search term.
	 */
	@Override
	public Cursor loadInBackground() {
		final int limit = SP.getDef().getInt("FEED_LOADER_LIMIT", Constants.DEFAULT_LOADER_LIMIT);
		final int offset = SP.getDef().getInt("FEED_LOADER_OFFSET", Constants.DEFAULT_LOADER_OFFSET);
		// Written straight into every query's selector_map and mileages conditions, so it decides
		// which trail's entries and mileage rows appear.
		final long selector_id = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);
		// The stored integer is mapped to a SortEnum, and that enum chooses the query shape below.
		// Feed.sort supplies the default ORDER BY text, which the hiker-name and record-name
		// branches replace with their own.
		final SortEnum sortOrderEnum = SortEnum.findByValue(SP.getDef().getInt("FEED_SORT_TYPE", Constants.FEED_SORT_TYPE_DEFAULT));
		String sortOrder = MasterContract.Feed.sort(sortOrderEnum);

		// TextUtils.isEmpty treats null and "" alike, so a missing or blank search term takes the
		// non-search branch.
		final String feedSearchQuery = SP.getDef().getString("FEED_SEARCH_QUERY", null);

		// Every switch defaults to true, so with no stored settings all listed types are accepted.
		// Several switches add more than one code at once. The list is later joined into a quoted
		// IN clause: codes 3 and 7 would give IN ('3','7').
		final List<Integer> acceptedEventTypeList = new ArrayList<Integer>(10);
		if (SP.getDef().getBoolean("FEED_FILTER_NEWUSER", true)) {
			acceptedEventTypeList.add(EventType.USERNEW.convert());
		}
		if (SP.getDef().getBoolean("FEED_FILTER_UPDATEUSER", true)) {
			acceptedEventTypeList.add(EventType.USERUPDATE.convert());
		}
		if (SP.getDef().getBoolean("FEED_FILTER_CRUMB", true)) {
			acceptedEventTypeList.add(EventType.USERCRUMB.convert());
		}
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
		// Besides the three report types, this switch also admits the three confirm types.
		if (SP.getDef().getBoolean("FEED_FILTER_COMMENTPOINT_COMMENTTOWN", true)) {
			acceptedEventTypeList.add(EventType.POINTREPORT.convert());
			acceptedEventTypeList.add(EventType.TOWNREPORT.convert());
			acceptedEventTypeList.add(EventType.TRACKREPORT.convert());
			acceptedEventTypeList.add(EventType.USERPOINTCONFIRM.convert());
			acceptedEventTypeList.add(EventType.USERTOWNCONFIRM.convert());
			acceptedEventTypeList.add(EventType.USERTRACKCONFIRM.convert());
		}
		// Assigned in every branch below. The count query counts groups over the whole feed, and
		// the load query returns one page of groups.
		String rawQueryCount;
		String rawQueryLoad;

		// With no search term, ORDER BY, LIMIT and OFFSET sit inside the grouping subquery, before
		// the outer joins. With a search term, paging sits at the outermost level, after the name
		// match, so each page holds only matching groups.
		if (TextUtils.isEmpty(feedSearchQuery)) {
			// A feed row passes when its changeset user is neither 1 nor 9 and its event type is
			// accepted. It must also either have a selector_map row for the point's latest version
			// naming the selected trail, or have no such row and be USERNEW, USERCRUMB or
			// USERUPDATE. Rows then merge by user, point, event type and a bucket. The bucket is
			// tm when non-zero, else round(julianday+0.5) of the local commit time. The
			// round(x+0.5) step maps x=100.25 and x=100.99 to 101, and x=101.0 to 102.
			rawQueryCount = "SELECT COUNT(*) " //counts the distinct grouped feed entries
					+ "FROM ("
					+ "   SELECT (CASE WHEN (SELECT MAX(version) FROM points WHERE id=point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=point_id) END) last_point_version " //latest version of the point or relation
					+ "   FROM feed_tbl "
					+ "   LEFT JOIN changesets ON (changeset_id = changesets.id) "
					+ "   LEFT JOIN selector_map sm ON (sm.target_id = feed_tbl.point_id AND sm.target_version = last_point_version) "
					+ "   WHERE changesets.user_id != 1 AND changesets.user_id != 9 "
					+ "   AND (sm.selector_id="
					+ selector_id
					+ " "
					+ " OR (sm.selector_id IS NULL AND eventtype IN ("
					+ EventType.USERNEW.convert() + "," + EventType.USERCRUMB.convert()
					+ "," + EventType.USERUPDATE.convert() + ") ) ) "
					+ "   AND eventtype IN ('" + TextUtils.join("','", acceptedEventTypeList) + "') "
					+ "   GROUP BY changesets.user_id, point_id, eventtype, CASE WHEN tm!=0 THEN tm ELSE (CASE WHEN changesets.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(changesets.committime*0.001, 'unixepoch', 'localtime')+0.5) END ) END "
					+ ") ";//end count query from
			// The inner query filters, groups, orders by the Feed.sort text and pages. The outer
			// query then adds the display name and gender from the user's latest version, the
			// latest point row, and the non-extra mileage row for the selected trail. The outer
			// WHERE drops deleted points and mileage rows of other trails after paging, so a page
			// can hold fewer than limit rows. The factor 0.001 turns committime from milliseconds
			// into the seconds that 'unixepoch' expects, and a zero committime is bucketed with
			// the current moment.
			if (sortOrderEnum == SortEnum.BY_TIME) {
				// _id aliases changeset_id, giving Android cursor adapters the _id column they
				// require. For event types 14 through 17, the name and the late6/lone6 coordinates
				// come from tags of the latest version. Otherwise they come from points, and a
				// missing name falls back to the latest track with that id. SQLite's group_concat
				// skips NULL arguments, so each value is wrapped in IFNULL. This keeps the n-th
				// piece of oldvalue, newvalue and attributename from the same feed row. ks and vs
				// hold every tag key and value of the latest version.
				rawQueryLoad = "SELECT grps.changeset_id _id, grps.point_id point_id, grps.resource_id resource_id, grps.crumb_id crumb_id, "
						+ "grps.oldvalue oldvalue, grps.newvalue newvalue, grps.attributename attributename, "
						+ "grps.eventcount eventcount, grps.eventtype eventtype, grps.changeset_id changeset_id, grps.committime committime, "
						+ "grps.user_id user_id, users.displayname displayname, users.gender gender, grps.tm tm,"
						+ "(CASE WHEN points.name IS NOT NULL THEN points.name ELSE ( CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN (SELECT v FROM tags relname WHERE (relname.target_id=grps.point_id AND relname.target_version=grps.last_point_version AND relname.k='name')) ELSE (SELECT name FROM tracks WHERE (tracks.id=grps.point_id AND tracks.version=(SELECT MAX(version) FROM tracks WHERE id=grps.point_id)) ) END ) END) recordname, "
						+ "(CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN (SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='late6') ELSE points.late6 END) late6, "
						+ "(CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN (SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='lone6') ELSE points.lone6 END) lone6, "
						+ "0 accuracym, (SELECT group_concat(tags.k,\""+Constants.RECORD_SEPARATOR_STRING+"\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) ks, (SELECT group_concat(tags.v,\""+Constants.RECORD_SEPARATOR_STRING+"\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) vs, "
						+ "mmain.selector_id mileage_selector_id, mmain.mileagee5 mainmileagee5, mmain.milesfromtraile5 mainmilesfromtraile5, mmain.bearingfromtraile6 mainbearingfromtraile6 "
						+ "FROM ( "
						+ "SELECT point_id, resource_id, crumb_id, "
						+ "group_concat(IFNULL(oldvalue,\"\"),\""+Constants.RECORD_SEPARATOR_STRING+"\") oldvalue, group_concat(IFNULL(newvalue,\"\"),\""+Constants.RECORD_SEPARATOR_STRING+"\") newvalue, group_concat(IFNULL(attributename,\"\"),\""+Constants.RECORD_SEPARATOR_STRING+"\") attributename, " //values of grouped rows are concatenated
						+ "COUNT(eventtype) eventcount, "
						+ "        eventtype, "
						+ "        (CASE WHEN (SELECT MAX(version) FROM points WHERE id=point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=point_id) END) last_point_version, " //latest version of the point or relation
						+ "        (SELECT MAX(version) FROM users WHERE id=changesets.user_id) last_user_version, " //latest version of the user
						+ "        changesets.id changeset_id, changesets.user_id user_id, changesets.committime, "
						+ "        (CASE WHEN eventtype IN (4,5,6) THEN tm ELSE 0 END) tm, "
						+ "        CASE WHEN changesets.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(changesets.committime*0.001, 'unixepoch', 'localtime')+0.5) END daysago "
						+ "FROM feed_tbl grps "
						+ "LEFT JOIN changesets ON (grps.changeset_id = changesets.id) " //pull changeset relative to this point
						+ "LEFT JOIN selector_map sm ON (sm.target_id = grps.point_id AND sm.target_version = last_point_version) "
						+ "WHERE changesets.user_id != 1 AND changesets.user_id != 9 "
						+ "AND (sm.selector_id="
						+ selector_id
						+ " "
						+ " OR (sm.selector_id IS NULL AND grps.eventtype IN ("
						+ EventType.USERNEW.convert() + "," + EventType.USERCRUMB.convert()
						+ "," + EventType.USERUPDATE.convert() + ") ) ) "
						+ "AND grps.eventtype IN ('" + TextUtils.join("','", acceptedEventTypeList) + "') "
						+ "GROUP BY changesets.user_id, point_id, eventtype, CASE WHEN tm!=0 THEN tm ELSE (CASE WHEN committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(committime*0.001, 'unixepoch', 'localtime')+0.5) END) END "
						+ "ORDER BY "
						+ sortOrder
						+ " "
						+ "LIMIT "
						+ limit
						+ " "
						+ "OFFSET "
						+ offset
						+ " "
						+ " ) grps "
						+ "LEFT JOIN users ON (users.id=grps.user_id AND users.version=grps.last_user_version) "
						+ "LEFT JOIN points ON (points.id=grps.point_id AND points.version=grps.last_point_version) " //again, needs ID and version
						+ "LEFT JOIN mileages mmain ON (mmain.isextratrack=0 AND mmain.selector_id="
						+ selector_id
						+ " AND mmain.target_id = grps.point_id AND mmain.target_version=grps.last_point_version ) "
						+ "WHERE (points.deleted IS NULL OR points.deleted='0') AND (mileage_selector_id="+selector_id+" OR mileage_selector_id IS NULL)";
			} else if (sortOrderEnum == SortEnum.BY_HIKER_NAME) {
				// Names sort case-insensitively, then by changeset id descending, then by event
				// type. A negative id becomes 9999999999999 plus the id, so -5 becomes
				// 9999999999994 and sorts ahead of 1000, while -1 sorts ahead of -5.
				sortOrder = "displayname COLLATE NOCASE ASC, CAST(CASE WHEN grps.changeset_id<0 THEN 9999999999999+grps.changeset_id ELSE grps.changeset_id END AS INTEGER) DESC, grps.eventtype DESC";
				// The innermost query keeps one row per feed row through GROUP BY feed_tbl.rowid.
				// It uses MAX(users.version) because SQLite takes bare columns such as displayname
				// and gender from the row holding the maximum, which is the user's latest version.
				// This places displayname inside the paged subquery, where the ORDER BY needs it
				// before LIMIT. tm is fixed at 0, so groups split by user, point, type and commit
				// day only.
				rawQueryLoad = "SELECT grps.changeset_id _id, grps.point_id point_id, grps.resource_id resource_id, grps.crumb_id crumb_id, "
						+ "grps.oldvalue oldvalue, grps.newvalue newvalue, grps.attributename attributename, "
						+ "grps.eventcount eventcount, grps.eventtype eventtype, grps.changeset_id changeset_id, grps.committime committime, "
						+ "grps.user_id user_id, grps.displayname displayname, grps.gender gender, 0 tm,"
						+ "(CASE WHEN points.name IS NOT NULL THEN points.name ELSE ( CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN (SELECT v FROM tags relname WHERE (relname.target_id=grps.point_id AND relname.target_version=grps.last_point_version AND relname.k='name')) ELSE (SELECT name FROM tracks WHERE (tracks.id=grps.point_id AND tracks.version=(SELECT MAX(version) FROM tracks WHERE id=grps.point_id)) ) END ) END) recordname, "
						+ "(CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN (SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='late6') ELSE points.late6 END) late6, "
						+ "(CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN (SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='lone6') ELSE points.lone6 END) lone6, "
						+ "0 accuracym, (SELECT group_concat(tags.k,\""+Constants.RECORD_SEPARATOR_STRING+"\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) ks, (SELECT group_concat(tags.v,\""+Constants.RECORD_SEPARATOR_STRING+"\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) vs, "
						+ "mmain.selector_id mileage_selector_id, mmain.mileagee5 mainmileagee5, mmain.milesfromtraile5 mainmilesfromtraile5, mmain.bearingfromtraile6 mainbearingfromtraile6 "
						+ "FROM ( "
						+ "SELECT point_id, resource_id, crumb_id, "
						+ "group_concat(IFNULL(oldvalue,\"\"),\""+Constants.RECORD_SEPARATOR_STRING+"\") oldvalue, group_concat(IFNULL(newvalue,\"\"),\""+Constants.RECORD_SEPARATOR_STRING+"\") newvalue, group_concat(IFNULL(attributename,\"\"),\""+Constants.RECORD_SEPARATOR_STRING+"\") attributename, " //values of grouped rows are concatenated
						+ "COUNT(eventtype) eventcount, "
						+ "        eventtype, "
						+ "        (CASE WHEN (SELECT MAX(version) FROM points WHERE id=point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=point_id) END) last_point_version, " //latest version of the point or relation
						+ "        grps.changeset_id changeset_id, grps.cuser_id user_id, grps.committime committime, "
						+ "        0 tm, "
						+ "        grps.displayname displayname, grps.gender gender, "
						+ "        CASE WHEN grps.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(grps.committime*0.001, 'unixepoch', 'localtime')+0.5) END daysago "
						+ "FROM (SELECT feed_tbl.*, MAX(users.version), changesets.id changeset_id, changesets.user_id cuser_id, changesets.committime, users.displayname, users.gender, (CASE WHEN (SELECT MAX(version) FROM points WHERE id=point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=point_id) END) last_point_version "
						+ "FROM feed_tbl LEFT JOIN changesets ON (changesets.id=feed_tbl.changeset_id) "
						+ "LEFT JOIN selector_map sm ON (sm.target_id=feed_tbl.point_id AND sm.target_version=last_point_version) "
						+ "LEFT JOIN users ON (users.id=changesets.user_id) "
						+ "WHERE changesets.user_id!=1 AND changesets.user_id!=9 "
						+ "AND (sm.selector_id="
						+ selector_id
						+ " "
						+ " OR (sm.selector_id IS NULL AND feed_tbl.eventtype IN ("
						+ EventType.USERNEW.convert() + "," + EventType.USERCRUMB.convert()
						+ "," + EventType.USERUPDATE.convert() + ") ) ) "
						+ "AND feed_tbl.eventtype IN ('" + TextUtils.join("','", acceptedEventTypeList) + "') "
						+ "GROUP BY feed_tbl.rowid) grps "
						+ "GROUP BY grps.cuser_id, grps.point_id, grps.eventtype, CASE WHEN grps.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(grps.committime*0.001, 'unixepoch', 'localtime')+0.5) END "
						+ "ORDER BY "
						+ sortOrder
						+ " "
						+ "LIMIT "
						+ limit
						+ " "
						+ "OFFSET "
						+ offset
						+ " "
						+ " ) grps "
						+ "LEFT JOIN points ON (points.id=grps.point_id AND points.version=grps.last_point_version) "
						+ "LEFT JOIN mileages mmain ON (mmain.isextratrack=0 AND mmain.selector_id="
						+ selector_id
						+ " AND mmain.target_id = grps.point_id AND mmain.target_version=grps.last_point_version ) "
						+ "WHERE (points.deleted IS NULL OR points.deleted='0') AND (mileage_selector_id="+selector_id+" OR mileage_selector_id IS NULL)";
			} else if (sortOrderEnum == SortEnum.BY_RECORD_NAME) {
				// "recordname IS NOT NULL DESC" yields 1 for named rows and 0 for unnamed ones, so
				// named rows come first, sorted case-insensitively. Changeset id descending breaks
				// ties. Every negative id counts as 9999999999999, so all negative ids tie with
				// each other and sort above positive ones.
				sortOrder = "recordname IS NOT NULL DESC, recordname COLLATE NOCASE ASC, CAST(CASE WHEN changeset_id<0 THEN 9999999999999 ELSE changeset_id END AS INTEGER) DESC";
				// recordname is computed in the innermost nested subquery, from the latest point
				// row, the name tag or the latest track. This lets the paged ORDER BY use it
				// before LIMIT. The selector, user and event-type conditions apply only at the
				// grouping level above, after the name has been computed for every feed row. The
				// outer joins match the BY_TIME shape.
				rawQueryLoad = "SELECT grps.changeset_id _id, grps.point_id point_id, grps.resource_id resource_id, grps.crumb_id crumb_id, "
						+ "grps.oldvalue oldvalue, grps.newvalue newvalue, grps.attributename attributename, "
						+ "grps.eventcount eventcount, grps.eventtype eventtype, grps.changeset_id changeset_id, grps.committime committime, "
						+ "grps.user_id user_id, users.displayname displayname, users.gender gender, 0 tm,"
						+ "grps.recordname recordname, "
						+ "(CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN (SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='late6') ELSE points.late6 END) late6, "
						+ "(CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN (SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='lone6') ELSE points.lone6 END) lone6, "
						+ "0 accuracym, (SELECT group_concat(tags.k,\""+Constants.RECORD_SEPARATOR_STRING+"\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) ks, (SELECT group_concat(tags.v,\""+Constants.RECORD_SEPARATOR_STRING+"\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) vs, "
						+ "mmain.selector_id mileage_selector_id, mmain.mileagee5 mainmileagee5, mmain.milesfromtraile5 mainmilesfromtraile5, mmain.bearingfromtraile6 mainbearingfromtraile6 "
						+ "FROM ( "
						+ "SELECT point_id, resource_id, crumb_id, "
						+ "group_concat(IFNULL(oldvalue,\"\"),\""+Constants.RECORD_SEPARATOR_STRING+"\") oldvalue, group_concat(IFNULL(newvalue,\"\"),\""+Constants.RECORD_SEPARATOR_STRING+"\") newvalue, group_concat(IFNULL(attributename,\"\"),\""+Constants.RECORD_SEPARATOR_STRING+"\") attributename, " //values of grouped rows are concatenated
						+ "COUNT(eventtype) eventcount, "
						+ "        eventtype, "
						+ "        grps.last_point_version last_point_version, "
						+ "        grps.recordname recordname, "
						+ "        (SELECT MAX(version) FROM users WHERE id=changesets.user_id) last_user_version, " //latest version of the user
						+ "        grps.changeset_id changeset_id, changesets.user_id user_id, changesets.committime committime, "
						+ "        0 tm, "
						+ "        CASE WHEN changesets.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(changesets.committime*0.001, 'unixepoch', 'localtime')+0.5) END daysago "
						+ "FROM ( "
						+ "SELECT grps.*, (CASE WHEN (SELECT name FROM points WHERE id=grps.point_id AND version=grps.last_point_version) IS NOT NULL THEN "
						+ "(SELECT name FROM points WHERE id=grps.point_id AND version=grps.last_point_version) "
						+ "ELSE ( CASE WHEN grps.eventtype BETWEEN 14 AND 17 "
						+ "THEN (SELECT v FROM tags relname WHERE (relname.target_id=grps.point_id AND relname.target_version=grps.last_point_version AND relname.k='name')) "
						+ "ELSE (SELECT name FROM tracks WHERE (tracks.id=grps.point_id AND tracks.version=(SELECT MAX(version) FROM tracks WHERE id=grps.point_id)) ) "
						+ "END ) END) recordname  "
						+ "FROM (SELECT feed_tbl.*, (CASE WHEN (SELECT MAX(version) FROM points WHERE id=feed_tbl.point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=feed_tbl.point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=feed_tbl.point_id) END) last_point_version FROM feed_tbl ) grps "
						+ ") grps "
						+ "LEFT JOIN changesets ON (changesets.id=grps.changeset_id) "
						+ "LEFT JOIN selector_map sm ON (sm.target_id = grps.point_id AND sm.target_version = grps.last_point_version ) "
						+ "WHERE changesets.user_id != 1 AND changesets.user_id != 9 "
						+ "AND (sm.selector_id="
						+ selector_id
						+ " "
						+ " OR (sm.selector_id IS NULL AND grps.eventtype IN ("
						+ EventType.USERNEW.convert() + "," + EventType.USERCRUMB.convert()
						+ "," + EventType.USERUPDATE.convert() + ") ) ) "
						+ "AND grps.eventtype IN ('" + TextUtils.join("','", acceptedEventTypeList) + "') "
						+ "GROUP BY changesets.user_id, grps.point_id, grps.eventtype, CASE WHEN changesets.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(changesets.committime*0.001, 'unixepoch', 'localtime')+0.5) END "
						+ "ORDER BY "
						+ sortOrder
						+ " "
						+ "LIMIT "
						+ limit
						+ " "
						+ "OFFSET "
						+ offset
						+ " "
						+ " ) grps "
						+ "LEFT JOIN users ON (users.id=grps.user_id AND users.version=grps.last_user_version) "
						+ "LEFT JOIN points ON (points.id=grps.point_id AND points.version=grps.last_point_version) " //again, needs ID and version
						+ "LEFT JOIN mileages mmain ON (mmain.isextratrack=0 AND mmain.selector_id="
						+ selector_id
						+ " AND mmain.target_id = grps.point_id AND mmain.target_version=grps.last_point_version ) "
						+ "WHERE (points.deleted IS NULL OR points.deleted='0') AND (mileage_selector_id="+selector_id+" OR mileage_selector_id IS NULL)";
			} else {
				rawQueryLoad = "";
			}
		} else {//search query present
			// quotes are doubled so the search text stays inside the SQL string literal
			final String escapedQuery = feedSearchQuery.replace("'", "''");
			// Groups are formed first, without the selector condition. The query then joins the
			// latest user and point versions and selector_map. It keeps groups whose display name
			// or record name contains the search text and that meet the selector rule. Wrapping
			// the text in % on both sides makes LIKE a substring match, and SQLite's LIKE ignores
			// case for ASCII letters by default. Here the bucket uses tm only for event types 4, 5
			// and 6.
			rawQueryCount = "SELECT COUNT(*) "
					+ "FROM ("
					+ "SELECT (CASE WHEN points.name IS NOT NULL THEN points.name ELSE ( CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN (SELECT v FROM tags relname WHERE (relname.target_id=grps.point_id AND relname.target_version=grps.last_point_version AND relname.k='name')) ELSE (SELECT name FROM tracks WHERE (tracks.id=grps.point_id AND tracks.version=(SELECT MAX(version) FROM tracks WHERE id=grps.point_id)) ) END ) END) recordname "
					+ " "
					+ "FROM (SELECT  feed_tbl.point_id, feed_tbl.eventtype,  "
					+ "(CASE WHEN (SELECT MAX(version) FROM points WHERE id=point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=point_id) END) last_point_version, "
					+ " changesets.user_id last_user_id, "
					+ " (SELECT MAX(version) FROM users WHERE id=changesets.user_id) last_user_version "
					+ " FROM feed_tbl "
					+ " LEFT JOIN changesets ON (changeset_id = changesets.id) "
					+ " WHERE changesets.user_id != 1 AND changesets.user_id != 9 "
					+ " AND eventtype IN ('" + TextUtils.join("','", acceptedEventTypeList) + "') "
					+ " GROUP BY changesets.user_id, point_id, eventtype, CASE WHEN eventtype IN (4,5,6) THEN tm ELSE (CASE WHEN changesets.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(changesets.committime*0.001, 'unixepoch', 'localtime')+0.5) END ) END "
					+ ") grps "
					+ "LEFT JOIN users ON (users.id=grps.last_user_id AND users.version=grps.last_user_version) "
					+ "LEFT JOIN points ON (points.id=grps.point_id AND points.version=grps.last_point_version) "
					+ "LEFT JOIN selector_map sm ON (sm.target_id = grps.point_id AND sm.target_version = grps.last_point_version) "
					+ "WHERE ( users.displayname LIKE '%"
					+ escapedQuery
					+ "%' "
					+ "   OR recordname LIKE '%"
					+ escapedQuery
					+ "%' ) "
					+ "AND (sm.selector_id="
					+ selector_id
					+ " "
					+ " OR (sm.selector_id IS NULL AND grps.eventtype IN ("
					+ EventType.USERNEW.convert() + "," + EventType.USERCRUMB.convert()
					+ "," + EventType.USERUPDATE.convert() + ") ) ) "
					+ ")";
			// The grouping subquery has no LIMIT. The outer level joins users, points,
			// selector_map, the latest selectors row and the mileage row. It then applies the
			// deleted check, the selector rule and the name match, and finally orders by the
			// unchanged Feed.sort text and pages. Unlike the other shapes, it also returns
			// selector_id from selector_map.
			rawQueryLoad = "SELECT grps.changeset_id _id, grps.point_id point_id, grps.resource_id resource_id, grps.crumb_id crumb_id, "
					+ "grps.oldvalue oldvalue, grps.newvalue newvalue, grps.attributename attributename, "
					+ "grps.eventcount eventcount, grps.eventtype eventtype, grps.changeset_id changeset_id, grps.committime committime, "
					+ "grps.user_id user_id, users.displayname displayname, users.gender gender, grps.tm,"
					+ "(CASE WHEN points.name IS NOT NULL THEN points.name ELSE ( CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN (SELECT v FROM tags relname WHERE (relname.target_id=grps.point_id AND relname.target_version=grps.last_point_version AND relname.k='name')) ELSE (SELECT name FROM tracks WHERE (tracks.id=grps.point_id AND tracks.version=(SELECT MAX(version) FROM tracks WHERE id=grps.point_id)) ) END ) END) recordname, "
					+ "        (CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN (SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='late6') ELSE points.late6 END) late6, "
					+ "        (CASE WHEN grps.eventtype BETWEEN 14 AND 17 THEN (SELECT v FROM tags WHERE tags.target_id=grps.point_id AND tags.target_version=grps.last_point_version AND tags.k='lone6') ELSE points.lone6 END) lone6, "
					+ "        0 accuracym, "
					+ "        (SELECT group_concat(tags.k,\""+Constants.RECORD_SEPARATOR_STRING+"\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) ks, "
					+ "        (SELECT group_concat(tags.v,\""+Constants.RECORD_SEPARATOR_STRING+"\") FROM tags WHERE target_id=grps.point_id AND target_version=grps.last_point_version) vs, "
					+ "        mmain.selector_id mileage_selector_id, mmain.mileagee5 mainmileagee5, mmain.milesfromtraile5 mainmilesfromtraile5, mmain.bearingfromtraile6 mainbearingfromtraile6, "
					+ "        sm.selector_id selector_id "
					+ "       FROM   ( "
					+ "SELECT point_id, resource_id, crumb_id, "
					+ "group_concat(IFNULL(oldvalue,\"\"),\""+Constants.RECORD_SEPARATOR_STRING+"\") oldvalue, group_concat(IFNULL(newvalue,\"\"),\""+Constants.RECORD_SEPARATOR_STRING+"\") newvalue, group_concat(IFNULL(attributename,\"\"),\""+Constants.RECORD_SEPARATOR_STRING+"\") attributename, " //values of grouped rows are concatenated
					+ "COUNT(eventtype) eventcount, "
					+ "        eventtype, "
					+ "        (CASE WHEN (SELECT MAX(version) FROM points WHERE id=point_id) IS NOT NULL THEN (SELECT MAX(version) FROM points WHERE id=point_id) ELSE (SELECT MAX(version) FROM relations WHERE id=point_id) END) last_point_version, " //latest version of the point or relation
					+ "        (SELECT MAX(version) FROM users WHERE id=changesets.user_id) last_user_version, " //latest version of the user
					+ "        changesets.id changeset_id, changesets.user_id user_id, changesets.committime, "
					+ "        (CASE WHEN eventtype IN (4,5,6) THEN tm ELSE 0 END) tm, "
					+ "        CASE WHEN changesets.committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(changesets.committime*0.001, 'unixepoch', 'localtime')+0.5) END daysago "
					+ "FROM "
					+ "feed_tbl "
					+ "LEFT JOIN changesets ON (feed_tbl.changeset_id = changesets.id) " //pull changeset relative to this point
					+ "WHERE changesets.user_id != 1 AND changesets.user_id != 9 "
					+ "AND eventtype IN ('" + TextUtils.join("','", acceptedEventTypeList) + "') "
					+ "GROUP BY changesets.user_id, point_id, eventtype, CASE WHEN tm!=0 THEN tm ELSE (CASE WHEN committime=0 THEN round(julianday('now', 'unixepoch', 'localtime')+0.5) ELSE round(julianday(committime*0.001, 'unixepoch', 'localtime')+0.5) END) END "
					+ ") grps "
					+ "LEFT JOIN users ON (users.id=grps.user_id AND users.version=grps.last_user_version) "
					+ "LEFT JOIN points ON (points.id=grps.point_id AND points.version=grps.last_point_version) " //again, needs ID and version
					+ "LEFT JOIN selector_map sm ON (sm.target_id = grps.point_id AND sm.target_version = grps.last_point_version ) "
					+ "LEFT JOIN selectors ON (selectors.id = sm.selector_id AND selectors.version=(SELECT MAX(version) FROM selectors WHERE id=sm.selector_id) ) "
					+ "LEFT JOIN mileages mmain ON (mmain.isextratrack=0 AND mmain.selector_id="
					+ selector_id
					+ " AND mmain.target_id=grps.point_id AND mmain.target_version=grps.last_point_version ) "
					+ "WHERE (points.deleted IS NULL OR points.deleted='0') "
					+ "AND (sm.selector_id="
					+ selector_id
					+ " "
					+ " OR (sm.selector_id IS NULL AND eventtype IN ("
					+ EventType.USERNEW.convert() + "," + EventType.USERCRUMB.convert()
					+ "," + EventType.USERUPDATE.convert() + ") ) ) "
					+ "AND (recordname LIKE '%"
					+ escapedQuery
					+ "%' OR users.displayname LIKE '%"
					+ escapedQuery
					+ "%')"
					+ "ORDER BY " + sortOrder + " LIMIT " + limit + " OFFSET " + offset + " ";
		}
		// Uri.Builder encodes the SQL as the "rawquery" query parameter, so its quotes, spaces and
		// percent signs survive inside the URI.
		final Uri loadBacklogUri = MasterContract.BASE_CONTENT_URI.buildUpon()
				.appendQueryParameter("rawquery", rawQueryCount).build();
		final Uri loadUri = MasterContract.BASE_CONTENT_URI.buildUpon()
				.appendQueryParameter("rawquery", rawQueryLoad).build();
		
		// Stays 0 when the count cursor is null, closed or has no row.
		int availableCount = 0;
		Cursor myCursor;
		
		// The inherited fields are cleared before the count, so no projection, selection or sort
		// order from an earlier load leaks into it. The limit and offset setters receive -1 and 0
		// here, because the page query carries its own paging inside its SQL.
		this.setUri(loadBacklogUri);
		this.setProjection(null);
		this.setSelection(null);
		this.setSelectionArgs(null);
		this.setSortOrder("");
		this.setLimit(-1);
		this.setOffset(0);
		myCursor = super.loadInBackground();
		if (myCursor != null && !myCursor.isClosed()) {
			if (myCursor.moveToFirst()) {
				// The count query returns a single COUNT(*) column, read as an int.
				availableCount = myCursor.getInt(0);
				myCursor.close();
			}
		}
		
		// Only the URI and sort order are reset for the page query. Projection, selection,
		// arguments, limit and offset keep the values set for the count, so the block above must
		// run first.
		this.setUri(loadUri);

		this.setSortOrder("");
		Log.e("e", "FeedLoader: loading in bg ");
		final Cursor c = super.loadInBackground();
		Log.e("e", "FeedLoader: finished loading, got cursor");
		// Must be computed before wrapping. getFilterMap walks the page cursor and leaves it
		// positioned after the last row.
		int[] filterMap = getFilterMap(c);
		// The wrapper receives the total group count together with offset and limit, not just the
		// page rows.
		return new FilteredCursorWrapperWCount(c, filterMap, availableCount, offset,
				limit);
	}

	/**
	 * Collects, in cursor order, the positions of rows for which keepRow returns true. With five
	 * rows and keepRow true for rows 0, 2 and 3, the result is {0, 2, 3}. The result is null for a
	 * null cursor, an empty cursor, or a cursor where no row is kept.
	 */
	private int[] getFilterMap(Cursor c) {
		int[] ret = null;
		if (c != null){
		if (c.getCount()!=0) {
			// Called once per non-empty cursor, before keepRow is asked about any of its rows.
			cursorChanged(c);
			final List<Integer> res = new ArrayList<Integer>(c.getCount());
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				if (keepRow(c)) res.add(c.getPosition());
			}
			if (res.size() > 0) {
				ret = new int[res.size()];
				for (int i = 0; i < res.size(); i++) {
					ret[i] = res.get(i);
				}
			}
		}}
		return ret; 
	}

	/**
	 * Hook called with each non-empty page cursor before its rows are filtered.
	 */
	protected abstract void cursorChanged(Cursor c);

	/**
	 * Hook called with the cursor moved to each row in turn; returning true keeps that row's
	 * position in the filter map.
	 */
	protected abstract boolean keepRow(Cursor c);

	/**
	 * Non-static, so onChange can reach the enclosing loader through LeaderboardLoader.this.
	 */
	private final class FeedContentObserver extends ContentObserver {

		FeedContentObserver() {
			// Handler() binds to the Looper of the creating thread. The observer is created during
			// loader construction, so onChange runs on that thread, and construction needs a
			// thread with a Looper, since Handler() throws without one.
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Notifications flagged as self-changes are not delivered to this observer.
			return false;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Also drops callbacks that come without a URI. The equality check matches the
			// exact-URI registration in the constructor.
			if (uri != null && uri.equals(MasterContract.FEED_NOTIFICATION_URI)) {
				Log.e("e", "Feed content observer onChange uri=" + uri);
				// Loader.onContentChanged starts a new load when the loader is started, and
				// otherwise records that content changed.
				LeaderboardLoader.this.onContentChanged();
			}
		}
	}
}
