/*
 * Stores the set of selector ids linked to one target version in the selector_map table, offering
 * each operation either directly on an SQLiteDatabase or as a ContentProviderOperation queued into
 * a caller's list. Writes add one row per id, read collects the ids back through the content
 * resolver, and delete removes all rows of a target version.
 */
package com.taldatra.app.hampclientwrappers;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SelectorMapWrapper {
    /**
     * Ids to write; left null by the no-argument constructor, which makes both write overloads do
     * nothing.
     */
    private Set<Long> mIDs;

    /**
     * Writes only add or replace rows; ids dropped from mIDs stay in the table until a delete runs
     * for that target version.
     */
    private static final String UPSERT = "INSERT OR REPLACE INTO selector_map" +
            " (target_id, " +
            "target_version, " +
            "selector_id) VALUES (?, ?, ?)";
    private static final String DELETE = "DELETE FROM selector_map" +
            " WHERE target_id=? AND " +
            "target_version=?";

    SelectorMapWrapper(Set<Long> ids) {
        this.mIDs = ids;
    }

    SelectorMapWrapper() {
        super();
    }

    void write(SQLiteDatabase db, long target_id, long target_version) throws SQLException {
        if(mIDs == null) return;

        for (Long id : mIDs) {

            // A statement is compiled for each id and executed once; an empty set writes nothing.
            SQLiteStatement statement_upsert = db.compileStatement(UPSERT);
            statement_upsert.bindLong(1, target_id);
            statement_upsert.bindLong(2, target_version);
            statement_upsert.bindLong(3, id);
            statement_upsert.executeInsert();

        }
    }


    /**
     * Queues one update per id on a URI carrying upsert=true, with the full key used both as
     * values and as selection; operations run only when the caller applies oplist.
     */
    void write(ArrayList<ContentProviderOperation> oplist, long target_id, long target_version) throws SQLException {
        if(mIDs == null) return;
        for (Long id : mIDs) {
            ContentValues cv = null;
            Uri uriUpsert = null;
            ContentProviderOperation.Builder cpo = null;

            cv = new ContentValues();
            cv.put("target_id", target_id);
            cv.put("target_version", target_version);
            cv.put("selector_id", id);
            uriUpsert = MasterContract.SelectorMap.CONTENT_URI.buildUpon().appendQueryParameter("upsert", "true").build();
            cpo = ContentProviderOperation.newUpdate(uriUpsert)
                    .withValues(cv)
                    .withSelection("target_id=? AND " +
                            "target_version=? AND " +
                            "selector_id=?",
                            new String[]{String.valueOf(target_id), String.valueOf(target_version), String.valueOf(id)});
            oplist.add(cpo.build());
        }
    }

    /**
     * Never returns null: a null cursor or no matching rows give an empty set. The ids are quoted
     * into the selection text rather than passed as selection arguments.
     */
    @NonNull
    Set<Long> read(long target_id, long target_version) throws SQLException {
        Cursor c = null;
        Set<Long> ret = new HashSet<Long>();
        c = MyApplication.getInstance()
                .getContentResolver()
                .query(MasterContract.SelectorMap.CONTENT_URI,
                        new String[]{"selector_id"},
                        "target_id='" + target_id + "' AND " +
                                "target_version='" + target_version + "'",
                        null,
                        null);
        try {
            while(c != null && c.moveToNext()) {
                ret.add(c.getLong(c.getColumnIndexOrThrow("selector_id")));
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return ret;
    }


    /**
     * Runs at once on db, removing every selector row of that target version whatever its selector
     * id.
     */
    void delete(SQLiteDatabase db, long target_id, long target_version) {
        SQLiteStatement statement_delete = db.compileStatement(DELETE);
        statement_delete.bindLong(1, target_id);
        statement_delete.bindLong(2, target_version);
        statement_delete.executeUpdateDelete();
    }

    /**
     * Queued form of the delete; operations in oplist apply in order, so placing this before
     * queued writes for the same target version clears old ids before the new ones are added.
     */
    void delete(ArrayList<ContentProviderOperation> oplist, long target_id, long target_version) {
        Uri uri;
        ContentProviderOperation.Builder cpo = null;

        uri = MasterContract.SelectorMap.CONTENT_URI;
        cpo = ContentProviderOperation.newDelete(uri).withSelection("target_id=? AND " +
                        "target_version=?",
                new String[]{String.valueOf(target_id), String.valueOf(target_version)});
        oplist.add(cpo.build());
    }
}
