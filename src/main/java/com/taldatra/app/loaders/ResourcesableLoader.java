/*
 * Loads the Point, Relation or Track chosen by the DETAIL_TYPE and DETAIL_ID values of
 * SP.getDef(), wrapped in a Resourcesable, and reloads it when the resources of that object
 * change. The last result is cached, so onStartLoading can hand it out at once and only forces a
 * load when nothing is cached or a content change was flagged. A content observer registered in
 * the constructor and removed in onReset calls onContentChanged for a matching URI, which the
 * Loader base reloads at once when started or flags for the next start.
 */
package com.taldatra.app.loaders;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.common.base.Optional;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.contentproviders.MasterContract;
import com.taldatra.app.hampclientwrappers.PointWrapper;
import com.taldatra.app.hampclientwrappers.ReadType;
import com.taldatra.app.hampclientwrappers.RelationWrapper;
import com.taldatra.app.hampclientwrappers.TrackWrapper;
import com.taldatra.app.util.Enums.DetailTypeEnum;
import com.taldatra.app.util.SP;

public class ResourcesableLoader extends ThreadPoolAsyncTaskLoader<Resourcesable> {

	private Resourcesable mResourcesable;
	/**
	 * Built with new Handler(), which binds to the Looper of the thread constructing the loader,
	 * so callbacks run on that thread.
	 */
	private final ResourcesableContentObserver mObserver = new ResourcesableContentObserver();

	private DetailTypeEnum getWhichFragment() {
		// Falls back to POINT when DETAIL_TYPE is not set.
		return DetailTypeEnum.findByValue(SP.getDef().getInt("DETAIL_TYPE",
				DetailTypeEnum.POINT.convert()));
	}

	private long getObjectId() {
		// Gives 0 when DETAIL_ID is unset; the observer reads it again on each change, so it
		// follows a new id without registering again.
		return SP.getDef().getLong("DETAIL_ID", 0);
	}
	
	private Optional<Long> getObjectVersion() {
		// Always absent, so every read in loadInBackground is made without a version.
		return Optional.absent();
	}

	public ResourcesableLoader(Context context) {
		super(context);
		// Registered with notifyForDescendants true, so notifications for URIs below this one also
		// arrive; onChange keeps only the Resources URI for the current id.
		Uri urip = MasterContract.Points.CONTENT_URI;
		MyApplication.getInstance().getContentResolver()
				.registerContentObserver(urip, true, mObserver);
	}

	@Override
	protected void onStartLoading() {
		if (mResourcesable != null) {
			deliverResult(mResourcesable);
		}
		// takeContentChanged() also clears the flag, so one change leads to one reload.
		if (takeContentChanged() || mResourcesable == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Resourcesable resourcesable) {
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		MyApplication.getInstance().getContentResolver()
				.unregisterContentObserver(mObserver);
		mResourcesable = null;
	}

	@Override
	@Nullable
	public Resourcesable loadInBackground() {

		DetailTypeEnum which_fragment = getWhichFragment();
		long object_id = getObjectId();
		Optional<Long> object_version = getObjectVersion();
		
		Log.e("e", "ResourceLoader loadInBackground id=" + object_id + " version=" + object_version);
		
		// A DETAIL_TYPE matching none of the three yields null, which deliverResult still caches,
		// so the next start loads again.
		return (which_fragment == DetailTypeEnum.POINT ? 
				new Resourcesable(new PointWrapper().read(object_id, object_version, false, false, ReadType.USER)) :
			which_fragment == DetailTypeEnum.TOWN ? 
					 new Resourcesable(new RelationWrapper().read(object_id, object_version, false, false, ReadType.USER)):
			which_fragment == DetailTypeEnum.TRACK ? 
						new Resourcesable(new TrackWrapper().read(object_id, object_version, false, false, false, ReadType.USER))
			:
			null);
	
	}

	@Override
	public void deliverResult(Resourcesable resourcesable) {
		if (isReset()) {
			// A result came in while the loader is reset. We
			// don't need the result.
			return;
		}
		// Cached even when the loader is not started, so the next onStartLoading can deliver it
		// without loading again.
		mResourcesable = resourcesable;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(resourcesable);
		}
	}

	private final class ResourcesableContentObserver extends ContentObserver {
		ResourcesableContentObserver() {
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
			// Example: with DETAIL_ID 42 only a notification for the Resources URI ending in /42
			// triggers a reload.
			Uri urip = ContentUris.withAppendedId(
					MasterContract.Resources.CONTENT_URI, getObjectId());
			// reload only when the resources of the shown object changed
			if (uri.equals(urip)) {
				Log.e("e", "DPOI content observer onChange uri=" + uri);
				onContentChanged();
			}

		}
	}
}
