/*
 * Loads the cart of the resupply order whose id is stored under RESUPPLY_ORDER_ID, on a background
 * thread. Each row is a line item joined with its variant, its product title and the order's
 * shipping fields, and every row also carries the order's total price. The SQL is passed as the
 * rawquery parameter of the base content URI, and the superclass load runs it. An observer on the
 * feed notification URI is registered at construction and unregistered in onReset; when that URI
 * changes, it marks the content as changed.
 */
package com.taldatra.app.fragments.resupply.loaders;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.loaders.CursorLoaderNoObserver;
import com.taldatra.app.util.SP;

public class CartLoader extends CursorLoaderNoObserver{


    private final FeedContentObserver mObserver = new FeedContentObserver();


    public CartLoader() {
        super(MyApplication.getInstance());
        // Registering in the constructor means notifications arrive from construction until
        // onReset. The observer's Handler is bound to the Looper of the thread that constructs the
        // loader.
        MyApplication.getInstance().getContentResolver().registerContentObserver(MasterContract.FEED_NOTIFICATION_URI, false, mObserver);
    }



    @Override
    protected void onReset() {
        super.onReset();
        MyApplication.getInstance().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public Cursor loadInBackground() {

        // 0 is the default when no id is stored, and the query then matches only line items with
        // orderId 0.
        long orderId = SP.getDef().getLong("RESUPPLY_ORDER_ID", 0);

        // The subquery repeats the order filter, so every row carries the same sum: lines at 2.50
        // x 4 and 10.00 x 1 give totalPrice 20.0 on both rows. GROUP BY yields one row per
        // variant, and HAVING keeps only the stored order.
        String suri = "SELECT " +
                "u.eta, " +
                "u.shippingAddress1, " +
                "u.shippingAddress2, " +
                "u.shippingCity, " +
                "u.shippingState, " +
                "u.shippingZip, " +
                "(SELECT SUM(p.price * c.quantity) FROM cartLineItems c LEFT JOIN productVariants p ON (c.variantId=p.variantId) WHERE c.orderId="+orderId+") totalPrice, " +
                "c.*, p.*, " +
                "d.title productTitle " +
                "FROM cartLineItems c " +
                "LEFT JOIN productVariants p ON (c.variantId=p.variantId) " +
                "LEFT JOIN products d ON (p.productId=d.productId) " +
                "LEFT JOIN unsubmittedOrders u ON (u.orderId=c.orderId) " +
                "GROUP BY c.orderId, c.variantId " +
                "HAVING c.orderId="+orderId+" " +
                "ORDER BY p.productTitle ASC";
        Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", suri).build();
        setUri(uri);
        // The sort order is left empty because the ordering is written into the raw SQL.
        setSortOrder("");

        return super.loadInBackground();
    }

    private final class FeedContentObserver extends ContentObserver {

        FeedContentObserver() {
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
            } else if (uri.equals(MasterContract.FEED_NOTIFICATION_URI)) {
                Log.e("e","Feed content observer onChange uri=" + uri);
                onContentChanged();
            }
        }
    }
}
