/*
 * Saves an edited selector to the master database on a worker thread. Back on the main thread it
 * frees the owning WikiFragment's save slot and refreshes the options menu. If the wiki fragment
 * is still shown, it also announces the save and may advance the displayed version. It implements
 * SaveTargetTask, so the edit handler can ask whether a save is pending or running and which
 * target it concerns. onPreExecute clears the selector edit state first, and doInBackground
 * returns a SaveSelectorTaskResult that onPostExecute reads.
 */
package com.taldatra.app.asynctasks;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.taldatra.app.activity.FragmentSwitchingActivity;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.hampclientwrappers.SelectorWrapper;
import com.taldatra.app.hampclientwrappers.WriteParams;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.EditState;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.hamp.type.Selector;

public class SaveSelectorTask extends ThreadPoolAsyncTask<Void, Void, SaveSelectorTaskResult> implements SaveTargetTask {
    @NonNull
    private final SaveSelectorTaskInput mInput;

    @NonNull
    public SaveSelectorTaskInput getInput() {
        return mInput;
    }

    public SaveSelectorTask(@NonNull final SaveSelectorTaskInput input) {
        mInput = input;
    }

    @Override
    public boolean isRunning() {
        // PENDING counts as running, so a task that is created but not yet started still blocks
        // another save.
        return getStatus() == AsyncTask.Status.PENDING || getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public long getTargetId() {
        // Taken from the input selector, so the id is available before the task has written
        // anything.
        return mInput.getSelector().getId();
    }

    @Override
    protected void onPreExecute() {
        // Runs before the background write, so the NOT_EDITING check in onPostExecute passes
        // unless the state is changed again while saving.
        SP.getDef().edit().putInt("DETAIL_SELECTOR_EDIT_STATE", EditState.NOT_EDITING).apply();
    }

    @Override
    protected void onPostExecute(@NonNull final SaveSelectorTaskResult taskresult) {
        // task is done, so we clear the reference to accommodate another save task
        if (mInput.getWf() != null) {
            // The slot is cleared whether or not the save succeeded.
            mInput.getWf().getEditHandler().setSaveTargetTask(null);
            if (mInput.getWf().getActivity() != null) {
                // The cast requires the fragment's activity to be a MainActivity.
                MainActivity ma = (MainActivity) mInput.getWf().getActivity();
                ma.invalidateOptionsMenu();
            }
        }

        if (taskresult.saveSucceeded()) {
            if (taskresult.saveSucceeded()) {
                // Requires the fragment and its activity to exist, the active fragment to be the
                // wiki case, and the fragment not to be reset. The cast requires the activity to
                // be a FragmentSwitchingActivity.
                if (mInput.getWf() != null && mInput.getWf().getActivity() != null &&
                        ((FragmentSwitchingActivity) mInput.getWf().getActivity()).getActiveFragment().fragmentNumber() == FragmentSwitchingActivity.CASE_WIKI &&
                        !mInput.getWf().isReset()) { // fragment still shown and not reset

                    // Example: SELECTED_TRAIL 0 shows "New selector saved". SELECTED_TRAIL 42 with
                    // saved id 42 shows "Edit saved". SELECTED_TRAIL 42 with saved id 7 shows
                    // nothing.
                    if (taskresult.getSelector() != null && (SP.getDef().getLong("SELECTED_TRAIL", 0) == 0 || SP.getDef().getLong("SELECTED_TRAIL", 0) == taskresult.getSelector().getId())) {
                        final String text;
                        if (SP.getDef().getLong("SELECTED_TRAIL", 0) != 0) {
                            text = "Thank you! Edit saved.";
                        } else {
                            text = "Thank you! New selector saved.";
                        }
                        // post "x saved"
                        MainActivity.getSnackbarHandler().showSnackBar(text, taskresult.getSelector().getId());

                        // Example: active version 3 with saved version 4 advances to 4 and marks
                        // it as the last version. Active version 2 with saved version 4 leaves the
                        // preference untouched.
                        if (SP.getDef().getLong("DETAIL_SELECTOR_ACTIVE_VERSION", 0) == taskresult.getSelector().getVersion() - 1) { // active version was the one just before the saved one, so advance to the saved version
                            SP.getDef().edit().putLong("DETAIL_SELECTOR_ACTIVE_VERSION", taskresult.getSelector().getVersion()).putBoolean("DETAIL_SELECTOR_ACTIVE_ISLASTVERSION", true).apply();

                            // A missing key defaults to not editing. The stored int is compared
                            // with NOT_EDITING.convert().
                            if (SP.getDef().getInt("DETAIL_SELECTOR_EDIT_STATE", EditState.NOT_EDITING) == EditState.NOT_EDITING.convert()) { // not editing

                                // On success the result's version equals the written selector's
                                // version.
                                mInput.getWf().resetVersion(Optional.of(taskresult.getVersion()), Optional.of(true), false);
                            }
                        }

                    }
                }
            }
        }
    }

    @NonNull
    @Override
    protected SaveSelectorTaskResult doInBackground(Void... inputs) {
        final SaveSelectorTaskInput input = mInput;

        final MasterProvider masterProvider = (MasterProvider) MyApplication.getInstance()
                .getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER)
                .getLocalContentProvider();
        final SQLiteDatabase db = masterProvider.getDatabase();

        // Non-exclusive, so readers on other connections are not blocked during the write.
        db.beginTransactionNonExclusive();
        try {
            final SelectorWrapper selectorWrapper = new SelectorWrapper(input.getSelector());
            final Selector writtenSelector = selectorWrapper.write(db, WriteParams.USER_META_ONLY);
            // Marks the transaction for commit; without this, the endTransaction in finally rolls
            // the write back.
            db.setTransactionSuccessful();
            // Id and version are taken from the written selector, since write returns the stored
            // form.
            return new SaveSelectorTaskResult(writtenSelector, writtenSelector.getId(), writtenSelector.getVersion(), true);
        } catch (SQLException e) {
            // The transaction was never marked successful, so endTransaction rolls it back. The
            // result carries a null selector with the input's id and version. Exceptions other
            // than SQLException propagate.
            return new SaveSelectorTaskResult(null, input.getSelector().getId(), input.getSelector().getVersion(), false);
        } finally {
            db.endTransaction();
        }
    }

}
