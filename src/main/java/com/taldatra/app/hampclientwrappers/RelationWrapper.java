/*
 * Stores relation records and their child rows (members, resources, tags, selector ids, mileages)
 * keyed by id and version, either directly through a SQLiteDatabase or queued as
 * ContentProviderOperations, and reads them back through the content resolver. Each instance holds
 * one Relation that write, delete and deleteIfDirty act on, while read replaces it. A local edit
 * of a clean row starts a new version with changeset_id -1 and sets the dirty flag, and a relation
 * with no id gets a proxy id. After an upload, updateProxy removes the proxy version, stores the
 * server's relation as clean and repoints the user's votes from proxy ids to real ids.
 */
package com.taldatra.app.hampclientwrappers;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.Changeset;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.Response;

import java.util.ArrayList;
import java.util.Map;

public class RelationWrapper {
    /**
     * Binds id, version, changeset_id, owner_id, deleted and dirty in that order; on a unique or
     * primary key conflict SQLite replaces the existing row instead of failing.
     */
    private static final String UPSERT = "INSERT OR REPLACE INTO relations (id, version, changeset_id, owner_id, deleted, dirty) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Removes a single version of a relation, because both id and version must match.
     */
    private static final String DELETE = "DELETE FROM relations WHERE id=? AND version=?";

    /**
     * Repoints the current user's votes from a proxy target id to the real id.
     */
    private static final String UPDATE_VOTES = "UPDATE votes SET target_id=? WHERE user_id=? AND target_id=?";


    /**
     * Relation that the write and delete methods act on; when it is null they do nothing, and read
     * overwrites it, setting it to null when no row matches.
     */
    private Relation mRelation;

    public RelationWrapper(Relation relation) {
        this.mRelation = relation;
    }

    /**
     * Empty instance for read, which fills mRelation itself.
     */
    public RelationWrapper() {

    }


    /**
     * Applies the local versioning rules to mRelation, writes its child rows, then upserts the
     * relation row, and returns the same mutated object. An id that is set and nonzero counts as
     * an existing row; an unset id or id 0 is treated as new. Example: a user edit of relation 42
     * whose newest stored row is version 3 with dirty 0 becomes version 4 with changeset_id -1 and
     * is upserted with dirty 1.
     */
    @Nullable
    public Relation write(@NonNull SQLiteDatabase db, WriteParams writeParams) throws SQLException {
        if (mRelation == null) {
            return null;
        }

        boolean prospectiveDirtyFlag = false;
        long maxVersion = 0L;

        // Check to see if this row exists, and if it does grab the dirty flag
        if (mRelation.isSetId() && mRelation.getId()!=0) {
            // Sync adapter writes skip the lookup, so the incoming version and changeset are
            // stored unchanged and dirty stays 0.
            if (writeParams.writeType() != WriteType.SYNC_ADAPTER) {
                // The lookup goes through the content resolver, not the db argument; if no row is
                // read, dirty stays false and maxVersion stays 0.
                Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Relations.CONTENT_URI,
                        new String[]{"dirty", "MAX(version) maxversion"},
                        "id=?",
                        new String[]{String.valueOf(mRelation.getId())},
                        null);
                if (c != null) {
                    try {
                        if (c.moveToNext()) {
                            prospectiveDirtyFlag = c.getLong(c.getColumnIndexOrThrow("dirty")) != 0L;
                            maxVersion = c.getLong(c.getColumnIndexOrThrow("maxversion"));
                        }
                    } finally {
                        c.close();
                    }
                }
                // A row without local changes starts a new local version that has no changeset yet
                if (!prospectiveDirtyFlag) {
                    mRelation.setVersion(mRelation.getVersion() + 1L);
                    mRelation.setChangeset_id(-1L);

                }
                // A row that was already dirty keeps its version and changeset, so repeated local
                // edits overwrite the same pending version instead of stacking new ones.
                prospectiveDirtyFlag = true;
            }
        } else {
            // This is a new row to generate a NEW proxyId
            long newProxyId = ProxyIDWrapper.getInstance().getNewProxyID();
            mRelation.setId(newProxyId);
            mRelation.setVersion(1L);
            mRelation.setChangeset_id(-1L);
            mRelation.setDeleted(0L);
            // Owner is the "id" preference, falling back to DEFAULT_ME_ID.
            mRelation.setOwner_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID));
            // A new relation is attached to the "SELECTED_TRAIL" selector, falling back to
            // DEFAULT_SELECTOR_ID.
            mRelation.addToSelector_ids(SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID));
            prospectiveDirtyFlag = true;
        }

        // Child rows are written under the final id and version chosen above, so these calls must
        // stay after the versioning step.
        new RelationMemberWrapper(mRelation.getMembers()).write(db, mRelation.getId(), mRelation.getVersion(), mRelation.getChangeset_id(), writeParams);
        // Only the resource list also receives maxVersion, which is 0 for new rows and for sync
        // adapter writes.
        new ResourceListWrapper(mRelation.getResources()).write(db, mRelation.getId(), mRelation.getVersion(), maxVersion, mRelation.getChangeset_id(), writeParams);
        new TagWrapper(mRelation.getTags()).write(db, mRelation.getId(), mRelation.getVersion(), mRelation.getChangeset_id(), writeParams);
        new SelectorMapWrapper(mRelation.getSelector_ids()).write(db, mRelation.getId(), mRelation.getVersion());
        new MileageWrapper(mRelation.getMileages()).write(db, mRelation.getId(), mRelation.getVersion(), mRelation.getChangeset_id());

        // The changeset reuses the relation's changeset_id, which is -1 for a new row or a first
        // edit, and carries zero times and bounds with a single change.
        if (writeParams.writeType() == WriteType.USER) {
            // For user-created entities we need to write here the associated changeset
            Changeset changeset = new Changeset()
                    .setId(mRelation.getChangeset_id())
                    .setUser_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID))
                    .setCreatetime(0L)
                    .setClosetime(0L)
                    .setCommittime(0L)
                    .setMinlate6(0).setMaxlate6(0)
                    .setMinlone6(0).setMaxlone6(0)
                    .setNumchanges(1);
            ChangesetWrapper wrapper = new ChangesetWrapper(changeset);
            wrapper.write(db, writeParams);
        }

        SQLiteStatement statement_upsert = db.compileStatement(UPSERT);
        statement_upsert.bindLong(1, mRelation.getId());
        statement_upsert.bindLong(2, mRelation.getVersion());
        statement_upsert.bindLong(3, mRelation.getChangeset_id());
        statement_upsert.bindLong(4, mRelation.getOwner_id());
        statement_upsert.bindLong(5, mRelation.getDeleted());
        // Dirty is 1 for new rows and local edits, and 0 only for sync adapter writes of existing
        // ids.
        statement_upsert.bindLong(6, prospectiveDirtyFlag ? 1L : 0L);
        statement_upsert.executeInsert();

        return mRelation;
    }


    /**
     * Same versioning rules as the database write, but every write is appended to oplist and
     * nothing is stored until the caller applies the list in order. The dirty lookup still runs
     * immediately through the content resolver.
     */
    @Nullable
    public Relation write(@NonNull ArrayList<ContentProviderOperation> oplist, WriteParams writeParams) throws IllegalArgumentException, SQLException {
        if (mRelation == null) {
            return null;
        }

        boolean prospectiveDirtyFlag = false;
        long maxVersion = 0L;

        ContentValues cv = new ContentValues();

        // Check to see if this row exists, and if it does grab the dirty flag
        if (mRelation.isSetId() && mRelation.getId()!=0) {
            if (writeParams.writeType() != WriteType.SYNC_ADAPTER) {
                Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Relations.CONTENT_URI,
                        new String[]{"dirty", "MAX(version) maxversion"},
                        "id=?",
                        new String[]{String.valueOf(mRelation.getId())},
                        null);
                if (c != null) {
                    try {
                        if (c.moveToNext()) {
                            prospectiveDirtyFlag = c.getLong(c.getColumnIndexOrThrow("dirty")) != 0L;
                            maxVersion = c.getLong(c.getColumnIndexOrThrow("maxversion"));
                        }
                    } finally {
                        c.close();
                    }
                }
                // A row without local changes starts a new local version that has no changeset yet
                if (!prospectiveDirtyFlag) {
                    mRelation.setVersion(mRelation.getVersion() + 1L);
                    mRelation.setChangeset_id(-1L);
                }
                // Only local writes set dirty; sync adapter writes leave the column out of the
                // values entirely.
                cv.put("dirty", 1);
            }
        } else {
            mRelation.setId(ProxyIDWrapper.getInstance().getNewProxyID());
            mRelation.setVersion(1L);
            mRelation.setChangeset_id(-1L);
            mRelation.setDeleted(0L);
            mRelation.setOwner_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID));
            mRelation.addToSelector_ids(SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID));
            cv.put("dirty", 1);
        }

        new RelationMemberWrapper(mRelation.getMembers()).write(oplist, mRelation.getId(), mRelation.getVersion(),mRelation.getChangeset_id(), writeParams);
        new ResourceListWrapper(mRelation.getResources()).write(oplist, mRelation.getId(), mRelation.getVersion(), maxVersion, mRelation.getChangeset_id(), writeParams);
        new TagWrapper(mRelation.getTags()).write(oplist, mRelation.getId(), mRelation.getVersion(), mRelation.getChangeset_id(), writeParams);
        new SelectorMapWrapper(mRelation.getSelector_ids()).write(oplist, mRelation.getId(), mRelation.getVersion());
        new MileageWrapper(mRelation.getMileages()).write(oplist, mRelation.getId(), mRelation.getVersion(), mRelation.getChangeset_id());

        if (writeParams.writeType() == WriteType.USER ) {
            // For user-created entities we need to write here the associated changeset
            Changeset changeset = new Changeset()
                    .setId(mRelation.getChangeset_id())
                    .setUser_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID))
                    .setCreatetime(0L)
                    .setClosetime(0L)
                    .setCommittime(0L)
                    .setMinlate6(0).setMaxlate6(0)
                    .setMinlone6(0).setMaxlone6(0)
                    .setNumchanges(1);
            ChangesetWrapper wrapper = new ChangesetWrapper(changeset);
            wrapper.write(oplist, writeParams);
        }

        // Fields that are unset on the relation are written as null; id is always set by this
        // point, since the new-row branch assigns it.
        cv.put("id", mRelation.isSetId() ? mRelation.getId() : null);
        cv.put("version", mRelation.isSetVersion() ? mRelation.getVersion() : null);
        cv.put("changeset_id", mRelation.isSetChangeset_id() ? mRelation.getChangeset_id() : null);
        cv.put("owner_id", mRelation.isSetOwner_id() ? mRelation.getOwner_id() : null);
        cv.put("deleted", mRelation.isSetDeleted() ? mRelation.getDeleted() : null);

        // Queued as an update whose URI carries upsert=true, selecting the exact id and version
        // that the child operations above were keyed by.
        oplist.add(
                ContentProviderOperation.newUpdate(MasterContract.Relations.CONTENT_URI.buildUpon().appendQueryParameter("upsert", "true").build())
                        .withValues(cv)
                        .withSelection("id=? AND version=?",
                                new String[]{String.valueOf(mRelation.getId()), String.valueOf(mRelation.getVersion())})
                        .build());

        return mRelation;
    }


    /**
     * Loads one relation row plus all of its child collections. With no version it sorts by
     * version descending and takes the first row, so for stored versions 3 and 4 of relation 42 it
     * returns version 4. Returns null when the cursor is null or no row matches.
     */
    @Nullable
    public Relation read(long id, Optional<Long> version, boolean withPreviewResourcesData, boolean withFullResourcesData, ReadType readType) throws SQLException {
        mRelation = null;

        // Both values are longs, concatenated into the clause as quoted literals rather than
        // passed as selection arguments.
        String whereClause = "id='" + id + "'";
        String sortOrder = null;

        // If version is not specified, get the latest one.
        if (!version.isPresent()) {
            sortOrder = "version DESC";
        } else {
            whereClause += " AND version='" + String.valueOf(version.get()) + "'";
        }

        Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Relations.CONTENT_URI, null, whereClause, null, sortOrder);
        if (c != null) {
            try {
                // mRelation was reset above, so an empty result returns null.
                if (c.getCount() == 0) {
                    return mRelation;
                }
                if (c.moveToNext()) {
                    mRelation = getRelationFromCursor(c);
                    // Each child collection is read under the id and version of the row actually
                    // found, which matters when the newest version was picked by sorting.
                    mRelation.setMembers(new RelationMemberWrapper().read(mRelation.getId(), mRelation.getVersion()));
                    mRelation.setResources(new ResourceListWrapper().read(mRelation.getId(), mRelation.getVersion(), withPreviewResourcesData, withFullResourcesData, readType));
                    mRelation.setTags(new TagWrapper().read(mRelation.getId(), mRelation.getVersion()));
                    mRelation.setSelector_ids(new SelectorMapWrapper().read(mRelation.getId(), mRelation.getVersion()));
                    mRelation.setMileages(new MileageWrapper().read(mRelation.getId(), mRelation.getVersion()));
                }
            } finally {
                c.close();
            }
        }

        return mRelation;
    }

    /**
     * Maps only the scalar columns; the child collections are filled afterwards by read.
     */
    @NonNull
    private Relation getRelationFromCursor(@NonNull Cursor cursor) throws IllegalArgumentException, SQLException {
        return new Relation()
                .setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")))
                .setVersion(cursor.getLong(cursor.getColumnIndexOrThrow("version")))
                .setChangeset_id(cursor.getLong(cursor.getColumnIndexOrThrow("changeset_id")))
                .setOwner_id(cursor.getLong(cursor.getColumnIndexOrThrow("owner_id")))
                .setDeleted(cursor.getLong(cursor.getColumnIndexOrThrow("deleted")));
    }


    //--------------------------------------------------------------------------------------
    // DELETE
    //--------------------------------------------------------------------------------------
    public void deleteRelation(@NonNull SQLiteDatabase db) throws SQLException {
        // Deletes only the version currently held in mRelation, not every version of that id.
        delete(db);
    }

    public void deleteRelation(@NonNull ArrayList<ContentProviderOperation> oplist) throws IllegalArgumentException {
        delete(oplist);
    }

    /**
     * Removes resource proxies, tags, selector entries and mileages for this id and version first,
     * then the relation row itself.
     */
    private void delete(@NonNull SQLiteDatabase db) throws SQLException {
        if (mRelation != null) {
            new ResourceWrapper().deleteProxies(db, mRelation.getId(), mRelation.getVersion());
            new TagWrapper().delete(db, mRelation.getId(), mRelation.getVersion());
            new SelectorMapWrapper().delete(db, mRelation.getId(), mRelation.getVersion());
            new MileageWrapper().delete(db, mRelation.getId(), mRelation.getVersion());
            SQLiteStatement statement_delete = db.compileStatement(DELETE);
            statement_delete.bindLong(1, mRelation.getId());
            statement_delete.bindLong(2, mRelation.getVersion());
            statement_delete.executeUpdateDelete();
        }
    }

    /**
     * Queues the deletes in the same order as the database variant, but clears resources through
     * ResourceListWrapper.deleteMap rather than deleteProxies.
     */
    private void delete(@NonNull ArrayList<ContentProviderOperation> oplist) throws SQLException {
        if (mRelation != null) {
            new ResourceListWrapper().deleteMap(oplist, mRelation.getId(), mRelation.getVersion());
            new TagWrapper().delete(oplist, mRelation.getId(), mRelation.getVersion());
            new SelectorMapWrapper().delete(oplist, mRelation.getId(), mRelation.getVersion());
            new MileageWrapper().delete(oplist, mRelation.getId(), mRelation.getVersion());
            ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(MasterContract.Relations.CONTENT_URI)
                    .withSelection("id=? AND version=?",
                            new String[]{String.valueOf(mRelation.getId()), String.valueOf(mRelation.getVersion())});
            oplist.add(cpo.build());
        }
    }

    //--------------------------------------------------------------------------------------
    // UPDATE
    //--------------------------------------------------------------------------------------
    public void updateProxy(@NonNull SQLiteDatabase db, @Nullable Relation proxyRelation, @Nullable Response response) throws SQLException {

        // Call this to update in the response the proxy IDs of those resources that have one
        if (proxyRelation != null && response != null) {
            // Runs only when both objects are present, and rewrites the response's resource ids
            // using the response's proxy id map.
            ResourceListWrapper.updateResponseResourcesWithProxy(proxyRelation.getResources(), response.getRelation().getResources(), response.getProxyidmap());
        }

        // A null response leaves the proxy relation and mRelation untouched.
        if (response == null) {
            return;
        }

        // With a null proxyRelation, delete does nothing, and the response relation is still
        // written below.
        mRelation = proxyRelation;
        delete(db);
        // A null response returned above, before the proxy was deleted.
        mRelation = response.getRelation();
        // Writing as SYNC_ADAPTER stores the server's id, version and changeset exactly as
        // received, with dirty 0.
        WriteParams writeParams = WriteParams.builder().writeType(WriteType.SYNC_ADAPTER).forceWriteResources(true).isResultOfUpload(true).build();
        // After this call mRelation stays set to the response's relation.
        write(db, writeParams);

        // UPDATE VOTES
        for (Map.Entry<Long, Long> entry : response.getProxyidmap().entrySet()) {
            long proxyId = entry.getKey();
            long realId = entry.getValue();

            SQLiteStatement statement_update_votes = db.compileStatement(UPDATE_VOTES);
            statement_update_votes.bindLong(1, realId);
            statement_update_votes.bindLong(2, SP.getDef().getLong("id", Constants.DEFAULT_ME_ID));
            statement_update_votes.bindLong(3, proxyId);
            statement_update_votes.executeUpdateDelete();
        }
    }


    //--------------------------------------------------------------------------------------
    // DELETE IF DIRTY
    //--------------------------------------------------------------------------------------
    public void deleteIfDirty(@NonNull SQLiteDatabase db) throws SQLException {
        if (mRelation != null) {
            boolean prospectiveDirtyFlag = false;

            // Check to see if this row is dirty
            Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Relations.CONTENT_URI,
                    new String[]{"dirty"},
                    "id=? AND version=?",
                    new String[]{String.valueOf(mRelation.getId()), String.valueOf(mRelation.getVersion())},
                    null);

            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        // Any positive value counts as dirty.
                        prospectiveDirtyFlag = c.getLong(c.getColumnIndexOrThrow("dirty")) > 0L ? true : false;
                    }
                } finally {
                    c.close();
                }
            }

            if (prospectiveDirtyFlag) {
                // Resources go through their own dirty check, while tags, selector entries and
                // mileages for this version are removed without one.
                new ResourceWrapper().deleteIfDirty(db, mRelation.getId(), mRelation.getVersion());
                new TagWrapper().delete(db, mRelation.getId(), mRelation.getVersion());
                new SelectorMapWrapper().delete(db, mRelation.getId(), mRelation.getVersion());
                new MileageWrapper().delete(db, mRelation.getId(), mRelation.getVersion());
                SQLiteStatement statement_delete = db.compileStatement(DELETE);
                statement_delete.bindLong(1, mRelation.getId());
                statement_delete.bindLong(2, mRelation.getVersion());
                statement_delete.executeUpdateDelete();
            }
        }
    }

    /**
     * The dirty check runs immediately through the content resolver, but the deletes are only
     * queued, so they act on whatever the database holds when oplist is applied.
     */
    public void deleteIfDirty(@NonNull ArrayList<ContentProviderOperation> oplist) throws SQLException {
        if (mRelation != null) {
            boolean prospectiveDirtyFlag = false;

            // Check to see if this row is dirty
            Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Relations.CONTENT_URI,
                    new String[]{"dirty"},
                    "id=? AND version=?",
                    new String[]{String.valueOf(mRelation.getId()), String.valueOf(mRelation.getVersion())},
                    null);

            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        prospectiveDirtyFlag = c.getLong(c.getColumnIndexOrThrow("dirty")) > 0L ? true : false;
                    }
                } finally {
                    c.close();
                }
            }

            if (prospectiveDirtyFlag) {
                // Same child order as the database variant, ending with the relation row so that
                // it is removed after its children.
                new ResourceWrapper().deleteIfDirty(oplist, mRelation.getId(), mRelation.getVersion());
                new TagWrapper().delete(oplist, mRelation.getId(), mRelation.getVersion());
                new SelectorMapWrapper().delete(oplist, mRelation.getId(), mRelation.getVersion());
                new MileageWrapper().delete(oplist, mRelation.getId(), mRelation.getVersion());
                ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(MasterContract.Relations.CONTENT_URI)
                        .withSelection("id=? AND version=?",
                                new String[]{String.valueOf(mRelation.getId()), String.valueOf(mRelation.getVersion())});
                oplist.add(cpo.build());
            }
        }
    }
}
