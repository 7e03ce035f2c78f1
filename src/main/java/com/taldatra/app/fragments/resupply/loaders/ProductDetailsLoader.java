/*
 * Builds a Product for the id stored under RESUPPLY_PRODUCT_ID on a background thread. It reads
 * the product's row, then its productVariants rows, through raw SQL queries on the base content
 * URI. The result is cached: onStartLoading redelivers it and reloads only when the cache is empty
 * or a change was flagged. deliverResult ignores results after reset and forwards them only while
 * started, and onReset cancels, unregisters the observer and clears the cache. The observer reacts
 * to the Points URI with DETAIL_ID appended.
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
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ProductVariant;

public class ProductDetailsLoader extends ThreadPoolAsyncTaskLoader<Product> {


    private final ProductDetailsContentObserver mObserver = new ProductDetailsContentObserver();
    private Product mProduct;



    public ProductDetailsLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading () {
        if (mProduct != null) {
            deliverResult(mProduct);
        }

        // A null result, as for id 0 or a failed query, leaves the cache empty, so every start
        // loads again.
        if (takeContentChanged() || mProduct == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading () {
        cancelLoad();
    }

    @Override
    public void onCanceled(Product v) {

    }

    @Override
    protected void onReset () {
        super.onReset();
        onStopLoading();
        MyApplication.getInstance().getContentResolver().unregisterContentObserver(mObserver);
        mProduct = null;
    }



    @Override
    public Product loadInBackground() {
        // The Product is created before the queries so that the product row and its variants fill
        // one object. If no product row matches, it remains a default Product rather than null.
        Product product = new Product();

        long productId = SP.getDef().getLong("RESUPPLY_PRODUCT_ID", 0);
        // 0 is the default when no id is stored and means no product: the result is null without
        // any query.
        if(productId==0) {
            product = null;
        } else {
            String sql = "SELECT * FROM products WHERE productId=" + productId;
            Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql).build();

            try{
                try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                        product.setFromCursor(cursor);
                    }
                }
            } catch (IllegalArgumentException e){
                e.printStackTrace();
                // A failed column lookup while reading the product row returns null at once and
                // skips the variant query.
                return null;
            }

            String sql1 = "SELECT * FROM productVariants WHERE productId="+productId;
            Uri uri1 = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", sql1).build();
            try{
                try (Cursor cursor = MyApplication.getInstance().getContentResolver().query(uri1, null, null, null, null)) {
                    if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
                        ProductVariant prodVar = new ProductVariant();
                        prodVar.setFromCursor(cursor);
                        product.getVariants().add(prodVar);
                    }
                }
            } catch (IllegalArgumentException e){
                e.printStackTrace();
                // A failure in the variant query also produces null, but through the shared return
                // at the end rather than an early return.
                product = null;
            }
        }

        return product;
    }

    /**
     * Caches the result and delivers it if the loader is started.
     */
    @Override
    public void deliverResult(Product product) {
        if (isReset()) {
            // A result came in after the loader was reset
            return;
        }
        mProduct = product;
        if (isStarted()) {
            super.deliverResult(mProduct);
        }
    }

    private final class ProductDetailsContentObserver extends ContentObserver {

        ProductDetailsContentObserver() {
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
