/*
 * Saves a star rating for a resource as a vote on the local user record, updating the rating bar
 * before the write finishes. Tasks share the host fragment's queue. onPreExecute cancels earlier
 * tasks for the same resource, adds itself to the queue and shows the new rating. doInBackground
 * replaces the user's previous star vote with a new one and applies the user write as a
 * content-provider batch. onPostExecute restores the old rating if the save failed and then
 * removes the task from the queue; cancelled tasks leave the queue through onCancelled.
 */
package com.taldatra.app.asynctasks;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.taldatra.app.fragments.IfRatingFragment;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.UserWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.User;
import com.taldatra.hamp.type.Vote;
import com.taldatra.hamp.type.VoteType;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

public class SaveRatingTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {

    @NonNull
    public final SaveRatingTaskInput input;
    public SaveRatingTask(IfRatingFragment irf, @NonNull SimpleRatingBar ratingBar, float newRating, long resourceId, long resourceVersion) {
        input = new SaveRatingTaskInput(irf, ratingBar, newRating, resourceId, resourceVersion);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute after cancel. A superseded task is
        // therefore removed here and never rolls the bar back over the newer rating.
        input.irf.getSaveRatingTaskQueue().remove(this);
    }

    @Override
    protected void onPreExecute() {
        for (SaveRatingTask saveRatingTask : input.irf.getSaveRatingTaskQueue()) {
            if (input.resourceId == saveRatingTask.input.resourceId) {
                // cancel(false) does not interrupt a task already inside doInBackground. A task
                // that has not yet passed the isCancelled check returns false without writing.
                saveRatingTask.cancel(false);
            }
        }
        input.irf.getSaveRatingTaskQueue().add(this);
        // The old rating was captured in the input before this line changes the bar.
        input.ratingBar.setRating(input.newRating);
        input.irf.getCurrentRating().put(input.resourceId, input.newRating);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (!success) {
            input.ratingBar.setRating(input.oldRating);
            input.irf.getCurrentRating().put(input.resourceId, input.oldRating);
        }
        input.irf.getSaveRatingTaskQueue().remove(this);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;

        // Skips all work when a newer task for the same resource cancelled this one before it
        // started.
        if (isCancelled()) {
            return false;
        }

        try {
            User user = new UserWrapper()
                .read(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID), Optional.<Long>absent(), true, true, ReadType.USER, true, true);
            if (user == null) return false;
            Iterator<Vote> iterator;
            Vote v;
            // Drop the user's previous star vote for this resource, if any
            outer1: if (user.getVotesSize()>0) {
                iterator = user.getVotes().iterator();
                do {
                    if (!iterator.hasNext()) break outer1;
                    v = iterator.next();
                } while (!(v.getVote_type() == VoteType.VOTE_STARS && v.getTarget_id() == input.resourceId));
                user.getVotes().remove(v);
            }

            // The value is the whole star count, rounded up in the input.
            Vote nv = new Vote()
                    .setTarget_id(input.resourceId)
                    .setTarget_version(input.resourceVersion)
                    .setVote_type(VoteType.VOTE_STARS)
                    .setValue(input.newRating)
                    .setTimestamp(System.currentTimeMillis())
                    ;
            user.addToVotes(nv);


            ArrayList<ContentProviderOperation> oplist = new ArrayList<>();

            new UserWrapper(user).write(oplist, WriteParams.USER_META_ONLY);

            success = Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);

            // Example texts: a value of 1 gives "Rated 1 star" and a value of 4 gives "Rated 4
            // stars".
            StringBuilder crouton = new StringBuilder(14);
            crouton
                .append("Rated ")
                .append(input.newRating)
                .append(" star")
                .append(input.newRating > 1 ? "s" : "");

            EventBus.getDefault().post(new EventCrouton(crouton.toString(), Style.CONFIRM));
        } catch (RemoteException | OperationApplicationException e) {
            // Provider failures are shown as an alert crouton and the task returns false, which
            // reverts the bar.
            EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
        }


        return success;
    }



    public class SaveRatingTaskInput {
        public final IfRatingFragment irf;
        public final SimpleRatingBar ratingBar;
        public final int newRating;
        public final int oldRating;
        public final long resourceId;
        public final long resourceVersion;

        SaveRatingTaskInput(IfRatingFragment irf, SimpleRatingBar ratingBar, float newRating, long resourceId, long resourceVersion) {
            this.irf = irf;
            this.ratingBar = ratingBar;
            // Any partial star counts as a full one (3.2 becomes 4), while the old rating is
            // truncated (3.5 becomes 3).
            this.newRating = (int) Math.ceil(newRating);
            this.oldRating = (int) ratingBar.getRating();
            this.resourceId = resourceId;
            this.resourceVersion = resourceVersion;
        }
    }
}
