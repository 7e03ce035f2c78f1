/*
 * Loads products for the collection id stored under RESUPPLY_COLLECTION_ID, or every product when
 * that id is 0. The query is raw SQL on the base content URI, and the superclass load runs it. An
 * observer on the feed notification URI, registered at construction and removed in onReset,
 * triggers reloads.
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

public class ProductsLoader extends CursorLoaderNoObserver{


    private final ProductsContentObserver mObserver = new ProductsContentObserver();


    public ProductsLoader() {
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
        String suri;

        long collectionId = SP.getDef().getLong("RESUPPLY_COLLECTION_ID", 0);

        // 0 is also the default when no id is stored, so with no stored collection every product
        // is listed, unsorted.
        if(collectionId==0) {
            suri = "SELECT DISTINCT * FROM products;";
        }
        else{
            // The WHERE on collections_map turns the LEFT JOIN into a match-only join, so products
            // outside the collection drop out. Each row carries both tables' columns, and DISTINCT
            // removes only rows that are identical in every column.
            suri = "SELECT DISTINCT * FROM products LEFT JOIN collections_map ON (products.productId = collections_map.productId) WHERE collections_map.collectionId="+collectionId+" ORDER BY products.title; ";
        }


        Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", suri).build();
        setUri(uri);
        setSortOrder("");

        Log.e("e", "FeedLoader: loading in bg ");
        return super.loadInBackground();
    }

    private final class ProductsContentObserver extends ContentObserver {

        ProductsContentObserver() {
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
