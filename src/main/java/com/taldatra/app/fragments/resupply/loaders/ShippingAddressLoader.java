/*
 * Queries the shipping id and address fields of the unsubmitted order stored under
 * RESUPPLY_ORDER_ID. loadInBackground returns that cursor directly and does not call the
 * superclass load. The context comes from the caller, unlike the other cursor loaders here, which
 * use the application instance. Its observer reacts to the Points URI with DETAIL_ID appended.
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
import com.taldatra.app.loaders.CursorLoaderNoObserver;
import com.taldatra.app.util.SP;

public class ShippingAddressLoader extends CursorLoaderNoObserver {


    private final ShippingContentObserver mObserver = new ShippingContentObserver();


    public ShippingAddressLoader(Context context) {
        super(context);
    }



    @Override
    public Cursor loadInBackground() {
        // With the default 0, the query looks for orderId 0 when no order id is stored, and the
        // cursor may then hold no rows.
        long orderId = SP.getDef().getLong("RESUPPLY_ORDER_ID", 0);
        String sql = "SELECT shippingId, shippingAddress1, shippingAddress2, shippingCity, shippingState, shippingZip FROM unsubmittedOrders WHERE orderId="+orderId;
        Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();

        // The SQL travels in the rawquery parameter. The resolver may return null, and no
        // notification URI is set on the cursor here.
        Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null);
        return cursor;
    }

    protected boolean keepRow(Cursor cursor) {
        return true;
    }

    protected void cursorChanged(Cursor cursor) {

    }

    private final class ShippingContentObserver extends ContentObserver {

        ShippingContentObserver() {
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
