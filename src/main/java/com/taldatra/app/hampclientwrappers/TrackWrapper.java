/*
 * Stores a Track and its child data (resources, path, tags, selector ids and, for user writes, a
 * changeset) in the local tracks table, and reads it back. Each write variant either writes
 * through a SQLiteDatabase with a compiled INSERT OR REPLACE, or appends ContentProviderOperations
 * to a batch list that the caller applies later. For non-sync writes, both variants first load the
 * stored copy and return early when nothing differs. They then fix the id and version: a new track
 * gets a proxy id and version 1, and a clean existing track gets its version bumped. Child rows
 * are written with that final id and version before the track row. One Track is held in mTrack,
 * which read, write and updateProxy replace or change, and which the delete methods act on.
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
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Changeset;
import com.taldatra.hamp.type.Response;
import com.taldatra.hamp.type.Track;

import java.util.ArrayList;

/**
 * Wraps one Track at a time. Construct it with a track to write or delete it, or with no track and
 * call read to load one into mTrack.
 */
public class TrackWrapper {

    // *************** fields **********************************************************

    private Track mTrack;

    // ****************** def constructor *********************************************

    public TrackWrapper() {
    }

    // ********************* constructor **********************************************

    public TrackWrapper(Track track) {
        // Only the reference is kept, so the id, version, changeset_id, path and bound values that
        // write sets are visible on the caller's Track object too.
        mTrack = track;
    }

    /**
     * The twelve placeholders are bound in this column order by write(SQLiteDatabase, ...). OR
     * REPLACE makes a row that conflicts with a table constraint be replaced instead of failing
     * the insert.
     */
    private static final String UPSERT  =
            "INSERT OR REPLACE INTO tracks" +
                    " (id, version, changeset_id, owner_id, name, description, swlate6, swlone6, nelate6, nelone6, deleted, dirty)" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Matches a single id and version pair, so other stored versions of the same track are left
     * alone.
     */
    private static final String
            DELETE = "DELETE FROM tracks WHERE id=? AND version=?";

    /**
     * Returns null when no track is wrapped. Returns mTrack untouched when a non-sync write finds
     * it equal to the stored copy. Otherwise returns mTrack after changing it and writing it.
     */
    @Nullable
    public Track write(@NonNull SQLiteDatabase db, WriteParams writeParams)
            throws SQLException {
        if (mTrack == null) {
            return null;
        }
        
        if (writeParams.writeType() != WriteType.SYNC_ADAPTER) { // sync adapter writes skip the unchanged check
            if (mTrack.isSetPath() && mTrack.getPath().isSetPathpoints()) {
                // A fresh wrapper does the read so this instance's mTrack is not overwritten. An
                // absent version loads the newest stored version, with preview and full resource
                // data. All crumbs are requested only when the incoming track carries pathpoints,
                // so both sides of the comparison hold path data.
                Track existingTrack = new TrackWrapper().read(mTrack.getId(), Optional.absent(), true, true, true, ReadType.USER);
                // compareTracks returns false when nothing is stored yet (null), so new tracks
                // always go on to be written. On a match nothing is written and the version is not
                // bumped.
                if (compareTracks(mTrack, existingTrack)) {
                    return mTrack;
                }
            } else { // without pathpoints
                Track existingTrack = new TrackWrapper().read(mTrack.getId(), Optional.absent(), true, true, false, ReadType.USER);
                if (compareTracks(mTrack, existingTrack)) {
                    return mTrack;
                }
            }
        }
        
        // as a precondition for updating, we need to check whether dirty
        // if it isn't, then we are creating a new one by bumping the version
        // but don't do this for sync_adapter writes
        boolean dirty = false;
        // highest stored version of this track, handed on to the resource list wrapper
        long maxversion = 0;
        // An unset id or an id of 0 means the track was never stored, and it takes the insert
        // branch below.
        if (mTrack.isSetId() && mTrack.getId() != 0) { // this is an existing track -- upsert
            if (writeParams.writeType() != WriteType.SYNC_ADAPTER) {
                // The read goes through the app's content resolver, not the db argument.
                // MAX(version) collapses all versions of this id into one row, giving the highest
                // stored version along with a dirty flag.
                try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Tracks.CONTENT_URI,
                        new String[]{"dirty", "MAX(version) maxversion"},
                        "id=?",
                        new String[]{String.valueOf(mTrack.getId())}, null)) {
                    if (c != null) {
                        if (c.moveToNext()) {
                            dirty = (c.getLong(c.getColumnIndexOrThrow("dirty")) != 0);
                            maxversion = c.getLong(c.getColumnIndexOrThrow("maxversion"));
                        }
                    }
                }

                // A clean stored track starts a new pending version. Example: stored version 3
                // with dirty 0 makes mTrack version 4 with changeset -1. A dirty track keeps its
                // version, so the pending row is rewritten in place.
                if (!dirty) {
                    mTrack.setVersion(mTrack.getVersion() + 1);
                    mTrack.setChangeset_id(-1L);
                }
                
                // Every non-sync write of an existing track marks the row as pending. Sync adapter
                // writes skip this block: they keep dirty false, maxversion 0 and the incoming
                // version.
                dirty = true;
            }
        } else { // this is a new track -- an insert, not an upsert
            // This branch runs for every write type, sync adapter included. The owner comes from
            // the "id" preference, and the "SELECTED_TRAIL" preference is added as a selector id.
            long newProxyID = ProxyIDWrapper.getInstance().getNewProxyID();
            mTrack.setId(newProxyID);
            mTrack.setVersion(1);
            mTrack.setChangeset_id(-1L);
            mTrack.setDeleted(0);
            mTrack.setOwner_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID));
            mTrack.addToSelector_ids(SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID));
            dirty = true;
        }
        // Children are written before the track row and use the id and version already settled
        // above. maxversion stays 0 for new tracks and for sync adapter writes.
        ResourceListWrapper resourcelistwrapper = new ResourceListWrapper(mTrack.getResources());
        resourcelistwrapper.write(db, mTrack.getId(), mTrack.getVersion(), maxversion, mTrack.getChangeset_id(), writeParams);

        PathWrapper pathWrapper = new PathWrapper(mTrack.getPath());
        pathWrapper.write(db, mTrack.getId(), mTrack.getVersion(), writeParams);
        
        // The four bound values are taken from PathWrapper after its write, and only when
        // pathpoints exist. Otherwise the track keeps whatever values it already had.
        if (mTrack.isSetPath() && mTrack.getPath().isSetPathpoints()) {
            mTrack.setSwlate6(pathWrapper.getSwlate6());
            mTrack.setSwlone6(pathWrapper.getSwlone6());
            mTrack.setNelate6(pathWrapper.getNelate6());
            mTrack.setNelone6(pathWrapper.getNelone6());
        }

        TagWrapper tagwrapper = new TagWrapper(mTrack.getTags());
        tagwrapper.write(db, mTrack.getId(), mTrack.getVersion(), mTrack.getChangeset_id(), writeParams);

        SelectorMapWrapper selectormapwrapper = new SelectorMapWrapper(mTrack.getSelector_ids());
        selectormapwrapper.write(db, mTrack.getId(), mTrack.getVersion());

        // Only USER writes record a changeset. It uses the track's changeset_id, which is -1 after
        // a version bump or for a new track, counts one change, and zeroes the times and bounds.
        if (writeParams.writeType() ==  WriteType.USER) {
            Changeset changeset = new Changeset().setId(mTrack.getChangeset_id())
                    .setUser_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID))
                    .setCreatetime(0).setClosetime(0).setCommittime(0)
                    .setMinlate6(0).setMaxlate6(0).setMinlone6(0).setMaxlone6(0)
                    .setNumchanges(1);
            ChangesetWrapper changesetwrapper = new ChangesetWrapper(changeset);
            changesetwrapper.write(db, writeParams);
        }
        
        // The statement is compiled on every call. Unset bound values and an unset deleted flag
        // are stored as 0, and a null name or description is stored as SQL NULL.
        SQLiteStatement statement_upsert = db.compileStatement(UPSERT);
        statement_upsert.bindLong(1, mTrack.getId());
        statement_upsert.bindLong(2, mTrack.getVersion());
        statement_upsert.bindLong(3, mTrack.getChangeset_id());
        statement_upsert.bindLong(4, mTrack.getOwner_id());
        if (mTrack.getName() != null) statement_upsert.bindString(5, mTrack.getName()); else statement_upsert.bindNull(5);
        if (mTrack.getDescription() != null) statement_upsert.bindString(6, mTrack.getDescription()); else statement_upsert.bindNull(6);
        statement_upsert.bindLong(7, mTrack.isSetSwlate6() ? mTrack.getSwlate6() : 0);
        statement_upsert.bindLong(8, mTrack.isSetSwlone6() ? mTrack.getSwlone6() : 0);
        statement_upsert.bindLong(9, mTrack.isSetNelate6() ? mTrack.getNelate6() : 0);
        statement_upsert.bindLong(10, mTrack.isSetNelone6() ? mTrack.getNelone6() : 0);
        statement_upsert.bindLong(11, mTrack.isSetDeleted() ? mTrack.getDeleted() : 0);
        // Stored as 1 for new tracks and for non-sync writes of existing ones. Stored as 0 when
        // the sync adapter writes an existing track.
        statement_upsert.bindLong(12, dirty ? 1 : 0);
        statement_upsert.executeInsert();
        return mTrack;
    }

    /**
     * Batch variant of the SQLiteDatabase write. It runs the same steps but only appends
     * operations, in this order: resources, path, tags, selector map, changeset, then the track
     * row. Nothing is stored until the caller applies oplist.
     */
    @Nullable
    public Track write(@NonNull ArrayList<ContentProviderOperation> oplist, WriteParams writeParams)
            throws IllegalArgumentException, SQLException {
        if (mTrack == null) {
            return null;
        }

        if (writeParams.writeType() != WriteType.SYNC_ADAPTER) { // sync adapter writes skip the unchanged check
            if (mTrack.isSetPath() && mTrack.getPath().isSetPathpoints()) {
                Track existingTrack = new TrackWrapper().read(mTrack.getId(), Optional.absent(), true, true, true, ReadType.USER);
                if (compareTracks(mTrack, existingTrack)) {
                    return mTrack;
                }
            } else { // without pathpoints
                Track existingTrack = new TrackWrapper().read(mTrack.getId(), Optional.absent(), true, true, false, ReadType.USER);
                if (compareTracks(mTrack, existingTrack)) {
                    return mTrack;
                }
            }
        }

        ContentValues cv = new ContentValues();
        // as a precondition for updating, we need to check whether dirty
        // if it isn't, then we are creating a new one by bumping the version
        // but don't do this for sync_adapter writes
        boolean dirty = false;
        // highest stored version of this track, handed on to the resource list wrapper
        long maxversion = 0;
        if (mTrack.isSetId() && mTrack.getId() != 0) { // this is an existing track -- upsert
            // Unlike the database variant, this lookup also runs for sync adapter writes, so the
            // real maxversion reaches the resource list wrapper in that case.
            try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Tracks.CONTENT_URI,
                    new String[]{"dirty", "MAX(version) maxversion"},
                    "id=?",
                    new String[]{String.valueOf(mTrack.getId())}, null)) {
                if (c != null) {
                    if (c.moveToNext()) {
                        dirty = (c.getLong(c.getColumnIndexOrThrow("dirty")) != 0);
                        maxversion = c.getLong(c.getColumnIndexOrThrow("maxversion"));
                    }
                }
            }

            if (writeParams.writeType() != WriteType.SYNC_ADAPTER) {
                if (!dirty) {
                    mTrack.setVersion(mTrack.getVersion() + 1);
                    mTrack.setChangeset_id(-1L);
                }
                // For sync adapter writes of an existing track, "dirty" is left out of the values
                // entirely instead of being set to 0.
                cv.put("dirty", 1);
            }
        } else { // this is a new track -- an insert, not an upsert
            long newProxyID = ProxyIDWrapper.getInstance().getNewProxyID();
            mTrack.setId(newProxyID);
            mTrack.setVersion(1);
            mTrack.setChangeset_id(-1L);
            mTrack.setDeleted(0);
            mTrack.setOwner_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID));
            // A new track's path is given the same -1 changeset and the same owner as the track
            // before PathWrapper writes it.
            if (mTrack.isSetPath()) {
                mTrack.getPath().setChangeset_id(-1L);
                mTrack.getPath().setOwner_id(mTrack.getOwner_id());
            }
            mTrack.addToSelector_ids(SP.getDef().getLong("SELECTED_TRAIL", Constants.DEFAULT_SELECTOR_ID));
            cv.put("dirty", 1);
        }
        
        ResourceListWrapper resourcelistwrapper = new ResourceListWrapper(mTrack.getResources());
        resourcelistwrapper.write(oplist, mTrack.getId(), mTrack.getVersion(), maxversion,
                mTrack.getChangeset_id(), writeParams);

        PathWrapper pathWrapper = new PathWrapper(mTrack.getPath());
        pathWrapper.write(oplist, mTrack.getId(), mTrack.getVersion(), writeParams);
        
        if (mTrack.isSetPath() && mTrack.getPath().isSetPathpoints()) {
            mTrack.setSwlate6(pathWrapper.getSwlate6());
            mTrack.setSwlone6(pathWrapper.getSwlone6());
            mTrack.setNelate6(pathWrapper.getNelate6());
            mTrack.setNelone6(pathWrapper.getNelone6());
        }
        
        TagWrapper tagwrapper = new TagWrapper(mTrack.getTags());
        tagwrapper.write(oplist, mTrack.getId(), mTrack.getVersion(), mTrack.getChangeset_id(), writeParams);

        SelectorMapWrapper selectormapwrapper = new SelectorMapWrapper(mTrack.getSelector_ids());
        selectormapwrapper.write(oplist, mTrack.getId(), mTrack.getVersion());

        if (writeParams.writeType() ==  WriteType.USER) {
            Changeset changeset = new Changeset().setId(mTrack.getChangeset_id())
                    .setUser_id(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID))
                    .setCreatetime(0).setClosetime(0).setCommittime(0)
                    .setMinlate6(0).setMaxlate6(0).setMinlone6(0).setMaxlone6(0)
                    .setNumchanges(1);
            ChangesetWrapper changesetwrapper = new ChangesetWrapper(changeset);
            changesetwrapper.write(oplist, writeParams);
        }

        // Unset id, version, changeset_id, owner_id, name, description and deleted are put as
        // null. Unset bound values default to 0. This differs from the database variant, which
        // binds 0 for deleted.
        cv.put("id", mTrack.isSetId() ? mTrack.getId() : null);
        cv.put("version", mTrack.isSetVersion() ? mTrack.getVersion() : null);
        cv.put("changeset_id", mTrack.isSetChangeset_id() ? mTrack.getChangeset_id() : null);
        cv.put("owner_id", mTrack.isSetOwner_id() ? mTrack.getOwner_id() : null);
        cv.put("name", mTrack.isSetName() ? mTrack.getName() : null);
        cv.put("description", mTrack.isSetDescription() ? mTrack.getDescription() : null);
        cv.put("swlate6", mTrack.isSetSwlate6() ? mTrack.getSwlate6() : 0);
        cv.put("swlone6", mTrack.isSetSwlone6() ? mTrack.getSwlone6() : 0);
        cv.put("nelate6", mTrack.isSetNelate6() ? mTrack.getNelate6() : 0);
        cv.put("nelone6", mTrack.isSetNelone6() ? mTrack.getNelone6() : 0);
        cv.put("deleted", mTrack.isSetDeleted() ? mTrack.getDeleted() : null);

        // The update targets the row for this id and the final, possibly bumped, version. The URI
        // carries the query parameter upsert=true.
        ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(MasterContract.Tracks.CONTENT_URI.buildUpon().appendQueryParameter("upsert", "true").build())
                .withValues(cv)
                .withSelection("id=? AND version=?",
                        new String[]{String.valueOf(mTrack.getId()), String.valueOf(mTrack.getVersion())});
        oplist.add(cpo.build());
        
        return mTrack;
    }

    /**
     * Loads the newest version when version is absent, otherwise that exact version, and returns
     * null when no row matches. The two resource flags go to ResourceListWrapper and withAllCrumbs
     * goes to PathWrapper.
     */
    @Nullable
    public Track read(long id, Optional<Long> version, boolean withPreviewResourcesData, boolean withFullResourcesData, boolean withAllCrumbs, ReadType readType)
            throws SQLException {
        // Clearing mTrack first means a read that finds nothing leaves this wrapper holding null,
        // not an earlier track.
        mTrack = null;
        String selection;
        String sort = null;
        if (!version.isPresent()) {
            // Without a version, every row of the id matches, and the DESC sort puts the newest
            // first. Example: stored versions 2, 3 and 5 read version 5.
            selection = "id='" + id + "'";
            // newest version first
            sort = "version DESC";
        } else {
            selection = "id='" + id + "' AND version='" + String.valueOf(version.get()) + "'";
        }
        try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Tracks.CONTENT_URI,
                null,
                selection,
                null,
                sort)) {
            if ((c != null) && (c.getCount() <= 0)) {
                return mTrack;
            }
            // Only the first row is used. Children are loaded with that row's id and version, so
            // they belong to the same version.
            if (c.moveToNext()) {
                mTrack = getTrackFromCursor(c);
                mTrack.setResources(new ResourceListWrapper().read(mTrack.getId(), mTrack.getVersion(), withPreviewResourcesData, withFullResourcesData, readType));
                mTrack.setPath(new PathWrapper().read(mTrack.getId(), mTrack.getVersion(), withAllCrumbs, readType));
                mTrack.setTags(new TagWrapper().read(mTrack.getId(), mTrack.getVersion()));
                mTrack.setSelector_ids(new SelectorMapWrapper().read(mTrack.getId(), mTrack.getVersion()));
            }
        }
        return mTrack;
    }

    /**
     * Fills only the scalar columns. Resources, path, tags and selector ids are attached by read.
     * The four bound columns are read as int.
     */
    @NonNull
    private Track getTrackFromCursor(@NonNull Cursor c)
            throws IllegalArgumentException, SQLException {
        return new Track()
                .setId(c.getLong(c.getColumnIndexOrThrow("id")))
                .setVersion(c.getLong(c.getColumnIndexOrThrow("version")))
                .setChangeset_id(c.getLong(c.getColumnIndexOrThrow("changeset_id")))
                .setOwner_id(c.getLong(c.getColumnIndexOrThrow("owner_id")))
                .setName(c.getString(c.getColumnIndexOrThrow("name")))
                .setDescription(c.getString(c.getColumnIndexOrThrow("description")))
                .setSwlate6(c.getInt(c.getColumnIndexOrThrow("swlate6")))
                .setSwlone6(c.getInt(c.getColumnIndexOrThrow("swlone6")))
                .setNelate6(c.getInt(c.getColumnIndexOrThrow("nelate6")))
                .setNelone6(c.getInt(c.getColumnIndexOrThrow("nelone6")))
                .setDeleted(c.getLong(c.getColumnIndexOrThrow("deleted")));
    }

    /**
     * Deletes the rows for mTrack's id and version, and does nothing when no track is held.
     */
    public void deleteTrack(@NonNull SQLiteDatabase db)
            throws IllegalArgumentException, SQLException {
        delete(db);
    }

    /**
     * Appends the same deletes to oplist instead of running them.
     */
    public void deleteTrack(@NonNull ArrayList<ContentProviderOperation> oplist)
            throws IllegalArgumentException, SQLException {
        delete(oplist);
    }

    /**
     * Replaces a locally stored proxy track with the track in a server response. It remaps
     * resources, deletes the proxy's rows, then writes the response's track as a sync adapter
     * write. That write skips the compare, keeps the server's id and version and, for a nonzero
     * id, stores dirty 0.
     */
    public void updateProxy(@NonNull SQLiteDatabase db, @Nullable Track proxyTrack, @Nullable Response trackResponse) throws SQLException {
        if ((proxyTrack != null) && (trackResponse != null)) {
            // Runs only when both the proxy track and the response are present, passing the
            // response's proxy id map along with both resource lists.
            ResourceListWrapper.updateResponseResourcesWithProxy(proxyTrack.getResources(), trackResponse.getTrack().getResources(), trackResponse.getProxyidmap());
        }
        if (trackResponse == null) {
            return;
        }
        // With a null proxyTrack, mTrack becomes null and the delete below does nothing, but the
        // response's track is still written.
        mTrack = proxyTrack;
        delete(db);
        mTrack = trackResponse.getTrack();
        Log.e("e", "Track: updateProxy, writing "+mTrack);
        WriteParams writeParams = WriteParams.builder()
                .writeType(WriteType.SYNC_ADAPTER)
                .forceWriteResources(true)
                .isResultOfUpload(false)
                .build();
        // Afterwards mTrack holds the response's track with any changes the write made.
        write(db, writeParams);
    }

    /**
     * Deletes resource proxies, tags and selector map rows for this id and version, then the track
     * row itself.
     */
    private void delete(@NonNull SQLiteDatabase db)
            throws SQLException {
        if (mTrack != null) {
            // child rows are deleted before the track row
            (new ResourceWrapper()).deleteProxies(db, mTrack.getId(), mTrack.getVersion());
            (new TagWrapper()).delete(db, mTrack.getId(), mTrack.getVersion());
            (new SelectorMapWrapper()).delete(db, mTrack.getId(), mTrack.getVersion());
            SQLiteStatement statement_delete = db.compileStatement(DELETE);
            statement_delete.bindLong(1, mTrack.getId());
            statement_delete.bindLong(2, mTrack.getVersion());
            statement_delete.executeUpdateDelete();
        }
    }

    /**
     * Appends the deletes in the same child-first order, using ResourceListWrapper.deleteMap for
     * resources.
     */
    private void delete(@NonNull ArrayList<ContentProviderOperation> oplist)
            throws SQLException {
        if (mTrack != null) {
            // child rows are deleted before the track row
            (new ResourceListWrapper()).deleteMap(oplist, mTrack.getId(), mTrack.getVersion());
            (new TagWrapper()).delete(oplist, mTrack.getId(), mTrack.getVersion());
            (new SelectorMapWrapper()).delete(oplist, mTrack.getId(), mTrack.getVersion());
            ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(MasterContract.Tracks.CONTENT_URI)
                    .withSelection("id=? AND version=?",
                            new String[]{String.valueOf(mTrack.getId()), String.valueOf(mTrack.getVersion())});
            oplist.add(cpo.build());
        }
    }

    /**
     * Returns true when two tracks match in every compared field. Version, changeset_id and
     * selector ids are not compared. If either track is null it returns false.
     */
    private static boolean compareTracks(@Nullable Track oldt, @Nullable Track newt) {
        if ((oldt == null) || (newt == null)) return false;
        if (oldt.getId() != newt.getId()) return false;
        if (oldt.getOwner_id() != newt.getOwner_id()) return false;
        boolean old_present_name = oldt.isSetName();
        boolean new_present_name = newt.isSetName();
        // A name counts as equal only when both tracks leave it unset, or both set it to equal
        // strings. One set and one unset returns false. Description follows the same rule.
        if (old_present_name || new_present_name) {
            if (!old_present_name ||  !new_present_name) return false;
            if (!oldt.getName().equals(newt.getName())) return false;
        }
        boolean old_present_description = oldt.isSetDescription();
        boolean new_present_description = newt.isSetDescription();
        if (old_present_description || new_present_description) {
            if (!old_present_description ||  !new_present_description) return false;
            if (!oldt.getDescription().equals(newt.getDescription())) return false;
        }
        if (oldt.getNelate6() != newt.getNelate6()) return false;
        if (oldt.getNelone6() != newt.getNelone6()) return false;
        if (oldt.getSwlate6() != newt.getSwlate6()) return false;
        if (oldt.getSwlone6() != newt.getSwlone6()) return false;
        // Tag order does not matter: tags [x, y] and [y, x] compare equal.
        if (!Utils.compareListsRegardlessOfOrder(oldt.getTags(), newt.getTags())) return false;
        if (oldt.getDeleted() != newt.getDeleted()) return false;

        boolean old_present_resources = oldt.getResourcesSize() > 0;
        boolean new_present_resources = newt.getResourcesSize() > 0;
        // An empty resource list counts the same as none. The size check rejects lists of
        // different length before the order-free comparison.
        if (old_present_resources || new_present_resources) {
            if (!old_present_resources ||  !new_present_resources) return false;
            if (oldt.getResourcesSize() != newt.getResourcesSize()) return false;
            if (!Utils.compareListsRegardlessOfOrder(oldt.getResources(), newt.getResources())) return false;
        }

        // A path with zero pathpoints counts the same as no path at all.
        boolean old_present_pathpoints = oldt.isSetPath() && oldt.getPath().getPathpointsSize() > 0;
        boolean new_present_pathpoints = newt.isSetPath() && newt.getPath().getPathpointsSize() > 0;

        if (old_present_pathpoints || new_present_pathpoints) {
            if (!old_present_pathpoints || !new_present_pathpoints) {
                return false;
            } else {
                if (oldt.getPath().getPathpointsSize() != newt.getPath().getPathpointsSize()) {
                    return false;
                } else {
                    // Pathpoints must match position by position. Example: stored [A, B] and
                    // incoming [B, A] are unequal, even though tags in swapped order would compare
                    // equal.
                    for (int i = 0; i < oldt.getPath().getPathpointsSize(); i++) {
                        if (!oldt.getPath().getPathpoints().get(i).equals(newt.getPath().getPathpoints().get(i))) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }
    
    /**
     * Deletes this exact id and version only when its stored row has a dirty value above 0. A
     * missing row counts as clean and nothing is deleted.
     */
    public void deleteIfDirty(@NonNull SQLiteDatabase db)
            throws SQLException {
        if (mTrack != null) {
            boolean dirty = false;
            try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Tracks.CONTENT_URI,
                    new String[]{"dirty"},
                    "id=? AND version=?",
                    new String[]{String.valueOf(mTrack.getId()), String.valueOf(mTrack.getVersion())}, null)) {
                if (c != null) {
                    if (c.moveToNext()) {
                        dirty = (c.getLong(c.getColumnIndexOrThrow("dirty")) > 0);
                    }
                }
            }
            if (dirty) {
                // child rows are deleted before the track row
                (new ResourceWrapper()).deleteIfDirty(db, mTrack.getId(), mTrack.getVersion());
                (new TagWrapper()).delete(db, mTrack.getId(), mTrack.getVersion());
                (new SelectorMapWrapper()).delete(db, mTrack.getId(), mTrack.getVersion());
                SQLiteStatement statement_delete = db.compileStatement(DELETE);
                statement_delete.bindLong(1, mTrack.getId());
                statement_delete.bindLong(2, mTrack.getVersion());
                statement_delete.executeUpdateDelete();
            }
        }
    }

    /**
     * The dirty check runs immediately, while the deletes are only appended to oplist. They take
     * effect when the list is applied, not at the time of the check.
     */
    public void deleteIfDirty(@NonNull ArrayList<ContentProviderOperation> oplist)
            throws SQLException {
        if (mTrack != null) {
            boolean dirty = false;
            try (Cursor c = MyApplication.getInstance().getContentResolver().query(MasterContract.Tracks.CONTENT_URI,
                    new String[]{"dirty"},
                    "id=? AND version=?",
                    new String[]{String.valueOf(mTrack.getId()), String.valueOf(mTrack.getVersion())}, null)) {
                if (c != null) {
                    if (c.moveToNext()) {
                        dirty = (c.getLong(c.getColumnIndexOrThrow("dirty")) > 0);
                    }
                }
            }
            if (dirty) {
                // child rows are deleted before the track row
                (new ResourceWrapper()).deleteIfDirty(oplist, mTrack.getId(), mTrack.getVersion());
                (new TagWrapper()).delete(oplist, mTrack.getId(), mTrack.getVersion());
                (new SelectorMapWrapper()).delete(oplist, mTrack.getId(), mTrack.getVersion());
                ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(MasterContract.Tracks.CONTENT_URI)
                        .withSelection("id=? AND version=?",
                                new String[]{String.valueOf(mTrack.getId()), String.valueOf(mTrack.getVersion())});
                oplist.add(cpo.build());
            }
        }
    }

}
