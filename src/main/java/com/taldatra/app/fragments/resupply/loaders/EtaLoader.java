/*
 * Loads the eta of the stored resupply order as an Eta on a background thread and caches the last
 * result, so a restart redelivers it without querying again. onStartLoading delivers the cache and
 * forces a load only when there is no cache or a content change was flagged. deliverResult drops
 * results that arrive after reset, stores the rest, and passes them on only while the loader is
 * started. onReset cancels work, unregisters the observer and clears the cache.
 */
package com.taldatra.app.fragments.resupply.loaders;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.loaders.ThreadPoolAsyncTaskLoader;
import com.taldatra.app.util.SP;

public class EtaLoader extends ThreadPoolAsyncTaskLoader<Eta> {


    private final EtaContentObserver mObserver = new EtaContentObserver();
    private Eta mEta;



    public EtaLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading () {
        if (mEta != null) {
            deliverResult(mEta);
        }

        // A null cache covers both the first start and an earlier load that found no row, so a
        // missing order is queried again on every start.
        if (takeContentChanged() || mEta == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading () {
        cancelLoad();
    }

    @Override
    public void onCanceled(Eta v) {

    }

    @Override
    protected void onReset () {
        super.onReset();
        onStopLoading();
        MyApplication.getInstance().getContentResolver().unregisterContentObserver(mObserver);
        mEta = null;
    }



    @Override
    public Eta loadInBackground() {
        Eta eta = null;
        // With the default 0, the query looks for orderId 0 when no order id is stored.
        long orderId = SP.getDef().getLong("RESUPPLY_ORDER_ID", 0);
        String sql = "SELECT eta FROM unsubmittedOrders WHERE orderId="+orderId;
        Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();
        try{
            try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
                // No row, a null cursor or a closed cursor all leave eta null. A missing eta
                // column throws IllegalArgumentException from getColumnIndexOrThrow, which the
                // outer catch turns into a null result.
                if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                    eta = new Eta(cursor.getLong(cursor.getColumnIndexOrThrow("eta")));
                }
            }
        } catch (IllegalArgumentException e){
            e.printStackTrace();
            eta = null;
        }
        return eta;
    }

    /**
     * Caches the result and delivers it if the loader is started.
     */
    @Override
    public void deliverResult(Eta eta) {
        if (isReset()) {
            // A result came in after the loader was reset
            return;
        }
        mEta = eta;
        if (isStarted()) {
            super.deliverResult(mEta);
        }
    }

    private final class EtaContentObserver extends ContentObserver {

        EtaContentObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri == null) {
                return;
            } else if (uri.equals(ContentUris.withAppendedId(MasterContract.Points.CONTENT_URI, SP.getDef().getLong("DETAIL_ID", 0)))) {
                Log.e("e","DPOI content observer onChange uri=" + uri);
                onContentChanged();
            }
        }
    }
}
