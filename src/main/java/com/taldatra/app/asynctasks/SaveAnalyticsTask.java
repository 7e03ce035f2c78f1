/*
 * Stores one analytics record locally on a background thread. After a one-second pause it turns
 * the record into content provider operations and applies them as a batch, ignoring any failure.
 */
package com.taldatra.app.asynctasks;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.taldatra.app.hampclientwrappers.AnalyticsSubmitWrapper;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;
import com.taldatra.hamp.type.AnalyticsSubmit;

import java.util.ArrayList;

public class SaveAnalyticsTask extends ThreadPoolAsyncTask<Void, Void, Void> {

    private final AnalyticsSubmit mAnalyticsSubmit;

    public SaveAnalyticsTask(AnalyticsSubmit analyticsSubmit) {
        this.mAnalyticsSubmit = analyticsSubmit;
    }

    @Override
    protected Void doInBackground(Void... params) {

        //Short delay before writing
        try { Thread.sleep(1000); } catch (InterruptedException e) {}

        ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
        new AnalyticsSubmitWrapper(mAnalyticsSubmit).write(oplist);
        try {
            // The returned flag is not used and batch errors are swallowed, so a failed write is
            // silent to whoever started the task.
            Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD);
        } catch (RemoteException | OperationApplicationException e) {
            //Don't throw
        }
        return null;
    }

}
