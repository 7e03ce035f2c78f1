/*
 * Records the current user's confirm vote on a resource in two stages. First, onPreExecute updates
 * the comment card in memory so the list shows the new vote at once. The background step then
 * reads the user record, replaces any earlier vote of the same type on the same target, and writes
 * the user straight to the master database inside a transaction. onPostExecute posts a message
 * that depends on whether the vote was turned off, newly added or edited.
 */
package com.taldatra.app.asynctasks;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.adapters.lists.CommentsAdapter;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.fragments.VoteWithUser;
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

public class SaveConfirmTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {

	/**
	 * Holds every constructor argument, so the UI step and the background step build votes from
	 * the same values.
	 */
	@NonNull public final SaveConfirmTaskInput input;
		
	public SaveConfirmTask(VoteType voteType, long resourceId, long resourceVersion, CommentsAdapter.CommentCursorCard card, boolean onOff, long tm, boolean isNewConfirmNotEdit, CommentsAdapter commentsAdapter) {
		this.input = new SaveConfirmTaskInput(voteType, resourceId, resourceVersion, card, onOff, tm, isNewConfirmNotEdit, commentsAdapter);
	}
	
	@Override
    protected void onPreExecute() {

        //add the vote to the view
        Vote v = new Vote();
        v.setVote_type(input.voteType);
        v.setTarget_id(input.resourceId);
        v.setTarget_version(input.resourceVersion);
        // Turning a confirm off is stored as a vote with value 0, not as a removal. The card and
        // the user record still hold an entry for it.
        v.setValue(input.onOff ? 1 : 0);
        v.setTimestamp(input.tm);
        // Every earlier vote of this type is removed from the card's own-vote list before the new
        // one is added, so the list keeps at most one vote per type.
        Iterator<Vote> it = input.card.myVotes.iterator();
        while (it.hasNext()) {
	        Vote existingMyVote = it.next();
	        if (existingMyVote.getVote_type().equals(input.voteType)) it.remove();
        }
        input.card.myVotes.add(v);

        long me_id = SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);
        // In the list of everyone's votes, only the current user's entry of this type is replaced.
        // Other users' votes of the same type stay.
        Iterator<VoteWithUser> it1 = input.card.allVotes.iterator();
        while (it1.hasNext()) {
        	VoteWithUser existingVoteWithUser = it1.next();
        	if (existingVoteWithUser.getUser_id()==me_id && existingVoteWithUser.getVote().getVote_type().equals(input.voteType)) it1.remove();
        }
        
        VoteWithUser voteWithUser = new VoteWithUser(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID), SP.getDef().getString("displayname", Constants.DEFAULT_DISPLAY_NAME), v);
        input.card.allVotes.add(voteWithUser);

        // Derived values are recomputed after both lists change and before the adapter redraws, so
        // the view reflects the new vote.
        input.card.recomputeDerivedFields();
        input.commentsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPostExecute(Boolean success) {
    	// The message is chosen from the inputs. Off gives "Confirm deleted."; on and new gives
    	// "Report confirmed."; on and not new gives "Confirm edited."
    	if (success) {
	        if (!input.onOff) EventBus.getDefault().post(new EventCrouton("Confirm deleted.", Style.CONFIRM));
	        else if (input.isNewConfirmNotEdit) EventBus.getDefault().post(new EventCrouton("Report confirmed.", Style.CONFIRM));
	        else EventBus.getDefault().post(new EventCrouton("Confirm edited.", Style.CONFIRM));
    	}
    	if (!success) {
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
    	
    	boolean success = false;
        try {
	        Vote v = new Vote();
	        v.setVote_type(input.voteType);
	        v.setTarget_id(input.resourceId);
	        v.setTarget_version(input.resourceVersion);
	        v.setValue(input.onOff ? 1 : 0);
	        v.setTimestamp(input.tm);

	        // Reads the current user's record by the id kept in preferences. If none is found,
	        // nothing is written and the task reports failure.
	        User user = new UserWrapper().read(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID), Optional.absent(), true, true, ReadType.USER, true, true);
	        if (user != null) {
	        	if (user.getVotes() != null) {
	        		Iterator<Vote> it = user.getVotesIterator();
	        		while (it.hasNext()) {
	        			Vote vote = it.next();
	        			// Only a vote matching both type and target is dropped, so the user's
	        			// votes on other resources are kept.
	        			if (vote.getVote_type().equals(input.voteType) && vote.getTarget_id()==input.resourceId) it.remove();
	        		}	        				
	        	}
	        	
	        	user.addToVotes(v);
	        	
	        	// Writes go directly to the database of the local master provider rather than
	        	// through a batch, so they are wrapped in the transaction below.
	        	MasterProvider masterProvider = (MasterProvider) MyApplication.getInstance().getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
				SQLiteDatabase db = masterProvider.getDatabase();
				// If the write throws, setTransactionSuccessful is skipped and endTransaction in
				// the finally block rolls the change back. success is set only after the commit is
				// marked.
				db.beginTransactionNonExclusive();
				try {
					
		        	new UserWrapper(user).write(db, WriteParams.USER_META_ONLY);
		            db.setTransactionSuccessful();
		            success = true;
				} finally {
					db.endTransaction();
				}	        	
	        }
        } catch (IllegalArgumentException e) {
             // Only IllegalArgumentException is caught and shown as an alert; success stays false.
             EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
        }
        return success;
    }

	private class SaveConfirmTaskInput {
		public final VoteType voteType;
		public final long resourceId;
		public final long resourceVersion;
		public final CommentsAdapter.CommentCursorCard card;
		public final boolean onOff;
		public final long tm;
		public final boolean isNewConfirmNotEdit;
		public final CommentsAdapter commentsAdapter;
		SaveConfirmTaskInput(VoteType voteType, long resourceId, long resourceVersion, CommentsAdapter.CommentCursorCard card, boolean onOff, long tm, boolean isNewConfirmNotEdit, CommentsAdapter commentsAdapter) {
			this.voteType = voteType;
			this.resourceId = resourceId;
			this.resourceVersion = resourceVersion;
			this.card = card;
			this.onOff = onOff;
			this.tm = tm;
			this.isNewConfirmNotEdit = isNewConfirmNotEdit;
			this.commentsAdapter = commentsAdapter;
		}		
	}
	
}
