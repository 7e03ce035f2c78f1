/*
 * Records a vote of value 1 from the current user on a target and saves the user in the master
 * database on a worker thread. The constructor packs the vote parameters into an inner input
 * holder. doInBackground builds the Vote, drops any earlier vote of the same type on the same
 * target id and appends the new one. It then writes the user with user-meta-only parameters in one
 * transaction. The Boolean result says whether the transaction committed; no onPostExecute is
 * defined here.
 */
package com.taldatra.app.asynctasks;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.UserWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.hamp.type.User;
import com.taldatra.hamp.type.Vote;
import com.taldatra.hamp.type.VoteType;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

public class SaveThanksTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {
    @NonNull
    public final SaveThanksTaskInput input;

    public SaveThanksTask(VoteType voteType, long target_user, long targetId, long targetVersion, long tm) {
        input = new SaveThanksTaskInput(voteType, target_user, targetId, targetVersion, tm);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        try {
            final Vote v = new Vote();
            v.setVote_type(input.voteType);
            v.setTarget_user_id(input.targetUser);
            v.setTarget_id(input.targetId);
            v.setTarget_version(input.targetVersion);
            // The value is fixed at 1 for every vote this task saves.
            v.setValue(1);
            v.setTimestamp(input.tm);


            // The user id comes from preferences under "id", defaulting to
            // Constants.DEFAULT_ME_ID. A null user means nothing is written.
            final User user = new UserWrapper().read(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID), Optional.absent(), true, true, ReadType.USER, true, true);
            if (user != null) {

                // delete existing votes of the same type for the same target

                if (user.getVotes() != null) {
                    // Matching uses type and target id only. Example: with same-type votes on
                    // targets 10 and 11, a new vote on target 10 removes only the target-10 vote,
                    // whatever its target version.
                    for (Iterator<Vote> it = user.getVotesIterator(); it.hasNext(); ) {
                        final Vote vote = it.next();
                        if (vote.getVote_type().equals(input.voteType) &&
                                vote.getTarget_id() == input.targetId) {
                            it.remove();
                        }
                    }
                }

                // Added after the removal loop, so the new vote is never removed by it.
                user.addToVotes(v);

                final MasterProvider masterProvider = (MasterProvider) MyApplication.getInstance().getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
                final SQLiteDatabase db = masterProvider.getDatabase();

                // The user write runs in a non-exclusive transaction and commits only if
                // setTransactionSuccessful is reached.
                db.beginTransactionNonExclusive();
                try {
                    UserWrapper u2 = new UserWrapper(user);
                    u2.write(db, WriteParams.USER_META_ONLY);

                    db.setTransactionSuccessful();
                    success = true;
                } finally {
                    // Rolls back if write threw before the transaction was marked successful.
                    db.endTransaction();
                }
            }
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught here. Other exceptions from the read or
            // write propagate after the finally block has run.
            EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
        }

        return success;
    }

    /**
     * Immutable holder for the constructor arguments. tm becomes the vote's timestamp unchanged.
     */
    private class SaveThanksTaskInput {

        public final VoteType voteType;
        public final long targetUser;
        public final long targetId;
        public final long targetVersion;
        public final long tm;

        SaveThanksTaskInput(VoteType voteType, long targetUser, long targetId, long targetVersion, long tm) {
            this.voteType = voteType;
            this.targetUser = targetUser;
            this.targetId = targetId;
            this.targetVersion = targetVersion;
            this.tm = tm;
        }
    }
}
