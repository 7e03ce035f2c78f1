/*
 * Stores one changeset with its tags, and reads one back by id. There are two write paths: a
 * direct INSERT OR REPLACE on a SQLite database, or an update operation with upsert=true appended
 * to a list the caller applies later. Both write the tags first through TagWrapper, passing the
 * changeset id, the constant 1L and the id again. read queries the content provider by id and
 * rebuilds the changeset from the cursor. It then loads its tags with TagWrapper.read(id, 1L).
 * read also replaces the changeset this wrapper holds, so a later write saves what was read.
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
import android.support.annotation.Nullable;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.hamp.type.Changeset;

import java.util.ArrayList;

public class ChangesetWrapper {

    private static final String UPSERT =
            "INSERT OR REPLACE INTO changesets (id, user_id, createtime, closetime, committime, minlate6," +
                    " maxlate6, minlone6, maxlone6, numchanges)" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private Changeset mChangeset;

    public ChangesetWrapper(Changeset changeset) {
        this.mChangeset = changeset;
    }

    public void write(@NonNull SQLiteDatabase db, WriteParams writeParams) throws SQLException {
        // First, extract/insert tags
        if (mChangeset != null) {
            TagWrapper tagwrapper = new TagWrapper(mChangeset.getTags());
            // Tags are written before the changeset row. The 1L here is the same constant read
            // passes when loading tags, so the two must change together.
            tagwrapper.write(db, mChangeset.getId(), 1L, mChangeset.getId(), writeParams);
            // Each column is bound from its getter without checking isSet, whereas the
            // operation-list path below writes null for unset fields. A row with the same id is
            // replaced whole.
            SQLiteStatement statement_upsert = db.compileStatement(UPSERT);
            statement_upsert.bindLong(1, mChangeset.getId());
            statement_upsert.bindLong(2, mChangeset.getUser_id());
            statement_upsert.bindLong(3, mChangeset.getCreatetime());
            statement_upsert.bindLong(4, mChangeset.getClosetime());
            statement_upsert.bindLong(5, mChangeset.getCommittime());
            statement_upsert.bindLong(6, mChangeset.getMinlate6());
            statement_upsert.bindLong(7, mChangeset.getMaxlate6());
            statement_upsert.bindLong(8, mChangeset.getMinlone6());
            statement_upsert.bindLong(9, mChangeset.getMaxlone6());
            statement_upsert.bindLong(10, mChangeset.getNumchanges());
            statement_upsert.executeInsert();
        }
    }

    public void write(@NonNull ArrayList<ContentProviderOperation> oplist, WriteParams writeParams)
            throws SQLException {
        // First, extract/insert tags
        if (mChangeset != null) {
            TagWrapper tagwrapper = new TagWrapper(mChangeset.getTags());
            tagwrapper.write(oplist, mChangeset.getId(), 1L, mChangeset.getId(), writeParams);
            ContentValues cv = new ContentValues();
            // Each unset field becomes an explicit null, so the provider receives every column,
            // set or not.
            cv.put("id",
                    mChangeset.isSetId() ? mChangeset.getId() : null);
            cv.put("user_id",
                    mChangeset.isSetUser_id() ? mChangeset.getUser_id() : null);
            cv.put("createtime",
                    mChangeset.isSetCreatetime() ? mChangeset.getCreatetime() : null);
            cv.put("closetime",
                    mChangeset.isSetClosetime() ? mChangeset.getClosetime() : null);
            cv.put("committime",
                    mChangeset.isSetCommittime() ? mChangeset.getCommittime() : null);
            cv.put("minlate6",
                    mChangeset.isSetMinlate6() ? mChangeset.getMinlate6() : null);
            cv.put("maxlate6",
                    mChangeset.isSetMaxlate6() ? mChangeset.getMaxlate6() : null);
            cv.put("minlone6",
                    mChangeset.isSetMinlone6() ? mChangeset.getMinlone6() : null);
            cv.put("maxlone6",
                    mChangeset.isSetMaxlone6() ? mChangeset.getMaxlone6() : null);
            cv.put("numchanges",
                    mChangeset.isSetNumchanges() ? mChangeset.getNumchanges() : null);
            // The upsert flag travels as a URI query parameter. The operation is an update whose
            // selection picks the row by id.
            Uri uriUpsert = MasterContract.Changesets.CONTENT_URI.buildUpon()
                    .appendQueryParameter("upsert", "true")
                    .build();
            ContentProviderOperation.Builder cpo =
                    ContentProviderOperation
                    .newUpdate(uriUpsert)
                    .withValues(cv)
                    .withSelection("id=?",
                            new String[] { String.valueOf(mChangeset.getId()) });
            oplist.add(cpo.build());
        }
    }


    @Nullable
    Changeset read(long id) throws IllegalArgumentException, SQLException {
        // Cleared first, so a query that finds no row returns null rather than an earlier
        // changeset.
        mChangeset = null;
        Cursor c;
        c = MyApplication.getInstance().getContentResolver().query(
                MasterContract.Changesets.CONTENT_URI,
                MasterContract.Changesets.PROJECTION_ALL,
                "id='" + id + "'",
                null,
                null);

        try {
            // A null cursor and an empty result both give null.
            if (c == null || c.getCount() == 0) return mChangeset;
            // If more than one row matched, the last one wins. Each pass also loads that
            // changeset's tags.
            while (c.moveToNext()) {
                mChangeset = getChangesetFromCursor(c);
                mChangeset.setTags(new TagWrapper().read(mChangeset.getId(), 1L));
            }
        }
        finally {
            // Closed in finally, so the cursor is released even when a column lookup throws.
            if (c != null)
                c.close();
        }
        return mChangeset;
    }


    /**
     * Helper function:
     *      Converts the current row of the passed cursor into a changeset
     * @param   c   (Cursor) The cursor to be converted into a changeset
     * @return      (Changeset) The changeset built from the current cursor row
     */
    @NonNull
    private Changeset getChangesetFromCursor(@NonNull Cursor c) throws IllegalArgumentException, SQLException {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from
        // PROJECTION_ALL. Times are read as long; the lat/lon bounds and the change count are read
        // as int.
        return new Changeset()
                .setId(c.getLong(c.getColumnIndexOrThrow("id")))
                .setUser_id(c.getLong(c.getColumnIndexOrThrow("user_id")))
                .setCreatetime(c.getLong(c.getColumnIndexOrThrow("createtime")))
                .setClosetime(c.getLong(c.getColumnIndexOrThrow("closetime")))
                .setCommittime(c.getLong(c.getColumnIndexOrThrow("committime")))
                .setMinlate6(c.getInt(c.getColumnIndexOrThrow("minlate6")))
                .setMaxlate6(c.getInt(c.getColumnIndexOrThrow("maxlate6")))
                .setMinlone6(c.getInt(c.getColumnIndexOrThrow("minlone6")))
                .setMaxlone6(c.getInt(c.getColumnIndexOrThrow("maxlone6")))
                .setNumchanges(c.getInt(c.getColumnIndexOrThrow("numchanges")));
    }

}
