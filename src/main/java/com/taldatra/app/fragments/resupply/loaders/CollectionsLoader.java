/*
 * Loads every collection row, sorted by title, through a raw SQL query on the base content URI
 * that the superclass load runs. It reloads when the feed notification URI fires. The observer is
 * registered in the constructor and unregistered in onReset, so it stays registered until the
 * loader is reset.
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

public class CollectionsLoader extends CursorLoaderNoObserver{


    private final CollectionsContentObserver mObserver = new CollectionsContentObserver();


    public CollectionsLoader() {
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

        String suri = "SELECT * FROM collections ORDER BY title ASC";
        Uri uri = MasterContract.BASE_CONTENT_URI.buildUpon().appendQueryParameter("rawquery", suri).build();
        setUri(uri);
        setSortOrder("");

        return super.loadInBackground();
    }

    private final class CollectionsContentObserver extends ContentObserver {

        CollectionsContentObserver() {
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // A null URI or any other URI is ignored. The exact feed notification URI calls
            // onContentChanged, which reloads now if the loader is started or flags the change for
            // the next start.
            if (uri == null) {
                return;
            } else if (uri.equals(MasterContract.FEED_NOTIFICATION_URI)) {
                Log.e("e","Feed content observer onChange uri=" + uri);
                onContentChanged();
            }
        }
    }
}
