/*
 * Defines how clients address the master content provider. A single base content URI is built from
 * the authority. For each table or view there is a nested holder class with its collection URI,
 * its directory and item MIME types and a table name, and some holders add projections, default
 * sort clauses and the URIs to notify after a write. The segments in BASE_PATH_NAME supply each
 * holder's URI path and MIME type suffix, and most holders' TABLE_NAME, so changing one segment
 * moves all of them together. Feed.sort turns a SortEnum into an ORDER BY clause. The
 * URIS_TO_NOTIFY methods on Users, Tags and Points switch between collection and single-row URIs
 * depending on whether an id is given.
 */
package com.taldatra.app.contentproviders;

import android.content.ContentUris;
import android.net.Uri;

import com.google.common.base.Optional;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.SortEnum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The class is final and its constructor is private, so the only instance comes from getInstance.
 * Every constant is static and reachable without that instance.
 */
public final class MasterContract {

	// proxy funcs
    public final static String RAWQUERY                   = "rawquery";
    /**
     * These values are plain strings. EXONLY and GROUP_BY hold camelCase text (exOnly, groupBy)
     * while the others are all lower case. Java string equality is case-sensitive, so a match must
     * use these exact values and not a lower-cased form of the constant names.
     */
    public final static String RAWSTATEMENTSQL             = "rawstatementsql";
    public final static String RAWSTATEMENTFILE            = "rawstatementfile";
    public final static String RAWSTATEMENTRETURNCURSOR    = "rawstatementreturncursor";
    public final static String EXONLY                     = "exOnly";
    public final static String DISTINCT                   = "distinct";
    public final static String RAWSUBQUERY                = "rawsubquery";
    public final static String GROUP_BY                   = "groupBy";
    public final static String HAVING                     = "having";
    public final static String LIMIT                      = "limit";
    public final static String UPSERT                     = "upsert";
    public final static String UNION                      = "union";
    // end proxy funcs

    public final static String AUTHORITY = Constants.AUTHORITY_MASTER;
    /**
     * Stays null until the first getInstance call stores the single instance here. It is then kept
     * for as long as the class is loaded.
     */
    private static MasterContract sInstance = null;

    public static final Uri BASE_CONTENT_URI =
        Uri.parse("content://" + AUTHORITY);
    /**
     * The Tracks collection URI with one query parameter, or, whose value is the full Users
     * content URI string. Uri.Builder percent-encodes that value, so the colon and slashes of the
     * users URI appear escaped inside the query instead of becoming extra path segments.
     */
    public static final Uri TRACKS_NOTIFICATION_URI =
        Tracks.CONTENT_URI.buildUpon().appendQueryParameter("or", Users.CONTENT_URI.toString()).build();
    /**
     * Same pattern on the bare base URI, with the literal value anything for the or parameter. No
     * path segment is appended, so the path of this URI is empty.
     */
    public static final Uri FEED_NOTIFICATION_URI =
        BASE_CONTENT_URI.buildUpon().appendQueryParameter("or", "anything").build();
    /**
     * Points counterpart of TRACKS_NOTIFICATION_URI: the Points collection URI with or set to the
     * encoded Users URI string.
     */
    public static final Uri BROWSE_NOTIFICATION_URI =
        Points.CONTENT_URI.buildUpon().appendQueryParameter("or", Users.CONTENT_URI.toString()).build();

    // content URIs whose records are addressed by proxy ids
    public final static List<Uri> proxyIDuris = new ArrayList<Uri>(){{
        // Five collection URIs, kept in insertion order. A contains check compares whole Uri
        // values, so an item URI, such as the Points URI with an id appended, is not a member. A
        // caller holding an item URI must reduce it to its collection form before testing
        // membership.
        add(Points.CONTENT_URI);
        add(Resources.CONTENT_URI);
        add(Users.CONTENT_URI);
        add(Changesets.CONTENT_URI);
        add(Crumbs.CONTENT_URI);
    }};

    private MasterContract() {}

    /**
     * On the first call this stores a new instance in sInstance, and every later call returns that
     * same object. The class has no instance fields, so the returned object is only a handle and
     * all data is reached statically.
     */
    public static MasterContract getInstance() {
        if (sInstance == null) {
            sInstance = new MasterContract();
        }
        return sInstance;
    }

    /**
     * MileagesystemsWImage
     */
    public static final class MileagesystemsWImage {
        /**
         * This literal equals BASE_PATH_NAME.PATH_MileagesystemsWImage but is written out instead
         * of referencing it. Renaming that path segment therefore leaves this table name
         * unchanged, while the URI and MIME types below follow the new segment.
         */
        public final static String TABLE_NAME             = "mileagesystems_w_image";  // specific mapping in database.

        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_MileagesystemsWImage).build(); // contains an entire TABLE record

        /**
         * Every holder except Selectors uses one MIME pattern: vnd.android.cursor.dir/ or
         * vnd.android.cursor.item/, then vnd.com.taldatra.app., then the path segment. Here that
         * gives vnd.android.cursor.dir/vnd.com.taldatra.app.mileagesystems_w_image for many rows
         * and the cursor.item form for a single row.
         */
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_MileagesystemsWImage;

        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_MileagesystemsWImage;

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT           = "id ASC";



        /**
         * Eight columns selected by their plain names, with no _id alias and no MAX expression. A
         * cursor over this projection therefore has no column named _id, which Android's
         * CursorAdapter requires, so it cannot feed such an adapter as is.
         */
        public final static String[] PROJECTION_ALL_MAX_VERSION = {
            "id",
            "parent_selector_id",
            "shortname",
            "longname",
            "width_px",
            "height_px",
            "sizebytes",
            "data"
        };

        private MileagesystemsWImage() {}
    }


    /**
     * TrailsWImage
     */
    public static final class TrailsWImage {
        public final static Uri    CONTENT_URI             = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_TrailsWImage).build(); // contains an entire TABLE record

        public static final String CONTENT_TYPE            = "vnd.android.cursor.dir/" +
                                                             "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_TrailsWImage;
        public static final String CONTENT_ITEM_TYPE       = "vnd.android.cursor.item/" +
                                                             "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_TrailsWImage;

        /**
         * Unlike MileagesystemsWImage, the table name here is tied to the path constant, so the
         * URI segment and the table name stay equal (trails_w_image).
         */
        public static final String TABLE_NAME              = MasterContract.BASE_PATH_NAME.PATH_TrailsWImage;

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT            = "id ASC";



        /**
         * Six columns: the MileagesystemsWImage list without parent_selector_id and data. Like
         * that list, it has no MAX expression and no _id alias, so rows carry the size columns but
         * no data column.
         */
        public final static String[] PROJECTION_ALL_MAX_VERSION = {
            "id",
            "shortname",
            "longname",
            "width_px",
            "height_px",
            "sizebytes"
        };

        private TrailsWImage() {}
    }


    // Data tables



    /**
     * AnalyticsAggregate
     */

    public static final class AnalyticsAggregate  {
        /**
         * This holder, and others such as AnalyticsSubmit, define only addressing: table name,
         * collection URI and MIME types. They have no projection, sort or notify set, so any
         * projection or ordering for them comes from the caller.
         */
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_AnalyticsAggregate;

        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_AnalyticsAggregate)
            .build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_AnalyticsAggregate;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_AnalyticsAggregate;

        private AnalyticsAggregate() {}
    }

    /**
     * AnalyticsSubmit
     */
    public static final class AnalyticsSubmit  {
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_AnalyticsSubmit;

        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_AnalyticsSubmit)
            .build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_AnalyticsSubmit;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_AnalyticsSubmit;

        private AnalyticsSubmit() {}
    }


    /**
     * UserLocationHistories
     */
    public static final class UserLocationHistories {
        /**
         * The table name is histories, the value of PATH_UserLocationHistories, so the URI ends in
         * /histories and both MIME types end in .histories.
         */
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_UserLocationHistories;
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_UserLocationHistories;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_UserLocationHistories;
        public static final Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_UserLocationHistories).build(); // contains an entire TABLE record

        private UserLocationHistories() {}
    }

    /**
     * Votes
     */
    public static final class Votes {
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_Votes;

        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_Votes).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Votes;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Votes;

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT           = "_id DESC";


        /**
         * The first entry renames id to _id, the column name Android cursor adapters look up.
         * DEFAULT_SORT _id DESC orders by that name, which SQLite can resolve to the result alias.
         * The sort therefore fits this projection, but not one that leaves id unaliased.
         */
        public static final String[] ALL_PROJECTION = {  // 6
            "id _id",
            "target_id",
            "target_version",
            "vote_type",
            "value",
            "tm"
        };

        private Votes() {}
    }

    /**
     * PathPointsMap
     */
    public static final class PathPointsMap {
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_PathPointsMap;

        /**
         * PathPointsMap, PathPoints and Paths declare no URIS_TO_NOTIFY set, unlike PathsMap and
         * CrumbsMap, so this contract offers no notify targets for them.
         */
        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_PathPointsMap).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_PathPointsMap;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_PathPointsMap;

        private PathPointsMap() {}
    }

    /**
     * PathPoints
     */
    public static final class PathPoints {
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_PathPoints;

        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_PathPoints).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_PathPoints;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_PathPoints;

        private PathPoints() {}
    }

    /**
     * PathsMap
     */
    public static final class PathsMap {
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_PathsMap;

        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_PathsMap).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_PathsMap;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_PathsMap;

        /**
         * The only entry is the Tracks collection URI, not this holder's own URI. The set is built
         * once, when the class loads, by an anonymous HashSet subclass, and the same object is
         * returned to every reader of the field.
         */
        public static final Set<Uri> URIS_TO_NOTIFY       = new HashSet<Uri>() {{ add(MasterContract.Tracks.CONTENT_URI); }};

        private PathsMap() {}
    }

    /**
     * CrumbsMap
     */
    public static final class CrumbsMap {
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_CrumbsMap;

        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_CrumbsMap).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_CrumbsMap;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_CrumbsMap;

        /**
         * Holds the same single URI as PathsMap's set, Tracks.CONTENT_URI. The two sets are
         * separate objects, so adding to one does not show in the other.
         */
        public static final Set<Uri> URIS_TO_NOTIFY       = new HashSet<Uri>() {{ add(MasterContract.Tracks.CONTENT_URI); }};

        private CrumbsMap() {}
    }

    /*
     * Paths 
     */
    public static final class Paths {
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_Paths;

        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_Paths).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Paths;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Paths;

        private Paths() {}
    }

    /*
     * Crumbs 
     */
    public static final class Crumbs {
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_Crumbs;

        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_Crumbs).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Crumbs;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Crumbs;
    
        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT           = "_id DESC";
    
    
        /**
         * Twelve columns, with id aliased to _id; DEFAULT_SORT _id DESC orders by that alias,
         * highest first. deleted and dirty are selected as plain columns and filter nothing, so
         * flagged rows come back unless the caller's selection excludes them.
         */
        public static final String[] ALL_PROJECTION = {  // 12
            "id _id",
            "late6",
            "lone6",
            "eleme2",
            "tm",
            "speed",
            "bearing",
            "accuracym",
            "satellites",
            "provider",
            "deleted",
            "dirty"
        };

        private Crumbs() {}
    }
    
        /*
     * Changesets
     */
    public static final class Changesets {
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_Changesets;

        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_Changesets).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Changesets;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Changesets;

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT           = "_id DESC";

        /**
         * Ten columns. id is aliased to _id, which DEFAULT_SORT _id DESC relies on. The four
         * min/max columns give lower and upper values of late6 and lone6 per changeset row.
         */
        public static final String[] PROJECTION_ALL = {  // 10
            "id _id",
            "user_id",
            "createtime",
            "closetime",
            "committime",
            "minlate6",
            "maxlate6",
            "minlone6",
            "maxlone6",
            "numchanges"
        };

        private Changesets() {}
    }


    /*
     * Resources
     */
    public static final class Resources {
        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_Resources).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Resources;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Resources;

        public static final String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_Resources;

        public static final String DEFAULT_SORT           = "_id ASC";


        /**
         * Twelve columns in a fixed order, with data at index 9. PROJECTION_PREVIEW_NODATA keeps
         * this exact count and order and replaces data with the expression NULL data. The column
         * therefore still exists under the same name and index but is always null, and readers
         * working by index or by name work with either list.
         */
        public final static String[] PROJECTION_ALL = {
            "id",
            "version",
            "changeset_id",
            "owner_id",
            "deleted",
            "mime",
            "width_px",
            "height_px",
            "sizebytes",
            "data",
            "dirty",
            "data_version"
        };

        // same columns as PROJECTION_ALL, but without the data blob
        public final static String[] PROJECTION_PREVIEW_NODATA = {
            "id",
            "version",
            "changeset_id",
            "owner_id",
            "deleted",
            "mime",
            "width_px",
            "height_px",
            "sizebytes",
            "NULL data",
            "dirty",
            "data_version"
        };

        /**
         * A write to resources reaches six URIs: its own collection, ResourcesForTarget,
         * ResourceDetail, Feed and both image holders. Each entry reads another holder's
         * CONTENT_URI, so the first use of this set also loads those holder classes.
         */
        public final static Set<Uri> URIS_TO_NOTIFY       = new HashSet<Uri>() {{
                                                                add(MasterContract.Resources.CONTENT_URI);
                                                                add(MasterContract.ResourcesForTarget.CONTENT_URI);
                                                                add(MasterContract.ResourceDetail.CONTENT_URI);
                                                                add(MasterContract.Feed.CONTENT_URI);
                                                                add(MasterContract.TrailsWImage.CONTENT_URI);
                                                                add(MasterContract.MileagesystemsWImage.CONTENT_URI); }};

        private Resources() {}
    }


    /*
     * Tracks
     */
    public static final class Tracks {
        public final static Uri    CONTENT_URI        = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_Tracks).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE       = "vnd.android.cursor.dir/" +
                                                        "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Tracks;
        public static final String CONTENT_ITEM_TYPE  = "vnd.android.cursor.item/" +
                                                        "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Tracks;

        public final static String TABLE_NAME = MasterContract.BASE_PATH_NAME.PATH_Tracks;

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT       = "_id ASC";

        /**
         * 10 columns: id _id, version, changeset_id, owner_id, name, description, 4 bbox columns
         */
        public final static String[] PROJECTION_ALL         = {"id _id", "version", "changeset_id", "owner_id", "name", "description", "swlate6", "swlone6", "nelate6", "nelone6"};

        /**
         * Tracks notifies only its own collection URI. That same URI is the single entry in the
         * PathsMap and CrumbsMap sets, so all three sets point at one URI.
         */
        public final static Set<Uri> URIS_TO_NOTIFY = new HashSet<Uri>() {{
                                                            add(MasterContract.Tracks.CONTENT_URI);
        }};

        private Tracks() {}
    }

    /*
     * TrackPoints
     */
    public static final class TrackPoints  {
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_TrackPoints;

        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_TrackPoints).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_TrackPoints;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_TrackPoints;
        /**
         * The default sort order for trackpoints
         */
        public static final String DEFAULT_SORT           = "SegmentID ASC, _id ASC";

        /**
         * Five columns, with _id selected directly rather than aliased from id. DEFAULT_SORT
         * orders by SegmentID and then _id, so the rows of one segment come out together and in
         * _id order. For example, (SegmentID, _id) pairs (2,3), (1,9), (1,5) come back as (1,5),
         * (1,9), (2,3).
         */
        public final static String[] PROJECTION_ALL = { // 5
            "_id",
            "SegmentID",
            "late6",
            "lone6",
            "zlfo"
        };

        private TrackPoints() {}
    }


    /**
     * SelectorMap
     */
    public static final class SelectorMap {
        public static final Uri    CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH_NAME.PATH_SelectorMap).build();
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + BASE_PATH_NAME.PATH_SelectorMap;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" +
                                                       "vnd.com.taldatra.app." + BASE_PATH_NAME.PATH_SelectorMap;

        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_SelectorMap;

        /**
         * Only the map's own collection URI. Unlike the Selectors set, it does not include either
         * image holder.
         */
        public final static Set<Uri> URIS_TO_NOTIFY       = new HashSet<Uri>() {{
                                                                    add(SelectorMap.CONTENT_URI);
                                                                    }};

        private SelectorMap() {}
    }

    /**
     * Selectors
     */
    public static final class Selectors  {
        public static final Uri    CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH_NAME.PATH_Selectors).build();
        /**
         * These MIME types insert syncprovider after vnd.com.taldatra.app., giving
         * vnd.android.cursor.dir/vnd.com.taldatra.app.syncprovider.selectors. That breaks the
         * pattern every other holder follows, so any comparison on the shared prefix
         * vnd.com.taldatra.app. followed directly by a segment will not match it.
         */
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app.syncprovider." + BASE_PATH_NAME.PATH_Selectors;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" +
                                                       "vnd.com.taldatra.app.syncprovider." + BASE_PATH_NAME.PATH_Selectors;

        /**
         * Holds both version and MAX (version) under the alias maxversion. In an aggregate query
         * with one MAX, SQLite takes the other bare columns from the row that has the maximum.
         * With GROUP BY id, each group therefore yields its highest-version row, and version
         * equals maxversion. Without any GROUP BY, the whole result collapses to a single row.
         */
        public final static String[] PROJECTION_ALL_MAX_VERSION = {
            "id",
            "version",
            "MAX (version) maxversion",
            "changeset_id",
            "shortname",
            "longname",
            "deleted"
        };

        /**
         * Uses SQLite's default binary collation in descending order, so lower-case initials come
         * before upper-case ones. For example, the values a, B and b come back as b, a, B.
         */
        public final static String DEFAULT_SORT = "shortname DESC";

        public final static String TABLE_NAME = MasterContract.BASE_PATH_NAME.PATH_Selectors;

        /**
         * Selector changes notify the selectors URI plus both image holders, TrailsWImage and
         * MileagesystemsWImage.
         */
        public final static Set<Uri> URIS_TO_NOTIFY = new HashSet<Uri>() {{
            add(Selectors.CONTENT_URI);
            add(TrailsWImage.CONTENT_URI);
            add(MileagesystemsWImage.CONTENT_URI);
                                                        }};

        private Selectors() {}
    }

    /**
     * ResourceMap
     */
    public static final class ResourceMap {
        public static final Uri    CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH_NAME.PATH_ResourceMap).build();
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + BASE_PATH_NAME.PATH_ResourceMap;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" +
                                                       "vnd.com.taldatra.app." + BASE_PATH_NAME.PATH_ResourceMap;

        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_ResourceMap;

        /**
         * Five URIs: the same entries as Resources.URIS_TO_NOTIFY except Resources.CONTENT_URI
         * itself. A change to the map therefore reaches ResourcesForTarget, ResourceDetail, Feed
         * and the image holders, but not the Resources collection URI.
         */
        public final static Set<Uri> URIS_TO_NOTIFY       = new HashSet<Uri>() {{ add(ResourcesForTarget.CONTENT_URI);
                                                                    add(ResourceDetail.CONTENT_URI);
                                                                    add(Feed.CONTENT_URI);
                                                                    add(TrailsWImage.CONTENT_URI);
                                                                    add(MileagesystemsWImage.CONTENT_URI);
                                                                    }};

        private ResourceMap() {}
    }

    /**
     * ResourceDetail
     */
    public static final class ResourceDetail {
        public static final Uri    CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH_NAME.PATH_ResourceDetail).build();
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + BASE_PATH_NAME.PATH_ResourceDetail;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" +
                                                       "vnd.com.taldatra.app." + BASE_PATH_NAME.PATH_ResourceDetail;

        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_ResourceDetail;

        /**
         * Seventeen columns. id becomes _id, and MAX(version) is aliased back to version, so
         * readers looking up the version column receive the aggregate. With a GROUP BY per id, one
         * row per id comes back, and its other bare columns come from the row holding that highest
         * version.
         */
        public final static String[] PROJECTION_ALL_MAX_VERSION = {
            "id _id",
            "MAX(version) version",
            "owner_id",
            "target_id",
            "target_version",
            "deleted",
            "mime",
            "width_px",
            "height_px",
            "sizebytes",
            "data",
            "committime",
            "displayname",
            "userphotopreview",
            "voter_user_id_list",
            "vote_type_list",
            "vote_is_set_list"
        };

        private ResourceDetail() {}
    }


    /**
     * ResourceDownloadQueue
     */
    public static final class ResourceDownloadQueue {
        /**
         * Addressing-only holder, like the analytics holders: no projection, sort or notify set.
         */
        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH_NAME.PATH_ResourceDownloadQueue).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + BASE_PATH_NAME.PATH_ResourceDownloadQueue;

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" +
                                                       "vnd.com.taldatra.app." + BASE_PATH_NAME.PATH_ResourceDownloadQueue;

        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_ResourceDownloadQueue;

        private ResourceDownloadQueue() {}
    }

    /*
     * Users
     */
    public static final class Users {
        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_Users).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Users;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Users;

        /**
         * Seven columns, with MAX (version) aliased back to version, so a lookup of version
         * returns the aggregate. There is no _id alias here, and DEFAULT_SORT id ASC orders by the
         * raw id column.
         */
        public final static String[] PROJECTION_ALL_MAX_VERSION = {
            "id",
            "MAX (version) version",
            "changeset_id",
            "privilege_map",
            "displayname",
            "gender",
            "deleted"
        };

        public final static String DEFAULT_SORT = "id ASC";

        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_Users;

        private Users() {}

        /**
         * Builds a new set on each call. With Optional.absent() the set holds the Users collection
         * URI; with a present id it holds that row's item URI instead. ResourceDetail and Feed are
         * added as collection URIs in both branches. The Optional itself must not be null, since
         * isPresent is called on it directly.
         */
        public static Set<Uri> URIS_TO_NOTIFY(Optional<Long> id) {
            Set<Uri> ret = new HashSet<Uri>();
            if (!id.isPresent()) {
                ret.add(MasterContract.Users.CONTENT_URI);
                ret.add(ResourceDetail.CONTENT_URI);
                ret.add(Feed.CONTENT_URI);
            } else {
                // ContentUris.withAppendedId adds the id as a last path segment, so id 42 gives
                // the Users URI followed by /42. Observers registered on the plain users URI
                // receive this item URI only if they registered with notifyForDescendants set to
                // true.
                ret.add(ContentUris.withAppendedId(MasterContract.Users.CONTENT_URI, id.get()));
                ret.add(ResourceDetail.CONTENT_URI);
                ret.add(Feed.CONTENT_URI);
            }
            return ret;
        }

    }

    /**
     * Holder for the downloads table. Its four-column projection has no id or _id column, and its
     * notify set lists only its own URI.
     */
    public static final class Downloads {
        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_Downloads).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Downloads;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Downloads;
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_Downloads;


        public static final String[] PROJECTION_ALL_MAX_VERSION = {
            "selector_id",
            "map_id",
            "sku",
            "downloadordelete"
        };

        public final static Set<Uri> URIS_TO_NOTIFY       = new HashSet<Uri>() {{
                                                                    add(Downloads.CONTENT_URI);}};

        private Downloads() {}
    }

    public static final class Sync {
        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(BASE_PATH_NAME.PATH_Sync).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + BASE_PATH_NAME.PATH_Sync;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + BASE_PATH_NAME.PATH_Sync;
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_Sync;

        public final static String DEFAULT_SORT = "datatype ASC, filename ASC";

        /**
         * Thirteen columns, with MAX(version) aliased as version. With a per-id GROUP BY, each row
         * reports its highest version together with the other columns of that same row. There is
         * no _id alias, and DEFAULT_SORT orders by datatype first and by filename within each
         * datatype.
         */
        public final static String[] PROJECTION_ALL_MAX_VERSION = {
            "id",
            "MAX(version) version",
            "changeset_id",
            "selector_id",
            "datatype",
            "filename",
            "shortname",
            "longname",
            "recordsavailable",
            "bytesavailable",
            "max_changeset_id",
            "lastsync_changeset_id",
            "deleted"
        };

        /**
         * Sync writes notify the sync URI and TrailsWImage only. MileagesystemsWImage, which the
         * Selectors and Resources sets include, is not in this set.
         */
        public final static Set<Uri> URIS_TO_NOTIFY       = new HashSet<Uri>() {{
                                                                    add(Sync.CONTENT_URI);
                                                                    add(TrailsWImage.CONTENT_URI);
        }};

        private Sync() {}
    }

    /*
     * Tags
     */
    public static final class Tags {
        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_Tags).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Tags;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Tags;
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_Tags;

        /**
         * Takes SQLite's rowid as _id instead of an id column, so the cursor key is the row's
         * storage number. The other six columns are read as stored, including deleted.
         */
        public final static String[] PROJECTION_ALL = {  // 7
            "rowid _id",
            "target_id",
            "target_version",
            "changeset_id",
            "k",
            "v",
            "deleted"
        };

        private Tags() {}

        /**
         * Follows the same absent/present switch as Users.URIS_TO_NOTIFY but returns a single
         * entry: the Tags collection URI when the id is absent, or that URI with the id appended
         * when it is present. No other holder's URI is added.
         */
        public static Set<Uri> URIS_TO_NOTIFY(Optional<Long> id) {
            Set<Uri> ret = new HashSet<Uri>();
            if (!id.isPresent()) {
                ret.add(MasterContract.Tags.CONTENT_URI);
            } else {
                ret.add(ContentUris.withAppendedId(MasterContract.Tags.CONTENT_URI, id.get()));
            }
            return ret;
        }
    }

    /*
     * Relation Members
     */
    public static final class RelationMembers {
        public final static Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_RelationMembers).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                           "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_RelationMembers;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                           "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_RelationMembers;
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_RelationMembers;

        /**
         * Eight columns and none named id or _id, so a cursor built from this projection cannot
         * feed adapters that require an _id column.
         */
        public final static String[] PROJECTION_ALL = { // 8
            "node_id",
            "changeset_id",
            "relation_id",
            "relation_version",
            "member_role",
            "member_type",
            "sequence_id",
            "deleted"
        };

        private RelationMembers() {}
    }


    /*
     * Relations
     */
    public static final class Relations {
        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_Relations).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Relations;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Relations;
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_Relations;

        private Relations() {}
    }


    /*
     * Recent Searches
     */
    public static final class RecentSearches {
        /**
         * Addressing-only holder; its TABLE_NAME and URI segment are both recent_searches.
         */
        public final static Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_RecentSearches).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                           "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_RecentSearches;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                           "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_RecentSearches;
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_RecentSearches;

        private RecentSearches() {}
    }

    /*
     * Points
     */
    public static final class Points {
        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_Points).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Points;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Points;
        public static final String DEFAULT_SORT           = "id ASC";
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_Points;

        private Points() {}

        /**
         * Without an id, all three entries are collection URIs. With an id, the id is appended to
         * two URIs, the Points URI and the ResourceDetail URI, while Feed stays a collection URI.
         * For example, id 7 gives the Points URI with /7 and the ResourceDetail URI with /7.
         */
        public static Set<Uri> URIS_TO_NOTIFY(Optional<Long> id) {
            Set<Uri> ret = new HashSet<Uri>();
            if (!id.isPresent()) {
                ret.add(MasterContract.Points.CONTENT_URI);
                ret.add(Feed.CONTENT_URI);
                ret.add(ResourceDetail.CONTENT_URI);
            } else {
                ret.add(ContentUris.withAppendedId(MasterContract.Points.CONTENT_URI, id.get()));
                ret.add(Feed.CONTENT_URI);
                ret.add(ContentUris.withAppendedId(MasterContract.ResourceDetail.CONTENT_URI, id.get()));
            }
            return ret;
        }

    }


    /*
     * Mileages
     */
    public static final class Mileages {
        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_Mileages).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Mileages;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Mileages;
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_Mileages;

        /**
         * Mileages notifies only its own collection URI and declares neither a projection nor a
         * default sort.
         */
        public final static Set<Uri> URIS_TO_NOTIFY       = new HashSet<Uri>() {{
                                                                    add(Mileages.CONTENT_URI);
        }};

        private Mileages() {}
    }


    /**
     * Holder for the feed_tbl_view segment. Its ORDER BY text comes from sort and its column list
     * is PROJECTION_ALL. Both name columns such as displayname, recordname and mainmileagee5,
     * which must exist in any query they are combined with.
     */
    public static final class Feed {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_Feed).build();
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" +
                                                  "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Feed;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" +
                                                       "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_Feed;

        public final static String TABLE_NAME = MasterContract.BASE_PATH_NAME.PATH_Feed; 

        private Feed() {}

        // ORDER BY clause for the feed; negative changeset ids are sorted ahead of committed ones
        public static String sort(SortEnum sort_type) {
            // Chooses a clause by == comparison, so a null sort_type or any value not listed falls
            // to the last clause. BY_TIME keys negative grps.changeset_id values as 9999999999999
            // minus the id, so -3 becomes 10000000000002 and sorts ahead of any tm or committime
            // below that constant. BY_TIME and BY_HIKER_NAME both use the grps alias, so they need
            // a query that defines grps. BY_RECORD_NAME maps every negative id to the constant
            // itself, so those rows tie on that key. BY_MILEAGE and BY_DISTANCE return identical
            // text.
            return sort_type == SortEnum.BY_TIME ? "CAST(CASE WHEN grps.changeset_id<0 THEN 9999999999999" +
                    "-grps.changeset_id ELSE (CASE WHEN tm IS NOT NULL AND tm>0 THEN tm ELSE committime END) END AS INTEGER) DESC, point_id DESC, eventtype DESC, grps.changeset_id DESC" :

                (sort_type == SortEnum.BY_HIKER_NAME ? "displayname COLLATE NOCASE ASC, " +
                                                             "CAST(CASE WHEN grps.changeset_id<0 THEN 9999999999999" +
                                                             "-grps.changeset_id ELSE grps.changeset_id END AS INTEGER) DESC, grps.eventtype DESC" :

                 (sort_type == SortEnum.BY_RECORD_NAME ? "recordname IS NOT NULL DESC, recordname COLLATE NOCASE ASC, CAST(CASE WHEN changeset_id<0 THEN 9999999999999" +
                                                               " ELSE changeset_id END AS INTEGER) DESC" :

                 (sort_type == SortEnum.BY_MILEAGE ? "mainmileagee5 ASC" :

                  (sort_type == SortEnum.BY_DISTANCE ? "mainmileagee5 ASC" :

                   "CAST(CASE WHEN changeset_id<0 THEN 9999999999999 ELSE changeset_id END AS INTEGER) DESC, displayname DESC, recordname COLLATE NOCASE DESC"))));
        }
        /**
         * Twenty-three columns. changeset_id is exposed as _id, and tm is the literal 0, so every
         * row read through this projection reports tm as 0.
         */
        public final static String[] PROJECTION_ALL        = {"changeset_id _id",
                                                              "point_id",
                                                              "user_id",
                                                              "crumb_id",
                                                              "resource_id",
                                                              "displayname",
                                                              "gender",
                                                              "committime",
                                                              "oldvalue",
                                                              "newvalue",
                                                              "recordname",
                                                              "attributename",
                                                              "eventcount",
                                                              "eventtype",
                                                              "ks",
                                                              "vs",
                                                              "late6",
                                                              "lone6",
                                                              "accuracym",
                                                              "0 tm",
                                                              "mainmileagee5",
                                                              "mainmilesfromtraile5",
                                                              "mainbearingfromtraile6" };
    }


    /**
     * Holder with two twelve-column projections in the same order. The second replaces version
     * with MAX(version) version, so a grouped query returns the highest version per group.
     */
    public static final class ResourcesForTarget {
        public final static Uri    CONTENT_URI            = BASE_CONTENT_URI.buildUpon().appendPath(MasterContract.BASE_PATH_NAME.PATH_ResourcesForTarget).build(); // contains an entire TABLE record
        public static final String CONTENT_TYPE           = "vnd.android.cursor.dir/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_ResourcesForTarget;
        public static final String CONTENT_ITEM_TYPE      = "vnd.android.cursor.item/" +
                                                            "vnd.com.taldatra.app." + MasterContract.BASE_PATH_NAME.PATH_ResourcesForTarget;
        public final static String TABLE_NAME             = MasterContract.BASE_PATH_NAME.PATH_ResourcesForTarget;

        /**
         * target_id is listed twice, at indexes 0 and 6, so the cursor has two columns with that
         * name. getColumnIndex returns one of them, and readers working by index must count both.
         */
        public static final String[] PROJECTION_ALL = {"target_id","target_version","id","version","changeset_id",
            "deleted","target_id","mime","width_px" ,"height_px","sizebytes", "data"};

        public final static String[] PROJECTION_ALL_MAX_VERSION = {
            "target_id",
            "target_version",
            "id",
            "MAX(version) version",
            "changeset_id",
            "deleted",
            "target_id",
            "mime",
            "width_px" ,
            "height_px",
            "sizebytes",
            "data"
        };

        private ResourcesForTarget() {}
    }


    /**
     * Path segments of the content URIs, also used as table and view names
     */
    public static final class BASE_PATH_NAME {
        /**
         * Each value is a compile-time constant, so the holders' MIME type strings, which
         * concatenate these values with literals, are compile-time constants too. Each value is
         * appended to BASE_CONTENT_URI as one path segment.
         */
        public final static String PATH_AnalyticsAggregate   = "analytics_aggregate";
        public final static String PATH_AnalyticsSubmit      = "analytics_submit";
        public final static String PATH_Changesets           = "changesets";
        public final static String PATH_Crumbs               = "crumbs";
        public final static String PATH_CrumbsMap            = "crumbs_map";
        public final static String PATH_Downloads            = "downloads";
        /**
         * Feed's segment is feed_tbl_view, not feed, so its URI ends in /feed_tbl_view and its
         * TABLE_NAME names that object.
         */
        public final static String PATH_Feed                 = "feed_tbl_view";
        public final static String PATH_Mileages             = "mileages";
        public final static String PATH_MileagesystemsWImage = "mileagesystems_w_image";
        public final static String PATH_PathPoints           = "path_points";
        public final static String PATH_PathPointsMap        = "path_points_map";
        public final static String PATH_Paths                = "paths";
        public final static String PATH_PathsMap             = "paths_map";
        public final static String PATH_Points               = "points";
        public final static String PATH_RecentSearches       = "recent_searches";
        public final static String PATH_RelationMembers      = "relation_members";
        public final static String PATH_Relations            = "relations";
        public final static String PATH_ResourceDetail       = "resource_detail";
        public final static String PATH_ResourceDownloadQueue = "resource_download_queue";
        public final static String PATH_ResourceMap          = "resource_map";
        public final static String PATH_Resources            = "resources";
        public final static String PATH_ResourcesForTarget   = "resources_for_target";
        public final static String PATH_SelectorMap          = "selector_map";
        public final static String PATH_Selectors            = "selectors";
        public final static String PATH_Sync                 = "sync";
        public final static String PATH_Tags                 = "tags";
        /**
         * The only mixed-case segment. URI paths compare case-sensitively, so a URI ending in
         * /trackpoints is a different URI. SQLite, however, matches the table name TrackPoints
         * without regard to case.
         */
        public final static String PATH_TrackPoints          = "TrackPoints";
        public final static String PATH_Tracks               = "tracks";
        public final static String PATH_TrailsWImage         = "trails_w_image";
        public final static String PATH_UserLocationHistories = "histories";
        public final static String PATH_Users                = "users";
        public final static String PATH_Votes                = "votes";
    }

}
