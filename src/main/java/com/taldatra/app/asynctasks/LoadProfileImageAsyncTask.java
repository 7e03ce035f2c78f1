/*
 * Loads a user's circular center-cropped thumbnail in the background and sets it on every view in
 * its set. The getter returns the live set, so views added before the result arrives also receive
 * the bitmap. When a loader listener is given, it is notified after the views are set; otherwise
 * each view fades in. A cancelled task sets nothing.
 */
package com.taldatra.app.asynctasks;

import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.util.pictures.ProfilePictures;
import com.taldatra.app.widgets.LoaderListener;

import java.util.HashSet;
import java.util.Set;

public class LoadProfileImageAsyncTask extends ThreadPoolAsyncTask<Void, Void, Bitmap> {

	private long mUser_id;
	/**
	 * Because this is a set, adding the same view twice still sets its bitmap only once.
	 */
	private Set<ImageView> mImageViewSet = new HashSet<ImageView>();
	private LoaderListener mThumbnailLoaderListener;
	
	public LoadProfileImageAsyncTask(long user_id, ImageView imageView, LoaderListener thumbnailLoaderListener) {
		this.mUser_id = user_id;
		this.mImageViewSet.add(imageView);
		this.mThumbnailLoaderListener = thumbnailLoaderListener;
	}

	public Set<ImageView> getImageViewSet() {
		return mImageViewSet;
	}

	public long getUser_id() {
		return mUser_id;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return ProfilePictures.getInstance().getCircleCenterCrop(this.mUser_id, ProfilePictures.Size.THUMB);
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		// If the task is cancelled before it completes, the views stay untouched and the listener
		// is not called.
		if (!isCancelled()) {
			for (ImageView iv : mImageViewSet) {
				iv.setImageBitmap(bmp);
			}
			if (mThumbnailLoaderListener != null) {
				mThumbnailLoaderListener.onLoadFinished();
			}
			else {
				for (ImageView iv : mImageViewSet) {
					// The fade runs from fully transparent to opaque over 300 milliseconds, and
					// only when no listener was supplied.
					Animation alphaAnimation = new AlphaAnimation(0, 1);
					alphaAnimation.setDuration(300);
					alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
	
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
	
						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					iv.startAnimation(alphaAnimation);
				}
			}
		}
	}
}
