/*
 * Builds a Junction for a point id and vs string on a worker thread with
 * JunctionRenderer.getJunction, then applies it to every CardView in the task's set and notifies
 * the listener. getCardViewSet returns the live set, so a card added to it before onPostExecute is
 * filled too. getPoint_id exposes which point the task renders.
 */
package com.taldatra.app.asynctasks;

import android.support.v7.widget.CardView;

import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.widgets.LoaderListener;
import com.taldatra.app.widgets.treecards.junctions.Junction;
import com.taldatra.app.widgets.treecards.junctions.JunctionRenderer;

import java.util.HashSet;
import java.util.Set;

public class RenderJunctionAsyncTask extends ThreadPoolAsyncTask<Void, Void, Junction> {

	private Set<CardView> mCardViewSet = new HashSet<>();
	private long mPoint_id;
	private String mVs;
	private LoaderListener mThumbnailLoaderListener;

	public RenderJunctionAsyncTask(final long point_id, final String vs, final CardView cardView, final LoaderListener thumbnailLoaderListener) {
		mPoint_id = point_id;
		mVs = vs;
		mCardViewSet.add(cardView);
		mThumbnailLoaderListener = thumbnailLoaderListener;
	}

	public Set<CardView> getCardViewSet() {
		return mCardViewSet;
	}

	public long getPoint_id() {
		return mPoint_id;
	}

	@Override
	protected Junction doInBackground(Void... params) {
		return JunctionRenderer.getJunction(mPoint_id, mVs);
	}

	@Override
	protected void onPostExecute(Junction j) {
		// A cancelled task leaves the cards untouched and does not call the listener.
		if (!isCancelled()) {
			for (final CardView cardView : mCardViewSet) {
				JunctionRenderer.setView(cardView, j);
			}
			if (mThumbnailLoaderListener != null) {
				mThumbnailLoaderListener.onLoadFinished();
			}
		}
	}
}
