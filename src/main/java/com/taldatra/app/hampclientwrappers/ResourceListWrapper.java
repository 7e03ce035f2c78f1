/*
 * Keeps the set of resources attached to one target version in step with the resource_map table,
 * either directly on an SQLiteDatabase or as ContentProviderOperations queued into a caller's
 * list. Each write first reads what is already mapped for the target, drops map rows for resources
 * that are gone or flagged deleted, then for each incoming resource either hands it to
 * ResourceWrapper to store in full or only refreshes its map row. Reading runs a grouped raw query
 * through the content resolver and loads each resource via ResourceWrapper. A static helper copies
 * preview and full data from proxy resources onto response resources, recursing into nested
 * resource lists.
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
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.hamp.type.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResourceListWrapper {
    /**
     * Resources to write, or the result of the last read; read replaces this set, so calling read
     * on an instance discards whatever it held.
     */
    private Set<Resource> mResources = new HashSet<Resource>();

    /**
     * dirty is always bound to 0 by write, marking a map row refreshed for a resource that did not
     * need a full write.
     */
    private final static String UPSERT_MAP = "INSERT OR REPLACE INTO resource_map" +
            " (resource_id, resource_version, " +
            "target_id, target_version, " +
            "dirty) VALUES (?, ?, ?, ?, ?)";
    private final static String DELETE_MAP = "DELETE FROM resource_map WHERE " +
            "resource_id=? AND " +
            "resource_version=? AND " +
            "target_id=? AND " +
            "target_version=?";
    private final static String DELETE_MAP2 = "DELETE FROM resource_map WHERE " +
            "target_id=? AND " +
            "target_version=?";

    /**
     * Empty instance, used by write to call read without replacing the set of the instance being
     * written.
     */
    ResourceListWrapper() {
        super();
    }

    ResourceListWrapper(Set<Resource> resources) {
        this.mResources = resources;
    }

    /**
     * A null set does nothing, while an empty set removes every existing map row for the target
     * version. Existing resources are read at maxversion, while the deletes and upserts below are
     * keyed by target_version.
     */
    public void write(@NonNull SQLiteDatabase db, long target_id, long target_version, long maxversion, long changeset_id, WriteParams writeParams) throws SQLException {
        if(mResources == null) return;

        // Read goes through the content resolver rather than db; both data flags are true so full
        // resource bodies are available to compareResources and canBackfill.
        Set<Resource> existingList = new ResourceListWrapper().read(target_id, maxversion, true, true, ReadType.USER);

        // Check for orphaned resources (and deletes)
        if(existingList != null && existingList.size() > 0) {
            for (Resource ex : existingList) {
                // An existing resource keeps its map row only if the incoming set has the same id
                // with getDeleted() == 0. Example: existing id 7 and incoming id 7 with deleted 1
                // remove the row (7, existing version, target_id, target_version).
                boolean delete = true;
                SQLiteStatement statement_delete_map = null;

                for (Resource res : mResources) {
                    if (res.getId() == ex.getId() && res.getDeleted() == 0) {
                        delete = false;
                        break;
                    }
                }

                if (delete) {
                    statement_delete_map = db.compileStatement(DELETE_MAP);
                    statement_delete_map.bindLong(1, ex.getId());
                    statement_delete_map.bindLong(2, ex.getVersion());
                    statement_delete_map.bindLong(3, target_id);
                    statement_delete_map.bindLong(4, target_version);
                    statement_delete_map.executeUpdateDelete();
                }
            }
        }

        for (Resource res : mResources) {
            // write turns false when any existing resource compares equal, and backfill turns true
            // when any existing resource can backfill it, which forces a full write even after an
            // equal match. With no existing resources every incoming one is written in full.
            boolean write = true;
            boolean backfill = false;

            if(existingList != null && existingList.size() > 0) {
                for (Resource ex : existingList) {
                    if (ResourceWrapper.compareResources(ex, res)) write = false;
                    if(ResourceWrapper.canBackfill(ex, res)) backfill = true;
                }
            }

            if (write || backfill) {
                // Add resource to resource table
                new ResourceWrapper(res).write(db, target_id, target_version, changeset_id, writeParams);
            } else {

                // The resource is unchanged, so only its map row is inserted or replaced; a
                // statement is compiled for each such resource.
                SQLiteStatement statement_upsert_map = db.compileStatement(UPSERT_MAP);
                statement_upsert_map.bindLong(1, res.getId());
                statement_upsert_map.bindLong(2, res.getVersion());
                statement_upsert_map.bindLong(3, target_id);
                statement_upsert_map.bindLong(4, target_version);
                statement_upsert_map.bindLong(5, 0);
                statement_upsert_map.executeInsert();
            }
        }
    }

    /**
     * Same steps as the db overload, but nothing is executed: operations are appended to oplist
     * and take effect only when the caller applies it, so the existing set is read before any of
     * them run.
     */
    public void write(@NonNull ArrayList<ContentProviderOperation> oplist, long target_id, long target_version, long maxversion, long changeset_id, WriteParams writeParams) throws IllegalArgumentException, SQLException {
        if(mResources == null) return;

        Set<Resource> existingList = new ResourceListWrapper().read(target_id, maxversion, true, true, ReadType.USER);

        // Check for orphaned resources (and deletes)
        if(existingList != null && existingList.size() > 0) {
            for (Resource ex : existingList) {
                boolean delete = true;
                ContentProviderOperation.Builder cpo = null;

                for (Resource res : mResources) {
                    if (res.getId() == ex.getId() && res.getDeleted() == 0) {
                        delete = false;
                        break;
                    }
                }

                if (delete) {
                    // The selection lists target columns first, unlike DELETE_MAP, but matches the
                    // same four values.
                    Uri uri = MasterContract.ResourceMap.CONTENT_URI;
                    cpo = ContentProviderOperation.newDelete(uri)
                            .withSelection("target_id=? AND " +
                                            "target_version=? AND " +
                                            "resource_id=? AND " +
                                            "resource_version=? ",
                                    new String[]{String.valueOf(target_id),
                                            String.valueOf(target_version),
                                            String.valueOf(ex.getId()),
                                            String.valueOf(ex.getVersion())});
                    oplist.add(cpo.build());
                }
            }
        }

        for (Resource res : mResources) {
            boolean write = true;
            boolean backfill = false;

            if(existingList != null && existingList.size() > 0) {
                for (Resource ex : existingList) {
                    if (ResourceWrapper.compareResources(ex, res)) write = false;
                    if(ResourceWrapper.canBackfill(ex, res)) backfill = true;
                }
            }

            if (write || backfill) {
                // Add resource to resource table
                new ResourceWrapper(res).write(oplist, target_id, target_version, changeset_id, writeParams);
            } else {
                ContentProviderOperation.Builder cpo2 = null;
                ContentValues cv2 = new ContentValues();
                cv2.put("target_id", target_id);
                cv2.put("target_version", target_version);
                cv2.put("resource_id", res.getId());
                cv2.put("resource_version", res.getVersion());
                // The upsert query parameter is passed to the provider, with the full key given
                // both as values and as selection; unlike UPSERT_MAP, no dirty value is set.
                Uri uriUpsert2 = MasterContract.ResourceMap.CONTENT_URI.buildUpon().appendQueryParameter("upsert", "true").build();
                cpo2 = ContentProviderOperation.newUpdate(uriUpsert2)
                        .withValues(cv2)
                        .withSelection("target_id=? AND " +
                                        "target_version=? AND " +
                                        "resource_id=? AND " +
                                        "resource_version=?",
                                new String[]{String.valueOf(target_id),
                                        String.valueOf(target_version),
                                        String.valueOf(res.getId()),
                                        String.valueOf(res.getVersion())});
                oplist.add(cpo2.build());
            }
        }
    }


    /**
     * Returns the latest mapped version of each resource for one target version and also stores it
     * in mResources. The result is never null despite the annotation: an empty set comes back when
     * nothing matches or the cursor is null.
     */
    @Nullable
    public Set<Resource> read(long target_id, long target_version, boolean withPreviewResourcesData, boolean withFullResourcesData, ReadType readType) throws SQLException {
        mResources = new HashSet<Resource>();
        long res_id;
        long res_version;

        Resource res;

        Cursor c = null;
        String sql = null;

        // GROUP BY with MAX keeps one row per resource: map rows (5,1), (5,3), (9,2) give (5,3)
        // and (9,2). The alias repeats the column name so getColumnIndexOrThrow can find
        // resource_version.
        sql = "SELECT resource_id, " +
                "MAX(resource_version) " +
                "resource_version" +
                " FROM resource_map WHERE " +
                "target_id=" + target_id +
                " AND target_version=" + target_version +
                " GROUP BY resource_id";

        // The whole query text travels as the rawquery URI parameter, with the two long ids
        // written into it as numbers.
        Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();
        c = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null);
        try {
            while(c != null && c.moveToNext()) {
                res_id = c.getLong(c.getColumnIndexOrThrow("resource_id"));
                res_version = c.getLong(c.getColumnIndexOrThrow("resource_version"));

                Log.e("e", "Loading resource " + res_id + " " + res_version + " preview=" + withPreviewResourcesData + " full=" + withFullResourcesData);
                res = new ResourceWrapper().read(res_id, Optional.of(res_version), withPreviewResourcesData, withFullResourcesData, readType);
                Log.e("e", "Loaded resource " + res_id + " " + res_version);
                // Resources that ResourceWrapper returns null for are skipped instead of failing
                // the whole load.
                if (res != null) mResources.add(res);
            }
        } finally {
            // Closing in finally releases the cursor even when a column lookup or resource read
            // throws.
            if(c != null) {
                c.close();
            }
        }
        return mResources;
    }


    /**
     * For each response resource, copies preview and full data from every proxy resource that
     * canBackfill accepts, so when several qualify the last one iterated wins. A proxy with the
     * same id and version also has its child resources matched against the response's children.
     * Null or empty lists on either side end that branch; proxyidmap is only passed down.
     */
    static void updateResponseResourcesWithProxy(@Nullable Collection<Resource> proxyreslist, @Nullable Collection<Resource> responsereslist, Map<Long, Long> proxyidmap) {
        if(proxyreslist == null || proxyreslist.size() <= 0 || responsereslist == null || responsereslist.size() <= 0) return;
        for(Resource r : responsereslist) {
            for(Resource old : proxyreslist) {
                if(ResourceWrapper.canBackfill(r, old)) {
                    r.setPreview(old.getPreview());
                    r.setFull(old.getFull());
                }
                if(r.getId() == old.getId() && r.getVersion() == old.getVersion()) {
                    updateResponseResourcesWithProxy(old.getResources(), r.getResources(), proxyidmap);
                }
            }
        }
    }

    /**
     * Queues removal of every map row for the target version, whichever resources they point to.
     */
    void deleteMap(ArrayList<ContentProviderOperation> oplist, long target_id, long target_version) {
        ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(MasterContract.ResourceMap.CONTENT_URI)
                .withSelection("target_id=? AND " +
                                "target_version=?",
                        new String[]{String.valueOf(target_id),
                                String.valueOf(target_version)});
        oplist.add(cpo.build());
    }
}
