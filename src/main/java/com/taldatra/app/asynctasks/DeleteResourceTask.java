/*
 * Marks one resource deleted wherever it sits in the resource tree of the point, relation or track
 * that has the target id. All three object kinds are read with the same id, and each one found is
 * searched recursively and written back as metadata. Their operations are collected into one
 * batch, which is applied on the worker thread. Success posts a confirmation, triggers a sync
 * refresh and calls the success callback; any other outcome calls the failure callback.
 */
package com.taldatra.app.asynctasks;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.RelationWrapper;
import com.taldatra.app.hampclientwrappers.TrackWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.services.sync.SyncUtils;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.Resource;
import com.taldatra.hamp.type.Track;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class DeleteResourceTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {

	private final long mTarget_id;
	private final long mResource_id;

	/**
	 * Both callbacks are optional, and a null one is skipped.
	 */
	@Nullable
	private final SuccessCallback mSuccessCallback;
	@Nullable
	private final FailureCallback mFailureCallback;

	public DeleteResourceTask(long target_id, long resource_id, @Nullable SuccessCallback successCallback, @Nullable FailureCallback failureCallback) {
		this.mTarget_id = target_id;
		this.mResource_id = resource_id;
		this.mSuccessCallback = successCallback;
		this.mFailureCallback = failureCallback;
	}

	/**
	 * Depth-first walk: each resource is checked, then its own child set is searched, so a match
	 * at any depth is found. Only a resource with this id whose deleted value is 0 is changed, so
	 * one already deleted keeps its timestamp and version. For example, a match with version 2 and
	 * deleted 0 becomes version 3 with the current time. A null or empty set ends the recursion.
	 */
	private void deleteResource(@Nullable Set<Resource> resourceSet) {
		if (resourceSet != null && resourceSet.size() != 0) {
			for (Iterator<Resource> iterator = resourceSet.iterator(); iterator.hasNext();) {
				Resource r = iterator.next();
				if (r.getId() == this.mResource_id && r.getDeleted() == 0) {
					r.setDeleted(System.currentTimeMillis());
					r.setVersion(r.getVersion() + 1);
				}
				deleteResource(r.getResources());
			}
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean success = false;
		try {
			ArrayList<ContentProviderOperation> oplist = new ArrayList<ContentProviderOperation>();

			// the target may be a point, a relation or a track, so try each
			Point p = new PointWrapper().read(this.mTarget_id, Optional.absent(), true, true, ReadType.USER);
			if (p != null) {
				deleteResource(p.getResources());
				// The owner is written whether or not a matching resource was found beneath it.
				new PointWrapper(p).write(oplist, WriteParams.USER_META_ONLY);
			}
			Relation r = new RelationWrapper().read(this.mTarget_id, Optional.absent(), true, true, ReadType.USER);
			if (r != null) {
				deleteResource(r.getResources());
				new RelationWrapper(r).write(oplist, WriteParams.USER_META_ONLY);
			}
			Track t = new TrackWrapper().read(this.mTarget_id, Optional.absent(), true, true, false, ReadType.USER);
			if (t != null) {
				deleteResource(t.getResources());
				new TrackWrapper(t).write(oplist, WriteParams.USER_META_ONLY);
			}

			// If no owner is found there are no operations, so success stays false and the failure
			// callback runs.
			if (oplist.size() > 0) {
				success = Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
			}
		}
		catch (RemoteException | OperationApplicationException e) {
			EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
		}
		return success;
	}

	@Override
	protected void onPreExecute() {
		EventBus.getDefault().post(new EventCrouton("Deleting ...", Style.INFO));
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			EventBus.getDefault().post(new EventCrouton("Deleted.", Style.CONFIRM));
			SyncUtils.TriggerRefresh();

			if (this.mSuccessCallback != null) {
				this.mSuccessCallback.onSuccess();
			}
		}
		else {
			if (this.mFailureCallback != null) {
				this.mFailureCallback.onFailure();
			}
		}
	}

}
