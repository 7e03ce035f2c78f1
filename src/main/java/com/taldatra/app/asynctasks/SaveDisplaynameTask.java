/*
 * Changes the current user's display name. The background step reads the user record for the id
 * kept in preferences, sets the new name and applies the user's write as a content provider batch.
 * The result decides which callback runs.
 */
package com.taldatra.app.asynctasks;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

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
import com.taldatra.hamp.type.User;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SaveDisplaynameTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {

    private final String mDisplayname;
    private final SuccessCallback mSuccessCallback;
    private final FailureCallback mFailureCallback;

    public SaveDisplaynameTask(String displayname, SuccessCallback successCallback, FailureCallback failureCallback) {
        this.mDisplayname = displayname;
        this.mSuccessCallback = successCallback;
        this.mFailureCallback = failureCallback;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Both callbacks are called without a null check, so the constructor must be given
        // non-null ones.
        if (success) {
            mSuccessCallback.onSuccess();
        } else {
            mFailureCallback.onFailure();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        try {

            User u = new UserWrapper().read(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID), Optional.absent(), true, true, ReadType.USER, true, true);
            // When no user record exists, nothing is written, success stays false and the failure
            // callback runs.
            if (u != null) {
                u.setDisplayname(mDisplayname);
                ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
                Log.e("e", "Writing user with new displayname: " + u);
                new UserWrapper(u).write(oplist, WriteParams.USER_META_ONLY);
                // success is the batch result. Any caught exception is posted as an alert and
                // leaves success false.
                success = Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
            }
        } catch (OperationApplicationException | RemoteException | IllegalArgumentException e) {
            EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
        }

        return success;
    }

}
