/*
 * Merges refresh requests for markers. refresh queues a marker and posts a Handler message only
 * when none is pending. When that message runs, each queued marker is refreshed once, and then the
 * queue and the pending flag are reset.
 */
package com.androidmapsextensions.impl;

import android.os.Handler;
import android.os.Message;

import com.androidmapsextensions.Marker;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

class MarkerRefresher
{
	private Set<Marker> refreshQueue = new HashSet<Marker>();
	private AtomicBoolean refreshPending = new AtomicBoolean(false);
	private Handler refresher = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			refreshAll();
			return true;
		}
	});

	void refresh(Marker cluster) {
		synchronized(refreshQueue) {
			refreshQueue.add(cluster);
		}
		// Only the first caller since the last cleanup wins compareAndSet and posts the message. A
		// marker queued twice is stored once by the HashSet.
		if(refreshPending.compareAndSet(false, true)) {
			refresher.sendEmptyMessage(0);
		}
	}

	void cleanup()
	{
		synchronized(refreshQueue) {
			refreshQueue.clear();
		}
		refreshPending.set(false);
		refresher.removeMessages(0);
	}

	void refreshAll() {
		synchronized(refreshQueue) {
			for(Marker markerClusterOrDm: refreshQueue) {
				markerClusterOrDm.refresh();
			}
		}
		cleanup();
	}
}
