// Stand-in for novoda sqlite-provider's SQLiteContentProviderImpl: a ContentProvider over one SQLite database.
package novoda.lib.sqliteprovider.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import novoda.lib.sqliteprovider.util.UriUtils;

/**
 * Serves the tables of the database that getDatabaseHelper gives: the first path segment of a URI
 * names the table. Query parameters groupBy, having, limit and distinct shape a query. Writes run
 * in a transaction through the *InTransaction methods, and the URIs written to are notified once
 * the transaction has committed; a batch or bulk insert is one transaction with one notification
 * per URI.
 */
public abstract class SQLiteContentProviderImpl extends ContentProvider {

    private SQLiteOpenHelper mHelper;
    /** URIs changed by the writes of the running batch, kept per thread so batches don't mix. */
    private final ThreadLocal<Set<Uri>> mBatchChanges = new ThreadLocal<>();

    /** The helper that opens the provider's database. */
    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Drops the cached helper, so the next access asks getDatabaseHelper again. */
    public void resetDatabase() {
        mHelper = null;
    }

    private SQLiteOpenHelper helper() {
        if (mHelper == null) {
            mHelper = getDatabaseHelper(getContext());
        }
        return mHelper;
    }

    protected SQLiteDatabase getReadableDatabase() {
        return helper().getReadableDatabase();
    }

    protected SQLiteDatabase getWritableDatabase() {
        return helper().getWritableDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(UriUtils.getItemDirID(uri));
        builder.setDistinct("true".equals(uri.getQueryParameter("distinct")));
        Cursor cursor = builder.query(getReadableDatabase(), projection, selection, selectionArgs,
                uri.getQueryParameter("groupBy"), uri.getQueryParameter("having"), sortOrder,
                uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String table = UriUtils.getItemDirID(uri);
        return (UriUtils.isItem(uri) ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.")
                + uri.getAuthority() + "." + table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        Uri result;
        db.beginTransaction();
        try {
            result = insertInTransaction(uri, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        changed(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                insertInTransaction(uri, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (values.length > 0) {
            changed(uri);
        }
        return values.length;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getWritableDatabase();
        Set<Uri> changes = new LinkedHashSet<>();
        mBatchChanges.set(changes);
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        db.beginTransaction();
        try {
            for (int i = 0; i < operations.size(); i++) {
                // Each operation calls back into insert, update or delete, which nest in this
                // transaction; back references see the results so far.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            mBatchChanges.remove();
        }
        for (Uri uri : changes) {
            notifyChange(uri);
        }
        return results;
    }

    /** Notifies now, or at the end of the running batch. */
    private void changed(Uri uri) {
        Set<Uri> batch = mBatchChanges.get();
        if (batch != null) {
            batch.add(uri);
        } else {
            notifyChange(uri);
        }
    }

    private void notifyChange(Uri uri) {
        // The query string (upsert and the like) is no part of what changed.
        Uri plain = uri.buildUpon().clearQuery().build();
        getContext().getContentResolver().notifyChange(plain, null, false);
    }
}
