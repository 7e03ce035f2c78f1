/*
 * Runs one inventory refresh per START command, without binding. startDownload builds a fresh shop
 * client and stamps the refresh time in advance. It then creates the downloaders and walks the
 * collections one by one to rebuild collections_map. Every failure callback, whichever request it
 * came from, restores the earlier time through onDownloadError. All the work runs in callbacks and
 * threads, so onStartCommand returns at once and the service keeps no fields.
 */
package com.taldatra.app.services.shopping;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import com.shopify.buy.dataprovider.BuyClientBuilder;
import com.shopify.buy.dataprovider.BuyClientError;
import com.shopify.buy.dataprovider.Callback;
import com.shopify.buy.model.Collection;
import com.shopify.buy.model.Product;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.fragments.resupply.downloaders.InventoryDownloader;
import com.taldatra.app.fragments.resupply.downloaders.OrderStatusDownloader;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;

import java.util.ArrayList;
import java.util.List;

/**
 * Unbound service that refreshes the resupply shop's inventory: on START it sets up the shop
 * client on MyApplication and runs the collection and product downloaders, which write the local
 * tables on their own threads, and fills collections_map, which the product list of a collection
 * joins on and which the downloaders leave alone; STOP ends the service.
 */
public class InventoryDownloaderService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart by the system, gives -1 and does nothing.
        int type = intent == null ? -1 : intent.getIntExtra(InventoryDownloaderServiceIntents.TYPE, -1);
        if (type == InventoryDownloaderServiceIntents.Types.START) {
            startDownload();
        } else if (type == InventoryDownloaderServiceIntents.Types.STOP) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Built on every start so that a changed shop setting takes effect on the next refresh.
     */
    private static void setUpBuyClient() {
        MyApplication app = MyApplication.getInstance();
        // SHOP_HOST falls back to a built-in domain when the preference is unset. The application
        // name is taken from the app's resources.
        app.setBuyClient(new BuyClientBuilder()
                .shopDomain(SP.getDef().getString(Constants.SHOP_HOST, "android.trailshop.example"))
                .applicationName(app.getString(R.string.app_name))
                .build());
    }

    private void startDownload() {
        setUpBuyClient();
        // Read before it is overwritten, so every failure callback below can put back the value
        // that held before this refresh.
        final long previous = SP.getDef().getLong(Constants.LAST_SUCCESSFULL_INVENTORY_DOWNLOAD, 0);
        // The downloaders report only failures, so the refresh counts as done unless one of them
        // fails; a failure puts the previous time back so that the next start tries again.
        SP.getDef().edit().putLong(Constants.LAST_SUCCESSFULL_INVENTORY_DOWNLOAD, System.currentTimeMillis()).apply();
        InventoryDownloader downloader = new InventoryDownloader() {
            @Override
            protected void onError(BuyClientError error) {
                onDownloadError(error, previous);
            }
        };
        new OrderStatusDownloader() {
            @Override
            protected void onError(BuyClientError error) {
                onDownloadError(error, previous);
            }
        };
        // Uses the same downloader instance, and its failures restore the same previous time.
        downloadCollectionMap(downloader, previous);
    }

    /**
     * Lists each collection's products through the downloader and stores which products each
     * collection holds.
     */
    private static void downloadCollectionMap(final InventoryDownloader downloader, final long previous) {
        // Starts from page 1 with an empty list. A failure here means no collection map is rebuilt
        // at all.
        downloader.getAllCollections(1, new ArrayList<Collection>(), new Callback<List<Collection>>() {
            @Override
            public void success(List<Collection> collections) {
                for (final Collection collection : collections) {
                    // One request per collection, each running on its own. A failure in one
                    // collection leaves the rows of the others, newly written or old, as they are.
                    downloader.getAllProductsInCollection(1, collection.getCollectionId(), new ArrayList<Product>(),
                            new Callback<List<Product>>() {
                                @Override
                                public void success(final List<Product> products) {
                                    // Callbacks run on the main thread; the rows are written off it.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each collection's rows are written on a thread of
                                            // their own, so collections can be saved in any order.
                                            saveCollectionMap(collection.getCollectionId(), products);
                                        }
                                    }).start();
                                }

                                @Override
                                public void failure(BuyClientError error) {
                                    onDownloadError(error, previous);
                                }
                            });
                }
            }

            @Override
            public void failure(BuyClientError error) {
                onDownloadError(error, previous);
            }
        });
    }

    /**
     * Replaces the collection's rows, so that a product taken out of it leaves its list.
     */
    private static void saveCollectionMap(long collectionId, List<Product> products) {
        MasterProvider masterProvider = (MasterProvider) MyApplication.getInstance().getContentResolver()
                .acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
        SQLiteDatabase db = masterProvider.getDatabase();
        db.beginTransactionNonExclusive();
        try {
            // Example: collection 7 held products 1, 2 and 3, and now holds 1 and 3. After the
            // delete and inserts only (7,1) and (7,3) remain. An empty product list leaves the
            // collection with no rows.
            db.execSQL("DELETE FROM collections_map WHERE collectionId=?", new Object[]{collectionId});
            for (Product product : products) {
                db.execSQL("INSERT INTO collections_map (collectionId, productId) VALUES (?, ?)",
                        new Object[]{collectionId, product.getProductId()});
            }
            db.setTransactionSuccessful();
        } finally {
            // Ending without setTransactionSuccessful rolls the delete back, so an exception part
            // way keeps the collection's old rows.
            db.endTransaction();
        }
    }

    private static void onDownloadError(BuyClientError error, long previous) {
        Log.e("e", "Inventory download failed: " + error.getMessage());
        // apply writes the preference in the background; the in-memory value changes at once.
        SP.getDef().edit().putLong(Constants.LAST_SUCCESSFULL_INVENTORY_DOWNLOAD, previous).apply();
    }
}
