/*
 * Fetches a store's catalog through the shared BuyClient and copies it into the app's local SQLite
 * database, then caches the related images on disk. Constructing an instance starts the chain.
 * Collections are requested page by page, starting at page 1, and gathered into one list. That
 * list goes to a background thread that inserts every row in a single transaction and then
 * downloads any image not already on disk. Products follow the same pattern: each product row is
 * written, its variant rows are replaced, and its images are fetched. Both threads download
 * through the one synchronized method, so only one image is fetched at a time per instance.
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

public class InventoryDownloader {



    /**
     * Every catalog request here goes through this application-wide client, so all instances share
     * one client and its configuration.
     */
    public static BuyClient getBuyClient() {
        return MyApplication.getInstance().getBuyClient();
    }

    /**
     * Starts the collection fetch as soon as the object is built, so the constructor returns
     * before any data arrives. The result arrives later on the callback: the full list goes to
     * onFetchedCollections, and a failure on any page goes to onError.
     */
    public InventoryDownloader() {
        List<Collection> mCollections = new ArrayList<>();
        List<Product> mProducts = new ArrayList<>();

        /** Fetch all collections from the store */
        getAllCollections(1, mCollections,
                new Callback<List<Collection>>() {
                    @Override
                    public void success(List<Collection> result) {
                        onFetchedCollections(result);
                    }

                    @Override
                    public void failure(BuyClientError error) {
                        onError(error);
                    }
                });

    }

    /**
     * Fetches collections recursively, one page per call, adding each non-empty page to
     * allCollections. It stops at the first empty page and then hands the whole accumulated list
     * to the callback. For example, if pages 1 and 2 return 50 items each and page 3 returns none,
     * the callback gets 100 collections after three requests. A failure on any page is passed on
     * at once, and the items already gathered are dropped.
     */
    public void getAllCollections(final int page,
                                  final List<Collection> allCollections,
                                  final Callback<List<Collection>> callback) {
        getBuyClient().getCollections(page, new Callback<List<Collection>>() {
            @Override
            public void success(List<Collection> result) {
                if (result.size() > 0) {
                    allCollections.addAll(result);
                    getAllCollections(page + 1, allCollections, callback);
                } else {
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
     * Pages through the products of one collection, using the same accumulate-until-empty
     * recursion as getAllCollections. The collectionId stays the same on every recursive call.
     */
    public void getAllProductsInCollection(final int page,
                                           final long collectionId,
                                           final List<Product> allProducts,
                                           final Callback<List<Product>> callback) {
        getBuyClient().getProducts(page, collectionId, null, null, new Callback<List<Product>>() {
            @Override
            public void success(List<Product> result) {
                if (result.size() > 0) {
                    allProducts.addAll(result);
                    getAllProductsInCollection(page + 1, collectionId, allProducts, callback);
                } else {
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
     * Pages through all products in the store, without a collection filter, and stops at the first
     * empty page.
     */
    public void getAllProducts(final int page,
                               final List<Product> allProducts,
                               final Callback<List<Product>> callback) {
        getBuyClient().getProducts(page, new Callback<List<Product>>() {
            @Override
            public void success(List<Product> result) {
                if (result.size() > 0) {
                    allProducts.addAll(result);
                    getAllProducts(page + 1, allProducts, callback);
                } else {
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
     * Receives failures from the collection fetch started in the constructor. The base version
     * ignores the error.
     */
    protected void onError(BuyClientError error) {
    }


    /**
     * This static client is shared by every instance, so its connection pool is reused across
     * downloads. Redirects are followed, including switches between http and https, and connect
     * and read each time out after 15 seconds.
     */
    private static final OkHttpClient sOkHttpClient = new OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .connectionPool(new ConnectionPool())
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    /**
     * Writes the collections on a new thread so the callback that delivers them is not blocked by
     * database or network work.
     */
    private void onFetchedCollections(final List<Collection> collections) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The nine placeholders are bound by position, from 1 to 9, in the column order
                // listed here.
                String CONST_INSERT_COLLECTIONS = "INSERT INTO collections( collectionId, title, htmlDescription, handle, createdAtDate, updatedAtDate, publishedAtDate, published, collectionImageUrl ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? ); ";

                // Takes the local in-process provider so it can write to its SQLiteDatabase
                // directly instead of going through ContentResolver calls.
                MasterProvider masterProvider = (MasterProvider) MyApplication.getInstance().getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
                SQLiteDatabase db = masterProvider.getDatabase();
                // Uses a non-exclusive (immediate) transaction so the whole batch is written as
                // one unit instead of one commit per row.
                db.beginTransactionNonExclusive();
                try {
                    for (Collection c : collections) {
                        SQLiteStatement insert = db.compileStatement(CONST_INSERT_COLLECTIONS);
                        insert.bindLong(1, c.getCollectionId());
                        // bindString throws on null, so a collection with a null title or
                        // handle aborts the whole transaction; a null description is stored as NULL.
                        insert.bindString(2, c.getTitle());
                        if (c.getHtmlDescription() != null) {
                            insert.bindString(3, c.getHtmlDescription());
                        } else {
                            insert.bindNull(3);
                        }
                        insert.bindString(4, c.getHandle());
                        if (c.getCreatedAtDate() != null) {
                            insert.bindLong(5, c.getCreatedAtDate().getTime());
                        } else {
                            insert.bindNull(5);
                        }
                        if (c.getUpdatedAtDate() != null) {
                            insert.bindLong(6, c.getUpdatedAtDate().getTime());
                        } else {
                            insert.bindNull(6);
                        }
                        if (c.getPublishedAtDate() != null) {
                            insert.bindLong(7, c.getPublishedAtDate().getTime());
                        } else {
                            insert.bindNull(7);
                        }
                        // SQLite has no boolean type, so the published flag is stored as 1 or 0.
                        insert.bindLong(8, c.isPublished() ? 1 : 0);
                        if (c.getImageUrl() != null) {
                            insert.bindString(9, c.getImageUrl());
                        } else {
                            insert.bindNull(9);
                        }
                        insert.executeInsert();
                        // If another thread is waiting for the database, this commits the rows
                        // written so far and lets that thread run, with a sleep of 1000 ms. Rows
                        // committed at a yield stay written even if a later row fails.
                        db.yieldIfContendedSafely(1000);

                    }
                    // The transaction commits only if this is reached. An exception from any bind
                    // or insert skips it, so endTransaction rolls back everything written since
                    // the last yield.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Images are fetched only after endTransaction, so the network work runs outside
                // the transaction. Files already present at the path from getFile are skipped, and
                // because the download writes to that same path, each image is fetched at most
                // once while its file remains.
                for (Collection collection : collections) {
                    String imageUrl = collection.getImageUrl();
                    if (imageUrl != null) {
                        File collectionFile = CollectionListAdapter.getFile(imageUrl);
                        if (!collectionFile.exists() && NetworkUtils.isSyncNetworkConnectedThrottled()) {
                            downloadAndSaveImage(imageUrl);
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Writes products and their variants on a new thread, using the same transaction and yield
     * pattern as the collection writer.
     */
    private void onFetchedProducts(final List<Product> products) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The fourteen product placeholders and the sixteen variant placeholders below are
                // bound by position in the column order listed.
                String CONST_INSERT_PROD = "INSERT INTO products ( productId, title, handle, bodyHtml, createdAtDate, updatedAtDate, publishedAtDate, vendor, productType, available, published, tags, minimumPrice, images ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ); ";
                String CONST_INSERT_PRODVAR = "INSERT INTO productVariants ( productId, variantId, title, price, optionValues, grams, compareAtPrice,  sku, requiresShipping, taxable, position, createdAtDate, updatedAtDate, available, productTitle, imageUrl ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ); ";
                String CONST_DELETE_PRODVAR = "DELETE FROM productVariants WHERE productId=?;";

                MasterProvider masterProvider = (MasterProvider) MyApplication.getInstance().getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
                SQLiteDatabase db = masterProvider.getDatabase();
                db.beginTransactionNonExclusive();
                try {
                    for (Product p : products) {
                        SQLiteStatement insert = db.compileStatement(CONST_INSERT_PROD);
                        insert.bindLong(1, p.getProductId());
                        insert.bindString(2, p.getTitle());
                        insert.bindString(3, p.getHandle());
                        insert.bindString(4, p.getBodyHtml());
                        if (p.getCreatedAtDate() != null) {
                            insert.bindLong(5, p.getCreatedAtDate().getTime());
                        } else {
                            insert.bindNull(5);
                        }
                        if (p.getUpdatedAtDate() != null) {
                            insert.bindLong(6, p.getUpdatedAtDate().getTime());
                        } else {
                            insert.bindNull(6);
                        }
                        if (p.getPublishedAtDate() != null) {
                            insert.bindLong(7, p.getPublishedAtDate().getTime());
                        } else {
                            insert.bindNull(7);
                        }
                        insert.bindString(8, p.getVendor());
                        insert.bindString(9, p.getProductType());
                        insert.bindLong(10, p.isAvailable() ? 1 : 0);
                        insert.bindLong(11, p.isPublished() ? 1 : 0);
                        if (p.getTags() != null) {
                            // Stores the string form of the tags object, not JSON. The images
                            // below, by contrast, are stored as JSON.
                            insert.bindString(12, p.getTags().toString());
                        } else {
                            insert.bindNull(12);
                        }
                        insert.bindString(13, p.getMinimumPrice());
                        // The whole image list is serialized by Gson into one text column, and the
                        // image files are downloaded separately after the rows are written.
                        insert.bindString(14, new Gson().toJson(p.getImages()));
                        insert.executeInsert();

                        //Delete existing variants for this product ID and insert the newly fetched ones
                        insert = db.compileStatement(CONST_DELETE_PRODVAR);
                        insert.bindLong(1, p.getProductId());
                        insert.executeUpdateDelete();

                        // Each variant row takes its productId from the variant itself, not from
                        // p. The delete above used p's id.
                        for (ProductVariant pv : p.getVariants()) {
                            insert = db.compileStatement(CONST_INSERT_PRODVAR);
                            insert.bindLong(1, pv.getProductId());
                            insert.bindLong(2, pv.getId());
                            insert.bindString(3, pv.getTitle());
                            insert.bindString(4, pv.getPrice());
                            Gson gson = new Gson();
                            // The option values are stored as Gson JSON in a single column.
                            String json = gson.toJson(pv.getOptionValues());
                            insert.bindString(5, json);
                            insert.bindLong(6, pv.getGrams());
                            if (pv.getCompareAtPrice() != null) {
                                insert.bindString(7, pv.getCompareAtPrice());
                            } else {
                                insert.bindNull(7);
                            }
                            if (pv.getSku() != null) {
                                insert.bindString(8, pv.getSku());
                            } else {
                                insert.bindNull(8);
                            }
                            insert.bindLong(9, pv.isRequiresShipping() ? 1 : 0);
                            insert.bindLong(10, pv.isTaxable() ? 1 : 0);
                            insert.bindLong(11, pv.getPosition());
                            if (pv.getCreatedAtDate() != null) {
                                insert.bindLong(12, pv.getCreatedAtDate().getTime());
                            } else {
                                insert.bindNull(12);
                            }
                            if (pv.getUpdatedAtDate() != null) {
                                insert.bindLong(13, pv.getUpdatedAtDate().getTime());
                            } else {
                                insert.bindNull(13);
                            }
                            insert.bindLong(14, pv.isAvailable() ? 1 : 0);
                            insert.bindString(15, pv.getTitle());
                            if (pv.getImageUrl() != null) {
                                insert.bindString(16, pv.getImageUrl());
                            } else {
                                insert.bindNull(16);
                            }
                            insert.executeInsert();
                        }
                        // Yields once per product, after its variants are written, so a product
                        // row is never left without its variants at a commit point.
                        db.yieldIfContendedSafely(1000);
                    }
                    db.setTransactionSuccessful();
                    // This loop runs after setTransactionSuccessful but before endTransaction in
                    // the finally block. Each image is fetched only when its local file is absent
                    // and the network check passes.
                    for (Product product : products) {
                        List<Image> images = product.getImages();
                        for (Image image : images) {
                            String imageUrl = image.getSrc();
                            if (imageUrl != null) {
                                File productFile = CollectionListAdapter.getFile(imageUrl);
                                if (!productFile.exists() && NetworkUtils.isSyncNetworkConnectedThrottled()) {
                                    downloadAndSaveImage(imageUrl);
                                }
                            }
                        }
                    }

                    MainActivity.sUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }

                    });
                } finally {
                    db.endTransaction();
                }

            }
        }).start();


    }

    /**
     * Downloads one image URL to the local path that getFile gives for it. Because it is
     * synchronized on the instance, the collection thread and the product thread of one downloader
     * never download at the same time.
     */
    private synchronized void downloadAndSaveImage(String url) {
        Response response = null;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Referer", "http://android.trailapp.example/")
                    .build();
            // execute() runs the call on the calling thread, which here is always one of the
            // background threads above.
            response = sOkHttpClient.newCall(request).execute();
            // With redirects enabled, a non-null priorResponse means the 200 came at the end of a
            // redirect chain. Such responses are discarded, so only images served directly with
            // 200 are saved. For example, a 301 to another URL that then returns 200 saves
            // nothing. The body is closed so the connection goes back to the pool.
            if (response.code() == 200 && response.priorResponse() != null) {
                response.body().close();
                return;
            } else if (response.code() != 200) {
                response.body().close();
                return;
            }
            // Try-with-resources closes the body and the stream even when the space check below
            // skips the write.
            try (ResponseBody body = response.body(); InputStream is = body.byteStream()) {

                String dir = Mounts.getRoot();
                long avail = Mounts.getBytesAvailableOnMount(dir);
                // 1024 * 1024 * 200 = 209,715,200 bytes, which fits in an int before it is widened
                // to long.
                long midrangeWorkableAmount = 1024 * 1024 * 200; /* 200MB */
                // Skip the download when the mount is low on free space
                if (avail >= midrangeWorkableAmount) {
                    File old = CollectionListAdapter.getFile(url);
                    Log.e("e", "DOWNLOADING IMAGE " + url + " TO " + old.toString());
                    // Creates the missing parent directories first, because createNewFile and
                    // FileOutputStream fail if the parent directory does not exist.
                    if (old.getParent() != null) {
                        final File parentFile = new File(old.getParent());
                        parentFile.mkdirs();
                    }
                    // An existing file at this path is truncated by the FileOutputStream, so a
                    // partial file from an earlier failed copy is overwritten. If the copy throws,
                    // the stream is closed and the partial file is deleted.
                    old.createNewFile();
                    FileOutputStream ostream = new FileOutputStream(old);
                    try {
                        IOUtils.copy(is, ostream);
                        ostream.flush();
                        ostream.close();
                    } catch (IOException e) {
                        IOUtils.closeQuietly(ostream);
                        // Deleting the partial file means a later run finds no file at this path,
                        // so its exists() check lets the image be fetched again.
                        old.delete();
                        throw e;
                    }
                }
            }
        } catch (IOException e) {
            // I/O failures are printed and swallowed, so the calling loop goes on to the next
            // image and no caller is told about the failure.
            e.printStackTrace();
        }
    }
}
