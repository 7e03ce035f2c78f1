/*
 * Deletes one crumb from the current user's location histories in the background. The user is read
 * in full, and every history's crumbs are scanned for the id. The changed user is then written
 * back as a metadata-only batch, applied on the worker thread. A negative id removes the crumb
 * from its list; any other id keeps the crumb but bumps its version and stamps a deletion time. A
 * sticky info message is posted before the work starts, and a confirmation is posted after a
 * successful batch.
 */
package com.taldatra.app.asynctasks;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.google.common.base.Optional;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.UserWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Crumb;
import com.taldatra.hamp.type.User;
import com.taldatra.hamp.type.UserLocationHistory;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

public class DeleteCrumbTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {

	/**
	 * The sign of this id decides between removing the crumb and marking it deleted.
	 */
	private final long mCrumb_id;

	public DeleteCrumbTask(long crumb_id) {
		this.mCrumb_id = crumb_id;
	}

	@Override
	protected void onPreExecute() {
		// Posted sticky so that a subscriber registering after the task starts still receives the
		// progress message.
		EventBus.getDefault().postSticky(new EventCrouton("Deleting progress report ...", Style.INFO));
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// The current user's id comes from the default preferences under "id", falling back to a
		// constant when it is unset.
		long me_id = SP.getDef().getLong("id", Constants.DEFAULT_ME_ID);

		ArrayList<ContentProviderOperation> oplist = new ArrayList<ContentProviderOperation>();
		boolean success = false;

		if (this.mCrumb_id < 0) {
			// negative id: rewrite user with the crumb removed
			try {
				User u = new UserWrapper().read(me_id, Optional.absent(), true, true, ReadType.USER, true, true);
				if (u != null) {
					for (UserLocationHistory uht : u.getUser_location_history_set()) {
						if (uht.getCrumbsSize() > 0) {
							for (Iterator<Crumb> it = uht.getCrumbsIterator(); it.hasNext();) {
								Crumb c = it.next();
								if (c.getId() == this.mCrumb_id) {
									// Removal goes through the iterator, which is how an element
									// is dropped while its collection is being iterated.
									it.remove();
								}
							}
						}
					}
					new UserWrapper(u).write(oplist, WriteParams.USER_META_ONLY);
					// Success comes only from the batch result; a null user leaves it false and
					// posts no message.
					success = Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
				}
			}
			catch (RemoteException | OperationApplicationException e) {
				EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
			}
		}
		else {
			// otherwise rewrite user with the crumb marked deleted
			try {
				User u = new UserWrapper().read(me_id, Optional.absent(), true, true, ReadType.USER, true, true);
				if (u != null) {
					for (UserLocationHistory uht : u.getUser_location_history_set()) {
						if (uht.getCrumbsSize() > 0) {
							for (Iterator<Crumb> it = uht.getCrumbsIterator(); it.hasNext();) {
								Crumb c = it.next();
								if (c.getId() == this.mCrumb_id) {
									// The version goes up by one, for example from 4 to 5,
									// together with the deletion timestamp in epoch milliseconds.
									c.setVersion(c.getVersion() + 1);
									c.setDeleted(System.currentTimeMillis());
								}
							}
						}
					}
					new UserWrapper(u).write(oplist, WriteParams.USER_META_ONLY);
					success = Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
				}
			}
			catch (RemoteException | OperationApplicationException e) {
				EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			EventBus.getDefault().post(new EventCrouton("Location deleted.", Style.CONFIRM));
		}
	}

}
