/*
 * Stores, reads and removes versioned point records, where each row is keyed by id and version and
 * carries a dirty flag for local changes not yet uploaded. Writes and deletes come in two parallel
 * forms: one runs compiled statements directly on a SQLiteDatabase, the other appends
 * ContentProviderOperations to a list the caller owns and applies later. Reads and dirty checks go
 * through the content resolver. A write first settles the id, version, changeset and dirty flag,
 * then writes resources, tags, selector links and mileages under that id and version, then a
 * changeset for user writes, and writes the point row last. The wrapped point in mPoint is shared
 * by every method: read replaces it, and the delete methods act on whatever it holds.
 */
package com.taldatra.app.hampclientwrappers;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Changeset;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Response;

import java.util.ArrayList;
import java.util.Map;

public class PointWrapper {

    /**
     * Eleven placeholders, bound in column order by the database write; the dirty flag is the last
     * one and comes from the write's own logic, not from the point.
     */
    private static final String UPSERT = "INSERT OR REPLACE INTO points (id, version, changeset_id, owner_id, name, description, late6, lone6, eleme2, deleted, dirty) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Removes a single version of a point; other versions with the same id are left in place.
     */
    private static final String DELETE = "DELETE FROM points WHERE id=? AND version=?";
    /**
     * Moves the current user's votes from a proxy target id to the real id the server assigned.
     */
    private static final String UPDATE_VOTES = "UPDATE votes SET target_id=? WHERE user_id=? AND target_id=?";
    /**
     * Aggregates over every version of one id. With MAX as the aggregate, SQLite takes the bare
     * dirty column from the row holding the highest version. With no rows, it still returns one
     * row of NULLs, which read back as 0.
     */
    private static final String DIRTY_AND_MAXVER = "SELECT dirty, MAX(version) maxversion FROM points WHERE id=?";

    /**
     * The point being written, read or deleted. read overwrites it, and updateProxy switches it
     * from the proxy copy to the server copy between its delete and its write.
     */
    private Point mPoint;

    /**
     * Set only on the wrapper built for a shifted dirty copy, so that its user-type write keeps
     * version i + 1 instead of computing the highest local version plus one.
     */
    private boolean mKeepVersion;

    /**
     * Leaves mPoint null until read is called; until then, write returns null and the delete
     * methods do nothing.
     */
    public PointWrapper(){}

    public PointWrapper(Point point){
        mPoint = point;
    }

    private void mergePoints(Point serverPoint, Point localPoint) {
        String qry = "SELECT MAX(points.version) version FROM points LEFT JOIN changesets ON (points.changeset_id=changesets.id) WHERE points.id=" +
                serverPoint.getId() + " AND changesets.user_id!=" +
                SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);

        localPoint.setName(serverPoint.getName());

    }

    /**
     * Writes the point with its resources, tags, selectors, mileages and, for user writes, a changeset.
     * Overwrites an existing row with the same id and version.
     * A point without id gets a new proxy id. For sync adapter writes that are not the result of an upload,
     * locally dirty versions are moved up by one version first.
     */
    @Nullable
    public Point write(@NonNull final SQLiteDatabase db, WriteParams writeParams) throws SQLException {

        // Without a wrapped point nothing is written, and null tells the caller so.
        if(mPoint == null){
            return null;
        }

        // dirty becomes the row's dirty column. max_local_version stays 0 for a new point, and it
        // is also handed to the resource write.
        long dirty = 0, max_local_version = 0;

        // A missing or zero id marks a point never stored. It gets a proxy id, version 1,
        // changeset -1, the current user as owner and the selected trail in its selector ids, and
        // dirty 1 queues it for upload.
        if(!mPoint.isSetId() || mPoint.getId() == 0 /* no id yet */){
            dirty = 1;
            long newProxyId = ProxyIDWrapper.getInstance().getNewProxyID();
            mPoint.setId(newProxyId);
            mPoint.setVersion(1);
            mPoint.setChangeset_id(-1);
            mPoint.setDeleted(0L);
            mPoint.setOwner_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID));
            mPoint.addToSelector_ids(SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID));
        } else {

            // Example: stored versions 3 and 4, with version 4 dirty, give dirty 1 and
            // max_local_version 4.
            try (Cursor cursor = db.rawQuery(DIRTY_AND_MAXVER, new String[]{String.valueOf(mPoint.getId())})) {
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        dirty = cursor.getLong(cursor.getColumnIndexOrThrow("dirty"));
                        max_local_version = cursor.getLong(cursor.getColumnIndexOrThrow("maxversion"));
                    }
                }
            }

            // A server copy is always stored clean. Any local dirty versions above it are moved up
            // first so the server copy does not overwrite them.
            if (writeParams.writeType() == WriteType.SYNC_ADAPTER) {

                if (!writeParams.isResultOfUpload()) { // putting server version under local dirty versions
                    if (dirty > 0) {
                        // The loop runs downward so that each version is copied into the slot
                        // above only after that slot's own version has moved. Example: server
                        // version 3, local max 4: version 4 is rewritten as 5, then 3 as 4, and
                        // the server copy then replaces version 3. If the server version is above
                        // the local max, the loop does not run.
                        for (long i = max_local_version; i >= mPoint.getVersion(); i--) {
                            PointWrapper dirtypointwrapper = new PointWrapper();
                            // Reads the stored copy with preview and full resource data so that
                            // the rewrite carries all of it. A version that cannot be read comes
                            // back null and is skipped.
                            Point dirtypoint = dirtypointwrapper.read(mPoint.getId(), Optional.of(i), true, true, ReadType.USER);
                            if(dirtypoint != null) {
                                dirtypoint.setVersion(i + 1);

                                // As a user write, the shifted copy is stored dirty with changeset
                                // -1, and a changeset row is written for it as well.
                                WriteParams wp = WriteParams.builder()
                                        .writeType(WriteType.USER)
                                        .forceWriteResources(true)
                                        .isResultOfUpload(false)
                                        .build();

                                PointWrapper shiftedwrapper = new PointWrapper(dirtypoint);
                                // Without this flag, the nested write would set the version to the
                                // current highest local version plus one instead of i + 1.
                                shiftedwrapper.mKeepVersion = true;
                                shiftedwrapper.write(db, wp);
                            }
                        }
                    }
                }
                // Also reached for upload results, which skip the shift but are likewise stored as
                // clean.
                dirty = 0;
            } else if (writeParams.writeType() != WriteType.SYNC_ADAPTER) {
                // A user edit becomes a new version above the highest local one, unless it is a
                // shifted dirty copy that keeps its version. With no
                // local row, max_local_version stays 0 and the edit becomes version 1. The
                // changeset id of -1 marks the change as not yet uploaded.
                if (!mKeepVersion) {
                    mPoint.setVersion(max_local_version + 1);
                }
                mPoint.setChangeset_id(-1);
                dirty = 1;
            }
        }

        // Dependent rows are written before the point row, all under the final id, version and
        // changeset id decided above.
        ResourceListWrapper resourcelistwrapper = new ResourceListWrapper(mPoint.getResources());
        resourcelistwrapper.write(db, mPoint.getId(), mPoint.getVersion(), max_local_version, mPoint.getChangeset_id(), writeParams);

        //write tags
        TagWrapper tagwrapper = new TagWrapper(mPoint.getTags());
        tagwrapper.write(db, mPoint.getId(), mPoint.getVersion(), mPoint.getChangeset_id(), writeParams);

        SelectorMapWrapper selectormapwrapper = new SelectorMapWrapper(mPoint.getSelector_ids());
        // Selector links are keyed only by id and version, with no changeset.
        selectormapwrapper.write(db, mPoint.getId(), mPoint.getVersion());

        //write mileages
        MileageWrapper mileagewrapper = new MileageWrapper(mPoint.getMileages());
        mileagewrapper.write(db, mPoint.getId(), mPoint.getVersion(), mPoint.getChangeset_id());

        //write changeset for new changes
        if (writeParams.writeType() == WriteType.USER) {
            // Only user writes reach this point. Both id branches set the changeset id to -1 for
            // them, so the changeset row always has id -1, zero times and bounds, and one change.
            Changeset changeset = new Changeset().setId(mPoint.getChangeset_id())
                    .setUser_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID))
                    .setCreatetime(0L)
                    .setClosetime(0L)
                    .setCommittime(0L)
                    .setMinlate6(0)
                    .setMaxlate6(0)
                    .setMinlone6(0)
                    .setMaxlone6(0)
                    .setNumchanges(1);

            ChangesetWrapper changesetwrapper = new ChangesetWrapper(changeset);
            changesetwrapper.write(db, writeParams);
        }

        //insert new mPoint (overwrite old if existing)
        SQLiteStatement statement_upsert = db.compileStatement(UPSERT);
        statement_upsert.bindLong(1, mPoint.getId());
        statement_upsert.bindLong(2, mPoint.getVersion());
        statement_upsert.bindLong(3, mPoint.getChangeset_id());
        statement_upsert.bindLong(4, mPoint.getOwner_id());
        // bindString requires a non-null name, so a point without one fails
        // here, after its dependent rows have already been written. A missing description is stored as NULL.
        statement_upsert.bindString(5, mPoint.getName());
        if (mPoint.getDescription() != null) {
            statement_upsert.bindString(6, mPoint.getDescription());
        } else {
            statement_upsert.bindNull(6);
        }
        // Coordinates and elevation are bound as longs, while getPointFromCursor reads them back
        // as ints.
        statement_upsert.bindLong(7, mPoint.getLate6());
        statement_upsert.bindLong(8, mPoint.getLone6());
        statement_upsert.bindLong(9, mPoint.getEleme2());
        statement_upsert.bindLong(10, mPoint.getDeleted());
        // 1 for new points and user edits, 0 for sync-adapter writes, as decided above.
        statement_upsert.bindLong(11, dirty);

        statement_upsert.executeInsert();

        // Returns the same instance, now carrying the assigned id, version and changeset id.
        return mPoint;
    }

    /**
     * Makes the same decisions as the database write, but it only queues operations in the
     * caller's list. The stored rows change when that list is applied, and the version lookup here
     * sees only rows already stored, not operations still queued.
     */
    @Nullable
    public Point write(@NonNull final ArrayList<ContentProviderOperation> operations, WriteParams writeParams) throws IllegalArgumentException, SQLException, RemoteException, OperationApplicationException {

        if(mPoint == null){
            return null;
        }

        // Collects the point's columns for the final operation; each branch below puts a dirty
        // value into it.
        ContentValues values;
        ContentProviderOperation.Builder builder;

        long dirty = 0, max_local_version = 0;

        if(!mPoint.isSetId() || mPoint.getId() == 0 /* no id yet */){
            values = new ContentValues();
            long newProxyId = ProxyIDWrapper.getInstance().getNewProxyID();
            mPoint.setId(newProxyId);
            mPoint.setVersion(1);
            mPoint.setChangeset_id(-1);
            mPoint.setDeleted(0L);
            mPoint.setOwner_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID));
            mPoint.addToSelector_ids(SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID));

            values.put("dirty", 1);
        } else {

            values = new ContentValues();

            String[] projection = new String[]{"dirty", "MAX(version) maxversion"};
            String selection = "id=?";
            String[] selectionArgs = new String[]{String.valueOf(mPoint.getId())};

            // Runs the same dirty and highest-version lookup as DIRTY_AND_MAXVER, but through the
            // points content URI.
            try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(MasterContract.Points.CONTENT_URI, projection, selection, selectionArgs, null)) {
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        dirty = cursor.getLong(cursor.getColumnIndexOrThrow("dirty"));
                        max_local_version = cursor.getLong(cursor.getColumnIndexOrThrow("maxversion"));
                    }
                }
            }

            if (writeParams.writeType() == WriteType.SYNC_ADAPTER) {

                // The server copy is queued as clean, whether or not it is the result of an
                // upload.
                values.put("dirty", 0);

                if (!writeParams.isResultOfUpload()) { // putting server version under local dirty versions
                    if (dirty > 0) {
                        // Same downward shift as in the database write; each shifted copy appends
                        // its own operations to the shared list.
                        for (long i = max_local_version; i >= mPoint.getVersion(); i--) {
                            PointWrapper dirtypointwrapper = new PointWrapper();
                            Point dirtypoint = dirtypointwrapper.read(mPoint.getId(), Optional.of(i), true, true, ReadType.USER);
                            if(dirtypoint != null) {
                                dirtypoint.setVersion(i + 1);
                                PointWrapper shiftedwrapper = new PointWrapper(dirtypoint);
                                shiftedwrapper.mKeepVersion = true;
                                shiftedwrapper.write(operations, WriteParams.builder().writeType(WriteType.USER).forceWriteResources(true).isResultOfUpload(false).build());
                            }
                        }
                        // Hands the whole list to Utils.applyBatchAndNotify on this thread, so the
                        // shifted copies, and anything queued before them, are applied before the
                        // server copy's operations are added.
                        Utils.applyBatchAndNotify(operations, ApplyBatchParams.THIS_THREAD);
                    }
                }
            } else if (writeParams.writeType() != WriteType.SYNC_ADAPTER) {
                // As in the database write, a user edit lands one above the highest stored
                // version, unless the wrapper is a shifted copy that keeps its version.
                if (!mKeepVersion) {
                    mPoint.setVersion(max_local_version + 1);
                }
                mPoint.setChangeset_id(-1);
                values.put("dirty", 1);
            }
        }

        ResourceListWrapper resourcelistwrapper = new ResourceListWrapper(mPoint.getResources());
        // Dependent operations are appended before the point's own operation, so in the batch they
        // come first.
        resourcelistwrapper.write(operations, mPoint.getId(), mPoint.getVersion(), max_local_version, mPoint.getChangeset_id(), writeParams);

        //write tags
        TagWrapper tagwrapper = new TagWrapper(mPoint.getTags());
        tagwrapper.write(operations, mPoint.getId(), mPoint.getVersion(), mPoint.getChangeset_id(), writeParams);

        SelectorMapWrapper selectormapwrapper = new SelectorMapWrapper(mPoint.getSelector_ids());
        selectormapwrapper.write(operations, mPoint.getId(), mPoint.getVersion());

        //write mileages
        MileageWrapper mileagewrapper = new MileageWrapper(mPoint.getMileages());
        mileagewrapper.write(operations, mPoint.getId(), mPoint.getVersion(), mPoint.getChangeset_id());

        //write changeset for new changes
        if (writeParams.writeType() == WriteType.USER) {
            Changeset changeset = new Changeset().setId(mPoint.getChangeset_id())
                    .setUser_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID))
                    .setCreatetime(0L)
                    .setClosetime(0L)
                    .setCommittime(0L)
                    .setMinlate6(0)
                    .setMaxlate6(0)
                    .setMinlone6(0)
                    .setMaxlone6(0)
                    .setNumchanges(1);

            ChangesetWrapper changesetwrapper = new ChangesetWrapper(changeset);
            changesetwrapper.write(operations, writeParams);
        }

        //write point to fill in db info
        values.put("id", mPoint.isSetId() ? mPoint.getId() : null);
        values.put("version", mPoint.isSetVersion() ? mPoint.getVersion() : null);
        values.put("changeset_id", mPoint.isSetChangeset_id() ? mPoint.getChangeset_id() : null);
        values.put("owner_id", mPoint.isSetOwner_id() ? mPoint.getOwner_id() : null);
        values.put("name", mPoint.isSetName() ? mPoint.getName() : null);
        values.put("description", mPoint.isSetDescription() ? mPoint.getDescription() : null);
        values.put("late6", mPoint.isSetLate6() ? mPoint.getLate6() : null);
        values.put("lone6", mPoint.isSetLone6() ? mPoint.getLone6() : null);
        values.put("eleme2", mPoint.isSetEleme2() ? mPoint.getEleme2() : null);
        values.put("deleted", mPoint.isSetDeleted() ? mPoint.getDeleted() : null);


        // An update on the id URI, limited by the selection to this id and version. The upsert
        // query parameter travels to the provider on the URI.
        builder = ContentProviderOperation.newUpdate(
                ContentUris.withAppendedId(
                        MasterContract.Points.CONTENT_URI.buildUpon()
                                .appendQueryParameter("upsert", "true")
                                .build(),
                        mPoint.getId()))
                .withValues(values)
                .withSelection(
                        "id=? AND version=?",
                        new String[]{String.valueOf(mPoint.getId()), String.valueOf(mPoint.getVersion())});

        // Appended last, after every dependent operation for this point.
        operations.add(builder.build());

        return mPoint;
    }

    /**
     * reads point to class
     *
     * @param id                         id of point to read
     * @param version                    version of point to read; if absent, read highest version
     * @param withPreviewResourcesData   preview data as bytes
     * @param withFullResourcesData      full size data as bytes
     * @return                           sets mPoint, and also returns new point
     */
    @Nullable
    public Point read(final long id, final Optional<Long> version, final boolean withPreviewResourcesData, final boolean withFullResourcesData, ReadType readType) throws SQLException {

        // Cleared first so that an empty result or an early failure returns null.
        mPoint = null;            //null default

        String selection;

        String sortOrder = null;

        // Without a version, rows are sorted newest first and only the first row is used. Example:
        // stored versions 1, 2 and 5 give version 5.
        if (!version.isPresent()) { //no version given, read latest version
            selection = "id='" + id + "'";
            sortOrder = "version DESC";
        } else {
            selection = "id='" + id + "' AND version='" + String.valueOf(version.get()) + "'";
        }

        try {
            // Queries every column; the id, and the version if given, are written into the
            // selection text.
            try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(MasterContract.Points.CONTENT_URI, null, selection, null, sortOrder)) {
                if (cursor == null || cursor.getCount() == 0) {
                    return mPoint;
                }

                if (cursor.moveToNext()) {
                    //setup new point
                    mPoint = getPointFromCursor(cursor);

                    ResourceListWrapper resourcelistwrapper = new ResourceListWrapper();
                    // Dependent lists are read for the id and version of the row actually found,
                    // so a read with no version gets the newest version's lists.
                    mPoint.setResources(resourcelistwrapper.read(mPoint.getId(), mPoint.getVersion(), withPreviewResourcesData, withFullResourcesData, readType));

                    TagWrapper tagwrapper = new TagWrapper();
                    mPoint.setTags(tagwrapper.read(mPoint.getId(), mPoint.getVersion()));

                    SelectorMapWrapper selectormapwrapper = new SelectorMapWrapper();
                    mPoint.setSelector_ids(selectormapwrapper.read(mPoint.getId(), mPoint.getVersion()));

                    MileageWrapper mileagewrapper = new MileageWrapper();
                    mPoint.setMileages(mileagewrapper.read(mPoint.getId(), mPoint.getVersion()));

                }
            }


        } catch (Exception e) {
            // Any exception is logged and not rethrown. The caller then gets whatever mPoint
            // holds: null if the failure came before the row was parsed, otherwise the point as
            // filled so far.
            Log.e("e", "Exception: " + e);
        }

        return mPoint;
    }

    @NonNull
    private Point getPointFromCursor(@NonNull Cursor c) throws IllegalArgumentException, SQLException {
        // Maps the current cursor row to a Point without resources, tags, selectors or mileages. A
        // missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
        return new Point()
                .setId(c.getLong(c.getColumnIndexOrThrow("id")))
                .setVersion(c.getLong(c.getColumnIndexOrThrow("version")))
                .setChangeset_id(c.getLong(c.getColumnIndexOrThrow("changeset_id")))
                .setOwner_id(c.getLong(c.getColumnIndexOrThrow("owner_id")))
                .setName(c.getString(c.getColumnIndexOrThrow("name")))
                .setDescription(c.getString(c.getColumnIndexOrThrow("description")))
                .setLate6(c.getInt(c.getColumnIndexOrThrow("late6")))
                .setLone6(c.getInt(c.getColumnIndexOrThrow("lone6")))
                .setEleme2(c.getInt(c.getColumnIndexOrThrow("eleme2")))
                .setDeleted(c.getLong(c.getColumnIndexOrThrow("deleted")));
    }

    /**
     * Removes only the version held in mPoint, together with its dependent rows; does nothing when
     * mPoint is null.
     */
    public void deletePoint(@NonNull SQLiteDatabase db) throws SQLException {

        delete(db);
    }

    /**
     * Queues the removal of the version held in mPoint; nothing changes until the caller applies
     * the list.
     */
    public void deletePoint(@NonNull final ArrayList<ContentProviderOperation> operations) throws IllegalArgumentException, SQLException {

        delete(operations);

    }

    /**
     * Replaces a locally created proxy version with the server's answer. It matches the response's
     * resources to the proxy's through the id map, deletes the proxy version, writes the server
     * point as a clean upload result, and moves the current user's votes from proxy ids to real
     * ids.
     */
    public void updateProxy(@NonNull final SQLiteDatabase db, @Nullable final Point proxyPoint, @Nullable Response pointResponse) throws SQLException {

        if (proxyPoint != null && pointResponse != null) {
            // Links resources only when both the proxy and the response are present.
            ResourceListWrapper.updateResponseResourcesWithProxy(proxyPoint.getResources(), pointResponse.getPoint().getResources(), pointResponse.getProxyidmap());
        }

        // delete acts on mPoint, so the proxy must be set first. A null proxy makes the delete do
        // nothing.
        mPoint = proxyPoint;
        delete(db);

        mPoint = pointResponse.getPoint();
        // Marking the write as an upload result skips the shifting of dirty versions, and the
        // sync-adapter type stores the row with dirty 0.
        write(db, WriteParams.builder().writeType(WriteType.SYNC_ADAPTER).forceWriteResources(true).isResultOfUpload(true).build());

        // Each entry maps a proxy id (key) to the id the server assigned (value).
        for (Map.Entry<Long, Long> entry : pointResponse.getProxyidmap().entrySet()) {
            long proxy = entry.getKey();
            long real = entry.getValue();

            // A new statement is compiled for each map entry; each one rewrites only votes whose
            // user_id is the current user.
            SQLiteStatement statement_update_votes = db.compileStatement(UPDATE_VOTES);
            statement_update_votes.bindLong(1, real);
            statement_update_votes.bindLong(2, SP.getDef().getLong("id", Constants.DEFAULT_ME_ID));
            statement_update_votes.bindLong(3, proxy);

            statement_update_votes.executeUpdateDelete();
        }

    }

    /**
     * Removes one version: resources through ResourceWrapper.deleteProxies, then tags, selector
     * links and mileages, and finally the point row, all keyed by mPoint's id and version.
     */
    private void delete(@NonNull SQLiteDatabase db) throws SQLException {
        if (mPoint != null) {

            //delete files
            ResourceWrapper resourcewrapper = new ResourceWrapper();
            resourcewrapper.deleteProxies(db, mPoint.getId(), mPoint.getVersion());

            //delete tags
            TagWrapper tagwrapper = new TagWrapper();
            tagwrapper.delete(db, mPoint.getId(), mPoint.getVersion());

            SelectorMapWrapper selectormapwrapper = new SelectorMapWrapper();
            selectormapwrapper.delete(db, mPoint.getId(), mPoint.getVersion());

            //delete mileages
            MileageWrapper mileagewrapper = new MileageWrapper();
            mileagewrapper.delete(db, mPoint.getId(), mPoint.getVersion());

            //delete point
            SQLiteStatement statement_delete = db.compileStatement(DELETE);
            statement_delete.bindLong(1, mPoint.getId());
            statement_delete.bindLong(2, mPoint.getVersion());

            statement_delete.executeUpdateDelete();
        }
    }

    /**
     * Queues the same removals as operations. Resources here go through
     * ResourceListWrapper.deleteMap rather than ResourceWrapper.
     */
    private void delete(@NonNull ArrayList<ContentProviderOperation> operations) throws SQLException {
        if (mPoint != null) {

            //delete files
            ResourceListWrapper resourcelistwrapper = new ResourceListWrapper();
            resourcelistwrapper.deleteMap(operations, mPoint.getId(), mPoint.getVersion());

            //delete tags
            TagWrapper tagwrapper = new TagWrapper();
            tagwrapper.delete(operations, mPoint.getId(), mPoint.getVersion());

            SelectorMapWrapper selectormapwrapper = new SelectorMapWrapper();
            selectormapwrapper.delete(operations, mPoint.getId(), mPoint.getVersion());

            //delete mileages
            MileageWrapper mileagewrapper = new MileageWrapper();
            mileagewrapper.delete(operations, mPoint.getId(), mPoint.getVersion());

            //delete point
            ContentProviderOperation.Builder cpo;

            // Uses the plain points URI; the selection alone picks the single id and version.
            cpo = ContentProviderOperation.newDelete(MasterContract.Points.CONTENT_URI)
                    .withSelection("id=? AND version=?",
                            new String[]{String.valueOf(mPoint.getId()), String.valueOf(mPoint.getVersion())});

            operations.add(cpo.build());
        }
    }

    /**
     * Deletes the wrapped version only when its stored row has dirty above 0; a missing row counts
     * as clean. The check goes through the content resolver, while the deletes run on the given
     * database.
     */
    public void deleteIfDirty(@NonNull SQLiteDatabase db) throws SQLException {
        if (mPoint != null) {
            boolean dirty = false;

            String[] projection = new String[]{"dirty"};
            String selection = "id=? AND version=?";
            String[] selectionArgs = new String[]{String.valueOf(mPoint.getId()), String.valueOf(mPoint.getVersion())};

            // Looks up the exact id and version, not the highest version as the write methods do.
            try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(MasterContract.Points.CONTENT_URI, projection, selection, selectionArgs, null)) {
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        dirty = cursor.getLong(cursor.getColumnIndexOrThrow("dirty")) > 0;
                    }
                }
            }

            // Resources are removed through ResourceWrapper.deleteIfDirty, while tags, selector
            // links and mileages are deleted without a dirty check.
            if (dirty) {
                //delete files
                ResourceWrapper resourcewrapper = new ResourceWrapper();
                resourcewrapper.deleteIfDirty(db, mPoint.getId(), mPoint.getVersion());

                //delete tags
                TagWrapper tagwrapper = new TagWrapper();
                tagwrapper.delete(db, mPoint.getId(), mPoint.getVersion());

                SelectorMapWrapper selectormapwrapper = new SelectorMapWrapper();
                selectormapwrapper.delete(db, mPoint.getId(), mPoint.getVersion());

                //delete mileages
                MileageWrapper mileagewrapper = new MileageWrapper();
                mileagewrapper.delete(db, mPoint.getId(), mPoint.getVersion());

                //delete point
                SQLiteStatement statement_delete = db.compileStatement(DELETE);
                statement_delete.bindLong(1, mPoint.getId());
                statement_delete.bindLong(2, mPoint.getVersion());

                statement_delete.executeUpdateDelete();

            }
        }
    }

    /**
     * The dirty check runs immediately against stored rows, but the deletes are only queued. An
     * operation still waiting in the list cannot change the outcome of this check.
     */
    public void deleteIfDirty(@NonNull final ArrayList<ContentProviderOperation> operations) throws SQLException {
        if (mPoint != null) {
            boolean dirty = false;

            String[] projection = new String[]{"dirty"};
            String selection = "id=? AND version=?";
            String[] selectionArgs = new String[]{String.valueOf(mPoint.getId()), String.valueOf(mPoint.getVersion())};

            try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(MasterContract.Points.CONTENT_URI, projection, selection, selectionArgs, null)) {
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        dirty = cursor.getLong(cursor.getColumnIndexOrThrow("dirty")) > 0;
                    }
                }
            }

            if (dirty) {
                //delete files
                ResourceWrapper resourcewrapper = new ResourceWrapper();
                resourcewrapper.deleteIfDirty(operations, mPoint.getId(), mPoint.getVersion());

                //delete tags
                TagWrapper tagwrapper = new TagWrapper();
                tagwrapper.delete(operations, mPoint.getId(), mPoint.getVersion());

                SelectorMapWrapper selectormapwrapper = new SelectorMapWrapper();
                selectormapwrapper.delete(operations, mPoint.getId(), mPoint.getVersion());

                //delete mileages
                MileageWrapper mileagewrapper = new MileageWrapper();
                mileagewrapper.delete(operations, mPoint.getId(), mPoint.getVersion());

                //delete point
                ContentProviderOperation.Builder cpo;

                cpo = ContentProviderOperation.newDelete(MasterContract.Points.CONTENT_URI)
                        .withSelection("id=? AND version=?",
                                new String[]{String.valueOf(mPoint.getId()), String.valueOf(mPoint.getVersion())});

                operations.add(cpo.build());

            }
        }
    }
}
