/*
 * Reloads the current user's record on a worker thread and writes it back to the master database
 * inside one transaction, using user-meta-only write parameters. It then hands the outcome to the
 * success or failure callback on the main thread. doInBackground produces the Boolean that
 * onPostExecute branches on. A failed read or write becomes an alert crouton posted on the
 * EventBus, and the result is false.
 */
package com.taldatra.app.asynctasks;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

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

import de.keyboardsurfer.android.widget.crouton.Style;

import org.greenrobot.eventbus.EventBus;

public class SaveSelectedSelectorTask extends ThreadPoolAsyncTask<Void, Void, Boolean> {
    private final long mSelector_id;
    private final SuccessCallback mSuccessCallback;
    private final FailureCallback mFailureCallback;

    public SaveSelectedSelectorTask(long selector_id,
                                    SuccessCallback successCallback,
                                    FailureCallback failureCallback) {
        mSelector_id = selector_id;
        mSuccessCallback = successCallback;
        mFailureCallback = failureCallback;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // The Boolean unboxes safely because doInBackground always returns a primitive. Neither
        // callback is null-checked, so both must be supplied to the constructor.
        if (success) {
            mSuccessCallback.onSuccess();
        } else {
            mFailureCallback.onFailure();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays false unless the transaction commits, so a null user or a caught exception ends in
        // the failure callback.
        boolean success = false;
        try {
            // The user id is read from the default preferences under "id", falling back to
            // Constants.DEFAULT_ME_ID. A null user skips the write entirely.
            User u = new UserWrapper().read(SP.getDef().getLong("id", Constants.DEFAULT_ME_ID), Optional.absent(), true, true, ReadType.USER, true, true);
            if (u != null) {
                // The master provider is reached in-process through getLocalContentProvider, so
                // its SQLiteDatabase can be used directly.
                final MasterProvider masterProvider = (MasterProvider) MyApplication.getInstance().getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
                final SQLiteDatabase db = masterProvider.getDatabase();

                // An immediate-mode transaction, so other connections can keep reading while this
                // write runs.
                db.beginTransactionNonExclusive();
                try {
                    UserWrapper u2 = new UserWrapper(u);
                    u2.write(db, WriteParams.USER_META_ONLY);

                    // Must run before endTransaction; without it endTransaction rolls the write
                    // back.
                    db.setTransactionSuccessful();
                    success = true;
                } finally {
                    // Runs in finally, so the transaction closes even when write throws. A thrown
                    // SQLException is then rolled back and reported below.
                    db.endTransaction();
                }
            }
        } catch (IllegalArgumentException | SQLException e) {
            // Only IllegalArgumentException and SQLException are turned into an alert here;
            // success stays false.
            EventBus.getDefault().post(new EventCrouton(e, Style.ALERT));
        }

        return success;
    }
}
