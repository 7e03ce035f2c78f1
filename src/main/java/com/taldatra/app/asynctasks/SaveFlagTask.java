/*
 * Records the user's flag (accurate, inaccurate, helpful, redundant or spam) on a resource as a
 * vote on the local user record, and updates the UI before the write finishes. onPreExecute
 * registers the task in the host's queue, flips the menu item and the host's flag state, and
 * refreshes the UI. doInBackground reads the current user, appends a vote and writes the user
 * inside a database transaction. onPostExecute restores the earlier state if the save failed and
 * then removes the task from the queue. The checked state from before the tap is captured once, at
 * construction, so every phase starts from the same value.
 */
package com.taldatra.app.asynctasks;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.google.common.base.Optional;
import com.taldatra.app.R;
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

import org.greenrobot.eventbus.EventBus;

public class SaveFlagTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {

    /**
     * Built in the constructor, before onPreExecute changes the menu item, so isChecked holds the
     * state the user saw when tapping.
     */
    @NonNull
    public final SaveFlagTaskInput input;
    public SaveFlagTask(SaveFlagTaskIf sftif, @NonNull MenuItem item, VoteType voteType, long resourceId, long resourceVersion) {
        input = new SaveFlagTaskInput(sftif, item, voteType, resourceId, resourceVersion);
    }

    @Override
    protected void onPreExecute() {
        input.sftif.addSaveFlagTaskToQueue(this);
        // The UI shows the new state before the write. For example, an unchecked item becomes
        // checked here, and onPostExecute sets it back to unchecked if the task returns false.
        input.item.setChecked(!input.isChecked);
        input.sftif.setCurrentFlag(input.resourceId, input.voteType, !input.isChecked);
        input.sftif.updateUI();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (!success) {
            input.item.setChecked(input.isChecked);
            input.sftif.setCurrentFlag(input.resourceId, input.voteType, input.isChecked);
            input.sftif.updateUI();
        }
        // The task leaves the queue whether the save succeeded or failed, and only after any
        // rollback.
        input.sftif.removeSaveFlagTaskFromQueue(this);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        try {
            StringBuilder crouton = new StringBuilder(50);
            Vote v;
            // The vote type comes from the menu item id, not from the voteType argument, which
            // only feeds the host's flag state. An id outside these five returns false, so the UI
            // is rolled back.
            if (input.itemId == R.id.action_accurate) {
                crouton.append("Accurate");
                v = new Vote()
                    .setVote_type(VoteType.VOTE_ACCURATE);
            } else if (input.itemId == R.id.action_inaccurate) {
                crouton.append("Inaccurate");
                v = new Vote()
                    .setVote_type(VoteType.VOTE_INACCURATE);
            } else if (input.itemId == R.id.action_helpful) {
                crouton.append("Helpful");
                v = new Vote()
                    .setVote_type(VoteType.VOTE_HELPFUL);
            } else if (input.itemId == R.id.action_redundant) {
                crouton.append("Redundant");
                v = new Vote()
                    .setVote_type(VoteType.VOTE_REDUNDANT);
            } else if (input.itemId == R.id.action_spam) {
                crouton.append("Spam");
                v = new Vote()
                    .setVote_type(VoteType.VOTE_SPAM);
            } else {
                return false;
            }

            v.setTarget_id(input.resourceId);
            v.setTarget_version(input.resourceVersion);
            v.setTimestamp(System.currentTimeMillis());
            // Value 1 marks the flag, because the item was unchecked before the tap; value 0
            // unmarks it.
            v.setValue(!input.isChecked ? 1 : 0);

            // Reads the user whose id is stored under "id" in the default preferences, or
            // Constants.DEFAULT_ME_ID when none is stored.
            User user = new UserWrapper()
                .read(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID), Optional.<Long>absent(), true, true, ReadType.USER, true, true);

            // With no user, success stays false and onPostExecute reverts the toggle.
            if (user != null) {


                user.addToVotes(v);
                MasterProvider masterProvider = ((MasterProvider) MyApplication.getInstance().getContentResolver()
                    .acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider());
                SQLiteDatabase db = masterProvider.getDatabase();
                // setTransactionSuccessful is reached only if the write does not throw.
                // endTransaction in the finally block then commits; otherwise it rolls back and
                // success stays false.
                db.beginTransactionNonExclusive();
                try {
                    new UserWrapper(user).write(db, WriteParams.USER_META_ONLY);
                    db.setTransactionSuccessful();
                    success = true;
                } finally {
                    db.endTransaction();
                }

                if (input.isChecked) {
                    crouton.insert(0, "Unmarked ");
                } else {
                    crouton.insert(0, "Marked ");
                }
                crouton.append(". Thanks for feedback.");
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from reading or writing is shown as an alert crouton and
            // the task returns false; other exceptions are not caught here.
            EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
        }
        return success;
    }


    /**
     * Snapshot of the constructor arguments plus the item's checked state and id, read when the
     * task is created.
     */
    public class SaveFlagTaskInput {
        public final SaveFlagTaskIf sftif;
        public final MenuItem item;
        public final VoteType voteType;
        public final boolean isChecked;
        public final int itemId;
        public final long resourceId;
        public final long resourceVersion;

        SaveFlagTaskInput(SaveFlagTaskIf sftif, MenuItem item, VoteType voteType, long resourceId, long resourceVersion) {
            this.sftif = sftif;
            this.item = item;
            this.voteType = voteType;
            this.isChecked = item.isChecked();
            this.itemId = item.getItemId();
            this.resourceId = resourceId;
            this.resourceVersion = resourceVersion;
        }
    }
}
