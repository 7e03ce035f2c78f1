/*
 * A content provider over a SQLite database kept under the directory stored as STORAGE_ROOT, built
 * on SQLiteContentProviderImpl, which gets its helper from getDatabaseHelper. onCreate and
 * resetDatabase open that helper before the base class is reset or created. query adds raw SQL
 * modes chosen by URI query parameters: raw statements, optionally run against an attached
 * database file; a raw query; and a UNION ALL of subqueries across attached files. In these modes
 * "$" is replaced by the attachment's alias, and all other URIs go to the base class. Insert,
 * update (with an upsert fallback) and delete act on the table named by the URI's directory
 * segment. Static helpers map that table name to the URIs that observers are notified on.
 */
package com.taldatra.app.contentproviders;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.database.MySQLiteHelperMaster;
import com.taldatra.app.util.SP;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import novoda.lib.sqliteprovider.provider.SQLiteContentProviderImpl;
import novoda.lib.sqliteprovider.util.UriUtils;

public class MasterProvider extends SQLiteContentProviderImpl
{
    /**
     * Set only by resetDatabase; it stays null when the helper throws IOException, and
     * getDatabaseHelper hands it to the base class as is.
     */
    private SQLiteOpenHelper myOpenHelper;
    /**
     * Public lock; in this class only nukeDatabase takes it, once around each statement.
     */
    public static final Object sLock = new Object();

    public boolean onCreate() {

        // resetDatabase sets myOpenHelper before the base class is created, so the helper is
        // already in place when super.onCreate runs.
        resetDatabase();
        super.onCreate();
        return true;
    }


    /**
     * Clears user data but keeps what selectors still reference: changesets used by a selector,
     * resource_map rows targeting a selector, resources still mapped after that pruning, and tags
     * targeting a selector. The selectors table itself is never touched, while selector_map is
     * emptied. Foreign keys are switched off first and back on last, so the delete order cannot
     * break constraints between these tables.
     */
    public void nukeDatabase() {

        List<String> sqls = new ArrayList<String>();
        sqls.add("pragma foreign_keys='off';");
        sqls.add("DELETE FROM analytics_aggregate;");
        sqls.add("DELETE FROM analytics_submit;");
        // Changesets still named by a selector's changeset_id survive; all others go.
        sqls.add("DELETE FROM changesets WHERE id NOT IN (SELECT DISTINCT changeset_id FROM selectors);");
        sqls.add("DELETE FROM histories;");
        sqls.add("DELETE FROM crumbs;");
        sqls.add("DELETE FROM crumbs_map;");
        sqls.add("DELETE FROM mileages;");
        sqls.add("DELETE FROM paths;");
        sqls.add("DELETE FROM paths_map;");
        sqls.add("DELETE FROM path_points_map;");
        sqls.add("DELETE FROM path_points;");
        sqls.add("DELETE FROM points;");
        sqls.add("DELETE FROM relation_members;");
        sqls.add("DELETE FROM relations;");
        // resource_map is pruned before resources on purpose, because the resources check on the
        // next line reads the already reduced map.
        sqls.add("DELETE FROM resource_map WHERE target_id NOT IN (SELECT DISTINCT id FROM selectors);");
        sqls.add("DELETE FROM resources WHERE id NOT IN (SELECT DISTINCT resource_id FROM resource_map);");
        sqls.add("DELETE FROM selector_map;");
        sqls.add("DELETE FROM sync;");
        sqls.add("DELETE FROM tags WHERE target_id NOT IN (SELECT DISTINCT id FROM selectors);");
        sqls.add("DELETE FROM tracks;");
        sqls.add("DELETE FROM users;");
        sqls.add("DELETE FROM votes;");
        sqls.add("pragma foreign_keys='on';");

        for (String sql : sqls)
        {
            try {
                // The lock is taken per statement rather than for the whole loop, so other holders
                // of sLock can run between two deletes.
                synchronized (sLock) {
                    getWritableDatabase().execSQL(sql);
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }



    /**
     * Throws IllegalStateException when the default preferences have no STORAGE_ROOT key.
     * Otherwise it creates that directory, ignoring the result of mkdirs and only logging failure
     * in debug builds, then reopens the master helper there.
     */
    public void resetDatabase() {

        if (!SP.getDef().contains("STORAGE_ROOT"))
            throw new IllegalStateException();


        String root = SP.getDef().getString("STORAGE_ROOT", null);
        File path = new File(root, "/");

        // create directory
        path.mkdirs();

        if (MyApplication.getInstance().debug()) {
            Log.e("e", "Creating directory " + path);
            if (!path.isDirectory())
                Log.e("e", "Failed to create directory " + path);
        }

        try {
            myOpenHelper = MySQLiteHelperMaster.getInstance(path);
        } catch (IOException e) {
            // An IOException from the helper leaves myOpenHelper null instead of propagating.
            myOpenHelper = null;
        }
        // Runs after myOpenHelper is replaced, so the base class resets against the new helper.
        super.resetDatabase();
    }

    /**
     * The context is ignored; whatever resetDatabase last stored is returned, possibly null.
     */
    @Override
    protected SQLiteOpenHelper getDatabaseHelper(final Context context) {

        return myOpenHelper;
    }





    /**
     * Modes are tried in a fixed order: rawstatementsql first, then rawquery without union
     * parameters, then paired union/rawsubquery lists, then a search_suggest_query path, and
     * finally the base class query.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {


        Cursor cursor = null;


        String rawStatementSQL = uri.getQueryParameter("rawstatementsql");
        String rawStatementFile = uri.getQueryParameter("rawstatementfile");

        // A raw statement with no rawstatementfile runs on the provider's own database.
        if (! TextUtils.isEmpty(rawStatementSQL)) {
            if (TextUtils.isEmpty(rawStatementFile))
            {
                // Only the exact string "true" makes this return a cursor. Any other value runs
                // the SQL through execSQL and returns null.
                boolean returnCursor = "true".equals(uri.getQueryParameter("rawstatementreturncursor"));
                if(! returnCursor)
                {
                    getReadableDatabase().execSQL(rawStatementSQL);
                    return cursor;
                    // returns null cursor
                }

                Log.e("e", "Master executing raw query: " +  rawStatementSQL);
                cursor = getReadableDatabase().rawQuery(rawStatementSQL, null);
                Log.e("e", "Master execution done, returning cursor");
                return cursor;
            }

            else {

                String dbname = "";
                boolean attached = false;

                if(! TextUtils.isEmpty(rawStatementFile))
                {
                    // getAttachedDbs gives (alias, file path) pairs. An alias is reused when the
                    // file is already attached, and the last match wins.
                    List<Pair<String, String>> attachedDbs = getReadableDatabase().getAttachedDbs();
                    for (Pair<String, String> attachedDb : attachedDbs)
                        if (rawStatementFile.equals(attachedDb.second)) {
                            dbname = attachedDb.first;
                            attached = true;
                        }

                    if (! attached) {
                        // Unattached files get an alias of "tbl" plus a random number, and the
                        // path is quoted with sqlEscapeString. The attachment outlives this call,
                        // so later requests find it through getAttachedDbs and reuse it.
                        long randomId = (long) (Math.random() * 1000000000000L);
                        dbname = "tbl" + randomId;
                        try {
                                getReadableDatabase().execSQL("ATTACH " + DatabaseUtils.sqlEscapeString(rawStatementFile) + " AS '" + dbname + "'");
                            attached = true;
                        } catch (SQLException ex) {
                            Log.e("e", "Unable to attach database " + rawStatementFile + " as " + dbname + " Skipping.");
                            ex.printStackTrace();
                            // If the attach fails, nothing is run and null is returned.
                            return cursor;
                        }
                    }

                    boolean returnCursor = "true".equals(uri.getQueryParameter("rawstatementreturncursor"));

                    if(! returnCursor)
                    {
                        // Every "$" becomes the alias. For example, "DELETE FROM $.points" with
                        // alias tbl42 becomes "DELETE FROM tbl42.points". The alias holds no "$"
                        // or backslash, so replaceAll inserts it literally.
                        rawStatementSQL = rawStatementSQL.replaceAll("\\$", dbname);

                        getReadableDatabase().execSQL(rawStatementSQL);
                        return cursor;
                        // returns null cursor
                    }

                    rawStatementSQL = rawStatementSQL.replaceAll("\\$", dbname); // dollar sign stands for the attached database name


                    cursor = getReadableDatabase().rawQuery(rawStatementSQL, null);

                    return cursor;
                }
            }
        }

        String rawQuery = uri.getQueryParameter("rawquery");


        List<String> rawSubQueries = uri.getQueryParameters("rawsubquery");

        List<String> unions = uri.getQueryParameters("union");
        // sortOrder is appended as given, with no ORDER BY added. Raw query "SELECT * FROM points"
        // with sortOrder " ORDER BY id" gives "SELECT * FROM points ORDER BY id", so callers must
        // pass the whole clause with its leading space.
        if (unions.size() == 0 && ! TextUtils.isEmpty(rawQuery)) {
            String finalQuery =  rawQuery + (sortOrder == null ? "" : sortOrder);
            Log.e("e", "Master executing raw query: " +  finalQuery);
            cursor = getReadableDatabase().rawQuery(finalQuery, null);
            Log.e("e", "Master execution done, returning cursor for query " + finalQuery);
            // Registering the request URI lets a notifyChange on that URI reach this cursor's
            // observers.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            Log.e("e", "Master execution done, set notification uri, returning cursor");
        }
        else if (unions.size() > 0 && rawSubQueries.size() > 0  && unions.size() == rawSubQueries.size()) {

            // The n-th union path is paired with the n-th rawsubquery, which is why both lists
            // must have the same size. With exOnly set to "true", the rawquery is left out as the
            // leading member.
            boolean exOnly = "true".equals(uri.getQueryParameter("exOnly"));

            StringBuilder finalQuery = new StringBuilder();
            if(! exOnly && ! TextUtils.isEmpty(rawQuery))
            {
                finalQuery.append(" ").append(rawQuery).append(" ");
            }
            // This list is read once before the loop, so a path repeated within one request is
            // attached again under a second alias.
            List<Pair<String, String>> attachedDbs = getReadableDatabase().getAttachedDbs();
            for (int i = 0; i < unions.size(); i ++) {
                String dbpath = unions.get(i);
                String rawSubQuery = rawSubQueries.get(i);

                // The literal text "null" as a path means the subquery runs on the main database
                // with no "$" substitution.
                if (! dbpath.equals("null"))
                {
                    String dbname = "";
                    boolean attached = false;
                    for (Pair<String, String> attachedDb : attachedDbs)
                        if (dbpath.equals(attachedDb.second)) {
                            dbname = attachedDb.first;
                            attached = true;
                        }

                    if (! attached) {
                        long randomId = (long) (Math.random() * 1000000000000L);
                        dbname = "tbl" + randomId;
                        try {
                                getReadableDatabase().execSQL("ATTACH " + DatabaseUtils.sqlEscapeString(dbpath) + " AS '" + dbname + "'");
                            attached = true;
                        } catch (SQLException ex) {
                            Log.e("e", "Unable to attach database " + dbpath + " as " + dbname + " Skipping.");
                            ex.printStackTrace();
                            // A file that cannot be attached drops only its own subquery; the
                            // union is built from the rest.
                            continue;
                        }
                    }

                    // UNION ALL goes before every member except the first, and a leading rawquery
                    // counts as first. For rawquery Q with union paths [a.db, "null"] and
                    // subqueries [S1, S2], the result is Q UNION ALL S1 (with "$" replaced by
                    // a.db's alias) UNION ALL S2.
                    if( finalQuery.length() > 0)
                        finalQuery.append(" UNION ALL ");

                    String regexSubQuery = rawSubQuery.replaceAll("\\$", dbname);
                    finalQuery.append(" ").append(regexSubQuery).append(" ");
                }
                else
                {
                    if( finalQuery.length() > 0)
                        finalQuery.append(" UNION ALL ");

                    finalQuery.append(" ").append(rawSubQuery).append("  ");
                }
            }

            // The sort clause follows the last member, so it orders the whole compound result.
            finalQuery.append(sortOrder == null ? "" : sortOrder);


            Log.e("FINAL QUERY", finalQuery.toString());

            cursor = getReadableDatabase().rawQuery(finalQuery.toString(), null);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        else if (uri.getLastPathSegment()!= null && uri.getLastPathSegment().equals("search_suggest_query"))
        {
            // The suggestion segment is removed so the base class resolves the plain table URI.
            uri = Uri.parse( uri.toString().replace("/search_suggest_query",""));

            String[] PROJECTION2 = null;
            // An empty first argument returns null with no query. Otherwise every "?" in the
            // selection is replaced by that argument with its single quotes doubled, and the
            // arguments and projection are passed as null.
            if(selectionArgs[0].length() == 0)
                return null;
            else
                selection = selection.replace("?", selectionArgs[0].replace("'", "''"));
            selectionArgs = null;

            Log.e("e", " WAS SEARCH query uri=" + uri + " projection=" + PROJECTION2 + " selection=" + selection
                    + (selectionArgs == null ? "" :
                    " selectionArgs.length=" + selectionArgs.length + (selectionArgs.length > 0 ? " 0=" + selectionArgs[0] : ""))
                    + " sortOrder=" + sortOrder
            );
            cursor = super.query(uri, PROJECTION2, selection, selectionArgs,sortOrder);

        }
        else
        {
            try {
                // An SQLException from the base query yields a null cursor instead of propagating.
                cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            }
            catch (SQLException ex) {
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Each URI is announced through the application's content resolver with no observer excluded
     * and without asking for a network sync.
     */
    public static void notifyAll(Set<Uri> uris_to_notify) {
        for (Uri uri : uris_to_notify)
        {
            notifyUriChangeStatic(uri);
        }
    }

    private static void notifyUriChangeStatic(Uri uri) {
        MyApplication.getInstance().getContentResolver().notifyChange(uri, null, getNotificationSyncToNetworkStatic());
    }

    /**
     * Always false, so these notifications never request a sync to the network.
     */
    private static boolean getNotificationSyncToNetworkStatic() {
        return false;
    }

    /**
     * For an item URI the table comes from getItemDirID and the id from the last segment, which is
     * absent if it is not numeric. A directory URI uses its last segment and has no id. Only
     * points, tags and users pass the id on, and unknown tables give an empty set.
     */
    public static Set<Uri> urisToNotify(Uri uri) {
        Optional<Long> id = Optional.absent();
        String root;
        if (UriUtils.isItem(uri)) {
            root = UriUtils.getItemDirID(uri);
            final String sid = uri.getLastPathSegment();

            if (! TextUtils.isEmpty(sid))
                try {
                    id = Optional.of(Long.valueOf(sid));
                } catch (NumberFormatException ex)
                {
                    id = Optional.absent();
                }
        } else {
            root = uri.getLastPathSegment();
        }
        Set<Uri> uris_to_notify = new HashSet<>();

        if (root == null)
            return uris_to_notify;
        switch (root) {
            case "points":
                uris_to_notify = MasterContract.Points.URIS_TO_NOTIFY(id);
                break;
            case "tags":
                uris_to_notify = MasterContract.Tags.URIS_TO_NOTIFY(id);
                break;
            case "mileages":
                uris_to_notify = MasterContract.Mileages.URIS_TO_NOTIFY;
                break;
            case "resources":
                uris_to_notify = MasterContract.Resources.URIS_TO_NOTIFY;
                break;
            case "resource_map":
                uris_to_notify = MasterContract.ResourceMap.URIS_TO_NOTIFY;
                break;
            case "sync":
                uris_to_notify = MasterContract.Sync.URIS_TO_NOTIFY;
                break;
            case "selectors":
                uris_to_notify = MasterContract.Selectors.URIS_TO_NOTIFY;
                break;
            case "selector_map":
                uris_to_notify = MasterContract.SelectorMap.URIS_TO_NOTIFY;
                break;
            case "tracks":
                uris_to_notify = MasterContract.Tracks.URIS_TO_NOTIFY;
                break;
            case "users":
                uris_to_notify = MasterContract.Users.URIS_TO_NOTIFY(id);
                break;
            case "downloads":
                uris_to_notify = MasterContract.Downloads.URIS_TO_NOTIFY;
                break;
        }
        return uris_to_notify;
    }

    /**
     * Resolves the table the same way but returns one CONTENT_URI. It covers a different set of
     * tables (crumbs, crumbs_map and votes, but not tags or mileages), and it returns null for any
     * other table.
     */
    @Nullable
    public static Uri urisWithoutIdToNotify(Uri uri) {
        String root;
        if (UriUtils.isItem(uri)) {
            root = UriUtils.getItemDirID(uri);
        } else {
            root = uri.getLastPathSegment();
        }
        if (root == null)
            return null;
        switch (root) {
            case "points":
                return MasterContract.Points.CONTENT_URI;
            case "resources":
                return MasterContract.Resources.CONTENT_URI;
            case "resource_map":
                return MasterContract.ResourceMap.CONTENT_URI;

            case "users":
                return MasterContract.Users.CONTENT_URI;
            case "crumbs":
                return MasterContract.Crumbs.CONTENT_URI;
            case "crumbs_map":
                return MasterContract.CrumbsMap.CONTENT_URI;
            case "votes":
                return MasterContract.Votes.CONTENT_URI;
            case "tracks":
                return MasterContract.Tracks.CONTENT_URI;
        }
        return null;
    }



    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        // Null values become an empty ContentValues, so insert always gets a non-null set.
        ContentValues copy;
        if (values != null) {
            copy = new ContentValues(values);
        } else {
            copy = new ContentValues();
        }


            final String table = UriUtils.getItemDirID(uri);
            long rowId = getWritableDatabase()
                    .insert(table,
                            null,
                            copy);

        // SQLiteDatabase.insert returns -1 on failure, which then shows up as the appended id.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final ContentValues values2;
        if (values != null) {
            values2 = new ContentValues(values);
        } else {
            values2 = new ContentValues();
        }

        int ct;

        final String table = UriUtils.getItemDirID(uri);
        // The given selection applies to the table named by the URI's directory segment; an id in
        // an item URI is not added to it.
        ct = getWritableDatabase().update(table, values2, selection, selectionArgs);




        if (ct <=0 )
        {
            String ups = uri.getQueryParameter("upsert");
            // "true" in any letter case, or "1", turns on the upsert fallback.
            boolean upsert = (ups != null &&
                                (ups.toLowerCase(Locale.US).equals("true") ||
                                        ups.equals("1")));

            if (upsert) {
                // Fall back to insert, only if update failed and upsert requested
                final String table2 = UriUtils.getItemDirID(uri);
                // The insert uses only the update values, not the selection, and 1 is reported
                // whatever insert returns.
                getWritableDatabase()
                        .insert(table2,
                                null,
                                values2);
                ct = 1;
            } else {
                ct = 0;
            }
        }



        return ct;
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        // Deletes the rows matching the selection in the URI's table and returns the count that
        // SQLiteDatabase.delete reports.
        String table = UriUtils.getItemDirID(uri);
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(table, selection, selectionArgs);
    }

    public SQLiteDatabase getDatabase()
    {
        // Takes the writable database straight from myOpenHelper rather than through the base
        // class accessors.
        return myOpenHelper.getWritableDatabase();
    }

}
