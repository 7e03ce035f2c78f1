/*
 * Stores a User in the local users table, along with its resources, tags, location history and
 * votes, and reads it back. There are two write paths: one runs statements directly on an
 * SQLiteDatabase, the other appends ContentProviderOperations to a caller's batch. Both look up
 * the stored dirty flag and highest version to choose the version and dirty state, write the child
 * records, and then write the user row. read fetches one version through the content resolver and
 * then fills in the child lists. The mUser field is shared: read, updateProxy and the constructor
 * all set it, and write and delete act on it.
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
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.BadgeType;
import com.taldatra.hamp.type.Changeset;
import com.taldatra.hamp.type.PrivilegeType;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Response;
import com.taldatra.hamp.type.Tag;
import com.taldatra.hamp.type.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserWrapper {

    /**
     * The ten placeholders are bound by position in write(SQLiteDatabase), so the column order
     * here must match the bind indexes there.
     */
    private static final String UPSERT =
            "INSERT OR REPLACE INTO users (id, version, changeset_id, privilege_map, displayname, gender, deleted, dirty, badges, reputation) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Removes a single version of a user; any other versions of the same id stay in the table.
     */
    private static final String DELETE =
            "DELETE FROM users " +
                    "WHERE id=? AND version=?";

    /**
     * The inner query groups the resource_map rows of the old target (placeholder 3) by resource
     * and keeps each resource's highest resource_version. The outer insert then links each of
     * those resources to the new target id and version (placeholders 1 and 2) with dirty 0. For
     * example, if resource 7 was linked at resource versions 2 and 3, it gets one new row pointing
     * at resource version 3.
     */
    private static final String PROPAGATE_PHOTOS =
            "INSERT INTO resource_map (resource_id, resource_version, target_id, target_version, dirty) " +
                    "SELECT rmax.resource_id, rmax.resource_version, ?, ?, 0 FROM " +
                    "(SELECT resource_id, MAX(resource_version) resource_version, MAX(target_version) FROM resource_map WHERE target_id=? GROUP BY target_id, resource_id) rmax";

    /**
     * This is the user that write and delete act on. read overwrites it, so reading through an
     * instance discards whatever user it held before.
     */
    private User mUser;

    public UserWrapper(User user) {
        mUser = user;
    }

    /**
     * With no user set, write and delete do nothing; this form serves read calls and the
     * static-style helpers.
     */
    public UserWrapper() {
    }

    /**
     * If the user has an id, the stored dirty flag and highest version decide how it is written. A
     * sync-adapter write is stored clean. A FORCE_EXACT write is stored dirty with its version
     * unchanged. Any other write is skipped if it equals the stored user, and otherwise is stored
     * dirty, with the version bumped when nothing was dirty yet. A user without an id gets a proxy
     * id and version 1. Children are keyed by the final id and version, so they are written only
     * after those are settled.
     */
    public void write(@NonNull SQLiteDatabase db, WriteParams writeParams) throws SQLException {
        if (mUser != null) {

            long dirty = 0;
            long maxversion = 0;
            // An unset id or an id of 0 both count as a brand-new user.
            if (mUser.isSetId() && mUser.getId() != 0) {
                // The MAX aggregate makes the query return one row. When nothing is stored, or the
                // cursor is null, dirty and maxversion stay 0.
                try (Cursor c = MyApplication.getInstance().getContentResolver().query(
                        MasterContract.Users.CONTENT_URI,
                        new String[] {"dirty", "MAX(version) maxversion"},
                        "id=?",
                        new String[] {String.valueOf(mUser.getId())},
                        null
                )) {
                    if (c != null) {
                        if (c.moveToNext()) {
                            dirty = c.getLong(c.getColumnIndexOrThrow("dirty"));
                            maxversion = c.getLong(c.getColumnIndexOrThrow("maxversion"));
                        }
                    }
                }

                if (writeParams.writeType() == WriteType.SYNC_ADAPTER) {
                    // This case covers a non-upload sync delivering the same version that is
                    // stored locally with pending edits. Example: version 5 is stored dirty and
                    // version 5 arrives. The local copy is rewritten as version 6 and stays dirty,
                    // and then the incoming 5 is stored clean, so the local edit sits above the
                    // server version.
                    if (!writeParams.isResultOfUpload() && dirty > 0 && maxversion == mUser.getVersion()) { // bump version of user if dirty

                        // With no version given, read returns the highest stored version, which is
                        // the one compared against maxversion above.
                        User dirtyuser = new UserWrapper().read(mUser.getId(), Optional.absent(), true, true, ReadType.USER, true, true);
                        dirtyuser.setVersion(dirtyuser.getVersion() + 1);

                        // remove all achievements from tag list
                        Iterator<Tag> it = dirtyuser.getTagsIterator();
                        while (it.hasNext()) {
                            // Tags keyed "achievement:..." are taken from the incoming user, while
                            // every other tag keeps its local value.
                            if (it.next().getK().startsWith("achievement:")) it.remove();
                        }

                        // add all achievements from incoming user instead
                        for (Tag t : mUser.getTags()) {
                            if (t.getK().startsWith("achievement:")) dirtyuser.addToTags(t);
                        }

                        dirtyuser.setUser_location_history_set(mUser.getUser_location_history_set()); // copy location history

                        // FORCE_EXACT makes the nested write keep version 6 and mark it dirty
                        // without entering this sync branch again.
                        WriteParams wp = WriteParams.builder()
                                .writeType(WriteType.FORCE_EXACT)
                                .forceWriteResources(false)
                                .isResultOfUpload(false)
                                .build();

                        UserWrapper dirtyWrapper = new UserWrapper(dirtyuser);
                        dirtyWrapper.write(db, wp);
                    }

                    // The incoming row is stored clean whether or not the bump above ran.
                    dirty = 0; // clear dirty flag from incoming data
                }
                else if (writeParams.writeType() == WriteType.FORCE_EXACT) {
                    // The version and changeset are kept exactly as given.
                    dirty = 1; // user specifically requested this with dirty flag
                }
                else if (writeParams.writeType() != WriteType.SYNC_ADAPTER) {
                    User existingUser = new UserWrapper().read(mUser.getId(), Optional.absent(), true, true, ReadType.USER, true, true);
                    // compareUsers returns false when nothing is stored, so a missing existing
                    // user always leads to a write.
                    if (compareUsers(mUser, existingUser)) return; // no need to write this if it is an exact clone of what's already there

                    // Example: version 3 is stored clean and an edit of version 3 arrives. It is
                    // written as version 4 with changeset -1 and dirty 1. A later edit of 4 finds
                    // dirty set and overwrites version 4 in place.
                    if (dirty == 0) { // no existing dirty
                        // change version and changeset_id to become a new edited conflict resolved version
                        mUser.setVersion(mUser.getVersion() + 1);
                        mUser.setChangeset_id(-1);
                    }

                    // an existing dirty is just overwritten with the latest changes
                    dirty = 1;
                }
            }
            else { // this is completely new, set version to 1, id to proxy ID, and push
                // The proxy id stands in until an upload response is applied through updateProxy.
                long newProxy = ProxyIDWrapper.getInstance().getNewProxyID();
                mUser.setId(newProxy);
                mUser.setVersion(1);
                mUser.setChangeset_id(-1);
                dirty = 1;
            }

            // haveFull becomes true when at least one resource carries a full body or is marked
            // deleted.
            boolean haveFull = false;
            if (mUser.isSetResources()) {
                for (Resource res : mUser.getResources()) {
                    if ((res.isSetFull() && res.getFull().isSetBody()) || res.getDeleted() > 0) {
                        haveFull = true;
                        break;
                    }
                }
            }

            // Without haveFull, the resource list is not written at all. Instead, the links of
            // earlier versions are carried over to the new version.
            if (haveFull) { // safe to write resources because full data or a deletion was provided
                ResourceListWrapper resourceListWrapper = new ResourceListWrapper(mUser.getResources());
                resourceListWrapper.write(db, mUser.getId(), mUser.getVersion(), maxversion, mUser.getChangeset_id(), writeParams);
            }
            else { // no full data, propagate previous photos for resources
                SQLiteStatement upsert = db.compileStatement(PROPAGATE_PHOTOS);
                upsert.bindLong(1, mUser.getId());
                upsert.bindLong(2, mUser.getVersion());
                upsert.bindLong(3, mUser.getId());
                upsert.executeInsert();
            }

            // The children use the possibly bumped version and the -1 changeset, so they attach to
            // the same row the upsert below writes.
            TagWrapper tagWrapper = new TagWrapper(mUser.getTags());
            tagWrapper.write(db, mUser.getId(), mUser.getVersion(), mUser.getChangeset_id(), writeParams);

            UserLocationHistorySetWrapper userLocationHistorySetWrapper = new UserLocationHistorySetWrapper(mUser.getUser_location_history_set());
            userLocationHistorySetWrapper.write(db, mUser.getId(), mUser.getVersion(), mUser.getChangeset_id(), writeParams);

            VotesWrapper votesWrapper = new VotesWrapper(mUser.getVotes());
            votesWrapper.write(db, mUser.getChangeset_id(), mUser.getId(), writeParams);

            // Local user edits also record a one-change changeset under the user's changeset id,
            // owned by the "id" preference. All its times and bounds are 0.
            if (writeParams.writeType() == WriteType.USER) {
                Changeset changeset = new Changeset()
                        .setId(mUser.getChangeset_id())
                        .setUser_id(SP.getDef().getLong("id",Constants.DEFAULT_ME_ID))
                        .setCreatetime(0)
                        .setClosetime(0)
                        .setCommittime(0)
                        .setMinlate6(0)
                        .setMaxlate6(0)
                        .setMinlone6(0)
                        .setMaxlone6(0)
                        .setNumchanges(1);
                ChangesetWrapper changesetWrapper = new ChangesetWrapper(changeset);
                changesetWrapper.write(db, writeParams);
            }

            // The user row is written last, after all child rows.
            SQLiteStatement upsert = db.compileStatement(UPSERT);
            upsert.bindLong(1, mUser.getId());
            upsert.bindLong(2, mUser.getVersion());
            upsert.bindLong(3, mUser.getChangeset_id());
            upsert.bindString(4, privilegeMapToString(mUser.getPrivilege_map()));
            upsert.bindString(5, mUser.getDisplayname());
            // bindString rejects null, so a missing gender is bound as SQL NULL explicitly.
            if (mUser.getGender() != null) upsert.bindString(6, mUser.getGender());
            else upsert.bindNull(6);
            upsert.bindLong(7, mUser.getDeleted());
            upsert.bindLong(8, dirty);
            upsert.bindString(9, badgesToString(mUser.getBadges()));
            upsert.bindLong(10, mUser.getReputation());
            upsert.executeInsert();
        }
    }

    /**
     * The write decisions match the database form, but every change is appended to oplist in order
     * instead of executed. Resources are always passed to the resource list wrapper here, and any
     * field not set on the user is stored as null. Returns the user with its final id, version and
     * changeset, or null when no user is held.
     */
    public User write(@NonNull ArrayList<ContentProviderOperation> oplist, WriteParams writeParams) throws IllegalArgumentException, SQLException {
        if (mUser != null) {
            long dirty = 0;
            long maxversion = 0;
            ContentValues cv = new ContentValues();

            if (mUser.isSetId() && mUser.getId() != 0) {
                try (Cursor c = MyApplication.getInstance().getContentResolver().query(
                        MasterContract.Users.CONTENT_URI,
                        new String[] {"dirty", "MAX(version) maxversion"},
                        "id=?",
                        new String[] {String.valueOf(mUser.getId())},
                        null
                )) {
                    if (c != null) {
                        if (c.moveToNext()) {
                            dirty = c.getLong(c.getColumnIndexOrThrow("dirty"));
                            maxversion = c.getLong(c.getColumnIndexOrThrow("maxversion"));
                        }
                    }
                }

                if (writeParams.writeType() == WriteType.SYNC_ADAPTER) {
                    if (!writeParams.isResultOfUpload() && dirty > 0 && maxversion == mUser.getVersion()) { // bump version of user if dirty

                        User dirtyuser = new UserWrapper().read(mUser.getId(), Optional.absent(), true, true, ReadType.USER, true, true);
                        dirtyuser.setVersion(dirtyuser.getVersion() + 1);

                        // remove all achievements from tag list
                        Iterator<Tag> it = dirtyuser.getTagsIterator();
                        while (it.hasNext()) {
                            if (it.next().getK().startsWith("achievement:")) it.remove();
                        }

                        // add all achievements from incoming user instead
                        for (Tag t : mUser.getTags()) {
                            if (t.getK().startsWith("achievement:")) dirtyuser.addToTags(t);
                        }

                        dirtyuser.setUser_location_history_set(mUser.getUser_location_history_set()); // copy location history

                        WriteParams wp = WriteParams.builder()
                                .writeType(WriteType.FORCE_EXACT)
                                .forceWriteResources(false)
                                .isResultOfUpload(false)
                                .build();

                        UserWrapper dirtyWrapper = new UserWrapper(dirtyuser);
                        // The nested call appends the bumped local copy's operations ahead of the
                        // incoming user's, so the batch applies them first.
                        dirtyWrapper.write(oplist, wp);
                    }

                    // clear dirty flag from incoming data
                    cv.put("dirty", 0);
                }
                else if (writeParams.writeType() == WriteType.FORCE_EXACT) {
                    cv.put("dirty", 1);
                }
                else if (writeParams.writeType() != WriteType.SYNC_ADAPTER) {
                    User existingUser = new UserWrapper().read(mUser.getId(), Optional.absent(), true, true, ReadType.USER, true, true);
                    // Nothing is added to oplist when the user is unchanged.
                    if (compareUsers(mUser, existingUser)) return mUser; // no need to write this if it is an exact clone of what's already there

                    if (dirty == 0) { // no existing dirty
                        // change version and changeset_id to become a new edited conflict resolved version
                        mUser.setVersion(mUser.getVersion() + 1);
                        mUser.setChangeset_id(-1);
                    }

                    // This mirrors the database path: an existing dirty version is overwritten
                    // rather than bumped again.
                    cv.put("dirty", 1); // mark as dirty
                }
            }
            else { // this is completely new, set version to 1, id to proxy ID, and push
                long newProxy = ProxyIDWrapper.getInstance().getNewProxyID();
                mUser.setId(newProxy);
                mUser.setVersion(1);
                mUser.setChangeset_id(-1);
                cv.put("dirty", 1);
            }

            ResourceListWrapper resourceListWrapper = new ResourceListWrapper(mUser.getResources());
            resourceListWrapper.write(oplist, mUser.getId(), mUser.getVersion(), maxversion, mUser.getChangeset_id(), writeParams);

            TagWrapper tagWrapper = new TagWrapper(mUser.getTags());
            tagWrapper.write(oplist, mUser.getId(), mUser.getVersion(), mUser.getChangeset_id(), writeParams);

            UserLocationHistorySetWrapper userLocationHistorySetWrapper = new UserLocationHistorySetWrapper(mUser.getUser_location_history_set());
            userLocationHistorySetWrapper.write(oplist, mUser.getId(), mUser.getVersion(), mUser.getChangeset_id(), writeParams);

            VotesWrapper votesWrapper = new VotesWrapper(mUser.getVotes());
            votesWrapper.write(oplist, mUser.getChangeset_id(), mUser.getId(), writeParams);

            if (writeParams.writeType() == WriteType.USER) {
                Changeset changeset = new Changeset()
                        .setId(mUser.getChangeset_id())
                        .setUser_id(SP.getDef().getLong("id",Constants.DEFAULT_ME_ID))
                        .setCreatetime(0)
                        .setClosetime(0)
                        .setCommittime(0)
                        .setMinlate6(0)
                        .setMaxlate6(0)
                        .setMinlone6(0)
                        .setMaxlone6(0)
                        .setNumchanges(1);
                ChangesetWrapper changesetWrapper = new ChangesetWrapper(changeset);
                changesetWrapper.write(oplist, writeParams);
            }

            // Each column is written only from a set field; an unset field becomes an explicit
            // null value in the update.
            cv.put("id", (mUser.isSetId() ? mUser.getId() : null));
            cv.put("version", (mUser.isSetVersion() ? mUser.getVersion() : null));
            cv.put("changeset_id", (mUser.isSetChangeset_id() ? mUser.getChangeset_id() : null));
            cv.put("privilege_map", (mUser.isSetPrivilege_map() ? privilegeMapToString(mUser.getPrivilege_map()) : null));
            cv.put("displayname", (mUser.isSetDisplayname() ? mUser.getDisplayname() : null));
            cv.put("gender", (mUser.isSetGender() ? mUser.getGender() : null));
            cv.put("deleted", (mUser.isSetDeleted() ? mUser.getDeleted() : null));
            cv.put("reputation", (mUser.isSetReputation() ? mUser.getReputation() : null));
            cv.put("badges", (mUser.isSetBadges() ? badgesToString(mUser.getBadges()) : null));

            // The update targets the row with this exact id and version and carries upsert=true as
            // a query parameter for the content provider.
            oplist.add(ContentProviderOperation.newUpdate(MasterContract.Users.CONTENT_URI
                    .buildUpon()
                    .appendQueryParameter("upsert", "true")
                    .build())
                    .withValues(cv)
                    .withSelection("id=? AND version=?",
                            new String[] {String.valueOf(mUser.getId()), String.valueOf(mUser.getVersion())})
                    .build());

            return mUser;
        }
        return null;
    }

    /**
     * Proxied resources, tags and votes are removed before the user row, all for the single
     * version held in mUser.
     */
    private void delete(@NonNull SQLiteDatabase db) throws SQLException {
        if (mUser != null) {

            // need to delete proxied resources from version that is being deleted
            new ResourceWrapper().deleteProxies(db, mUser.getId(), mUser.getVersion());

            new TagWrapper().delete(db, mUser.getId(), mUser.getVersion());

            // Votes are keyed by user id and changeset id rather than by version.
            new VotesWrapper().delete(db, mUser.getId(), mUser.getChangeset_id());

            SQLiteStatement delete = db.compileStatement(DELETE);
            delete.bindLong(1, mUser.getId());
            delete.bindLong(2, mUser.getVersion());
            delete.executeUpdateDelete();
        }
    }

    /**
     * A given version selects exactly that row. Otherwise the URI asks for grouping by id, and the
     * max-version projection then yields one row for the user. The child lists are then read for
     * the row found, with previews, full data, all crumbs and all votes chosen by the flags.
     * Returns null if no row matches.
     */
    @Nullable
    public User read(long id, @NonNull Optional<Long> version, boolean withPreviewResourcesData, boolean withFullResourcesData, ReadType readType, boolean withAllCrumbs, boolean withAllVotes) throws SQLException {
        mUser = null;

        Uri myuri;
        String selection;

        if (version.isPresent()) {
            myuri = MasterContract.Users.CONTENT_URI;
            selection = "id='" + id + "' AND version='" + String.valueOf(version.get()) + "'";
        }
        else {
            myuri = MasterContract.Users.CONTENT_URI
                    .buildUpon()
                    .appendQueryParameter("groupBy", "id")
                    .build();
            selection = "id='" + id + "'";
        }

        try (Cursor c = MyApplication.getInstance().getContentResolver().query(
                myuri,
                MasterContract.Users.PROJECTION_ALL_MAX_VERSION,
                selection,
                null,
                null
        )) {
            // mUser was reset to null above, so an empty or missing result returns null.
            if (c == null || c.getCount() == 0) return mUser;

            c.moveToNext();
            mUser = getUserFromCursor(c);
        }

        // read all data for user
        ResourceListWrapper rw = new ResourceListWrapper();
        mUser.setResources(rw.read(mUser.getId(), mUser.getVersion(), withPreviewResourcesData, withFullResourcesData, readType));

        TagWrapper tw = new TagWrapper();
        mUser.setTags(tw.read(mUser.getId(), mUser.getVersion()));

        UserLocationHistorySetWrapper rhw = new UserLocationHistorySetWrapper();
        mUser.setUser_location_history_set(rhw.read(mUser.getId(), mUser.getVersion(), true, readType));

        VotesWrapper vw = new VotesWrapper();
        // withAllVotes reads votes from every changeset; otherwise only the user's current
        // changeset is read.
        mUser.setVotes(vw.read(mUser.getId(), withAllVotes ? Optional.absent() : Optional.of(mUser.getChangeset_id())));

        return mUser;
    }

    /**
     * Only these seven columns are mapped; any other User field stays unset on the result.
     */
    @NonNull
    private User getUserFromCursor(@NonNull Cursor c) throws IllegalArgumentException, SQLException {

        return new User()
                .setId(c.getLong(c.getColumnIndexOrThrow("id")))
                .setVersion(c.getLong(c.getColumnIndexOrThrow("version")))
                .setChangeset_id(c.getLong(c.getColumnIndexOrThrow("changeset_id")))
                .setPrivilege_map(stringToPrivilegeMap(c.getString(c.getColumnIndexOrThrow("privilege_map"))))
                .setDisplayname(c.getString(c.getColumnIndexOrThrow("displayname")))
                .setGender(c.getString(c.getColumnIndexOrThrow("gender")))
                .setDeleted(c.getLong(c.getColumnIndexOrThrow("deleted")));
    }

    public void deleteUser(@NonNull SQLiteDatabase db) throws SQLException {
        delete(db);
    }

    /**
     * First the response's resources are remapped with the proxy id map, then the rows under the
     * proxy id are deleted, and then the server's user is written. The sync-adapter, upload-result
     * parameters store that user clean without a version bump.
     */
    public void updateProxy(@NonNull SQLiteDatabase db, @Nullable User proxyUser, @Nullable Response responseUser) throws SQLException {

        if (proxyUser != null && responseUser != null) ResourceListWrapper.updateResponseResourcesWithProxy(proxyUser.getResources(), responseUser.getUser().getResources(), responseUser.getProxyidmap());

        // select the proxy user
        mUser = proxyUser;

        // delete proxy one
        delete(db);

        // select the response user
        mUser = responseUser.getUser();

        WriteParams wp = WriteParams.builder()
                .writeType(WriteType.SYNC_ADAPTER)
                .forceWriteResources(true)
                .isResultOfUpload(true)
                .build();

        // write response value
        write(db, wp);
    }

    /**
     * Both users must be non-null and match on id, display name, gender, deleted, and the four
     * child lists compared regardless of order. Unset string fields match only other unset ones.
     * Version, changeset, privilege map, badges and reputation take no part.
     */
    private static boolean compareUsers(@Nullable User a, @Nullable User b) {
        return  (
                    a != null &&
                    b != null &&
                    a.getId() == b.getId() &&
                    (
                        (!a.isSetDisplayname() && !b.isSetDisplayname()) ||
                        (a.isSetDisplayname() && b.isSetDisplayname() && a.getDisplayname().equals(b.getDisplayname()))
                    ) &&
                    (
                        (!a.isSetGender() && !b.isSetGender()) ||
                        (a.isSetGender() && b.isSetGender() && a.getGender().equals(b.getGender()))
                    ) &&
                    Utils.compareListsRegardlessOfOrder(a.getResources(), b.getResources()) &&
                    Utils.compareListsRegardlessOfOrder(a.getTags(), b.getTags()) &&
                    Utils.compareListsRegardlessOfOrder(a.getUser_location_history_set(), b.getUser_location_history_set()) &&
                    Utils.compareListsRegardlessOfOrder(a.getVotes(), b.getVotes()) &&
                    a.getDeleted() == b.getDeleted()
                );
    }

    /**
     * The map is stored as two index-aligned arrays. For example, {5: {P}} becomes
     * {"selectors":[5],"privilegesets":[[value of P]]}. The order of the entries follows the key
     * set of the map.
     */
    private static String privilegeMapToString(Map<Long, Set<PrivilegeType>> privilegeMap) {

        JSONObject jo = new JSONObject();

        try {

            JSONArray selectors = new JSONArray();
            JSONArray privilegesets = new JSONArray();

            for (long selectorID : privilegeMap.keySet()) {
                selectors.put(selectorID);

                Set<PrivilegeType> pSetForSelector = privilegeMap.get(selectorID);
                JSONArray pSet = new JSONArray();

                for (PrivilegeType privilegeType : pSetForSelector) {
                    pSet.put(privilegeType.getValue());
                }

                privilegesets.put(pSet);
            }

            jo.put("selectors", selectors);
            jo.put("privilegesets", privilegesets);

        } catch (JSONException e) {
            // If a put fails, whatever was already added to jo is still returned.
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * Rebuilds the map from the two aligned arrays. A null string, empty arrays or arrays of
     * different lengths give an empty map. A parse error stops the loop but keeps the selectors
     * already added.
     */
    private static Map<Long, Set<PrivilegeType>> stringToPrivilegeMap(@Nullable String s) {

        Map<Long, Set<PrivilegeType>> ret = new HashMap<>();

        if (s != null) {

            try {

                Object obj = new JSONTokener(s).nextValue();
                JSONObject jo = (JSONObject) obj;
                JSONArray selectors = jo.getJSONArray("selectors");
                JSONArray privilegesets = jo.getJSONArray("privilegesets");

                // Pairing selector i with privilege set i depends on both arrays having equal
                // length, which is checked here.
                if (selectors != null && privilegesets != null && selectors.length() > 0 && privilegesets.length() > 0 && selectors.length() == privilegesets.length()) {

                    for (int i = 0; i < selectors.length(); i++) {
                        long selectorID = selectors.getLong(i);
                        JSONArray pset = privilegesets.getJSONArray(i);
                        Set<PrivilegeType> privilegeTypeSet = new HashSet<>();

                        for (int j = 0; j < pset.length(); j++) {
                            privilegeTypeSet.add(PrivilegeType.findByValue(pset.getInt(j)));
                        }

                        ret.put(selectorID, privilegeTypeSet);
                    }
                }

            } catch (JSONException | ClassCastException ex) {
            }
        }
        return ret;
    }

    /**
     * Writes the badge values as {"badges":[...]}. A null set gives an empty array.
     */
    private static String badgesToString(@Nullable Set<BadgeType> badgeset) {
        JSONObject jo = new JSONObject();

        try {
            JSONArray badges = new JSONArray();

            if (badgeset != null) {
                for (BadgeType badgeType : badgeset) {
                    badges.put(badgeType.getValue());
                }
            }

            jo.put("badges", badges);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * Reverses badgesToString. A parse error or a non-object value returns the badges collected up
     * to that point, which may be none.
     */
    private static Set<BadgeType> stringToBadges(String s) {
        Set<BadgeType> ret = new HashSet<>();
        try {

            Object obj = new JSONTokener(s).nextValue();
            JSONObject jo = (JSONObject) obj;
            JSONArray badges = jo.getJSONArray("badges");

            if (badges != null && badges.length() > 0) {
                for (int i = 0; i < badges.length(); i++) {
                    ret.add(BadgeType.findByValue(badges.getInt(i)));
                }
            }

        } catch (JSONException | ClassCastException ex) {
        }
        return ret;
    }
}
