/*
 * Extends TreeLoaderNoObserver with a content observer that asks for a reload whenever a
 * notification arrives for the browse notification URI. The observer is registered in the
 * constructor and removed in onReset, after the base reset and stopping the load.
 */
package com.taldatra.app.loaders;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.util.Enums.SortEnum;

public class TreeLoader extends TreeLoaderNoObserver {

	private final TreeContentObserver mObserver = new TreeContentObserver();

	public TreeLoader(SortEnum sort_type) {
		super(MyApplication.getInstance(), sort_type);
		// notifyForDescendants is false, so only notifications for this exact URI reach onChange.
		MyApplication.getInstance().getContentResolver()
				.registerContentObserver(MasterContract.BROWSE_NOTIFICATION_URI,
						false, mObserver);
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		MyApplication.getInstance().getContentResolver()
				.unregisterContentObserver(mObserver);
	}

	private final class TreeContentObserver extends ContentObserver {
		TreeContentObserver() {
			// The Handler binds to the Looper of the constructing thread, so onChange runs there.
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			if (uri == null)
				return;
			// reload only on the browse notification
			if (uri.equals(MasterContract.BROWSE_NOTIFICATION_URI)) {
				Log.e("e", "Browse content observer onChange uri=" + uri);
				// The Loader base reloads at once if started, or flags the change for the next
				// start.
				onContentChanged();
			}

		}
	}

}
