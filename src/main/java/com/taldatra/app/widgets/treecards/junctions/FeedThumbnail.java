package com.taldatra.app.widgets.treecards.junctions;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LongSparseArray;
import android.widget.ImageView;

import com.taldatra.app.asynctasks.LoadProfileImageAsyncTask;
import com.taldatra.app.util.ThreadGroup;
import com.taldatra.app.util.pictures.ProfilePictures;
import com.taldatra.app.widgets.LoaderListener;

/**
 * Puts a user's thumbnail into image views, sharing one background load per user among all views
 * that ask for it.
 */
public class FeedThumbnail {

    /**
     * At most one load task per user id; every caller shares this static map.
     */
    private static final LongSparseArray<LoadProfileImageAsyncTask> sImageLoaders
            = new LongSparseArray<>();

    public enum LOAD_ON_THREAD { THIS, WORKER }

    public FeedThumbnail loadImage(ImageView iv, long user_id, LOAD_ON_THREAD load_on_thread) {
        return loadImage(iv, user_id, load_on_thread, null);
    }

    public FeedThumbnail loadImage(ImageView iv, long user_id) {
        return loadImage(iv, user_id, LOAD_ON_THREAD.WORKER, null);
    }

    private FeedThumbnail loadImage(ImageView iv, long user_id, LOAD_ON_THREAD load_on_thread,
                                                         LoaderListener thumbnailLoaderListener) {

        Bitmap bmp = ProfilePictures.getInstance().getCachedOrNull(user_id, ProfilePictures.Size.THUMB);

        // A cached hit wins, so the view is dropped from any pending task that might later
        // overwrite it with an older request.
        if (bmp != null) {
            // From cache
            iv.setImageBitmap(bmp);
            iv.clearAnimation();
            iv.setAlpha(1.0f);
            // And remove if it's an async task worker thread
            final int size = sImageLoaders.size();
            for (int i = 0; i < size; i++) {
                LoadProfileImageAsyncTask t = sImageLoaders.valueAt(i);
                if (t.getImageViewSet().contains(iv)) {
                    t.getImageViewSet().remove(iv);
                }
            }
        } else if (load_on_thread == LOAD_ON_THREAD.THIS) {
            // Loads on the calling thread, which blocks until the picture is ready.
            bmp = ProfilePictures.getInstance().getCircleCenterCrop(user_id, ProfilePictures.Size.THUMB);
            iv.clearAnimation();
            iv.setAlpha(1.0f);
            iv.setImageBitmap(bmp);
        } else if (load_on_thread == LOAD_ON_THREAD.WORKER) {
            // No cache entry, then clear and see if already loading on async task
            iv.setImageBitmap(null);
            iv.clearAnimation();
            iv.setAlpha(1.0f);

            LoadProfileImageAsyncTask asyncTask = sImageLoaders.get(user_id);
            // A finished task stays in the map but fills no more views, for example once the
            // user's new photo was evicted from the cache, so it is replaced.
            if (asyncTask == null || asyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                // The task is put in the map right after it starts, so later requests for this
                // user join it.
                asyncTask = new LoadProfileImageAsyncTask(user_id, iv, thumbnailLoaderListener);
                asyncTask.executeOnThreadGroup(ThreadGroup.PROFILE_IMAGE_LOADER);
                sImageLoaders.put(user_id, asyncTask);
            } else {
                asyncTask.getImageViewSet().add(iv);
            }

            // Remove this listener for all workers but the one that's doing it
            final int size = sImageLoaders.size();
            // A recycled view may still be waiting on another user's task, whether it joined a
            // task or started one; it is detached there so only the latest request fills it.
            for (int i = 0; i < size; i++) {
                LoadProfileImageAsyncTask t = sImageLoaders.valueAt(i);
                if (t.getUser_id() != user_id && t.getImageViewSet().contains(iv)) {
                    t.getImageViewSet().remove(iv);
                }
            }
        }

        // Returns this so calls can be chained.
        return this; // builder pattern
    }


}
