/*
 * Stores and loads the set of votes one user cast within a changeset. Each Vote becomes one row in
 * votes, keyed by the passed changeset_id and user_id plus the vote's own target and type fields.
 * Rows are written directly with a compiled statement or queued as ContentProviderOperations. Both
 * write paths set dirty to 1 for every write type except SYNC_ADAPTER, so only sync-adapter writes
 * mark rows clean. read rebuilds the set from the votes content URI, and delete removes all rows
 * of one changeset and user.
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

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.hamp.type.Vote;
import com.taldatra.hamp.type.VoteType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

class VotesWrapper {
    /**
     * Column order equals bind indices 1 to 9 in the database write.
     */
    private static final String UPSERT = "INSERT OR REPLACE INTO votes (changeset_id, user_id, target_user_id, target_id, target_version, vote_type, value, tm, dirty) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Removes every vote of one user in one changeset, whatever its target.
     */
    private static final String DELETE = "DELETE FROM votes WHERE changeset_id=? AND user_id=?";

    /**
     * Null until given to the constructor or filled by read; both writes return at once while it
     * is null.
     */
    private Set<Vote> mVotes;

    public VotesWrapper(Set<Vote> votes) {
        mVotes = votes;
    }

    VotesWrapper() {
    }

    /**
     * One compiled statement is rebound and run for each vote; all nine slots are rebound on each
     * pass, so no value carries over from the previous vote. An empty set writes nothing.
     */
    public void write(
            @NonNull final SQLiteDatabase db,
            final long changeset_id,
            final long user_id,
            final WriteParams writeParams
    )
            throws IllegalArgumentException {
        if (mVotes == null) return;

        final SQLiteStatement statement_upsert = db.compileStatement(UPSERT);

        for (Vote v : mVotes) {

            // USER or FORCE_EXACT give 1 and SYNC_ADAPTER gives 0; a null write type also gives 1.
            final long dirty = writeParams.writeType() != WriteType.SYNC_ADAPTER ? 1 : 0;

            statement_upsert.bindLong(1, changeset_id);
            statement_upsert.bindLong(2, user_id);
            statement_upsert.bindLong(3, v.getTarget_user_id());
            statement_upsert.bindLong(4, v.getTarget_id());
            statement_upsert.bindLong(5, v.getTarget_version());
            // The vote type is stored as its integer value, so every vote must carry a type or
            // getVote_type() returns null and the call throws NullPointerException.
            statement_upsert.bindLong(6, v.getVote_type().getValue());
            statement_upsert.bindLong(7, v.getValue());
            statement_upsert.bindLong(8, v.getTimestamp());
            statement_upsert.bindLong(9, dirty);

            statement_upsert.executeInsert();
        }
    }

    /**
     * Queues one operation per vote in the set's iteration order; nothing is stored until the
     * caller applies the list.
     */
    public void write(
            @NonNull final ArrayList<ContentProviderOperation> oplist,
            final long changeset_id,
            final long user_id,
            final WriteParams writeParams
    )
            throws IllegalArgumentException, SQLException {

        if (mVotes == null) return;

        for (Vote v : mVotes) {

            final ContentValues cv = new ContentValues();
            cv.put("changeset_id", changeset_id);

            cv.put("user_id", user_id);

            cv.put("target_user_id",
                    v.getTarget_user_id());

            cv.put("target_id", v.getTarget_id());

            cv.put("target_version",
                    v.getTarget_version());

            cv.put("vote_type",
                    v.getVote_type().getValue());

            cv.put("value",
                    v.getValue());

            cv.put("tm",
                    v.getTimestamp());

            if (writeParams.writeType() != WriteType.SYNC_ADAPTER) {
                cv.put("dirty", 1);
            } else {
                cv.put("dirty", 0);
            }

            final Uri uriUpsert =
                    MasterContract.Votes.CONTENT_URI
                            .buildUpon()
                            .appendQueryParameter("upsert", "true")
                            .build();

            // The selection matches user, target id, target version and vote type, not
            // changeset_id; user 7 with type value 1 on target 10, version 2 gives {"7", "10",
            // "2", "1"}.
            final ContentProviderOperation.Builder cpo = ContentProviderOperation.newUpdate(uriUpsert)
                    .withValues(cv)
                    .withSelection(
                            "user_id=? AND target_id=? AND target_version=? AND vote_type=?",
                            new String[]{
                                    String.valueOf(user_id),
                                    String.valueOf(v.getTarget_id()),
                                    String.valueOf(v.getTarget_version()),
                                    String.valueOf(v.getVote_type().getValue()),
                            }
                    );

            oplist.add(cpo.build());

        }
    }

    /**
     * Always returns a non-null set, empty when no rows match, and the new set replaces the held
     * one. With a changeset, both changeset_id and user_id must match; without one, all of the
     * user's votes across changesets are returned.
     */
    @NonNull
    Set<Vote> read(final long user_id, final Optional<Long> changeset_id)
            throws IllegalArgumentException {

        mVotes = new HashSet<>();

        final Cursor c;
        if (changeset_id.isPresent()) {
            c =
                    MyApplication.getInstance().getContentResolver().query(
                            MasterContract.Votes.CONTENT_URI,
                            null,
                            "changeset_id=" + "'" + changeset_id.get() + "'" + " AND " + "user_id=" + "'" + user_id + "'",
                            null,
                            null
                    );
        } else {
            c =
                    MyApplication.getInstance().getContentResolver().query(
                            MasterContract.Votes.CONTENT_URI,
                            null,
                            "user_id=" + "'" + user_id + "'",
                            null,
                            null
                    );
        }

        // The cursor is closed before the early return as well as after the loop.
        if (c.getCount() <= 0) {
            c.close();
            return mVotes;
        }

        // The result is a HashSet, so whether two rows become one entry depends on Vote's equals
        // and hashCode.
        while (c.moveToNext()) {
            Vote v = getVoteFromCursor(c);
            mVotes.add(v);
        }
        c.close();

        return mVotes;
    }

    /**
     * Fills only the target, type, value and timestamp of a Vote; the changeset and user stay with
     * the caller and are not set on the Vote.
     */
    @NonNull
    private Vote getVoteFromCursor(@NonNull final Cursor c) throws IllegalArgumentException, SQLException {
        return new Vote()
                .setTarget_user_id(
                        c.getLong(c.getColumnIndexOrThrow("target_user_id"))
                )
                .setTarget_id(
                        c.getLong(c.getColumnIndexOrThrow("target_id"))
                )
                .setTarget_version(
                        c.getLong(c.getColumnIndexOrThrow("target_version"))
                )
                .setVote_type(VoteType.findByValue(
                                c.getInt(c.getColumnIndexOrThrow("vote_type"))
                        )
                )
                .setValue(
                        c.getInt(c.getColumnIndexOrThrow("value"))
                )
                .setTimestamp(
                        c.getLong(c.getColumnIndexOrThrow("tm"))
                );
    }

    /**
     * changeset_id is bound first and user_id second, matching the placeholder order in DELETE,
     * not the parameter order of this method.
     */
    void delete(@NonNull final SQLiteDatabase db, final long user_id, final long changeset_id) {
        final SQLiteStatement statement_delete = db.compileStatement(DELETE);
        statement_delete.bindLong(1, changeset_id);
        statement_delete.bindLong(2, user_id);
        statement_delete.executeInsert();
    }

}
