/*
 * Loads every unsubmitted order, sorted by eta, with two totals computed from its cart line items.
 * The query is raw SQL on the base content URI, and the superclass load runs it. An observer on
 * the feed notification URI, registered in the constructor and removed in onReset, triggers
 * reloads.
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

public class OrdersLoader extends CursorLoaderNoObserver{


    private final FeedContentObserver mObserver = new FeedContentObserver();


    public OrdersLoader() {
        super(MyApplication.getInstance());
        MyApplication.getInstance().getContentResolver().registerContentObserver(MasterContract.FEED_NOTIFICATION_URI, false, mObserver);
    }

    @Override
    protected void onReset() {
        super.onReset();
        MyApplication.getInstance().getContentResolver().unregisterContentObserver(mObserver);
    }



    @Override
    public Cursor loadInBackground() {

        // Both totals are correlated subqueries per order: lines of quantity 3 at 2.00 and
        // quantity 2 at 5.00 give totalQty 5 and totalPrice 16.0. An order with no lines gets NULL
        // for both, because SQLite's SUM over no rows is NULL. A variant missing from
        // productVariants gives a NULL product, which SUM skips.
        String suri = "SELECT unsubmittedOrders.*, (SELECT SUM(quantity) FROM cartLineItems WHERE orderId=unsubmittedOrders.orderId) totalQty, (SELECT SUM(c.quantity*p.price) FROM cartLineItems c LEFT JOIN productVariants p ON (c.variantId=p.variantId) WHERE c.orderId=unsubmittedOrders.orderId) totalPrice FROM unsubmittedOrders ORDER BY eta ASC";
        Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", suri).build();
        setUri(uri);
        setSortOrder("");

        Log.e("e", "FeedLoader: loading in bg ");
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
