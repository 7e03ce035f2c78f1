/*
 * Stores, loads and removes versioned selector rows in a local SQLite table, together with their
 * resources and tags, and uses a dirty flag to mark versions that are local edits awaiting upload.
 * write settles the id, version and dirty flag according to the write type, then writes resources,
 * tags and, for user writes, a changeset, and upserts the selector row last. read queries through
 * the content resolver and takes the newest version unless a version is given. The delete methods
 * either run statements on a database at once or append ContentProviderOperations to a caller's
 * batch. updateProxy replaces a locally created selector with the one the server returned and
 * repoints the current user's votes from proxy ids to real ids; read and updateProxy both replace
 * the single wrapped selector held in the mutable field.
 */
package com.taldatra.app.hampclientwrappers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.Changeset;
import com.taldatra.hamp.type.Response;
import com.taldatra.hamp.type.Selector;

import java.util.ArrayList;
import java.util.Map;

public class SelectorWrapper {
    /**
     * Binds positions 1 to 7 in write in exactly this column order; a row that conflicts on a
     * unique constraint is replaced instead of rejected.
     */
    private static final String UPSERT =
            "INSERT OR REPLACE INTO selectors (id, version, changeset_id, shortname, longname, deleted, dirty) VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Removes one version of one selector; other versions of the same id stay.
     */
    private static final String DELETE =
            "DELETE FROM selectors WHERE id=? AND version=?";

    private static final String UPDATE_VOTES =
            "UPDATE votes SET target_id=? WHERE user_id=? AND target_id=?";

    /**
     * The selector acted on; when null, write returns null and both delete paths do nothing, and
     * read overwrites it on every call.
     */
    private Selector mSelector;

    public SelectorWrapper(Selector selector) {
        mSelector = selector;
    }

    public SelectorWrapper() {
    }

    @Nullable public Selector write(@NonNull final SQLiteDatabase db, WriteParams writeParams)
            throws SQLException {
        Selector ret;
        if(mSelector == null) {
            ret = null;
        }
        else {
            // dirty stays 0 for sync-adapter writes and becomes 1 for new selectors and for every
            // other write type, marking the row for upload.
            long dirty = 0;
            long mindirtyversion = 0;
            long maxdirtyversion = 0;
            long maxversion = 0;
            // An unset or zero id means the selector was never stored, so it gets a fresh proxy
            // id, version 1 and changeset id -1, and the version queries below are skipped,
            // leaving maxversion at 0.
            if(!mSelector.isSetId() || mSelector.getId() == 0) {
                //create new selector
                final long newProxy = ProxyIDWrapper.getInstance().getNewProxyID();

                mSelector.setId(newProxy);
                mSelector.setVersion(1);
                mSelector.setChangeset_id(-1);
                mSelector.setDeleted(0);
                dirty = 1;
            } else {
                //LEFT JOIN to get min, max versions if it's a dirty item
                final String sql = "SELECT MIN(pmin.version) mindirtyversion, MAX(pmax.version) maxdirtyversion, MAX(pall.version) maxversion FROM selectors pall "
                        + "LEFT JOIN selectors pmin ON (pmin.id=" + mSelector.getId() + " AND pmin.dirty=1) "
                        + "LEFT JOIN selectors pmax ON (pmax.id=" + mSelector.getId() + " AND pmax.dirty=1) "
                        + "WHERE pall.id=" + mSelector.getId() + " GROUP BY pall.id";
                // The query goes through the content provider as a rawquery parameter. pall yields
                // the highest version of any row, while pmin and pmax only match dirty rows; e.g.
                // clean version 3 with dirty 4 and 5 gives mindirtyversion 4, maxdirtyversion 5
                // and maxversion 5. If the id has no rows the loop below never runs and all three
                // stay 0.
                final Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();
                try (Cursor c = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
                    while (c != null && c.moveToNext()) {
                        mindirtyversion = c.getLong(c.getColumnIndexOrThrow("mindirtyversion"));
                        maxdirtyversion = c.getLong(c.getColumnIndexOrThrow("maxdirtyversion"));
                        maxversion = c.getLong(c.getColumnIndexOrThrow("maxversion"));
                    }
                }

                // Sync-adapter writes keep the incoming version and changeset id with dirty 0;
                // every other write type gets version maxversion + 1, e.g. stored versions 1 to 3
                // give 4, with changeset id -1.
                if(writeParams.writeType() == WriteType.SYNC_ADAPTER) {
                    // Trace with dirty 4 and 5 and an incoming version 4: v=4 reads dirty 4 and
                    // rewrites it as a USER write, whose branch assigns maxversion + 1 = 6, then
                    // deletes version 4; v=5 becomes 7 and 5 is deleted. The incoming row is then
                    // upserted at version 4 with dirty 0.
                    if(!writeParams.isResultOfUpload() && mindirtyversion > 0 && mSelector.getVersion() >= mindirtyversion) {
                        //a non-upload sync write overlaps local dirty versions, so shift those dirty versions up
                        for(long v = mSelector.getVersion(); v <= maxdirtyversion; v++) {
                            // Full resource data is read so the copy carries its resources when it
                            // is written again.
                            final Selector dirtyselector = new SelectorWrapper().read(mSelector.getId(), Optional.of(v), true, true);
                            if(dirtyselector != null) {
                                //move up version and rewrite
                                dirtyselector.setVersion(v + 1);
                                final WriteParams wp = WriteParams.builder().writeType(WriteType.USER).forceWriteResources(true).isResultOfUpload(false).build();
                                new SelectorWrapper(dirtyselector).write(db, wp);
                                // Deletes the old version only while it is still flagged dirty.
                                new SelectorWrapper(new Selector().setId(mSelector.getId()).setVersion(v)).deleteIfDirty(db);
                            }
                        }
                    }
                } else {
                    //something's changed in this selector that requires uploading it
                    mSelector.setVersion(maxversion + 1);
                    mSelector.setChangeset_id(-1);

                    dirty = 1;
                }
            }


            // Resources and tags are written before the selector row, under the id and version
            // settled above; maxversion passed here is still 0 for a new selector.
            ResourceListWrapper resourceListWrapper = new ResourceListWrapper(mSelector.getResources());
            resourceListWrapper.write(db, mSelector.getId(), mSelector.getVersion(), maxversion, mSelector.getChangeset_id(), writeParams);

            TagWrapper tagWrapper = new TagWrapper(mSelector.getTags());
            tagWrapper.write(db, mSelector.getId(), mSelector.getVersion(), mSelector.getChangeset_id(), writeParams);


            // The changeset takes the changeset id set earlier in this method and the user id from
            // preferences, falling back to the default constant, and counts one change; its times
            // and bounds are all zero.
            if(writeParams.writeType() == WriteType.USER) {
                //user writes also record a local changeset
                final Changeset changeset = new Changeset()
                        .setId(mSelector.getChangeset_id())
                        .setUser_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID))
                        .setCreatetime(0L)
                        .setClosetime(0L)
                        .setCommittime(0)
                        .setMinlate6(0)
                        .setMaxlate6(0)
                        .setMinlone6(0)
                        .setMaxlone6(0)
                        .setNumchanges(1);

                ChangesetWrapper changesetWrapper = new ChangesetWrapper(changeset);
                changesetWrapper.write(db, writeParams);
            }

            // The row is upserted last, after its resources, tags and changeset; a statement is
            // compiled on each call, and bindString throws IllegalArgumentException if shortname
            // or longname is null.
            final SQLiteStatement statement_upsert = db.compileStatement(UPSERT);
            statement_upsert.bindLong(1, mSelector.getId());
            statement_upsert.bindLong(2, mSelector.getVersion());
            statement_upsert.bindLong(3, mSelector.getChangeset_id());
            statement_upsert.bindString(4, mSelector.getShortname());
            statement_upsert.bindString(5, mSelector.getLongname());
            statement_upsert.bindLong(6, mSelector.getDeleted());
            statement_upsert.bindLong(7, dirty);

            statement_upsert.executeInsert();

            ret = mSelector;
        }
        return ret;
    }

    /**
     * Clears the wrapped selector first, so an empty or null cursor returns null. Without a
     * version the rows are sorted by version descending and the first row, the highest version, is
     * taken; with a version at most that one version matches. The result is also kept in the field
     * for later delete or write calls.
     */
    @Nullable public Selector read(long id, Optional<Long> version, boolean withPreviewResourcesData, boolean withFullResourcesData) throws SQLException {
        mSelector = null;
        String selectionClause;
        String sortOrder;
        if(!version.isPresent()) {
            selectionClause = "id='" + id + "'";
            sortOrder = "version DESC";
        } else {
            selectionClause = "id='" + id + "' AND version='" + version.get() + "'";
            sortOrder = null;
        }
        final ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
        try (Cursor c = contentResolver.query(MasterContract.Selectors.CONTENT_URI,
                null,
                selectionClause,
                null,
                sortOrder)) {
            if(c == null || c.getCount() == 0) {
                return mSelector;
            }
            // Only the first row is used; resources are loaded with the caller's two flags and
            // ReadType.USER, and tags for the same id and version.
            if(c.moveToNext()) {
                mSelector = getSelectorFromCursor(c);
                Log.e("e", "Loading sel res");
                mSelector.setResources(
                        new ResourceListWrapper()
                                .read(mSelector.getId(), mSelector.getVersion(), withPreviewResourcesData, withFullResourcesData, ReadType.USER

                        ));
                Log.e("e", "Done Loading sel res");
                mSelector.setTags(new TagWrapper().read(mSelector.getId(), mSelector.getVersion()));
            }
        }

        return mSelector;
    }

    /**
     * Each column must be present in the cursor or getColumnIndexOrThrow throws
     * IllegalArgumentException; the dirty column is not copied into the selector.
     */
    @NonNull private Selector getSelectorFromCursor(@NonNull Cursor c) throws IllegalArgumentException, SQLException {
        return new Selector()
                .setId(c.getLong(c.getColumnIndexOrThrow("id")))
                .setVersion(c.getLong(c.getColumnIndexOrThrow("version")))
                .setChangeset_id(c.getLong(c.getColumnIndexOrThrow("changeset_id")))
                .setShortname(c.getString(c.getColumnIndexOrThrow("shortname")))
                .setLongname(c.getString(c.getColumnIndexOrThrow("longname")))
                .setDeleted(c.getLong(c.getColumnIndexOrThrow("deleted")));
    }

    /**
     * Reads the dirty flag of this id and version through the content resolver, then deletes dirty
     * resources, tags and the row on the given database; a missing row or a dirty value of 0
     * leaves everything in place.
     */
    public void deleteIfDirty(@NonNull final SQLiteDatabase db) throws SQLException {
        if(mSelector != null) {
            boolean dirty = false;
            //if it's dirty, delete it
            final ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
            try (Cursor c = contentResolver.query(MasterContract.Selectors.CONTENT_URI,
                    new String[]{"dirty"},
                    "id=? AND version=?",
                    new String[]{
                            String.valueOf(mSelector.getId()),
                            String.valueOf(mSelector.getVersion())},
                    null)) {
                if(c != null) {
                    if(c.moveToNext()) {
                        if(c.getLong(c.getColumnIndexOrThrow("dirty")) > 0) {
                            dirty = true;
                        } else {
                            dirty = false;
                        }
                    }
                }
            }
            if(dirty) {
                new ResourceWrapper().deleteIfDirty(db, mSelector.getId(), mSelector.getVersion());
                new TagWrapper().delete(db, mSelector.getId(), mSelector.getVersion());
                final SQLiteStatement statement_delete = db.compileStatement(DELETE);
                statement_delete.bindLong(1, mSelector.getId());
                statement_delete.bindLong(2, mSelector.getVersion());
                statement_delete.executeUpdateDelete();
            }
        }
    }

    /**
     * Same dirty check, but the deletes for resources, tags and the selector row are appended to
     * oplist in that order and run only when the caller applies the batch; the dirty lookup itself
     * runs now.
     */
    public void deleteIfDirty(@NonNull final ArrayList<ContentProviderOperation> oplist) throws SQLException {
        if(mSelector != null) {
            boolean dirty = false;
            //if it's dirty, delete it
            final ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
            try (Cursor c = contentResolver.query(MasterContract.Selectors.CONTENT_URI,
                    new String[]{"dirty"},
                    "id=? AND version=?",
                    new String[]{
                            String.valueOf(mSelector.getId()),
                            String.valueOf(mSelector.getVersion())},
                    null)) {
                if(c != null) {
                    if(c.moveToNext()) {
                        if(c.getLong(c.getColumnIndexOrThrow("dirty")) > 0) {
                            dirty = true;
                        } else {
                            dirty = false;
                        }
                    }
                }
            }
            if(dirty) {
                new ResourceWrapper().deleteIfDirty(oplist, mSelector.getId(), mSelector.getVersion());
                new TagWrapper().delete(oplist, mSelector.getId(), mSelector.getVersion());
                ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(MasterContract.Selectors.CONTENT_URI)
                        .withSelection("id=? AND version=?",
                                new String[]{
                                        String.valueOf(mSelector.getId()),
                                        String.valueOf(mSelector.getVersion())});
                oplist.add(cpo.build());
            }
        }
    }

    /**
     * Deletes regardless of the dirty flag.
     */
    public void deleteSelector(@NonNull final SQLiteDatabase db)
            throws SQLException {
        delete(db);
    }

    public void deleteSelector(@NonNull final ArrayList<ContentProviderOperation> oplist)
            throws IllegalArgumentException, SQLException {
        delete(oplist);
    }

    /**
     * Unlike deleteIfDirty, resources are removed through deleteProxies; then tags, then the
     * selector row for this exact id and version.
     */
    private void delete(@NonNull final SQLiteDatabase db) throws SQLException {
        if(mSelector != null) {
            new ResourceWrapper().deleteProxies(db, mSelector.getId(), mSelector.getVersion());
            new TagWrapper().delete(db, mSelector.getId(), mSelector.getVersion());
            final SQLiteStatement statement_delete = db.compileStatement(DELETE);
            statement_delete.bindLong(1, mSelector.getId());
            statement_delete.bindLong(2, mSelector.getVersion());
            statement_delete.executeUpdateDelete();
        }
    }

    private void delete(@NonNull final ArrayList<ContentProviderOperation> oplist) throws
            SQLException {
        if(mSelector != null) {
            new ResourceWrapper().deleteProxies(oplist, mSelector.getId(), mSelector.getVersion());
            new TagWrapper().delete(oplist, mSelector.getId(), mSelector.getVersion());
            ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(MasterContract.Selectors.CONTENT_URI)
                    .withSelection("id=? AND version=?",
                            new String[]{
                                    String.valueOf(mSelector.getId()),
                                    String.valueOf(mSelector.getVersion())});
            oplist.add(cpo.build());
        }
    }

    /**
     * proxySelector is the locally stored copy and response holds the server's selector and a
     * proxy-to-real id map. Proxy ids are first mapped into the response's resources, then the
     * local copy and its resources and tags are deleted, the server selector is written, and votes
     * are repointed.
     */
    public void updateProxy(@NonNull SQLiteDatabase db, @Nullable Selector proxySelector, @Nullable Response response) throws SQLException {
        if(proxySelector != null && response != null) {
            ResourceListWrapper.updateResponseResourcesWithProxy(proxySelector.getResources(), response.getSelector().getResources(), response.getProxyidmap());
        }
        mSelector = proxySelector;
        //delete the proxied selector and its resources/tags
        delete(db);
        //write the server-returned selector (with resources)
        mSelector = response.getSelector();
        // SYNC_ADAPTER with isResultOfUpload true keeps the server's version and changeset id,
        // writes dirty 0, skips the shifting of dirty versions and records no changeset.
        final WriteParams writeParams = WriteParams.builder().writeType(WriteType.SYNC_ADAPTER).isResultOfUpload(true).forceWriteResources(true).build();
        write(db, writeParams);
        //repoint the user's votes from proxy ids to real ids
        for (Map.Entry<Long, Long> e : response.getProxyidmap().entrySet()) {
            final long proxy = e.getKey();
            final long real = e.getValue();

            final SQLiteStatement statement_update_votes = db.compileStatement(UPDATE_VOTES);
            statement_update_votes.bindLong(1, real);
            statement_update_votes.bindLong(2, SP.getDef().getLong("id", Constants.DEFAULT_ME_ID));
            statement_update_votes.bindLong(3, proxy);

            statement_update_votes.executeUpdateDelete();
        }
    }
}
