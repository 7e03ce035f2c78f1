/*
 * Stores a Datastatus in the sync table together with its resources and tags, and reads one back.
 * Both write forms run the same steps in the same order: look up the highest version already
 * stored for the id, write resources, write tags, upsert the sync row, then remove rows of that id
 * with a lower version. One form executes the steps directly on a SQLiteDatabase; the other only
 * queues ContentProviderOperations for the caller to apply as a batch. The read path queries
 * through the content resolver, builds the object from the cursor row, then attaches resources and
 * tags for that id and version.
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

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.hamp.type.Datastatus;
import com.taldatra.hamp.type.Datatype;

import java.util.ArrayList;

/**
 * A wrapper class for reading and writing a {@link com.taldatra.hamp.type.Datastatus}
 * together with its resources and tags.
 */
public class DatastatusWrapper
{
    /**
     * Object written by both write methods and replaced by read; while it is null, both write
     * methods return without doing anything.
     */
    private Datastatus mDatastatus;

    /**
     * The twelve placeholders are bound in column order. INSERT OR REPLACE overwrites a row that
     * conflicts on a uniqueness constraint of sync instead of failing.
     */
    private static final String UPSERT =
            "INSERT OR REPLACE INTO sync (id, version, changeset_id, selector_id, datatype, filename, shortname, longname, recordsavailable, bytesavailable, max_changeset_id, deleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";


    /**
     * Used before read, which fills the wrapped object.
     */
    public DatastatusWrapper() {}

    public DatastatusWrapper(Datastatus datastatus)
    {
        mDatastatus = datastatus;
    }

    /**
     * The max-version lookup goes through the content resolver, not through db, while every write
     * uses db.
     */
    public void write(@NonNull SQLiteDatabase db, WriteParams writeParams) throws SQLException
    {
        if(mDatastatus == null)
        {
            return;
        }

        // get the current max version stored for this id
        long maxversion = 0;

        // If no cursor or no row comes back, maxversion stays 0.
        try(Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Sync.CONTENT_URI,
                new String[]{"MAX(version) maxversion"},
                "id=?",
                new String[]{String.valueOf(mDatastatus.getId())},
                null))
        {
            if(c != null && c.moveToNext())
            {
                maxversion = c.getLong(c.getColumnIndexOrThrow("maxversion"));
            }
        }

        // write list of FileResource objects
        ResourceListWrapper resourcelistwrapper = new ResourceListWrapper(mDatastatus.getResources());
        // Resources get both the incoming version and the stored maximum; for example, id 7
        // arriving as version 3 while version 2 is stored passes 3 and 2.
        resourcelistwrapper.write(db, mDatastatus.getId(), mDatastatus.getVersion(), maxversion, mDatastatus.getChangeset_id(), writeParams);

        // write list of tag objects
        TagWrapper tagwrapper = new TagWrapper(mDatastatus.getTags());
        // Unlike resources, tags receive no stored maximum version.
        tagwrapper.write(db, mDatastatus.getId(), mDatastatus.getVersion(), mDatastatus.getChangeset_id(), writeParams);

        // compile the upsert statement
        SQLiteStatement statement_upsert = db.compileStatement(UPSERT);

        // add body
        statement_upsert.bindLong(1, mDatastatus.getId());                      // id
        statement_upsert.bindLong(2, mDatastatus.getVersion());                 // version
        statement_upsert.bindLong(3, mDatastatus.getChangeset_id());            // changeset_id
        statement_upsert.bindLong(4, mDatastatus.getSelector_id());             // selector_id
        // getDatatype() must not be null here, or this line throws NullPointerException.
        statement_upsert.bindLong(5, mDatastatus.getDatatype().getValue());      // datatype
        // bindString does not accept null, so filename, shortname and longname must all be set.
        statement_upsert.bindString(6, mDatastatus.getFilename());              // filename
        statement_upsert.bindString(7, mDatastatus.getShortname());             // shortname
        statement_upsert.bindString(8, mDatastatus.getLongname());              // longname
        statement_upsert.bindLong(9, mDatastatus.getRecordsavailable());        // recordsavailable
        statement_upsert.bindLong(10, mDatastatus.getBytesavailable());         // bytesavailable
        statement_upsert.bindLong(11, mDatastatus.getMax_changeset_id());       // max_changeset_id
        statement_upsert.bindLong(12, mDatastatus.getDeleted());                // deleted

        // execute
        statement_upsert.executeInsert();

        // remove old version
        String sql = "DELETE FROM sync WHERE id=? AND version<?";
        // Runs after the upsert so the new row survives; only strictly lower versions go, e.g.
        // writing version 5 removes versions 1 to 4 of the id and keeps 5 and above.
        SQLiteStatement statement_delete_old = db.compileStatement(sql);

        // add body
        statement_delete_old.bindLong(1, mDatastatus.getId());
        statement_delete_old.bindLong(2, mDatastatus.getVersion());

        // execute
        statement_delete_old.executeUpdateDelete();
    }

    /**
     * Same sequence as the database form, but nothing is written until the caller applies oplist.
     * Operations are appended as resources, tags, upsert and then delete, so applying them in list
     * order keeps that sequence.
     */
    public void write(@NonNull ArrayList<ContentProviderOperation> oplist, WriteParams writeParams) throws SQLException
    {
        if(mDatastatus == null)
        {
            return;
        }

        // get the current max version stored for this id
        long maxversion = 0;

        try(Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Sync.CONTENT_URI,
                new String[]{"MAX(version) maxversion"},
                "id=?",
                new String[]{String.valueOf(mDatastatus.getId())},
                null))
        {
            if(c != null && c.moveToNext())
            {
                maxversion = c.getLong(c.getColumnIndexOrThrow("maxversion"));
            }
        }

        // write list of FileResource objects
        ResourceListWrapper resourcelistwrapper = new ResourceListWrapper(mDatastatus.getResources());
        resourcelistwrapper.write(oplist, mDatastatus.getId(), mDatastatus.getVersion(), maxversion, mDatastatus.getChangeset_id(), writeParams);

        // write list of tag objects
        TagWrapper tagwrapper = new TagWrapper(mDatastatus.getTags());
        tagwrapper.write(oplist, mDatastatus.getId(), mDatastatus.getVersion(), mDatastatus.getChangeset_id(), writeParams);

        // set values
        ContentValues cv = new ContentValues();
        cv.put("id",mDatastatus.getId());
        cv.put("version", mDatastatus.getVersion());
        cv.put("changeset_id", mDatastatus.getChangeset_id());
        cv.put("selector_id", mDatastatus.getSelector_id());
        cv.put("datatype",mDatastatus.getDatatype().getValue());
        cv.put("filename",mDatastatus.getFilename());
        cv.put("shortname",mDatastatus.getShortname());
        cv.put("longname",mDatastatus.getLongname());
        cv.put("recordsavailable", mDatastatus.getRecordsavailable());
        cv.put("bytesavailable",mDatastatus.getBytesavailable());
        cv.put("max_changeset_id",mDatastatus.getMax_changeset_id());
        cv.put("deleted",mDatastatus.getDeleted());

        // insert / overwrite
        Uri uriUpsert = MasterContract.Sync.CONTENT_URI.buildUpon().appendQueryParameter("upsert",
                "true").build();
        // An update on a URI carrying upsert=true, selecting exactly this id and version.
        ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(uriUpsert)
                .withValues(cv)
                .withSelection("id=? AND version=?",
                        new String[]{String.valueOf(mDatastatus.getId()), String.valueOf(mDatastatus.getVersion())});
        oplist.add(cpo.build());

        // remove old versions
        cpo = ContentProviderOperation.newDelete(MasterContract.Sync.CONTENT_URI)
                .withSelection("id=? AND version<?",
                        new String[]{String.valueOf(mDatastatus.getId()), String.valueOf(mDatastatus.getVersion())});
        // Queued after the upsert, so when the list is applied in order the new version exists
        // before older ones are deleted.
        oplist.add(cpo.build());
    }

    /**
     * Returns null when nothing matches; otherwise returns the object and also keeps it as the
     * wrapped object. The two resource flags and readType are passed through unchanged to the
     * resource reader.
     */
    @Nullable
    public Datastatus read(long id, @NonNull Optional<Long> version, boolean withPreviewResourcesData, boolean withFullResourcesData, ReadType readType)
            throws IllegalArgumentException, SQLException
    {
        // Cleared first, so an empty lookup returns null rather than an earlier result.
        mDatastatus = null;

        // selection
        String selection = "";
        // With a version, only that exact row can match; without one, every row of the id matches
        // and the groupBy parameter collapses them to one row per id.
        if(version.isPresent())
        {
            selection = "id='" + id + "' AND version='" + version.get() + "'";
        }
        else
        {
            selection = "id='" + id + "'";
        }

        // query
        try(Cursor c = MyApplication.getInstance().getContentResolver().query(
                MasterContract.Sync.CONTENT_URI.buildUpon().appendQueryParameter("groupBy", "id").build(),
                MasterContract.Sync.PROJECTION_ALL_MAX_VERSION,
                selection, null, null))
        {
            // No cursor or no rows means no stored record for this id or version.
            if(c == null || c.getCount() == 0)
            {
                return mDatastatus;
            }

            // parse single entry and set object from cursor
            c.moveToNext();
            mDatastatus = DatastatusWrapper.getDatastatusFromCursor(c);

            // get resources
            mDatastatus.setResources(new ResourceListWrapper().read(mDatastatus.getId(), mDatastatus.getVersion(), withPreviewResourcesData, withFullResourcesData, readType));

            // get tags
            mDatastatus.setTags(new TagWrapper().read(mDatastatus.getId(), mDatastatus.getVersion()));
        }

        // return datastatus
        return mDatastatus;
    }

    /**
     * Maps the cursor's current row without moving it. Every listed column must be in the
     * projection, or getColumnIndexOrThrow throws IllegalArgumentException. datatype is stored as
     * its integer value and turned back with Datatype.findByValue.
     */
    @NonNull
    public static Datastatus getDatastatusFromCursor(@NonNull Cursor c) throws IllegalArgumentException, SQLException
    {
        return new Datastatus().setId(c.getLong(c.getColumnIndexOrThrow("id")))
                .setVersion(c.getLong(c.getColumnIndexOrThrow("version")))
                .setChangeset_id(c.getLong(c.getColumnIndexOrThrow("changeset_id")))
                .setDatatype(Datatype.findByValue(c.getInt(c.getColumnIndexOrThrow("datatype"))))
                .setSelector_id(c.getLong(c.getColumnIndexOrThrow("selector_id")))
                .setFilename(c.getString(c.getColumnIndexOrThrow("filename")))
                .setShortname(c.getString(c.getColumnIndexOrThrow("shortname")))
                .setLongname(c.getString(c.getColumnIndexOrThrow("longname")))
                .setRecordsavailable(c.getLong(c.getColumnIndexOrThrow("recordsavailable")))
                .setBytesavailable(c.getLong(c.getColumnIndexOrThrow("bytesavailable")))
                .setMax_changeset_id(c.getLong(c.getColumnIndexOrThrow("max_changeset_id")))
                .setDeleted(c.getLong(c.getColumnIndexOrThrow("deleted")));
    }

}
