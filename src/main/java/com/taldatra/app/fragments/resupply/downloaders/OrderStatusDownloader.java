/*
 * Pulls every collection and every product from the BuyClient page by page, copies them into local
 * SQLite tables through the master content provider, and then fetches any missing images to local
 * files. Building an instance starts both paged fetches at once. Each fetch asks for page + 1
 * until a page comes back empty, collecting the results in one list that it then hands to its
 * callback. Each success callback starts a background thread that writes the rows in one
 * transaction and afterwards downloads images with the shared OkHttp client. Image saving goes
 * through a synchronized method, so the two threads of one instance save files one at a time, and
 * any fetch failure goes to onError.
 */
package com.taldatra.app.fragments.resupply.downloaders;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.filesystem.Mounts;
import com.taldatra.app.fragments.resupply.adapters.CollectionListAdapter;
import com.taldatra.app.services.sync.NetworkUtils;
import com.taldatra.app.util.Constants;
import com.shopify.buy.dataprovider.BuyClient;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Collection;
import com.shopify.buy.model.Image;
import com.shopify.buy.model.Product;
import com.shopify.buy.model.ProductVariant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

public class OrderStatusDownloader {

    /**
     * Looks the client up on the application singleton at each call rather than keeping it in a
     * field.
     */
    public static BuyClient getBuyClient() {
        return MyApplication.getInstance().getBuyClient();
    }

    /**
     * Fetches collections from page onward, appending each non-empty page to allCollections and
     * stopping at the first empty page; the constructor passes page 1 and an empty list. For
     * example, pages of 25 and 10 followed by an empty page give the callback one list of 35, the
     * same list object that was passed in. A failure on any page goes straight to
     * callback.failure, and the pages gathered so far are not delivered.
     */
    public void getAllCollections(final int page,
                                  final List<Collection> allCollections,
                                  final Callback<List<Collection>> callback){
        getBuyClient().getCollections(page, new Callback<List<Collection>>() {
            @Override
            public void success(List<Collection> collections) {
                // The next request is issued only from inside this callback, so pages are fetched
                // strictly one after another, never in parallel.
                if(collections.size() > 0){
                    allCollections.addAll(collections);
                    getAllCollections(page + 1, allCollections, callback);
                }else{
                    callback.success(allCollections);
                }
            }

            @Override
            public void failure(BuyClientError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Same paging scheme as getAllCollections, applied to products: one request per page, in
     * order, ending at the first empty page with the accumulated list sent to callback.
     */
    public void getAllProducts(final int page,
                               final List<Product> allProducts,
                               final Callback<List<Product>> callback){
        getBuyClient().getProducts(page, new Callback<List<Product>>() {
            @Override
            public void success(List<Product> products) {
                if(products.size() > 0){
                    allProducts.addAll(products);
                    getAllProducts(page + 1, allProducts, callback);
                }else{
                    callback.success(allProducts);
                }
            }

            @Override
            public void failure(BuyClientError error) {
                callback.failure(error);
            }
        });
    }


    /**
     * All work starts here, so creating the object is enough to trigger the whole download; the
     * collection and product chains run independently and neither waits for the other.
     */
    public OrderStatusDownloader(){
        final List<Collection> allCollections = new ArrayList<>();
        final List<Product> allProducts = new ArrayList<>();
        getAllCollections(1, allCollections, new Callback<List<Collection>>() {
            @Override
            public void success(List<Collection> collections) {
                onFetchedCollections(collections);
            }

            @Override
            public void failure(BuyClientError error) {
                onError(error);
            }
        });

        // Started right after the collection chain is issued, not after it finishes, so the two
        // writer threads may run at the same time against the same database.
        getAllProducts(1, allProducts, new Callback<List<Product>>() {
            @Override
            public void success(List<Product> allProducts) {
                // This parameter shadows the local allProducts, but it is the same list that
                // getAllProducts filled and delivered.
                onFetchedProducts(allProducts);
            }

            @Override
            public void failure(BuyClientError error) {
                onError(error);
            }
        });
    }

    /**
     * Called for each chain that fails; it does nothing here, and because it is protected a
     * subclass can override it.
     */
    protected void onError(final BuyClientError error) {
    }

    /**
     * Runs the inserts and image downloads on a new thread, so the database writes and network
     * calls happen off the thread that delivered the callback.
     */
    private void onFetchedCollections(final List<Collection> collections){
        new Thread(new Runnable(){
            public void run(){
                final String INSERT = "INSERT INTO collections(" +
                        " collectionId, title, htmlDescription, handle, createdAtDate, updatedAtDate, " +
                        " publishedAtDate, published, collectionImageUrl " +
                        ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? ); ";
                // Reaches the MasterProvider object through its local provider client and works on
                // its SQLiteDatabase directly instead of going through ContentResolver calls;
                // getLocalContentProvider only yields an object when the provider runs in the same
                // process.
                final MasterProvider masterProvider =
                        (MasterProvider) MyApplication.getInstance().getContentResolver().acquireContentProviderClient(
                                Constants.AUTHORITY_MASTER
                        ).getLocalContentProvider();
                final SQLiteDatabase db = masterProvider.getDatabase();
                // The transaction is immediate rather than exclusive, so other connections can
                // still read while this batch is written.
                db.beginTransactionNonExclusive();
                try {
                    // Each collection becomes one plain INSERT, with its values bound by position
                    // in the order of the column list.
                    for (Collection collection : collections) {
                        // insert
                        final SQLiteStatement statement = db.compileStatement(INSERT);
                        // Title and handle are bound without a null check, unlike the optional
                        // columns below, which fall back to bindNull.
                        statement.bindLong(1, collection.getCollectionId());
                        statement.bindString(2, collection.getTitle());
                        if (collection.getHtmlDescription() != null) {
                            statement.bindString(3, collection.getHtmlDescription());
                        } else {
                            statement.bindNull(3);
                        }
                        statement.bindString(4, collection.getHandle());
                        if (collection.getCreatedAtDate() != null) {
                            // Dates are stored as epoch milliseconds from Date.getTime(), or as
                            // NULL when absent.
                            statement.bindLong(5, collection.getCreatedAtDate().getTime());
                        } else {
                            statement.bindNull(5);
                        }

                        if (collection.getUpdatedAtDate() != null) {
                            statement.bindLong(6, collection.getUpdatedAtDate().getTime());
                        } else {
                            statement.bindNull(6);
                        }
                        if (collection.getPublishedAtDate() != null) {
                            statement.bindLong(7, collection.getPublishedAtDate().getTime());
                        } else {
                            statement.bindNull(7);
                        }
                        // SQLite has no boolean type, so the flag is stored as 1 or 0.
                        statement.bindLong(8, collection.isPublished() ? 1 : 0);
                        if (collection.getImageUrl() != null) {
                            statement.bindString(9, collection.getImageUrl());
                        } else {
                            statement.bindNull(9);
                        }
                        statement.executeInsert();


                        // If another thread is waiting for the database, this commits the rows
                        // written so far, lets that thread run, and sleeps 1000 ms before opening
                        // a new transaction; a later failure then rolls back only the rows written
                        // after the last yield.
                        db.yieldIfContendedSafely(1000);
                    }
                    // Without this mark endTransaction rolls back. Any exception from a bind or an
                    // insert skips it, so the finally block undoes the uncommitted rows and the
                    // exception ends the thread before any image download.
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }
                // Images are fetched after the rows have been committed. An IOException is caught
                // inside downloadAndSaveImage.
                for (Collection collection : collections) {
                    String url = collection.getImageUrl();
                    if (url != null) {
                        // A download happens only when no file exists yet at the path
                        // CollectionListAdapter derives from this URL.
                        final File file = CollectionListAdapter.getFile(url);
                        // Thanks to short-circuiting, the network check is made only for images
                        // whose file is missing.
                        if (!file.exists() && NetworkUtils.isSyncNetworkConnectedThrottled()) {
                            downloadAndSaveImage(url);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Follows the same thread-and-transaction pattern as onFetchedCollections, but each product
     * also rewrites its variant rows.
     */
    private void onFetchedProducts(final List<Product> products) {
        new Thread(new Runnable(){
            public void run(){
                final String INSERT_PROD = "INSERT INTO products ( productId, title, handle, " +
                        " bodyHtml, createdAtDate, updatedAtDate, publishedAtDate, vendor, " +
                        " productType, available, published, tags, minimumPrice, images ) " +
                        " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ); ";
                final String INSERT_PRODVAR = "INSERT INTO productVariants ( productId, variantId, " +
                        " title, price, optionValues, grams, compareAtPrice, " +
                        " sku, requiresShipping, taxable, position, createdAtDate, updatedAtDate, " +
                        " available, productTitle, imageUrl ) VALUES (?, ?, ?, ?, ?, ?, " +
                        " ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ); ";
                final String DELETE_PRODVAR = "DELETE FROM productVariants WHERE productId=?;";
                final MasterProvider masterProvider =
                        (MasterProvider) MyApplication.getInstance().getContentResolver().acquireContentProviderClient(
                                Constants.AUTHORITY_MASTER
                        ).getLocalContentProvider();
                final SQLiteDatabase db = masterProvider.getDatabase();
                db.beginTransactionNonExclusive();
                try {
                    for (Product product : products) {
                        // insert
                        SQLiteStatement statement = db.compileStatement(INSERT_PROD);
                        statement.bindLong(1, product.getProductId());
                        statement.bindString(2, product.getTitle());
                        statement.bindString(3, product.getHandle());
                        statement.bindString(4, product.getBodyHtml());
                        if(product.getCreatedAtDate() != null)
                            statement.bindLong(5, product.getCreatedAtDate().getTime());
                        else
                            statement.bindNull(5);
                        if(product.getUpdatedAtDate() != null)
                            statement.bindLong(6, product.getUpdatedAtDate().getTime());
                        else
                            statement.bindNull(6);
                        if(product.getPublishedAtDate() != null)
                            statement.bindLong(7, product.getPublishedAtDate().getTime());
                        else
                            statement.bindNull(7);
                        statement.bindString(8, product.getVendor());
                        statement.bindString(9, product.getProductType());
                        statement.bindLong(10, product.isAvailable() ? 1 : 0);
                        statement.bindLong(11, product.isPublished() ? 1 : 0);
                        // Tags are stored as their toString() text, while the images and option
                        // values below go through Gson as JSON.
                        if(product.getTags() != null)
                            statement.bindString(12, product.getTags().toString());
                        else
                            statement.bindNull(12);
                        statement.bindString(13, product.getMinimumPrice());
                        // The whole image list is serialized as JSON into this one column; the
                        // image files themselves are fetched only after the transaction.
                        statement.bindString(14, new Gson().toJson(product.getImages()));

                        statement.executeInsert();

                        // delete product variants

                        statement = db.compileStatement(DELETE_PRODVAR);
                        // Deleting the product's variants before inserting the current ones means
                        // a repeated import replaces them instead of adding a second copy; both
                        // steps sit in the same transaction as the product insert.
                        statement.bindLong(1, product.getProductId());
                        statement.executeUpdateDelete();

                        for(ProductVariant prodVar : product.getVariants()) {

                            statement = db.compileStatement(INSERT_PRODVAR);
                            // The product id comes from the variant itself, while productTitle at
                            // position 15 is copied from the parent product.
                            statement.bindLong(1, prodVar.getProductId());
                            statement.bindLong(2, prodVar.getId());
                            statement.bindString(3, prodVar.getTitle());
                            statement.bindString(4, prodVar.getPrice());
                            final Gson gson = new Gson();
                            // Option values are stored as a JSON string built with Gson.
                            final String json = gson.toJson(prodVar.getOptionValues());

                            statement.bindString(5, json);
                            statement.bindLong(6, prodVar.getGrams());
                            if (prodVar.getCompareAtPrice() != null) {
                                statement.bindString(7, prodVar.getCompareAtPrice());
                            } else {
                                statement.bindNull(7);
                            }

                            if (prodVar.getSku() != null) {
                                statement.bindString(8, prodVar.getSku());
                            } else {
                                statement.bindNull(8);
                            }
                            statement.bindLong(9, prodVar.isRequiresShipping() ? 1 : 0);
                            statement.bindLong(10, prodVar.isTaxable() ? 1 : 0);
                            statement.bindLong(11, prodVar.getPosition());
                            if (prodVar.getCreatedAtDate() != null)
                                statement.bindLong(12, prodVar.getCreatedAtDate().getTime());
                            else
                                statement.bindNull(12);
                            if (prodVar.getUpdatedAtDate() != null)
                                statement.bindLong(13, prodVar.getUpdatedAtDate().getTime());
                            else
                                statement.bindNull(13);
                            statement.bindLong(14, prodVar.isAvailable() ? 1 : 0);
                            statement.bindString(15, product.getTitle());
                            if (prodVar.getImageUrl() != null)
                                statement.bindString(16, prodVar.getImageUrl());
                            else
                                statement.bindNull(16);
                            statement.executeInsert();
                        }

                        // Yields to waiting threads once per product, after its variants, with the
                        // same 1000 ms pause and partial commit as in the collection import.
                        db.yieldIfContendedSafely(1000);
                    }
                    db.setTransactionSuccessful();
                }finally{
                    db.endTransaction();
                }
                // The downloads run after the transaction has ended, so the rows are already
                // committed before any image call starts.
                for (Product product : products) {
                    // Each image of each product is checked against its local file, in product
                    // order.
                    for (Image prodPic :  product.getImages()) {
                        String url = prodPic.getSrc();
                        final File file = CollectionListAdapter.getFile(url);
                        if (!file.exists() && NetworkUtils.isSyncNetworkConnectedThrottled()) {
                            downloadAndSaveImage(url);
                        }
                    }
                }

                MainActivity.sUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches one image URL with the shared client and streams it into the file derived from that
     * URL. Because the method is synchronized on the instance, the collection and product threads
     * never download at the same time. Every IOException, whether from the request, the copy or
     * file creation, is caught at the end and only printed, so the file stays absent and the next
     * existence check tries again.
     */
    private synchronized void downloadAndSaveImage(String url) {
        // Sent as the Referer header on every image request.
        final String shopDomain = "http://android.trailshop.example/";
        try {

            final Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Referer", shopDomain)
                    .build();
            // execute() blocks this worker thread until the response arrives or one of the
            // 15-second timeouts expires.
            final Response response = sOkHttpClient.newCall(request).execute();
            // A 200 reached through a redirect has a non-null priorResponse and is dropped just
            // like any non-200 status; in both cases the body is closed so its connection goes
            // back to the pool.
            if(response.code() == 200 && response.priorResponse() != null){
                response.body().close();
                return;
            }else if(response.code() != 200){
                response.body().close();
                return;
            }
            // The try-with-resources blocks close the stream and then the body, even on the early
            // return below.
            try(ResponseBody body = response.body()){
                try(InputStream is = body.byteStream()){
                    final String path = Mounts.getRoot();
                    // skip when less than 200 MB is free on the mount
                    if(Mounts.getBytesAvailableOnMount(path) < 209715200L){
                        // 209715200 is 200 × 1024 × 1024 bytes. The check comes after the response
                        // has arrived, so on a full mount the body is closed unread.
                        return;
                    }

                    final File file = CollectionListAdapter.getFile(url);
                    Log.e("e", "DOWNLOADING IMAGE " + url + " TO " + file.toString());
                    // Creates any missing parent directories first, because FileOutputStream
                    // cannot create them.
                    if(file.getParent() != null) {
                        File temp = new File(file.getParent());
                        temp.mkdirs();
                    }
                    // createNewFile returns false rather than failing when the file already
                    // exists, and opening the stream below truncates it in either case.
                    file.createNewFile();
                    final FileOutputStream ostream = new FileOutputStream(file);
                    try {
                        IOUtils.copy(is, ostream);
                        ostream.flush();
                    } catch (IOException e) {
                        // A partial file would pass the exists() check later and never be
                        // replaced, so it is deleted before the exception is rethrown to the outer
                        // catch.
                        file.delete();
                        throw e;
                    } finally {
                        // Closes the file stream whether the copy succeeded or failed.
                        ostream.close();
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One static client serves every instance, so its connection pool is reused across downloads.
     * Both timeouts are 15 seconds, and redirects, including those between http and https, are
     * followed.
     */
    private static final OkHttpClient sOkHttpClient = new OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool())
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
}
