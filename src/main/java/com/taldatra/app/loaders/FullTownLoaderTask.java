/*
 * Assembles a FullTownDetail for a relation id. It resolves the version, reads the relation,
 * groups the town's points by attribute, and opens the versions, comments and photos cursors along
 * with the view count. getActualVersion runs first, because its result decides whether anything
 * loads and supplies the version for contents, comments and photos. Raw SQL runs straight on the
 * SQLiteDatabase of the local MasterProvider, reached through a ContentProviderClient. The
 * comments, photos and view-count helpers come from FullBaseLoaderTask.
 */
package com.taldatra.app.loaders;

import android.content.ContentProviderClient;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.RelationWrapper;
import com.taldatra.app.util.Attributes;
import com.taldatra.app.util.Constants;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;

public class FullTownLoaderTask extends FullBaseLoaderTask {

    /**
     * Same version-history shape as for selectors, but over relations, with the id bound as a
     * parameter.
     */
    private static final String LOAD_VERSIONS_CURSOR = "SELECT " +
            "a.id, a.version, b.committime, umax.displayname, b.user_id " +
            " FROM relations a " +
            " LEFT JOIN changesets b ON ( a.changeset_id = b.id ) " +
            " LEFT JOIN " +
            " ( SELECT id, MAX(version) version, displayname FROM users GROUP BY id ) AS umax " +
            " ON ( b.user_id = umax.id ) " +
            " WHERE a.id=?" +
            " AND a.deleted=0" +
            " GROUP BY a.id, a.version" +
            " ORDER BY a.version DESC; ";

    /**
     * An absent override, or one equal to 0, means the newest version: MAX(version) is queried on
     * the relations URI grouped by id. Example: relation 12 with versions 1, 2 and 4 gives 4. No
     * rows, or a null cursor, gives -1. Any other override is returned unchanged.
     */
    protected long getActualVersion(long id, Optional<Long> overriddenVersion) {
        long version;
        if (!overriddenVersion.isPresent() || overriddenVersion.get() == 0) {
            Uri uri = MasterContract.Relations.CONTENT_URI.buildUpon()
                    .appendQueryParameter("groupBy", "id").build();
            final String WHERE = "id=?";
            try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri,
                    new String[]{"MAX(version) version"},
                    WHERE,
                    new String[]{String.valueOf(id)},
                    null)) {
                if (cursor != null && cursor.getCount() != 0) {
                    // Safe because the count is non-zero. The single grouped row carries the
                    // maximum.
                    cursor.moveToFirst();
                    version = cursor.getLong(cursor.getColumnIndexOrThrow("version"));
                } else {
                    version = -1;
                }
            }
        } else {
            version = overriddenVersion.get();
        }
        return version;
    }

    @Nullable
    private Relation loadTown(
            long townId,
            Optional<Long> overriddenVersion
    ) throws SQLException {
        return new RelationWrapper().read(townId, overriddenVersion, false, false, ReadType.USER);
    }

    @Nullable
    private Cursor loadVersionsCursor(long townId) {
        // borrow db for raw SQL query
        ContentProviderClient cpc = MyApplication.getInstance().getContentResolver()
                .acquireContentProviderClient(Constants.AUTHORITY_MASTER);
        MasterProvider masterProvider = (MasterProvider) cpc.getLocalContentProvider();
        SQLiteDatabase db = masterProvider.getDatabase();

        // The returned cursor stays open and is handed to the detail.
        Cursor cursor = db.rawQuery(LOAD_VERSIONS_CURSOR, new String[]{String.valueOf(townId)});
        return cursor;
    }


    @Nullable
    private TreeMap<Attribute, List<Point>> loadTownContents(long id, long version)
            throws NoSuchAlgorithmException {

        // Orders attributes by name, ignoring case. Two attributes whose names differ only in case
        // therefore share one key.
        Comparator<Attribute> comparatorAlpha = new Comparator<Attribute>() {
            @Override
            public int compare(Attribute lhs, Attribute rhs) {
                return (String.CASE_INSENSITIVE_ORDER.compare(lhs.getName(), rhs.getName()));
            }
        };
        TreeMap<Attribute, List<Point>> ret = new TreeMap<>(comparatorAlpha);

        // Produces one row per point linked to the relation at this version. ks and vs join the
        // point's tag keys and values with RECORD_SEPARATOR_STRING. HAVING keeps only points whose
        // deleted flag is 0.
        String SQL = " SELECT p.id id, p.version version, p.name name, p.description description, "
                + " group_concat(t.k,\"" + Constants.RECORD_SEPARATOR_STRING + "\") ks, "
                + " group_concat(t.v,\"" + Constants.RECORD_SEPARATOR_STRING + "\") vs "
                + " FROM (SELECT * FROM town_contents"
                + " WHERE relation_id=" + id
                + " AND relation_version=" + version + ") tc "
                + " LEFT JOIN points p ON (tc.point_id=p.id AND tc.point_version=p.version) "
                + " LEFT JOIN tags t ON (t.target_id=p.id AND t.target_version=p.version)"
                + " GROUP BY p.id HAVING p.deleted=0";

        ContentProviderClient cpc = MyApplication.getInstance().getContentResolver()
                .acquireContentProviderClient(Constants.AUTHORITY_MASTER);
        MasterProvider masterProvider = ((MasterProvider) cpc.getLocalContentProvider());
        SQLiteDatabase db = masterProvider.getDatabase();

        try (Cursor cursor = db.rawQuery(SQL, null)) {
            if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                do {
                    long pid = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    long pversion = cursor.getLong(cursor.getColumnIndexOrThrow("version"));
                    String pname = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    String pdescription = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                    String temp_ks = cursor.getString(cursor.getColumnIndexOrThrow("ks"));
                    String temp_vs = cursor.getString(cursor.getColumnIndexOrThrow("vs"));

                    // Attributes turns the joined keys and values into attribute/flag pairs. What
                    // each pair means is decided there.
                    SortedSet<Pair<Attribute, Boolean>> attributeSet = Attributes.getInstance()
                            .getAttributeSet(temp_ks, temp_vs);

                    final Point p = new Point()
                            .setId(pid).setVersion(pversion).setName(pname)
                            .setDescription(pdescription);

                    for (Pair<Attribute, Boolean> pair : attributeSet) {
                        // Only pairs flagged true place the point. The same Point instance goes
                        // under every such attribute, so one point can appear in several lists.
                        if (pair.second) {
                            if (ret.containsKey(pair.first)) {
                                ret.get(pair.first).add(p);
                            } else {
                                ArrayList<Point> temp = new ArrayList<>();
                                temp.add(p);
                                ret.put(pair.first, temp);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        return ret;
    }

    public FullTownDetail loadInBackground(long id, Optional<Long> overriddenVersion) {
        FullTownDetail detail;
        // An IllegalArgumentException or NoSuchAlgorithmException from any step makes the result
        // null.
        try {
            long version = getActualVersion(id, overriddenVersion);
            // -1 means no version of this relation was found
            if (version != -1) {
                // The relation is read with the caller's override, while the later steps use the
                // resolved version.
                Relation t = loadTown(id, overriddenVersion);
                TreeMap<Attribute, List<Point>> town_contents = loadTownContents(id, version);
                Cursor versionsCursor = loadVersionsCursor(id);
                Cursor commentsCursor = loadCommentsCursor(id, version);
                // No altitude difference is computed for towns. It is always passed as null.
                AltitudeDiff altitudeDiff = null;
                Cursor photoCursor = loadPhotosCursor(id, version);
                Optional<Pair<Integer, Long>> numberOfViews = loadNumberOfViews(id);
                detail = new FullTownDetail(
                        t, town_contents, versionsCursor, photoCursor, commentsCursor,
                        altitudeDiff, numberOfViews);
            } else {
                // -1 from getActualVersion means no row for this id, so no detail is built.
                detail = null;
            }
        } catch (IllegalArgumentException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            detail = null;
        }
        return detail;
    }
}
