/*
 * Writes a point, relation or track held in a Resourcesable to the content provider in the
 * background and announces success on the event bus. doInBackground picks the wrapper that matches
 * the wrapped object's runtime type, collects its write into one operation batch and applies the
 * batch on the worker thread. The result carries the written item and its id. onPostExecute posts
 * EventSaveResourcesableSucceeded only when the save succeeded.
 */
package com.taldatra.app.asynctasks;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.RelationWrapper;
import com.taldatra.app.hampclientwrappers.TrackWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.hampclientwrappers.WriteType;
import com.taldatra.app.loaders.Resourcesable;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.Events.EventSaveResourcesableSucceeded;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;
import com.taldatra.hamp.type.Track;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SaveResourcesableTask extends ThreadPoolAsyncTask<SaveResourcesableTaskInput, Void, SaveResourcesableTaskResult> {
    @NonNull
    private final SaveResourcesableTaskInput mInput;

    @NonNull
    public SaveResourcesableTaskInput getInput() {
        return mInput;
    }


    public SaveResourcesableTask(@NonNull SaveResourcesableTaskInput input) {
        mInput = input;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(@NonNull SaveResourcesableTaskResult taskresult) {
        if (taskresult.saveSucceeded() && taskresult.saveSucceeded()) {
            // The event fields come from the input's resourcesable and res_id_in, not from the
            // written result.
            EventBus.getDefault().post(new EventSaveResourcesableSucceeded(mInput.getResourcesable().getId(), mInput.getResourcesable().getVersion(), mInput.getResourcesable().getType(), mInput.getRes_id_in()));
        }
    }

    @Override
    @NonNull
    protected SaveResourcesableTaskResult doInBackground (SaveResourcesableTaskInput... inputs) {
        // The task's own input is used; any arguments passed to execute are ignored.
        SaveResourcesableTaskInput input = mInput;
        try {
            ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
            WriteParams wp = WriteParams.builder()
                    .writeType(WriteType.USER)
                    .forceWriteResources(false)
                    .isResultOfUpload(false)
                    .writeResourceWithNewTagsOnly(true)
                    .build();

            boolean success;
            Resourcesable written = null;
            // Any other wrapped type leaves written null, which counts as failure without touching
            // the provider.
            if (input.getResourcesable().getWrappedObject() instanceof Point) {
                PointWrapper wrapper = new PointWrapper((Point) input.getResourcesable().getWrappedObject());
                written = new Resourcesable(wrapper.write(oplist, wp));
            } else if (input.getResourcesable().getWrappedObject() instanceof Relation) {
                RelationWrapper wrapper = new RelationWrapper((Relation) input.getResourcesable().getWrappedObject());
                written = new Resourcesable(wrapper.write(oplist, wp));
            } else if (input.getResourcesable().getWrappedObject() instanceof Track) {
                TrackWrapper wrapper = new TrackWrapper((Track) input.getResourcesable().getWrappedObject());
                written = new Resourcesable(wrapper.write(oplist, wp));
            }

            if (written == null || written.getWrappedObject() == null) {
                success = false;
            }
            else {
                // The batch is applied only when a wrapper returned a written object, so nothing
                // reaches the provider otherwise.
                success = Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
            }

            if (success) {
                // The success result records version 0, whatever version was written.
                return new SaveResourcesableTaskResult(new Resourcesable(written), written.getId(), 0l, true);
            }
        }
        catch (RemoteException | OperationApplicationException e) {
            // Provider errors are only logged; control then falls through to the failure result.
            e.printStackTrace();
        }
        // The failure result has no resourcesable and uses 0 for both id and version.
        return new SaveResourcesableTaskResult(null, 0L, 0L, false);
    }
}
