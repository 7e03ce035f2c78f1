/*
 * Builds the SQL for a browse list that merges other users, the current user, points, towns and
 * tracks of the selected trail into rows that all share one column layout. A loader instance
 * supplies its escaped name filter, selection, having, sort and paging to the static builder,
 * which reads the trail id, user id and last or simulated location from SP. Each branch becomes
 * one subquery, and the subqueries are packed into query parameters of a MasterContract content
 * URI together with an ORDER BY clause. When a cursor arrives, the loader caches the column
 * indexes and the active custom attribute filter set for code that reads the rows.
 */
package com.taldatra.app.loaders;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.contentproviders.MasterHelper;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.SortEnum;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Datatype;

import java.util.Collection;

/**
 * Loader whose query is assembled entirely in constructSpecifiedQueryStatic; cursorChanged must
 * run for a new cursor before the cached column indexes are read.
 */
public class BrowseLoaderNoObserver extends SmartCursorLoader {
    /** Column index for "ks" column. */
    protected int mColK = -1;
    /** Column index for "vs" column. */
    protected int mColV = -1;
    /** Column index for "datasetType" column. */
    protected int mColDataset_type = -1;
    
    /**
     * The name filter after Utils.escapeForSql, so the instance path hands already escaped text to
     * the static builder.
     */
    private final String mNameFilter;
    
    /** Active set of the custom attribute filters. */
    protected Collection<Integer> mTagCollection;

    /**
     * The first super argument is null because this loader's query builder never reads extra
     * columns.
     */
    public BrowseLoaderNoObserver(final String extra_selection, final String having,
            final String namefilter, final SortEnum sort_type,
            final int limit, final int offset) {
        super(null, extra_selection, having, sort_type, limit, offset);
        // Escaping happens once, here, because the static builder pastes namefilter straight into
        // SQL string literals in every branch.
        this.mNameFilter = Utils.escapeForSql(namefilter);
    }
    
    @Override
    protected void cursorChanged(final Cursor cursor) {
        // getColumnIndex yields -1 when a column is absent; every subquery names ks and vs, so
        // both indexes are set for cursors built by this class.
        mColK = cursor.getColumnIndex("ks");
        mColV = cursor.getColumnIndex("vs");
        // Unlike ks and vs, datasetType is required: getColumnIndexOrThrow throws
        // IllegalArgumentException if it is missing.
        mColDataset_type = cursor.getColumnIndexOrThrow("datasetType");
        // Re-read on every cursor change, so a change to the active filter set is picked up with
        // the next cursor rather than at construction.
        mTagCollection = SP.getDef().getCustomAttributeFilters().getActiveSet();
    }


    
    /** Builds a {@link MasterHelper.SpecifiedQuery} that unites users, the current user, points, towns and tracks
     * of the selected trail.<br>
     * EXTRA_COLS is ignored.*/
    @Override
    public MasterHelper.SpecifiedQuery constructSpecifiedQuery(final String[] EXTRA_COLS, final String selection, final String having, final SortEnum sort_type, final int limit, final int offset) {
        // Passes the escaped mNameFilter instead of a raw string, together with the selection,
        // having, sort and paging that the base class supplies.
        return constructSpecifiedQueryStatic(EXTRA_COLS, selection, having, mNameFilter, sort_type, limit, offset);
    }
    
    /**
     * Every subquery here emits the same 39 columns in the same order, from datasetType to
     * extratrackname, padding missing values with NULL. Adding or moving a column means changing
     * all five branches, including the hand-built current user row, or the rows can no longer be
     * combined. namefilter is inserted into LIKE patterns as is, so callers of this static form
     * must pass text that is already escaped.
     */
    public static MasterHelper.SpecifiedQuery constructSpecifiedQueryStatic(final String[] extra_cols, final String selection, final String having, final String namefilter, final SortEnum sort_type, final int limit, final int offset) {
        // Trail id used in every selector_map and mileages join below; rm_selector reads the same
        // preference again.
        final long selector_id = SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID);
        
        // True exactly when a filter is given, so it only chooses how the points subquery matches
        // older versions.
        final boolean search_older_versions = namefilter != null;

        // Nodes that are members of a path relation in the selected trail.
        final String rm_selector = new StringBuilder()
            .append("(SELECT node_id, sequence_id FROM relation_members  LEFT JOIN  (SELECT id, MAX(version) version FROM relations   LEFT JOIN selector_map SM ON (SM.target_id=relations.id AND SM.target_version=relations.version)   LEFT JOIN tags ON (tags.target_id=relations.id AND tags.target_version=relations.version)   WHERE SM.selector_id=")
                .append(SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID))
                .append("   AND tags.k='type' AND tags.v='path' GROUP BY relations.id) rels  ON (relation_members.relation_id=rels.id AND relation_members.relation_version=rels.version) )")
                .toString();
        final String track_query = new StringBuilder()
            .append("SELECT ")
            .append(Datatype.TRACK.getValue())
            .append(" datasetType, t.id id, t.id _id, t.version version, t.name name, t.description description")
            .append(", NULL displayname, NULL tm, NULL late6, NULL lone6, NULL eleme2, NULL accuracym")
            .append(", t.swlate6, t.swlone6, t.nelate6, t.nelone6")
            .append(", group_concat(tags.k,\"").append('\u001f').append("\") ks")
            .append(", group_concat(tags.v,\"").append('\u001f').append("\") vs")
            .append(", NULL parent_id, NULL children, NULL child_ksvs, NULL tsize, NULL preview, NULL preview_version")
            .append(", NULL maintrackid,  NULL mainmileagee5,  NULL mainmilesfromtraile5,  NULL mainbearingfromtraile6")
            .append(", NULL mainelevme2attrail, NULL mainelevgainme2attrail, NULL mainelevlossme2attrail")
            .append(", NULL extratrackid, NULL extramileagee5, NULL extramilesfromtraile5, NULL extrabearingfromtraile6")
            .append(", NULL extraelevme2attrail, NULL extraelevgainme2attrail, NULL extraelevlossme2attrail, NULL extratrackname")
            .append(" FROM (SELECT id, MAX(version) version, changeset_id, owner_id, name, description, swlate6, swlone6, nelate6, nelone6, deleted, dirty FROM tracks GROUP BY id HAVING deleted=0) t LEFT JOIN ")
            .append(rm_selector)
            .append(" RM ON ( t.id=RM.node_id ) LEFT JOIN tags ON (tags.target_id=t.id AND tags.target_version=t.version) LEFT JOIN resource_map ON ( resource_map.target_id = t.id AND resource_map.target_version = t.version ) LEFT JOIN resources ON ( resource_map.resource_id = resources.id AND resource_map.resource_version = resources.version ) LEFT JOIN selector_map ON ( t.id = selector_map.target_id AND t.version = selector_map.target_version AND selector_map.selector_id=").append(selector_id).append(" ) ")
            .append(selection != null ? (" WHERE " + selection) : "")
            .append(" GROUP BY t.id HAVING selector_map.selector_id=").append(selector_id).append(" ")
            .append((namefilter != null) ? (" AND (" +
                    "t.name LIKE '%" + namefilter + "%'" + " OR " +
                    "t.description LIKE '%" + namefilter + "%')") : "")
            .toString();
            // The HAVING on selector_map filters out any tracks not in the selected trail.
        final String towns_and_children = new StringBuilder()
            .append("SELECT ")
            .append(Datatype.RELATION.getValue())
            .append(" datasetType, a.id id, a.id _id, a.version version, a.name name, a.description description")
            .append(", NULL displayname, NULL tm, late6, lone6, eleme2, NULL accuracym")
            .append(", NULL swlate6, NULL swlone6, NULL nelate6, NULL nelone6, NULL ks, NULL vs, NULL parent_id")
            .append(", a.children children, a.child_ksvs child_ksvs, a.tsize tsize, NULL preview, NULL preview_version")
            .append(", bmain.track_id maintrackid, bmain.mileagee5  mainmileagee5,  bmain.milesfromtraile5  mainmilesfromtraile5,  bmain.bearingfromtraile6  mainbearingfromtraile6")
            .append(", bmain.elevme2attrail mainelevme2attrail, bmain.elevgainme2attrail mainelevgainme2attrail, bmain.elevlossme2attrail mainelevlossme2attrail")
            .append(", bextra.track_id extratrackid, bextra.mileagee5 extramileagee5, bextra.milesfromtraile5 extramilesfromtraile5, bextra.bearingfromtraile6 extrabearingfromtraile6")
            .append(", bextra.elevme2attrail extraelevme2attrail, bextra.elevgainme2attrail extraelevgainme2attrail, bextra.elevlossme2attrail extraelevlossme2attrail, tracks.name extratrackname")
            .append(" FROM towns_and_children a ")
            .append("LEFT JOIN mileages AS bmain ON (bmain.isextratrack = 0 AND a.id = bmain.target_id AND a.version = bmain.target_version AND bmain.selector_id=" + selector_id + ") ")
            .append("LEFT JOIN mileages AS bextra ON (bextra.isextratrack = 1 AND a.id = bextra.target_id AND a.version = bextra.target_version AND bextra.selector_id=" + selector_id + ") ")
            .append("LEFT JOIN tracks ON (bextra.track_id = tracks.id) ")
            .append("LEFT JOIN selector_map AS s ON (a.id = s.target_id AND a.version = s.target_version AND s.selector_id=" + selector_id + ") ")
            .append(selection != null ? (" WHERE " + selection) : "")
            .append(" GROUP BY a.id ")
            .append("HAVING ")
            .append("s.selector_id=").append(selector_id)
            .append(namefilter != null ?
                    (
                    " AND ("+
                    "a.id='" + namefilter + "'" + " OR " +
                    "a.name LIKE '%" + namefilter + "%'" + " OR " +
                    "a.description LIKE '%" + namefilter + "%')"
                    )
                    : ""
                )
            .toString();
        
        // The signed-in user's id is excluded from the users branch and reused as id and _id of
        // the synthetic current user row, so that user appears at most once.
        final long me_id = SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);

        // Other users branch: newest non-deleted version per user, excluding ids 1, 9 and me_id,
        // with the filter matched only against displayname. MAX(crumbs.tm) picks the latest crumb,
        // and SQLite takes the other crumbs columns from that same row. In HAVING,
        // resources.deleted=0 is not true when the LEFT JOIN finds no resource, so such users are
        // dropped, as are users with no crumb time above zero.
        final String track_query_user = new StringBuilder()
            .append("SELECT ")
            .append(Datatype.USER.getValue())
            .append(" datasetType, a.id id, a.id _id, a.version version, a.displayname name, NULL description, a.displayname displayname")
            .append(", MAX(crumbs.tm) tm, crumbs.late6 late6, crumbs.lone6 lone6, crumbs.eleme2 eleme2, crumbs.accuracym accuracym")
            .append(", NULL swlate6, NULL swlone6, NULL nelate6, NULL nelone6")
            .append(", (SELECT group_concat(k,\"").append('\u001f').append("\") FROM tags WHERE target_id=a.id AND target_version=a.version) ks")
            .append(", (SELECT group_concat(v,\"").append('\u001f').append("\") FROM tags WHERE target_id=a.id AND target_version=a.version) vs")
            .append(", NULL parent_id, NULL children, NULL child_ksvs, NULL tsize, NULL preview, NULL preview_version")
            .append(", bmain.track_id maintrackid, bmain.mileagee5  mainmileagee5,  bmain.milesfromtraile5  mainmilesfromtraile5,  bmain.bearingfromtraile6  mainbearingfromtraile6")
            .append(", bmain.elevme2attrail mainelevme2attrail, bmain.elevgainme2attrail mainelevgainme2attrail, bmain.elevlossme2attrail mainelevlossme2attrail")
            .append(", bextra.track_id extratrackid, bextra.mileagee5 extramileagee5, bextra.milesfromtraile5 extramilesfromtraile5, bextra.bearingfromtraile6 extrabearingfromtraile6")
            .append(", bextra.elevme2attrail extraelevme2attrail, bextra.elevgainme2attrail extraelevgainme2attrail, bextra.elevlossme2attrail extraelevlossme2attrail")
            .append(", tracks.name extratrackname")
            .append(" FROM (SELECT *, MAX(version) version, displayname FROM users GROUP BY id HAVING deleted=0 AND id!=1 AND id!=9 AND id!=")
            .append(me_id)
            .append((namefilter != null) ? (" AND displayname LIKE '%" + namefilter + "%'") : "")
            .append(") AS a" +
                        " LEFT JOIN resource_map ON (resource_map.target_id=a.id AND resource_map.target_version=a.version)" +
                        " LEFT JOIN resources ON (resource_map.resource_id = resources.id AND resource_map.resource_version = resources.version )" +
                        " LEFT JOIN histories ON (histories.user_id=a.id AND histories.user_version=a.version)" +
                        " LEFT JOIN crumbs_map ON (histories.id = crumbs_map.history_id AND histories.version=crumbs_map.history_version)" +
                        " LEFT JOIN selector_map ON (selector_map.target_id=crumbs_map.history_id AND selector_map.target_version=crumbs_map.history_version)" +
                        " LEFT JOIN crumbs ON (crumbs_map.crumb_id=crumbs.id AND crumbs_map.crumb_version=crumbs.version)" +
                        " LEFT JOIN tags AS t ON (a.id = t.target_id AND a.version = t.target_version)" +
                        " LEFT JOIN mileages AS bmain ON (bmain.isextratrack = 0 AND crumbs.id = bmain.target_id AND crumbs.version = bmain.target_version AND bmain.selector_id=" + selector_id + ")" +
                        " LEFT JOIN mileages AS bextra ON (bextra.isextratrack = 1 AND crumbs.id = bextra.target_id AND crumbs.version = bextra.target_version AND bextra.selector_id=" + selector_id + ")" +
                        " LEFT JOIN tracks ON (bextra.track_id = tracks.id) ")
            .append(selection != null ? (" WHERE " + selection) : "")
            .append(" GROUP BY a.id HAVING resources.deleted=0 AND tm>0 ")
            .append((having != null) ? (" AND " + having) : "")
            .toString();
        
        // These are final yet assigned in either branch below, so each branch must set all five.
        final long last_me_location_time;
        final int late6;
        final int lone6;
        final int eleme2;
        final float accuracy;
        boolean exists = false;
        // The simulated location wins whenever its switch is on, even if a real last location is
        // stored.
        if(SP.getDef().getBoolean("SIMULATING_LOCATION_ONOFF", false))
        {
            last_me_location_time = SP.getDef().getLong("SIMULATED_LOCATION_TIME", 0L);
            late6 = SP.getDef().getInt("SIMULATED_LOCATION_LATE6", 0);
            lone6 = SP.getDef().getInt("SIMULATED_LOCATION_LONE6", 0);
            eleme2 = SP.getDef().getInt("SIMULATED_LOCATION_ELEME2", 0);
            accuracy = SP.getDef().getFloat("SIMULATED_LOCATION_ACCURACY", 0.0f);
            // exists becomes true only when all five keys are present. The 0 defaults above are
            // then never used, because a missing key means no current user row is built.
            if(!(SP.getDef().contains("SIMULATED_LOCATION_TIME") && SP.getDef().contains("SIMULATED_LOCATION_LATE6") && SP.getDef().contains("SIMULATED_LOCATION_LONE6") && SP.getDef().contains("SIMULATED_LOCATION_ELEME2") && SP.getDef().contains("SIMULATED_LOCATION_ACCURACY"))) exists = false; else exists = true;
        }
        else
        {
            // If there is a simulated location set, we don't want to see the true user location.
            last_me_location_time = SP.getDef().getLong("LAST_ME_LOCATION_TIME", 0L);
            // Positions are kept as integers scaled by the suffix: e6 degrees for latitude and
            // longitude, e2 metres for elevation.
            late6 = SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0);
            lone6 = SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0);
            eleme2 = SP.getDef().getInt("LAST_ME_LOCATION_ELEME2", 0);
            accuracy = SP.getDef().getFloat("LAST_ME_LOCATION_ACCURACY", 0.0f);
            if(!(SP.getDef().contains("LAST_ME_LOCATION_TIME") && SP.getDef().contains("LAST_ME_LOCATION_LATE6") && SP.getDef().contains("LAST_ME_LOCATION_LONE6") && SP.getDef().contains("LAST_ME_LOCATION_ELEME2") && SP.getDef().contains("LAST_ME_LOCATION_ACCURACY"))) exists = false; else exists = true;
        }
        // An empty string stands for "no current user row"; the isEmpty checks below skip it.
        String track_query_me = "";
        if(exists)
        {
            // The values read from here on are written into the SQL as literals rather than joined
            // from tables.
            final String displayname = SP.getDef().getString("displayname", Constants.DEFAULT_DISPLAY_NAME);
            final int main_mileagee5 = SP.getDef().getInt("LAST_ME_MILEAGE_MILESE5_MAIN", 0);
            final int main_miles_from_traile5 = SP.getDef().getInt("LAST_ME_MILES_FROM_TRAILE5_MAIN", 0);
            final int main_bearing_from_traile6 = SP.getDef().getInt("LAST_ME_BEARING_FROM_TRAILE6_MAIN", 0);
            SP.getDef().getString("LAST_ME_MILEAGESYSTEM_SHORTNAME_MAIN", "");
            final int extra_mileagee5 = SP.getDef().getInt("LAST_ME_MILEAGE_MILESE5_EXTRA", 0);
            final int extra_miles_from_traile5 = SP.getDef().getInt("LAST_ME_MILES_FROM_TRAILE5_EXTRA", 0);
            final int extra_bearing_from_traile6 = SP.getDef().getInt("LAST_ME_BEARING_FROM_TRAILE6_EXTRA", 0);
            // When empty, extratrackname becomes SQL NULL instead of an empty quoted string.
            final String extra_shortname = SP.getDef().getString("LAST_ME_MILEAGESYSTEM_SHORTNAME_EXTRA", "");
            
            // The current user's row is built from the location stored in the preferences.
            String where = "";
            // where is empty at this point, so a selection yields " WHERE (selection)". The filter
            // and having clauses are then joined with WHERE or AND depending on what came before.
            // Example: with no selection, filter "ann" and no having, the result is " WHERE
            // ('Joanna' LIKE '%ann%')" for displayname Joanna. That test is true, so the row is
            // kept; with filter "bob" it would be false and the row would disappear.
            if (selection != null) {
                where = (TextUtils.isEmpty(where) ? " WHERE " : "") + "(" + selection + ")";
            } else {
                where = "";
            }
            where = where + ((namefilter != null) ? ((TextUtils.isEmpty(where) ? " WHERE " : " AND ") + "('" + Utils.escapeForSql(displayname) + "' LIKE '%" + namefilter + "%')") : "");
            where = where + ((having != null) ? ((TextUtils.isEmpty(where) ? " WHERE " : " AND ") + "(" + having + ")") : "");
            // FROM a one-row constant table gives exactly one row, which the WHERE built above
            // keeps or removes. version, maintrackid and extratrackid are NULL, while the mileage
            // values come from the stored last-location figures. For example, me_id 42 at late6
            // 47000000 produces a single row with id 42 and late6 47000000.
            track_query_me =
                "SELECT " + Datatype.USER.getValue() + " datasetType, " + me_id + " id, " + me_id + " _id" +
                    ", NULL version" +
                    ", '" + Utils.escapeForSql(displayname) + "' name, NULL description, '" + Utils.escapeForSql(displayname) + "' displayname" +
                    ", " + last_me_location_time + " tm" +
                    ", " + late6 + " late6, " + lone6 + " lone6, " + eleme2 + " eleme2" +
                    ", " + accuracy + " accuracym" +
                    ", NULL swlate6, NULL swlone6, NULL nelate6, NULL nelone6" +
                    ", NULL ks, NULL vs, NULL parent_id, NULL children, NULL child_ksvs, NULL tsize, NULL preview, NULL preview_version" +
                    ", NULL maintrackid" +
                    ", " + main_mileagee5 +" mainmileagee5" +
                    ", " + main_miles_from_traile5 + " mainmilesfromtraile5" +
                    ", " + main_bearing_from_traile6 + " mainbearingfromtraile6" +
                    ", NULL mainelevme2attrail" +
                    ", NULL mainelevgainme2attrail" +
                    ", NULL mainelevlossme2attrail" +
                    ", NULL extratrackid" +
                    ", " + extra_mileagee5 +" extramileagee5" +
                    ", " + extra_miles_from_traile5 + " extramilesfromtraile5" +
                    ", " + extra_bearing_from_traile6 + " extrabearingfromtraile6" +
                    ", NULL extraelevme2attrail" +
                    ", NULL extraelevgainme2attrail" +
                    ", NULL extraelevlossme2attrail" +
                    ", " + (TextUtils.isEmpty(extra_shortname) ? "NULL" : ("'" + Utils.escapeForSql(extra_shortname) + "'")) + " extratrackname" +
                    "  FROM ( SELECT 1, '' ks, '' vs ) " +
                    where;
        }
        
        // Points use one of three FROM shapes. For "accesspoints" all newest non-deleted points
        // are taken and the tag test at the end does the filtering. For any other filter, ids with
        // any version matching by id, name or description are selected, then their newest version
        // is shown. A point renamed from Spring to Creek is therefore still found by "spring" but
        // listed as Creek. A null filter gives the plain newest-non-deleted subquery. Joining
        // town_contents to the newest relation version fills parent_id only when the point belongs
        // to that newest version.
        final String selection_points =
            ("accesspoints".equals(namefilter)
            ? "(SELECT *, MAX(version) version FROM points GROUP BY id HAVING deleted=0) AS a "
            : (search_older_versions
                    ? ((namefilter != null) ? ("(SELECT *, MAX(version) version FROM points GROUP BY id HAVING deleted=0 AND id IN(SELECT DISTINCT id FROM points WHERE (id='" + namefilter + "' OR " +
                    "name LIKE '%" + namefilter + "%' OR description LIKE '%" + namefilter + "%'))) AS a ")
                    : "(SELECT *, MAX(version) version FROM points GROUP BY id HAVING deleted=0) AS a "
                    )
                    : ("(SELECT *, MAX(version) version FROM points GROUP BY id HAVING deleted=0 "
                    + ((namefilter != null)
                    ? (" AND ( id='" + namefilter + "' OR " +
                        "name LIKE '%" + namefilter + "%' OR description LIKE '%" + namefilter + "%')")
                    : "")
                    + ") AS a ")
            )) +
    "LEFT JOIN tags AS t ON (a.id = t.target_id AND a.version = t.target_version) LEFT JOIN mileages AS bmain ON (bmain.isextratrack = 0 AND a.id = bmain.target_id AND a.version = bmain.target_version AND bmain.selector_id="+selector_id+") LEFT JOIN mileages AS bextra ON (bextra.isextratrack = 1 AND a.id = bextra.target_id AND a.version = bextra.target_version AND bextra.selector_id="+selector_id+") LEFT JOIN tracks ON (bextra.track_id = tracks.id) LEFT JOIN town_contents tc ON (tc.point_id=a.id AND tc.point_version=a.version) LEFT JOIN (SELECT id, MAX(version) version FROM relations GROUP BY id) relmax ON ( tc.relation_id=relmax.id AND tc.relation_version=relmax.version ) LEFT JOIN selector_map AS s ON (a.id = s.target_id AND a.version = s.target_version AND s.selector_id="+selector_id+") " + (selection != null ? (" WHERE " + selection) : "") +
            " GROUP BY a.id HAVING s.selector_id="+selector_id
            + (having != null ? (" AND " + having) : "")
            // Access points: only points tagged with one of the connector values.
            + ("accesspoints".equals(namefilter)
            ?
            " AND EXISTS (SELECT v FROM tags WHERE target_id=a.id AND target_version=a.version AND k='ta' AND (" + 
            "v='261968'" + " OR " + "v='893271'" + " OR " + "v='4192666'" + " OR " + "v='4192669'" + "))" : "");
        
        // Prefixes the shared column list to selection_points; ks and vs come from the per-point
        // tags joined as t.
        final String point_query = new StringBuilder()
                .append("SELECT ")
                .append(Datatype.POINT.getValue())
                .append(" datasetType, a.id id, a.id _id, a.version version, a.name name, a.description description")
                .append(", NULL displayname, NULL tm, a.late6 late6, a.lone6 lone6, a.eleme2 eleme2, NULL accuracym")
                .append(", NULL swlate6, NULL swlone6, NULL nelate6, NULL nelone6")
                .append(", group_concat(t.k,\"").append('\u001f').append("\") ks")
                .append(", group_concat(t.v,\"").append('\u001f').append("\") vs")
                .append(", relmax.id parent_id, NULL children, NULL child_ksvs, NULL tsize, NULL preview, NULL preview_version")
                .append(", bmain.track_id  maintrackid, bmain.mileagee5  mainmileagee5,  bmain.milesfromtraile5  mainmilesfromtraile5,  bmain.bearingfromtraile6  mainbearingfromtraile6")
                .append(", bmain.elevme2attrail mainelevme2attrail, bmain.elevgainme2attrail mainelevgainme2attrail, bmain.elevlossme2attrail mainelevlossme2attrail")
                .append(", bextra.track_id extratrackid, bextra.mileagee5 extramileagee5, bextra.milesfromtraile5 extramilesfromtraile5, bextra.bearingfromtraile6 extrabearingfromtraile6")
                .append(", bextra.elevme2attrail extraelevme2attrail, bextra.elevgainme2attrail extraelevgainme2attrail, bextra.elevlossme2attrail extraelevlossme2attrail")
                .append(", tracks.name extratrackname ")
                .append(" FROM ")
                .append(selection_points)
                .toString();
        
        // Counts how many subqueries are non-empty; only track_query_me is built conditionally, so
        // in practice the count is 4 or 5.
        int nSources = 0;
        if(!TextUtils.isEmpty(track_query_user)) nSources++;
        if(!TextUtils.isEmpty(track_query_me)) nSources++;
        if(!TextUtils.isEmpty(point_query)) nSources++;
        if(!TextUtils.isEmpty(towns_and_children)) nSources++;
        if(!TextUtils.isEmpty(track_query)) nSources++;
        
        // Replaced in every reachable branch below; the empty builder is only a starting value.
        Uri.Builder builder = new Uri.Builder();
        // With no subqueries there is nothing to run, so the caller receives null instead of a
        // SpecifiedQuery.
        if(nSources == 0)
            return null;
        else
        {
            // A single subquery goes in as a "rawquery" parameter, checked in the same priority
            // order used for the multi-source path.
            if(nSources == 1)
            {
                if(!TextUtils.isEmpty(track_query_user))
                {
                    builder = MasterContract.BASE_CONTENT_URI
                        .buildUpon().appendQueryParameter("rawquery", track_query_user);
                }
                else
                if(!TextUtils.isEmpty(track_query_me))
                {
                    builder = MasterContract.BASE_CONTENT_URI
                        .buildUpon().appendQueryParameter("rawquery", track_query_me);
                }
                else
                if(!TextUtils.isEmpty(point_query))
                {
                    builder = MasterContract.BASE_CONTENT_URI
                        .buildUpon().appendQueryParameter("rawquery", point_query);
                }
                else
                if(!TextUtils.isEmpty(towns_and_children))
                {
                    builder = MasterContract.BASE_CONTENT_URI
                        .buildUpon().appendQueryParameter("rawquery", towns_and_children);
                }
                else
                if(!TextUtils.isEmpty(track_query))
                {
                    builder = MasterContract.BASE_CONTENT_URI
                        .buildUpon().appendQueryParameter("rawquery", track_query);
                }
            }
            else
            {
                // For several sources, each subquery is added as "rawsubquery" followed by a
                // "union" parameter whose value is the text null. appendQueryParameter keeps
                // repeated names in insertion order, so the URI lists them as users, current user,
                // points, towns, tracks.
                builder = MasterContract.BASE_CONTENT_URI
                        .buildUpon();
                if(!TextUtils.isEmpty(track_query_user))
                {
                    builder = builder
                        .appendQueryParameter("rawsubquery", track_query_user)
                        .appendQueryParameter("union", "null");
                }
                if(!TextUtils.isEmpty(track_query_me))
                {
                    builder = builder
                        .appendQueryParameter("rawsubquery", track_query_me)
                        .appendQueryParameter("union", "null");
                }
                if(!TextUtils.isEmpty(point_query))
                {
                    builder = builder
                        .appendQueryParameter("rawsubquery", point_query)
                        .appendQueryParameter("union", "null");
                }
                if(!TextUtils.isEmpty(towns_and_children))
                {
                    builder = builder
                        .appendQueryParameter("rawsubquery", towns_and_children)
                        .appendQueryParameter("union", "null");
                }
                if(!TextUtils.isEmpty(track_query))
                {
                    builder = builder
                        .appendQueryParameter("rawsubquery", track_query)
                        .appendQueryParameter("union", "null");
                }
            }
        }
        
        // A single ORDER BY string is built here rather than inside any subquery; the column names
        // it uses exist in every branch.
        final String order = " ORDER BY " + sort(sort_type);
        
        // The built URI, the ordering, and the unchanged limit and offset are handed over; the
        // three nulls leave the other query parts unset.
        return new MasterHelper.SpecifiedQuery(builder.build(), null, null, null, order, limit, offset);
    }
    
    /**
     * Any sort_type other than BY_MILEAGE, including null, sorts by name case-insensitively. For
     * BY_MILEAGE the sort is on mainmileagee5 ascending, so rows with no main mileage, whose value
     * is NULL, sort first in SQLite.
     */
    public static String sort(final SortEnum sort_type) {
        return (sort_type == SortEnum.BY_RECORD_NAME) ? ("name COLLATE NOCASE ASC") : (sort_type == SortEnum.BY_MILEAGE) ? ("mainmileagee5 ASC") : ("name COLLATE NOCASE ASC");
    }
    
    @Override
    protected boolean keepRow(final Cursor cursor) {
        // Every row of the cursor is kept; filtering is left entirely to the SQL.
        return true;
    }
    
    @Override
    protected void onReset() {
        // The base reset runs first; loading is then stopped as well, so a reset loader does not
        // keep delivering results.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }
}
