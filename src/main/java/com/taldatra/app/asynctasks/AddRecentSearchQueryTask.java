/*
 * Records a search query as a new row in the recent-searches table on a background thread. The row
 * is stamped with the current time and the number of the search fragment the query came from.
 */
package com.taldatra.app.asynctasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Enums.ApplyBatchParams;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.Utils;

import java.util.ArrayList;

public class AddRecentSearchQueryTask extends ThreadPoolAsyncTask<Void, Void, Void> {

    private final String mQuery;
    private final int mSearchFragment;

    public AddRecentSearchQueryTask(String query, int search_fragment) {
        mQuery = query;
        mSearchFragment = search_fragment;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            ContentValues cv = new ContentValues();
            cv.put("tm", System.currentTimeMillis());
            cv.put("search_fragment", mSearchFragment);
            cv.put("query", mQuery);

            ArrayList<ContentProviderOperation> oplist = new ArrayList<>();
            Uri uri = MasterContract.RecentSearches.CONTENT_URI;
            ContentProviderOperation.Builder cpo = ContentProviderOperation.newInsert(uri).withValues(cv);
            oplist.add(cpo.build());
            // The batch holds this single insert and is passed with THIS_THREAD_NO_NOTIFY.
            Utils.applyBatchAndNotify(oplist, ApplyBatchParams.THIS_THREAD_NO_NOTIFY);

        } catch (RemoteException | OperationApplicationException e) {
            // Provider failures are only printed, and the task returns null in every case, so the
            // caller gets no signal of success or failure.
            e.printStackTrace();
        }
        return null;
    }

}
