/*
 * Keeps one shared SQLiteOpenHelper per database file and builds the whole schema as an ordered
 * list of SQL strings that onCreate executes. schema() adds the tables, then the statements from
 * feedTriggers(), then the views. Small builders splice subqueries into those strings: tagOf and
 * selectorsWithImage for the views, and newEvent, mediaEvents, townTag and townTagEvent for the
 * triggers. ev and attr turn the event and attribute enums into integers written straight into the
 * trigger text. A trigger can only be created on a table that already exists, so every trigger
 * must stay after its table in that list.
 */
package com.taldatra.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.util.Enums.AttributeName;
import com.taldatra.app.util.Enums.EventType;
import com.taldatra.hamp.type.VoteType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app's one database, "master.db" in the storage root folder, and creates its schema:
 * the synced objects (every version of each, keyed by id and version), their tags, resources,
 * selectors and mileages, the location crumbs, the sync and download state, the resupply shop and
 * the feed, plus the views the loaders read. Children are written before their parent rows, so
 * no foreign keys are declared. Where the writers rely on it, a key replaces the row it collides
 * with: INSERT OR REPLACE needs a key to replace on, and some plain INSERTs rewrite rows that
 * already exist.
 */
public class MySQLiteHelperMaster extends SQLiteOpenHelper {

    /**
     * getInstance joins this name to the folder and passes the full path as the helper's name, so
     * the file is opened in that folder rather than in the app's default database folder.
     */
    private static final String DATABASE_NAME = "master.db";
    /**
     * onUpgrade does nothing, so raising this number without adding upgrade steps would leave
     * existing files on the old schema while SQLite records the new version.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The one open helper. It is replaced only when getInstance is given a different path, and it
     * is touched only under getInstance's class lock.
     */
    private static MySQLiteHelperMaster sInstance = null;

    /**
     * The absolute file path, compared in getInstance to decide whether the cached helper still
     * fits.
     */
    private final String mPath;

    private MySQLiteHelperMaster(Context context, String path) {
        // No cursor factory is given, so default cursors are used. The file is not opened here but
        // on the first getReadableDatabase or getWritableDatabase call, which runs onCreate for a
        // new file.
        super(context, path, null, DATABASE_VERSION);
        mPath = path;
    }

    /**
     * The helper of the database in dir. A call with another folder (the storage root moved)
     * closes the previous helper and opens the database there, creating it when it is new.
     */
    public static synchronized MySQLiteHelperMaster getInstance(File dir) throws IOException {
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists; only a folder that is missing and cannot be made throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create database folder " + dir);
        }
        // Example: folder /x/root gives /x/root/master.db. Using the absolute form makes a
        // relative and an absolute spelling of the same folder compare equal below.
        final String path = new File(dir, DATABASE_NAME).getAbsolutePath();
        // A new helper is made on first use or when the folder changed; a repeated call with the
        // same folder returns the cached one.
        if (sInstance == null || !sInstance.mPath.equals(path)) {
            if (sInstance != null) {
                // Closing the old helper also closes the database object it handed out, so callers
                // still holding that object are left with a closed database.
                sInstance.close();
            }
            // Built from the application object, so the cached helper holds no screen's context.
            sInstance = new MySQLiteHelperMaster(MyApplication.getInstance(), path);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so a statement that fails here
        // rolls back the statements before it and the file gets no partial schema.
        for (String sql : schema()) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only version 1 of the schema.
    }

    private static List<String> schema() {
        List<String> s = new ArrayList<>();

        // ---- synced objects, one row per version ----
        s.add("CREATE TABLE changesets (id INTEGER PRIMARY KEY, user_id INTEGER, createtime INTEGER, "
                + "closetime INTEGER, committime INTEGER, minlate6 INTEGER, maxlate6 INTEGER, "
                + "minlone6 INTEGER, maxlone6 INTEGER, numchanges INTEGER)");
        // Each edit of an object adds a row with a higher version. The composite key has no
        // conflict clause, so a plain INSERT of an existing (id, version) fails; only INSERT OR
        // REPLACE rewrites it.
        s.add("CREATE TABLE points (id INTEGER NOT NULL, version INTEGER NOT NULL, changeset_id INTEGER, "
                + "owner_id INTEGER, name TEXT, description TEXT, late6 INTEGER, lone6 INTEGER, eleme2 INTEGER, "
                + "deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, PRIMARY KEY (id, version))");
        // Towns are relation rows whose fields live in tags. This table holds only version
        // bookkeeping, and the feed_towns trigger tells towns apart by their type tag.
        s.add("CREATE TABLE relations (id INTEGER NOT NULL, version INTEGER NOT NULL, changeset_id INTEGER, "
                + "owner_id INTEGER, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, PRIMARY KEY (id, version))");
        // The members of a relation version, in sequence order. node_id matches points by id only,
        // and town_contents resolves it to that point's highest version.
        s.add("CREATE TABLE relation_members (node_id INTEGER, changeset_id INTEGER, relation_id INTEGER, "
                + "relation_version INTEGER, member_role TEXT, member_type TEXT, sequence_id INTEGER, "
                + "deleted INTEGER DEFAULT 0, UNIQUE (relation_id, relation_version, sequence_id))");
        // A track version's geometry is reached through paths_map, then path_points_map, then
        // path_points, the same chain that TrackPoints joins.
        s.add("CREATE TABLE tracks (id INTEGER NOT NULL, version INTEGER NOT NULL, changeset_id INTEGER, "
                + "owner_id INTEGER, name TEXT, description TEXT, swlate6 INTEGER, swlone6 INTEGER, "
                + "nelate6 INTEGER, nelone6 INTEGER, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, "
                + "PRIMARY KEY (id, version))");
        // PathWrapper writes these with plain INSERTs, also when a track version is written again
        s.add("CREATE TABLE paths (id INTEGER NOT NULL, version INTEGER NOT NULL, changeset_id INTEGER, "
                + "owner_id INTEGER, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, "
                + "PRIMARY KEY (id, version) ON CONFLICT REPLACE)");
        // Links a track version to path versions. The REPLACE clause lets the same link be written
        // again without error, leaving a single row.
        s.add("CREATE TABLE paths_map (track_id INTEGER, track_version INTEGER, path_id INTEGER, "
                + "path_version INTEGER, dirty INTEGER DEFAULT 0, "
                + "UNIQUE (track_id, track_version, path_id, path_version) ON CONFLICT REPLACE)");
        // Path point rows are keyed by (id, version); a rewrite replaces the row instead of
        // failing.
        s.add("CREATE TABLE path_points (id INTEGER NOT NULL, version INTEGER NOT NULL, late6 INTEGER, "
                + "lone6 INTEGER, eleme2 INTEGER, mainlinemileagee5 INTEGER, zlfo INTEGER, "
                + "PRIMARY KEY (id, version) ON CONFLICT REPLACE)");
        // This table has no unique key, so nothing here merges rows; sequence_id orders the points
        // within a path version and becomes _id in TrackPoints.
        s.add("CREATE TABLE path_points_map (path_id INTEGER, path_version INTEGER, pp_id INTEGER, "
                + "pp_version INTEGER, sequence_id INTEGER)");
        // A selector's kind is its type tag (the views filter on 'trail' and 'mileagesystem');
        // targets are linked to selectors through selector_map.
        s.add("CREATE TABLE selectors (id INTEGER NOT NULL, version INTEGER NOT NULL, changeset_id INTEGER, "
                + "shortname TEXT, longname TEXT, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, "
                + "PRIMARY KEY (id, version))");
        // One row per user version. feed_users compares displayname with the previous version, and
        // the views join a user's highest version.
        s.add("CREATE TABLE users (id INTEGER NOT NULL, version INTEGER NOT NULL, changeset_id INTEGER, "
                + "privilege_map TEXT, displayname TEXT, gender TEXT, deleted INTEGER DEFAULT 0, "
                + "dirty INTEGER DEFAULT 0, badges TEXT, reputation INTEGER, PRIMARY KEY (id, version))");
        // Links a location-history version to a user version. Its crumbs are listed in crumbs_map,
        // and inserting a row here fires feed_crumbs.
        s.add("CREATE TABLE histories (id INTEGER, version INTEGER, user_id INTEGER, user_version INTEGER, "
                + "deleted INTEGER DEFAULT 0, UNIQUE (id, version, user_id, user_version))");
        // Each crumb carries its own changeset_id, which feed_crumbs copies into that crumb's
        // event.
        s.add("CREATE TABLE crumbs (id INTEGER NOT NULL, version INTEGER NOT NULL, changeset_id INTEGER, "
                + "late6 INTEGER, lone6 INTEGER, eleme2 INTEGER, mainlinemileagee5 INTEGER, tm INTEGER, "
                + "speed REAL, bearing REAL, accuracym REAL, satellites INTEGER, provider TEXT, zlfo INTEGER, "
                + "deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 0, PRIMARY KEY (id, version))");
        // Orders the crumbs of a history version. A crumb_id may appear in several histories, but
        // feed_crumbs keeps only one event per crumb.
        s.add("CREATE TABLE crumbs_map (history_id INTEGER, history_version INTEGER, sequence_id INTEGER, "
                + "crumb_id INTEGER, crumb_version INTEGER, UNIQUE (history_id, history_version, sequence_id))");
        s.add("CREATE TABLE contests (id INTEGER NOT NULL, version INTEGER NOT NULL, changeset_id INTEGER, "
                + "title TEXT, description TEXT, startTime INTEGER, endTime INTEGER, deleted INTEGER DEFAULT 0, "
                + "PRIMARY KEY (id, version))");
        s.add("CREATE TABLE notifications (id INTEGER NOT NULL, version INTEGER NOT NULL, changeset_id INTEGER, "
                + "type INTEGER, content TEXT, notify_user_id INTEGER, triggerTime INTEGER, "
                + "target_user_id INTEGER, target_id INTEGER, target_resource_id INTEGER, "
                + "deleted INTEGER DEFAULT 0, PRIMARY KEY (id, version))");

        // ---- what hangs off an object version ----
        s.add("CREATE TABLE tags (target_id INTEGER, target_version INTEGER, changeset_id INTEGER, k TEXT, "
                + "v TEXT, deleted INTEGER DEFAULT 0, UNIQUE (target_id, target_version, k, v))");
        // Which selectors a target version is on. towns_and_children emits one row per mapping, so
        // a town on two selectors appears twice.
        s.add("CREATE TABLE selector_map (target_id INTEGER, target_version INTEGER, selector_id INTEGER, "
                + "UNIQUE (target_id, target_version, selector_id))");
        // One row per target version, selector and track. The views take a row with isextratrack=0
        // as the main mileage.
        s.add("CREATE TABLE mileages (target_id INTEGER, target_version INTEGER, changeset_id INTEGER, "
                + "selector_id INTEGER, isextratrack INTEGER DEFAULT 0, track_id INTEGER, mileagee5 INTEGER, "
                + "milesfromtraile5 INTEGER, bearingfromtraile6 INTEGER, elevme2attrail INTEGER, "
                + "elevgainme2attrail INTEGER, elevlossme2attrail INTEGER, walk_hash TEXT, "
                + "UNIQUE (target_id, target_version, selector_id, track_id))");
        // Metadata of one resource version. data stays NULL until the body is fetched, which is
        // exactly what resource_download_queue lists. The mime type decides the feed event: the
        // comment type is a report, and the listed image types are photos.
        s.add("CREATE TABLE resources (id INTEGER NOT NULL, version INTEGER NOT NULL, changeset_id INTEGER, "
                + "owner_id INTEGER, deleted INTEGER DEFAULT 0, mime TEXT, width_px INTEGER, height_px INTEGER, "
                + "sizebytes INTEGER, data BLOB, dirty INTEGER DEFAULT 0, data_version INTEGER, "
                + "PRIMARY KEY (id, version))");
        // UserWrapper copies a user's photo links onto a new version with a plain INSERT
        s.add("CREATE TABLE resource_map (resource_id INTEGER, resource_version INTEGER, target_id INTEGER, "
                + "target_version INTEGER, dirty INTEGER DEFAULT 0, "
                + "UNIQUE (target_id, target_version, resource_id, resource_version) ON CONFLICT REPLACE)");
        // a vote is rewritten by its user, target and type; PointWrapper moves votes to real ids
        s.add("CREATE TABLE votes (id INTEGER PRIMARY KEY, changeset_id INTEGER, user_id INTEGER, "
                + "target_user_id INTEGER, target_id INTEGER, target_version INTEGER, vote_type INTEGER, "
                + "value INTEGER, tm INTEGER, dirty INTEGER DEFAULT 0, "
                + "UNIQUE (user_id, target_id, target_version, vote_type) ON CONFLICT REPLACE)");

        // ---- sync, downloads, analytics and local state ----
        s.add("CREATE TABLE sync (id INTEGER NOT NULL, version INTEGER NOT NULL, changeset_id INTEGER, "
                + "selector_id INTEGER, datatype INTEGER, filename TEXT, shortname TEXT, longname TEXT, "
                + "recordsavailable INTEGER, bytesavailable INTEGER, max_changeset_id INTEGER, "
                + "lastsync_changeset_id INTEGER, deleted INTEGER DEFAULT 0, PRIMARY KEY (id, version))");
        // each progress report of a download is inserted as the whole row
        s.add("CREATE TABLE downloads (selector_id INTEGER, map_id INTEGER, sku TEXT, status INTEGER DEFAULT 0, "
                + "downloadordelete INTEGER, is_purchased INTEGER DEFAULT 0, post TEXT, downloadedcount INTEGER, "
                + "totalcount INTEGER, speed INTEGER, percent REAL, "
                + "UNIQUE (selector_id, map_id, sku) ON CONFLICT REPLACE)");
        // One aggregate per target and event type. With no conflict clause, a second plain INSERT
        // of the same pair fails, so writers have to update or replace the row.
        s.add("CREATE TABLE analytics_aggregate (changeset_id INTEGER, target_id INTEGER, event_type INTEGER, "
                + "value INTEGER, tm INTEGER, UNIQUE (target_id, event_type))");
        // No key: every submitted event is its own row, with value 1 unless one is given.
        s.add("CREATE TABLE analytics_submit (user_id INTEGER, target_id INTEGER, target_version INTEGER, "
                + "event_type INTEGER, value INTEGER DEFAULT 1, tm INTEGER)");
        // No key here or in ss below; every insert adds a row.
        s.add("CREATE TABLE recent_searches (query TEXT, search_fragment INTEGER, tm INTEGER)");
        s.add("CREATE TABLE ss (late6 INTEGER, lone6 INTEGER, tm INTEGER, accuracym REAL, isGsm INTEGER, "
                + "lvl INTEGER, mccmnc TEXT, country TEXT, secsthisstate INTEGER)");

        // ---- resupply shop; the downloaders insert a fetched catalogue over the old one ----
        s.add("CREATE TABLE collections (collectionId INTEGER PRIMARY KEY ON CONFLICT REPLACE, title TEXT, "
                + "htmlDescription TEXT, handle TEXT, createdAtDate INTEGER, updatedAtDate INTEGER, "
                + "publishedAtDate INTEGER, published INTEGER, collectionImageUrl TEXT)");
        // Products of a collection; writing a fetched pair again replaces it rather than failing.
        s.add("CREATE TABLE collections_map (collectionId INTEGER, productId INTEGER, "
                + "UNIQUE (collectionId, productId) ON CONFLICT REPLACE)");
        // Keyed by productId with REPLACE, so a fetched product overwrites the stored one;
        // minimumPrice and images are stored as text.
        s.add("CREATE TABLE products (productId INTEGER PRIMARY KEY ON CONFLICT REPLACE, title TEXT, handle TEXT, "
                + "bodyHtml TEXT, createdAtDate INTEGER, updatedAtDate INTEGER, publishedAtDate INTEGER, "
                + "vendor TEXT, productType TEXT, available INTEGER, published INTEGER, tags TEXT, "
                + "minimumPrice TEXT, images TEXT)");
        // Variants are keyed by variantId alone, and productId links them to products.
        // productTitle and imageUrl sit on the variant row itself, so a variant can be read
        // without a join.
        s.add("CREATE TABLE productVariants (productId INTEGER, variantId INTEGER PRIMARY KEY ON CONFLICT REPLACE, "
                + "title TEXT, price TEXT, optionValues TEXT, grams INTEGER, compareAtPrice TEXT, sku TEXT, "
                + "requiresShipping INTEGER, taxable INTEGER, position INTEGER, createdAtDate INTEGER, "
                + "updatedAtDate INTEGER, available INTEGER, productTitle TEXT, imageUrl TEXT)");
        // ResupplyOrder inserts a line with its new quantity, and each order as a full snapshot
        s.add("CREATE TABLE cartLineItems (orderId INTEGER, productId INTEGER, variantId INTEGER, quantity INTEGER, "
                + "UNIQUE (orderId, productId, variantId) ON CONFLICT REPLACE)");
        // One row per order, replaced whole on each save; its lines are the cartLineItems rows
        // with the same orderId.
        s.add("CREATE TABLE unsubmittedOrders (orderId INTEGER PRIMARY KEY ON CONFLICT REPLACE, eta INTEGER, "
                + "shippingId INTEGER, shippingAddress1 TEXT, shippingAddress2 TEXT, shippingCity TEXT, "
                + "shippingState TEXT, shippingZip TEXT)");

        // ---- feed: one row per event, filled by the triggers below; a repeated write of the
        // same object version adds nothing ----
        s.add("CREATE TABLE feed_tbl (changeset_id INTEGER NOT NULL DEFAULT 0, point_id INTEGER NOT NULL DEFAULT 0, "
                + "resource_id INTEGER NOT NULL DEFAULT 0, crumb_id INTEGER NOT NULL DEFAULT 0, "
                + "eventtype INTEGER NOT NULL, attributename TEXT NOT NULL DEFAULT '', oldvalue TEXT, "
                + "newvalue TEXT, tm INTEGER, "
                + "UNIQUE (changeset_id, point_id, eventtype, resource_id, crumb_id, attributename) ON CONFLICT IGNORE)");
        // feed_tbl, created above, ignores conflicting inserts, so a trigger that inserts an event
        // already stored keeps the first row. Every column of that unique key defaults to 0 or ''
        // because NULLs never collide in a SQLite unique index, and a NULL-keyed duplicate would
        // slip through. oldvalue, newvalue and tm are outside the key, so a repeated event keeps
        // its first values.
        s.addAll(feedTriggers());

        // ---- views ----
        // the points of each town version: the latest version of each member point
        s.add("CREATE VIEW town_contents AS SELECT rm.relation_id relation_id, rm.relation_version relation_version, "
                + "rm.node_id point_id, (SELECT MAX(version) FROM points WHERE id=rm.node_id) point_version "
                + "FROM relation_members rm "
                + "WHERE (rm.deleted IS NULL OR rm.deleted=0) "
                + "AND EXISTS (SELECT 1 FROM points WHERE id=rm.node_id) "
                + "AND EXISTS (SELECT 1 FROM tags WHERE target_id=rm.relation_id AND target_version=rm.relation_version "
                + "AND k='type' AND v='town')");
        // the latest version of each town, once per selector it is on; a town keeps its fields in
        // tags, its children are its points joined by the record separator (0x1F), child_ksvs
        // their tags as key=value
        s.add("CREATE VIEW towns_and_children AS SELECT r.id id, r.version version, "
                + tagOf("r", "name") + " name, "
                + tagOf("r", "description") + " description, "
                + "CAST(" + tagOf("r", "late6") + " AS INTEGER) late6, "
                + "CAST(" + tagOf("r", "lone6") + " AS INTEGER) lone6, "
                + "CAST(" + tagOf("r", "eleme2") + " AS INTEGER) eleme2, "
                + "IFNULL(" + tagOf("r", "sizeMi") + ", '0') tsize, "
                + "CAST(IFNULL(" + tagOf("r", "mappriority") + ", 0) AS REAL) mappriority, "
                + "(SELECT group_concat(tc.point_id, char(31)) FROM town_contents tc "
                + "WHERE tc.relation_id=r.id AND tc.relation_version=r.version) children, "
                + "(SELECT group_concat(t.k || '=' || t.v, char(31)) FROM town_contents tc "
                + "JOIN tags t ON (t.target_id=tc.point_id AND t.target_version=tc.point_version) "
                + "WHERE tc.relation_id=r.id AND tc.relation_version=r.version) child_ksvs, "
                + "sm.selector_id selector_id, "
                + "(SELECT mileagee5 FROM mileages m WHERE m.target_id=r.id AND m.target_version=r.version "
                + "AND m.selector_id=sm.selector_id AND m.isextratrack=0 LIMIT 1) mainmileagee5 "
                + "FROM (SELECT id, MAX(version) version, deleted FROM relations GROUP BY id) r "
                + "JOIN selector_map sm ON (sm.target_id=r.id AND sm.target_version=r.version) "
                + "WHERE r.deleted=0 AND " + tagOf("r", "type") + "='town'");
        // lpv is the object's highest point version or, when there is none, its highest relation
        // version. Tags, coordinates and mileage are read at lpv, so a feed row shows the object's
        // current state rather than the version that raised the event. recordname falls back from
        // the point's name column to the name tag, as towns have, and then to the newest track
        // name. The user comes from the changeset at that user's highest version, and eventcount
        // is the constant 1.
        s.add("CREATE VIEW feed_tbl_view AS SELECT f.changeset_id changeset_id, f.point_id point_id, "
                + "c.user_id user_id, f.crumb_id crumb_id, f.resource_id resource_id, u.displayname displayname, "
                + "u.gender gender, c.committime committime, f.oldvalue oldvalue, f.newvalue newvalue, "
                + "COALESCE(p.name, (SELECT v FROM tags WHERE target_id=f.point_id AND target_version=f.lpv AND k='name'), "
                + "(SELECT name FROM tracks WHERE id=f.point_id ORDER BY version DESC LIMIT 1)) recordname, "
                + "f.attributename attributename, 1 eventcount, f.eventtype eventtype, "
                + "(SELECT group_concat(k, char(31)) FROM tags WHERE target_id=f.point_id AND target_version=f.lpv) ks, "
                + "(SELECT group_concat(v, char(31)) FROM tags WHERE target_id=f.point_id AND target_version=f.lpv) vs, "
                + "p.late6 late6, p.lone6 lone6, 0 accuracym, f.tm tm, "
                + "m.mileagee5 mainmileagee5, m.milesfromtraile5 mainmilesfromtraile5, "
                + "m.bearingfromtraile6 mainbearingfromtraile6 "
                + "FROM (SELECT feed_tbl.*, IFNULL((SELECT MAX(version) FROM points WHERE id=point_id), "
                + "(SELECT MAX(version) FROM relations WHERE id=point_id)) lpv FROM feed_tbl) f "
                + "LEFT JOIN changesets c ON (c.id=f.changeset_id) "
                + "LEFT JOIN users u ON (u.id=c.user_id AND u.version=(SELECT MAX(version) FROM users WHERE id=c.user_id)) "
                + "LEFT JOIN points p ON (p.id=f.point_id AND p.version=f.lpv) "
                + "LEFT JOIN mileages m ON (m.rowid=(SELECT rowid FROM mileages WHERE target_id=f.point_id "
                + "AND target_version=f.lpv AND isextratrack=0 LIMIT 1))");
        // selectors of one type with the first image mapped to them
        s.add("CREATE VIEW trails_w_image AS SELECT s.id id, s.shortname shortname, s.longname longname, "
                + "r.width_px width_px, r.height_px height_px, r.sizebytes sizebytes "
                + selectorsWithImage("trail"));
        // The same selection as trails_w_image but for type mileagesystem; it also returns the
        // image body and the parent_selector_id tag cast to an integer.
        s.add("CREATE VIEW mileagesystems_w_image AS SELECT s.id id, "
                + "CAST(" + tagOf("s", "parent_selector_id") + " AS INTEGER) parent_selector_id, "
                + "s.shortname shortname, s.longname longname, r.width_px width_px, r.height_px height_px, "
                + "r.sizebytes sizebytes, r.data data "
                + selectorsWithImage("mileagesystem"));
        // One row per mapping of a resource version to a target version; resources with no mapping
        // are left out by the inner join.
        s.add("CREATE VIEW resources_for_target AS SELECT m.target_id target_id, m.target_version target_version, "
                + "r.id id, r.version version, r.changeset_id changeset_id, r.deleted deleted, r.mime mime, "
                + "r.width_px width_px, r.height_px height_px, r.sizebytes sizebytes, r.data data "
                + "FROM resource_map m JOIN resources r ON (r.id=m.resource_id AND r.version=m.resource_version)");
        // Every resource version, with its target if one is mapped, its commit time, the owner's
        // latest displayname and first linked resource, and three lists over the votes on the
        // resource id. Votes are matched by resource id across all its versions, and only rows
        // with value>0 count.
        s.add("CREATE VIEW resource_detail AS SELECT r.id id, r.version version, r.owner_id owner_id, "
                + "m.target_id target_id, m.target_version target_version, r.deleted deleted, r.mime mime, "
                + "r.width_px width_px, r.height_px height_px, r.sizebytes sizebytes, r.data data, "
                + "c.committime committime, u.displayname displayname, "
                + "(SELECT um.resource_id FROM resource_map um WHERE um.target_id=u.id AND um.target_version=u.version "
                + "LIMIT 1) userphotopreview, "
                + "(SELECT group_concat(user_id, char(31)) FROM votes WHERE target_id=r.id AND value>0) voter_user_id_list, "
                + "(SELECT group_concat(vote_type, char(31)) FROM votes WHERE target_id=r.id AND value>0) vote_type_list, "
                + "(SELECT group_concat(value, char(31)) FROM votes WHERE target_id=r.id AND value>0) vote_is_set_list "
                + "FROM resources r "
                + "LEFT JOIN resource_map m ON (m.resource_id=r.id AND m.resource_version=r.version) "
                + "LEFT JOIN changesets c ON (c.id=r.changeset_id) "
                + "LEFT JOIN users u ON (u.id=r.owner_id AND u.version=(SELECT MAX(version) FROM users WHERE id=r.owner_id))");
        // the path points of each track version in path order; a track is a segment of the line
        s.add("CREATE VIEW TrackPoints AS SELECT ppm.sequence_id _id, pm.track_id SegmentID, pp.late6 late6, "
                + "pp.lone6 lone6, pp.zlfo zlfo "
                + "FROM paths_map pm "
                + "JOIN path_points_map ppm ON (ppm.path_id=pm.path_id AND ppm.path_version=pm.path_version) "
                + "JOIN path_points pp ON (pp.id=ppm.pp_id AND pp.version=ppm.pp_version)");
        // resource versions whose body is not stored yet
        s.add("CREATE VIEW resource_download_queue AS SELECT id, version, data_version, mime, sizebytes "
                + "FROM resources WHERE deleted=0 AND data IS NULL");
        return s;
    }

    /** The value of tag k on the version of the object the alias names. */
    private static String tagOf(String alias, String k) {
        // Example: tagOf("s", "type") gives a scalar subquery for the type tag on s.id and
        // s.version; it is NULL when the tag is missing, which fails any equality test in a WHERE
        // clause.
        return "(SELECT v FROM tags WHERE target_id=" + alias + ".id AND target_version=" + alias + ".version AND k='"
                + k + "')";
    }

    /** FROM clause: the latest undeleted selectors tagged type=type, each with its first image. */
    private static String selectorsWithImage(String type) {
        // Grouping selectors by id with MAX(version) makes SQLite take shortname, longname and
        // deleted from the row holding that maximum, so s is each selector's latest row. The image
        // is the lowest-id image resource mapped to that version, with NULL columns when there is
        // none.
        return "FROM (SELECT id, MAX(version) version, shortname, longname, deleted FROM selectors GROUP BY id) s "
                + "LEFT JOIN resources r ON (r.rowid=(SELECT ri.rowid FROM resource_map rm JOIN resources ri "
                + "ON (ri.id=rm.resource_id AND ri.version=rm.resource_version) WHERE rm.target_id=s.id "
                + "AND rm.target_version=s.version AND ri.mime LIKE 'image/%' ORDER BY ri.id LIMIT 1)) "
                + "WHERE s.deleted=0 AND " + tagOf("s", "type") + "='" + type + "'";
    }

    /**
     * The triggers that turn writes into feed events. A point, town or track gets a NEW event for
     * its first version and an UPDATE event per changed attribute (name, description, coordinates,
     * hours) for a later one, with the old value; its photos and reports (comment resources)
     * written with that version give PHOTO and REPORT events; a confirm vote on a report gives a
     * CONFIRM event; a user gets USERNEW and, when the name changes, USERUPDATE; each crumb of a
     * location history gives USERCRUMB with its time. Deleting a version, crumb, resource or
     * changeset removes the events it gave.
     */
    private static List<String> feedTriggers() {
        List<String> s = new ArrayList<>();
        // Shared prefix of the update-event inserts: changeset_id comes from the new row, and
        // oldvalue and newvalue hold the attribute before and after.
        final String insert = "INSERT INTO feed_tbl (changeset_id, point_id, eventtype, attributename, oldvalue, newvalue) ";

        // points: changes of the columns, and of the opening_hours tag
        final String prevPoint = "p.id=NEW.id AND p.version=(SELECT MAX(version) FROM points WHERE id=NEW.id AND version<NEW.version)";
        // A format template: %s becomes the version expression, p.version for the previous row or
        // NEW.version for the new one.
        final String hours = "(SELECT v FROM tags WHERE target_id=NEW.id AND target_version=%s AND k='opening_hours')";
        // The update inserts select the previous version, meaning the highest below NEW.version,
        // so they yield nothing for a first version. IS NOT treats NULLs as equal, so a NULL name
        // becoming a name counts as a change while NULL to NULL does not. Example: writing version
        // 3 of point 7 with only the name changed adds one POINTUPDATE row with POINT_NAME and the
        // old and new names. Coordinates count as changed if either part differs.
        s.add("CREATE TRIGGER feed_points AFTER INSERT ON points BEGIN "
                + newEvent("points", EventType.POINTNEW)
                + insert + "SELECT NEW.changeset_id, NEW.id, " + ev(EventType.POINTUPDATE) + ", '" + attr(AttributeName.POINT_NAME)
                + "', p.name, NEW.name FROM points p WHERE " + prevPoint + " AND p.name IS NOT NEW.name; "
                + insert + "SELECT NEW.changeset_id, NEW.id, " + ev(EventType.POINTUPDATE) + ", '" + attr(AttributeName.POINT_DESCRIPTION)
                + "', p.description, NEW.description FROM points p WHERE " + prevPoint
                + " AND p.description IS NOT NEW.description; "
                + insert + "SELECT NEW.changeset_id, NEW.id, " + ev(EventType.POINTUPDATE) + ", '" + attr(AttributeName.POINT_COORDINATES)
                + "', p.late6 || ',' || p.lone6, NEW.late6 || ',' || NEW.lone6 FROM points p WHERE " + prevPoint
                + " AND (p.late6 IS NOT NEW.late6 OR p.lone6 IS NOT NEW.lone6); "
                + insert + "SELECT NEW.changeset_id, NEW.id, " + ev(EventType.POINTUPDATE) + ", '" + attr(AttributeName.POINT_HOURS)
                + "', " + String.format(hours, "p.version") + ", " + String.format(hours, "NEW.version")
                + " FROM points p WHERE " + prevPoint + " AND " + String.format(hours, "p.version")
                + " IS NOT " + String.format(hours, "NEW.version") + "; "
                + mediaEvents(EventType.POINTPHOTO, EventType.POINTREPORT)
                + "END");

        // towns keep their fields in tags, which are written before the relation row
        final String prevRelation = "(SELECT MAX(version) FROM relations WHERE id=NEW.id AND version<NEW.version)";
        // The WHEN clause needs the town type tag on this version, so a relation row written
        // before its tags raises no events. The previous version is a scalar subquery here, and
        // testing it for NOT NULL keeps the update inserts silent for a first version.
        s.add("CREATE TRIGGER feed_towns AFTER INSERT ON relations WHEN EXISTS (SELECT 1 FROM tags "
                + "WHERE target_id=NEW.id AND target_version=NEW.version AND k='type' AND v='town') BEGIN "
                + newEvent("relations", EventType.TOWNNEW)
                + townTagEvent(insert, prevRelation, AttributeName.POINT_NAME, "name")
                + townTagEvent(insert, prevRelation, AttributeName.POINT_DESCRIPTION, "description")
                + insert + "SELECT NEW.changeset_id, NEW.id, " + ev(EventType.TOWNUPDATE) + ", '" + attr(AttributeName.POINT_COORDINATES)
                + "', " + townTag(prevRelation, "late6") + " || ',' || " + townTag(prevRelation, "lone6") + ", "
                + townTag("NEW.version", "late6") + " || ',' || " + townTag("NEW.version", "lone6")
                + " WHERE " + prevRelation + " IS NOT NULL AND (" + townTag(prevRelation, "late6") + " IS NOT "
                + townTag("NEW.version", "late6") + " OR " + townTag(prevRelation, "lone6") + " IS NOT "
                + townTag("NEW.version", "lone6") + "); "
                + mediaEvents(EventType.TOWNPHOTO, EventType.TOWNREPORT)
                + "END");

        // The same pattern as points, but only name and description are compared; p is the
        // previous track row.
        final String prevTrack = "p.id=NEW.id AND p.version=(SELECT MAX(version) FROM tracks WHERE id=NEW.id AND version<NEW.version)";
        s.add("CREATE TRIGGER feed_tracks AFTER INSERT ON tracks BEGIN "
                + newEvent("tracks", EventType.TRACKNEW)
                + insert + "SELECT NEW.changeset_id, NEW.id, " + ev(EventType.TRACKUPDATE) + ", '" + attr(AttributeName.POINT_NAME)
                + "', p.name, NEW.name FROM tracks p WHERE " + prevTrack + " AND p.name IS NOT NEW.name; "
                + insert + "SELECT NEW.changeset_id, NEW.id, " + ev(EventType.TRACKUPDATE) + ", '" + attr(AttributeName.POINT_DESCRIPTION)
                + "', p.description, NEW.description FROM tracks p WHERE " + prevTrack
                + " AND p.description IS NOT NEW.description; "
                + mediaEvents(EventType.TRACKPHOTO, EventType.TRACKREPORT)
                + "END");

        // For user events point_id holds the user's id; feed_tbl_view finds the user through the
        // changeset's user_id, not through this column.
        s.add("CREATE TRIGGER feed_users AFTER INSERT ON users BEGIN "
                + newEvent("users", EventType.USERNEW)
                + insert + "SELECT NEW.changeset_id, NEW.id, " + ev(EventType.USERUPDATE) + ", '" + attr(AttributeName.USER_NAME)
                + "', p.displayname, NEW.displayname FROM users p WHERE p.id=NEW.id "
                + "AND p.version=(SELECT MAX(version) FROM users WHERE id=NEW.id AND version<NEW.version) "
                + "AND p.displayname IS NOT NEW.displayname; "
                + "END");

        // a history row is written after its crumbs; each crumb keeps one event, under the
        // changeset it was last written with
        s.add("CREATE TRIGGER feed_crumbs AFTER INSERT ON histories BEGIN "
                + "DELETE FROM feed_tbl WHERE eventtype=" + ev(EventType.USERCRUMB) + " AND crumb_id IN "
                + "(SELECT crumb_id FROM crumbs_map WHERE history_id=NEW.id AND history_version=NEW.version); "
                + "INSERT INTO feed_tbl (changeset_id, point_id, crumb_id, eventtype, newvalue, tm) "
                + "SELECT c.changeset_id, NEW.user_id, c.id, " + ev(EventType.USERCRUMB) + ", c.tm, c.tm "
                + "FROM crumbs_map m JOIN crumbs c ON (c.id=m.crumb_id AND c.version=m.crumb_version) "
                + "WHERE m.history_id=NEW.id AND m.history_version=NEW.version AND c.deleted=0; "
                + "END");

        // a user confirms a report with an accurate vote on the comment; one event per user and
        // report, gone again when the vote is taken back
        s.add("CREATE TRIGGER feed_confirms AFTER INSERT ON votes WHEN NEW.vote_type="
                + VoteType.VOTE_ACCURATE.getValue() + " BEGIN "
                + "DELETE FROM feed_tbl WHERE eventtype IN (" + ev(EventType.USERPOINTCONFIRM) + ", "
                + ev(EventType.USERTOWNCONFIRM) + ", " + ev(EventType.USERTRACKCONFIRM) + ") "
                + "AND resource_id=NEW.target_id AND changeset_id IN (SELECT id FROM changesets WHERE user_id=NEW.user_id); "
                + "INSERT INTO feed_tbl (changeset_id, point_id, resource_id, eventtype) "
                + "SELECT NEW.changeset_id, m.target_id, NEW.target_id, "
                + "CASE WHEN EXISTS (SELECT 1 FROM points WHERE id=m.target_id) THEN " + ev(EventType.USERPOINTCONFIRM)
                + " WHEN EXISTS (SELECT 1 FROM tracks WHERE id=m.target_id) THEN " + ev(EventType.USERTRACKCONFIRM)
                + " ELSE " + ev(EventType.USERTOWNCONFIRM) + " END "
                + "FROM resource_map m JOIN resources r ON (r.id=m.resource_id AND r.version=m.resource_version) "
                + "WHERE m.resource_id=NEW.target_id AND r.mime='taldatra/comment' AND NEW.value>0 "
                + "AND (EXISTS (SELECT 1 FROM points WHERE id=m.target_id) OR EXISTS (SELECT 1 FROM relations WHERE id=m.target_id) "
                + "OR EXISTS (SELECT 1 FROM tracks WHERE id=m.target_id)) "
                + "ORDER BY m.target_version DESC LIMIT 1; "
                + "END");

        // Events are matched by object id and the deleted row's changeset_id, so every event
        // carrying both values is removed, including media events stored under that changeset.
        for (String table : new String[] {"points", "relations", "tracks", "users"}) {
            s.add("CREATE TRIGGER feed_" + table + "_delete AFTER DELETE ON " + table + " BEGIN "
                    + "DELETE FROM feed_tbl WHERE point_id=OLD.id AND changeset_id=OLD.changeset_id; END");
        }
        // Matches resource_id together with the deleted version's changeset_id.
        s.add("CREATE TRIGGER feed_resources_delete AFTER DELETE ON resources BEGIN "
                + "DELETE FROM feed_tbl WHERE resource_id=OLD.id AND changeset_id=OLD.changeset_id; END");
        // Crumbs are matched by id alone, so deleting any version of a crumb drops its single
        // event.
        s.add("CREATE TRIGGER feed_crumbs_delete AFTER DELETE ON crumbs BEGIN "
                + "DELETE FROM feed_tbl WHERE crumb_id=OLD.id; END");
        // Clears every event stored under the changeset, whatever object it concerns.
        s.add("CREATE TRIGGER feed_changesets_delete AFTER DELETE ON changesets BEGIN "
                + "DELETE FROM feed_tbl WHERE changeset_id=OLD.id; END");
        return s;
    }

    /** The NEW event of an object whose first stored version this is. */
    private static String newEvent(String table, EventType eventType) {
        // Example: inserting version 1 with no lower version stored adds the NEW event, and a
        // later version 2 finds version 1 and adds none. If version 2 is stored before version 1,
        // each of them gets a NEW event.
        return "INSERT INTO feed_tbl (changeset_id, point_id, eventtype) SELECT NEW.changeset_id, NEW.id, "
                + ev(eventType) + " WHERE NOT EXISTS (SELECT 1 FROM " + table
                + " WHERE id=NEW.id AND version<NEW.version); ";
    }

    /**
     * The photos (images) and reports (comments) that come with this version: first versions of
     * resources mapped to it, each under the changeset of the resource.
     */
    private static String mediaEvents(EventType photo, EventType report) {
        // Only resources at version 1 count, so an edited photo raises no new event. The mime list
        // limits photos to jpeg, png and gif and reports to the comment type, and each event
        // carries the resource's changeset rather than the object's.
        return "INSERT INTO feed_tbl (changeset_id, point_id, resource_id, eventtype) "
                + "SELECT r.changeset_id, NEW.id, r.id, CASE WHEN r.mime='taldatra/comment' THEN " + ev(report)
                + " ELSE " + ev(photo) + " END "
                + "FROM resource_map m JOIN resources r ON (r.id=m.resource_id AND r.version=m.resource_version) "
                + "WHERE m.target_id=NEW.id AND m.target_version=NEW.version AND r.version=1 "
                + "AND r.mime IN ('image/jpeg', 'image/png', 'image/gif', 'taldatra/comment'); ";
    }

    /**
     * Like tagOf but bound to the trigger's NEW.id; version is an SQL expression such as
     * NEW.version or the previous-version subquery.
     */
    private static String townTag(String version, String k) {
        return "(SELECT v FROM tags WHERE target_id=NEW.id AND target_version=" + version + " AND k='" + k + "')";
    }

    /**
     * Example: for k = name, emits a TOWNUPDATE insert that fires only when a previous version
     * exists and its name tag differs, NULL-aware, from the new version's.
     */
    private static String townTagEvent(String insert, String prevRelation, AttributeName attributeName, String k) {
        return insert + "SELECT NEW.changeset_id, NEW.id, " + ev(EventType.TOWNUPDATE) + ", '" + attr(attributeName)
                + "', " + townTag(prevRelation, k) + ", " + townTag("NEW.version", k)
                + " WHERE " + prevRelation + " IS NOT NULL AND " + townTag(prevRelation, k) + " IS NOT "
                + townTag("NEW.version", k) + "; ";
    }

    /**
     * Triggers embed this number as a literal when they are created, so a stored database keeps
     * the values the enum had when its schema was built.
     */
    private static int ev(EventType eventType) {
        return eventType.convert();
    }

    /**
     * Same as ev, for attribute names; the number is quoted into the SQL as text, to match the
     * attributename TEXT column.
     */
    private static int attr(AttributeName attributeName) {
        return attributeName.convert();
    }
}
