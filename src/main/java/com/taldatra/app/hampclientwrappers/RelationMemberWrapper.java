/*
 * Saves and loads the ordered member list of one relation version in the relation_members table.
 * There are two write paths. One runs compiled SQLite statements on an open database, and the
 * other appends ContentProviderOperations to a batch owned by the caller. Both return early when
 * the list is null. Unless the write type is SYNC_ADAPTER, both also read the stored members back
 * through the content resolver and stop if they match. Otherwise they delete every row for the
 * relation id and version, then insert each member with a sequence_id counting from 1. read fills
 * the list from the provider, and delete only queues a batch delete.
 */
package com.taldatra.app.hampclientwrappers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.hamp.type.RelationMember;

import java.util.ArrayList;
import java.util.List;

class RelationMemberWrapper {

    /**
     * Stays null until the list constructor or read sets it; each read call replaces it with a new
     * list.
     */
    private List<RelationMember> mRelationMembers;

    /**
     * Removes every row of one relation id and version, whatever their deleted value.
     */
    private static final String DELETE = "DELETE FROM relation_members " +
            "WHERE relation_id=? AND relation_version=?";

    /**
     * In SQLite, INSERT OR REPLACE replaces a row that collides on a unique key instead of
     * failing.
     */
    private static final String UPSERT = "INSERT OR REPLACE INTO relation_members " +
            "(node_id, changeset_id, relation_id, relation_version, " +
            "member_role, member_type, sequence_id, deleted) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";


    RelationMemberWrapper(List<RelationMember> relationMembers){
        mRelationMembers = relationMembers;
    }

    /**
     * Leaves the list null, so a write on this instance returns at once unless read has filled the
     * list first.
     */
    RelationMemberWrapper(){
    }

    void write(@NonNull SQLiteDatabase db, long relation_id, long relation_version,
               long changeset_id, WriteParams param)
        throws SQLException {
        if (mRelationMembers == null) {
            return;
        }

        Uri relationMemberUri = MasterContract.RelationMembers.CONTENT_URI;

        Uri uriWID = ContentUris.withAppendedId(relationMemberUri, relation_id);

        // Skip the rewrite when the stored members already match
        if (param.writeType() != WriteType.SYNC_ADAPTER) {
            // Reads through a separate wrapper because read overwrites its own instance's list;
            // reading on this one would replace the members about to be written.
            RelationMemberWrapper w = new RelationMemberWrapper();
            List<RelationMember> dblist = w.read(relation_id, relation_version);

            if (relationMemberListsMatch(mRelationMembers, dblist)) {
                return;
            }
        }
        // Deleting first makes sure members dropped from the list don't survive. For example, with
        // 3 stored rows and a new list of 2, all 3 are removed and rows with sequence 1 and 2 are
        // inserted.
        SQLiteStatement statement_delete = db.compileStatement(DELETE);
        statement_delete.bindLong(1, relation_id);
        statement_delete.bindLong(2, relation_version);
        statement_delete.executeUpdateDelete();

        // sequence_id records each member's position in the list, starting at 1, so the third
        // member gets 3.
        long seq_id = 1;

        SQLiteStatement statement_upsert = db.compileStatement(UPSERT);
        // The one compiled statement is reused; each pass rebinds all eight parameters, so no
        // values carry over from the previous member.
        for(RelationMember relationMember : mRelationMembers) {
            statement_upsert.bindLong(1, relationMember.getNode_id());
            statement_upsert.bindLong(2, changeset_id);
            statement_upsert.bindLong(3, relation_id);
            statement_upsert.bindLong(4, relation_version);
            // SQLiteStatement.bindString rejects null, so a missing role or type is bound as SQL
            // NULL instead.
            if (relationMember.getMember_role() != null)
                statement_upsert.bindString(5, relationMember.getMember_role());
            else
                statement_upsert.bindNull(5);
            if (relationMember.getMember_type() != null)
                statement_upsert.bindString(6, relationMember.getMember_type());
            else
                statement_upsert.bindNull(6);
            statement_upsert.bindLong(7, seq_id++);
            // An unset deleted flag is written as 0.
            statement_upsert.bindLong(8, relationMember.isSetDeleted() ? relationMember.getDeleted() : 0);
            statement_upsert.executeUpdateDelete();
        }
    }

    void write(@NonNull ArrayList<ContentProviderOperation> oplist, long relation_id, long relation_version,
               long changeset_id, WriteParams param)
            throws SQLException {

        if (mRelationMembers == null) {
            return;
        }

        Uri relationMemberUri = MasterContract.RelationMembers.CONTENT_URI;

        Uri uriWID = ContentUris.withAppendedId(relationMemberUri, relation_id);

        // Skip the rewrite when the stored members already match
        if (param.writeType() != WriteType.SYNC_ADAPTER) {
            RelationMemberWrapper w = new RelationMemberWrapper();
            List<RelationMember> dblist = w.read(relation_id, relation_version);

            if (relationMemberListsMatch(mRelationMembers, dblist)) {
                return;
            }
        }

        // The delete is queued ahead of the inserts so that, when the batch is applied in order,
        // old rows are gone before the new ones arrive.
        ContentProviderOperation.Builder cpod = ContentProviderOperation.newDelete(
                uriWID)
                .withSelection("relation_id=? AND relation_version=?",
                        new String[] { String.valueOf(relation_id), String.valueOf(relation_version) });
        oplist.add(cpod.build());

        long seq_id = 1;

        for(RelationMember relationMember : mRelationMembers) {

            ContentValues cv = new ContentValues();

            cv.put("node_id", relationMember.getNode_id());
            cv.put("changeset_id", changeset_id);
            cv.put("relation_id", relation_id);
            cv.put("relation_version", relation_version);

            // ContentValues stores a null role or type as a null column value.
            cv.put("member_role", relationMember.getMember_role());
            cv.put("member_type", relationMember.getMember_type());

            cv.put("sequence_id", seq_id++);
            // This path leaves deleted out when it is unset, so the provider decides its value,
            // whereas the SQLite path writes 0.
            if (relationMember.isSetDeleted()) {
                cv.put("deleted",
                        relationMember.getDeleted());
            }

            // Each insert carries upsert=true as a query parameter for the provider to act on.
            Uri uriUpsert = uriWID.buildUpon()
                    .appendQueryParameter("upsert", "true").build();

            ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(uriUpsert)
                    .withValues(cv);
            oplist.add(cpo.build());
        }
    }

    @NonNull
    List<RelationMember> read(long _id, long version) throws SQLException {
        // Returns a list that is never null; it is empty when the cursor is null or holds no rows.
        mRelationMembers = new ArrayList<>();

        ContentResolver cr = MyApplication.getInstance().getContentResolver();

        Uri relationMemberUri = MasterContract.RelationMembers.CONTENT_URI;

        // Try-with-resources closes the cursor on every exit, including the early return; a null
        // cursor is allowed and simply not closed.
        try (
                Cursor c = cr.query(relationMemberUri, MasterContract.RelationMembers.PROJECTION_ALL,
                    "relation_id=? AND relation_version=?",
                    new String[] { String.valueOf(_id), String.valueOf(version) },
                    null)
        ) {
            if (c == null || c.getCount() == 0) {
                return mRelationMembers;
            }

            while(c.moveToNext()) {
                RelationMember relationMember = getRelationMemberFromCursor(c);
                mRelationMembers.add(relationMember);
            }
        }
        return mRelationMembers;
    }

    @NonNull
    private RelationMember getRelationMemberFromCursor(@NonNull final Cursor c)
        throws IllegalArgumentException, SQLException  {
        // Only node_id, role and type are copied. getColumnIndexOrThrow throws
        // IllegalArgumentException if the projection lacks one of these columns.
        RelationMember relationMember = new RelationMember()
                .setNode_id(c.getLong(c.getColumnIndexOrThrow("node_id")))
                .setMember_role(c.getString(c.getColumnIndexOrThrow("member_role")))
                .setMember_type(c.getString(c.getColumnIndexOrThrow("member_type")));
        return relationMember;
    }

    /**
     * Nothing runs here; the rows for this relation id and version are removed only when the
     * caller applies the batch.
     */
    void delete(@NonNull ArrayList<ContentProviderOperation> oplist, long relation_id, long relation_version) {

        Uri relationMemberUri = MasterContract.RelationMembers.CONTENT_URI;

        Uri uriWID = ContentUris.withAppendedId(relationMemberUri, relation_id);

        ContentProviderOperation.Builder cpo = ContentProviderOperation.newDelete(
                uriWID)
                .withSelection("relation_id=? AND relation_version=?",
                        new String[] { String.valueOf(relation_id), String.valueOf(relation_version) });
        oplist.add(cpo.build());
    }

    /**
     * Compares position by position using RelationMember.equals, so the same members in a
     * different order count as different. For example, [A, B] against [B, A] returns false.
     */
    private boolean relationMemberListsMatch(List<RelationMember> alist, List<RelationMember> blist) {
        if (alist == null && blist == null) {
            return true;
        }

        if (alist == null || blist == null) {
            return false;
        }

        if (alist.size() != blist.size()) {
            return false;
        }

        for(int i=0; i < alist.size(); i++) {
            RelationMember amember = alist.get(i);
            RelationMember bmember = blist.get(i);

            if (!amember.equals(bmember)) {
                return false;
            }
        }
        return true;
    }
}
