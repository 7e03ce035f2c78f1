/*
 * Keeps a resupply order's ETA, shipping id and address in memory and writes cart and order rows
 * straight into the SQLite database of the in-process MasterProvider. addVariant adds a signed
 * quantity to one variant's line item for the order id kept in the RESUPPLY_ORDER_ID preference.
 * It stores the new total, or deletes the row once the total is zero or less, then posts
 * EventReloadCart and, if asked, a crouton message. Each setter stores its value and calls
 * saveOrder, which inserts an unsubmittedOrders row built from the current fields. Every database
 * write runs on a new thread, so writes from quick successive calls have no fixed order.
 */
package com.taldatra.app.fragments.resupply;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterProvider;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Events.EventCrouton;
import com.taldatra.app.util.Events.EventReloadCart;
import com.taldatra.app.util.SP;
import com.shopify.buy.model.Address;
import com.shopify.buy.model.ProductVariant;

import de.keyboardsurfer.android.widget.crouton.Style;

import org.greenrobot.eventbus.EventBus;

public class ResupplyOrder {
    /**
     * A value of 0 means no ETA has been set, as isSetETA tests with mEta > 0. The same holds for
     * mShippingId.
     */
    private long mEta = 0;
    private long mShippingId = 0;
    /**
     * A null address makes saveOrder bind NULL to every address column.
     */
    private Address mAddress = null;
    public ResupplyOrder() {}

    public void addVariant(final ProductVariant lineItem, final int quantity, final boolean showConfirmCrouton) {
        // The order id is read on the calling thread, before the worker starts, so later
        // preference changes don't affect this call. It defaults to 0 when no order id has been
        // saved.
        final long internalResupplyOrderId = SP.getDef().getLong("RESUPPLY_ORDER_ID", 0);

        // Start by getting the current quantity of this variant, and then we add the incoming quantity to it before inserting
        // the updated row.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String QTY_QUERY = "SELECT quantity FROM cartLineItems WHERE orderId=? AND productId=? AND variantId=?";

                final String INSERT_STATEMENT = "INSERT INTO cartLineItems ( orderId, productId, variantId, quantity ) VALUES ( ?, ?, ?, ? );";

                final String DELETE_STATEMENT = "DELETE FROM cartLineItems WHERE orderId=? AND productId=? AND variantId=?;";

                // The local provider is cast to MasterProvider to reach its SQLiteDatabase
                // directly. getLocalContentProvider gives a provider object only when that
                // provider runs in this process.
                MasterProvider mp = (MasterProvider) MyApplication.getInstance().getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
                SQLiteDatabase db = mp.getDatabase();

                // This stays 0 when no row matches or the lookup fails, so the incoming quantity
                // becomes the total.
                int putativeQuantity = 0;

                // rawQuery takes its selection arguments as strings, so the three numeric ids are
                // converted with String.valueOf.
                try (Cursor c = db.rawQuery(QTY_QUERY, new String[]{String.valueOf(internalResupplyOrderId), String.valueOf(lineItem.getProductId()), String.valueOf(lineItem.getId())})) {
                    if (c == null || c.isClosed() || !c.moveToFirst()) {
                        // do nothing because we found nothing, so the line item doesn't exist, and we're adding it.
                    } else {
                        // we found it, so now increment the count by the input quantity.
                        putativeQuantity = c.getInt(c.getColumnIndexOrThrow("quantity"));
                    }
                } catch (Exception e) {
                    // it doesn't exist so no need to do anything.
                }

                // If the sum of the incoming quantity + the total in the table is > 0, insert the new value
                // otherwise, proceed with deletion.
                if (quantity + putativeQuantity > 0) {
                    // beginTransactionNonExclusive starts an IMMEDIATE transaction, taking the
                    // write lock when it begins rather than at the first write.
                    db.beginTransactionNonExclusive();
                    try {
                        SQLiteStatement insertStatement = db.compileStatement(INSERT_STATEMENT);
                        insertStatement.bindLong(1, internalResupplyOrderId);
                        insertStatement.bindLong(2, lineItem.getProductId());
                        insertStatement.bindLong(3, lineItem.getId());
                        // The bound value is the combined total, not the increment, because the
                        // existing quantity was already read above.
                        insertStatement.bindLong(4, (quantity + putativeQuantity));
                        insertStatement.executeInsert();
                        db.setTransactionSuccessful();
                        //TODO fix this, it causes it to refresh even if the quantity just changes, which is ok for single items
                        EventBus.getDefault().post(new EventReloadCart());
                        if (showConfirmCrouton) {
                            // if adding an item, notify the user;
                            if (quantity > 0)
                                EventBus.getDefault().post(new EventCrouton(lineItem.getProductTitle() + " added to cart", Style.CONFIRM));
                                // if removing an item, notify the user
                            else if (quantity < 0)
                                EventBus.getDefault().post(new EventCrouton("One " + lineItem.getProductTitle() + " removed from cart", Style.CONFIRM));
                        }
                    } finally {
                        // endTransaction commits only if setTransactionSuccessful was reached. An
                        // exception thrown earlier rolls the insert back and escapes the worker
                        // thread.
                        db.endTransaction();
                    }
                } else {
                    db.beginTransactionNonExclusive();
                    try {
                        SQLiteStatement deleteStatement = db.compileStatement(DELETE_STATEMENT);
                        deleteStatement.bindLong(1, internalResupplyOrderId);
                        deleteStatement.bindLong(2, lineItem.getProductId());
                        deleteStatement.bindLong(3, lineItem.getId());
                        // This removes every row matching the order, product and variant ids.
                        deleteStatement.executeUpdateDelete();
                        db.setTransactionSuccessful();
                        //TODO fix this, it causes it to refresh even if the quantity just changes, which is ok for singles
                        EventBus.getDefault().post(new EventReloadCart());
                        // The removal message here, unlike the one in the insert branch, has no
                        // "One" prefix.
                        if (showConfirmCrouton)
                            EventBus.getDefault().post(new EventCrouton(lineItem.getProductTitle() + " removed from cart", Style.CONFIRM));
                    } finally {
                        db.endTransaction();
                    }
                }
            }
        }).start();
    }

    public void saveOrder() {
        // The order id is fixed when saveOrder is called. The fields mEta, mShippingId and
        // mAddress are read later, when the thread runs.
        final long INTERNAL_ORDER_ID = SP.getDef().getLong("RESUPPLY_ORDER_ID", 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every call inserts a new row with the current field values, so each setter call
                // adds one row.
                final String INSERT_STATEMENT = "INSERT INTO unsubmittedOrders( orderId, eta, shippingId, shippingAddress1, shippingAddress2, shippingCity, shippingState, shippingZip ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ? ); ";

                MasterProvider mp = (MasterProvider) MyApplication.getInstance().getContentResolver().acquireContentProviderClient(Constants.AUTHORITY_MASTER).getLocalContentProvider();
                SQLiteDatabase db = mp.getDatabase();
                db.beginTransactionNonExclusive();
                try {
                    SQLiteStatement saveUnsubmittedOrder = db.compileStatement(INSERT_STATEMENT);

                    saveUnsubmittedOrder.bindLong(1, INTERNAL_ORDER_ID);
                    saveUnsubmittedOrder.bindLong(2, mEta);
                    saveUnsubmittedOrder.bindLong(3, mShippingId);
                    // Each address part binds NULL when the address or that part is null, so a
                    // partly filled Address still saves.
                    if (mAddress != null && mAddress.getAddress1() != null)
                        saveUnsubmittedOrder.bindString(4, mAddress.getAddress1());
                    else
                        saveUnsubmittedOrder.bindNull(4);
                    if (mAddress != null && mAddress.getAddress2() != null)
                        saveUnsubmittedOrder.bindString(5, mAddress.getAddress2());
                    else
                        saveUnsubmittedOrder.bindNull(5);
                    if (mAddress != null && mAddress.getCity() != null)
                        saveUnsubmittedOrder.bindString(6, mAddress.getCity());
                    else
                        saveUnsubmittedOrder.bindNull(6);
                    // The province code is what fills the shippingState column.
                    if (mAddress != null && mAddress.getProvinceCode() != null)
                        saveUnsubmittedOrder.bindString(7, mAddress.getProvinceCode());
                    else
                        saveUnsubmittedOrder.bindNull(7);
                    if (mAddress != null && mAddress.getZip() != null)
                        saveUnsubmittedOrder.bindString(8, mAddress.getZip());
                    else
                        saveUnsubmittedOrder.bindNull(8);

                    saveUnsubmittedOrder.executeInsert();
                    db.setTransactionSuccessful();
                } catch (SQLException e) {
                    Log.e("e", e.toString());
                } finally {
                    db.endTransaction();
                }
            }
        }).start();
    }

    /**
     * Setting the ETA, the shipping id and the address one after another starts three threads,
     * each inserting its own row.
     */
    public void setETA(long eta) {
        mEta = eta;
        saveOrder();
    }

    public boolean isSetETA() {
        // Zero or a negative value counts as not set.
        return mEta > 0;
    }

    public void setShippingId(long shippingId) {
        mShippingId = shippingId;
        saveOrder();
    }

    public boolean isSetShippingId() {
        return mShippingId > 0;
    }

    public void setAddress(Address address) {
        mAddress = address;
        saveOrder();
    }

    public boolean isSetShippingAddress() {
        // Only the reference is checked, so an Address whose parts are all null still counts as
        // set.
        return mAddress != null;
    }
}
