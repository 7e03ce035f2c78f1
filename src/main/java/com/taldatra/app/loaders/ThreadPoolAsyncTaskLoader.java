/*
 * Passes the TRACK_LOADER group's executor to the AsyncTaskLoader constructor, so the loads of
 * every subclass share that one executor with PolylineContainer's track loads.
 */
package com.taldatra.app.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.taldatra.app.util.ThreadGroup;

/**
 * An AsyncTaskLoader whose loads run on the executor of a ThreadGroup, as ThreadPoolAsyncTask
 * does for tasks, instead of the shared AsyncTask pool where they would queue behind other work.
 */
public abstract class ThreadPoolAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

	public ThreadPoolAsyncTaskLoader(Context context) {
		super(context, ThreadGroup.TRACK_LOADER.getExecutor());
	}
}
