/*
 * Shows a PDF rendering, identified by an IdVersion, in an ImageView. It either renders on the
 * calling thread or blanks the view and hands it to a background render shared by all views asking
 * for the same IdVersion. No bitmap cache is consulted, so the calling-thread mode renders anew on
 * each call.
 */
package com.taldatra.app.widgets.treecards.junctions;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.taldatra.app.asynctasks.RenderPdfBitmapAsyncTask;
import com.taldatra.app.util.ThreadGroup;
import com.taldatra.app.widgets.LoaderListener;
import com.taldatra.hamp.type.IdVersion;

import java.util.HashMap;
import java.util.Map;

public class PdfBitmapRenderer {

    private static PdfBitmapRenderer sInstance = new PdfBitmapRenderer();
    public static PdfBitmapRenderer getInstance() { return sInstance; }

    /**
     * Lookups rely on IdVersion's equals and hashCode, as does the comparison in the detach loop.
     */
    public static final Map<IdVersion, RenderPdfBitmapAsyncTask> sPdfLoaders = new HashMap<>();

    public enum LOAD_ON_THREAD { THIS, WORKER }

    public PdfBitmapRenderer loadPdf(ImageView iv, IdVersion idVersion, LOAD_ON_THREAD load_on_thread) {
        return loadPdf(iv, idVersion, load_on_thread, null);
    }

    public PdfBitmapRenderer loadPdf(ImageView iv, IdVersion idVersion){
        return loadPdf(iv, idVersion, LOAD_ON_THREAD.WORKER, null);
    }

    public PdfBitmapRenderer loadPdf(ImageView iv, IdVersion idVersion, LOAD_ON_THREAD load_on_thread,
                                                               LoaderListener thumbnailLoaderListener) {

        // Blocks the caller for the whole render; animation and alpha are reset so the bitmap
        // shows fully.
        if (load_on_thread == LOAD_ON_THREAD.THIS) {
            Bitmap bmp = RenderPdfBitmapAsyncTask.performRender(idVersion);
            iv.clearAnimation();
            iv.setAlpha(1.0f);
            iv.setImageBitmap(bmp);
        } else if (load_on_thread == LOAD_ON_THREAD.WORKER) {
            // Clear and see if already rendering on async task
            iv.setImageBitmap(null);
            iv.clearAnimation();
            iv.setAlpha(1.0f);

            // A request for an IdVersion already in the map joins that task's view set instead of
            // starting a second render.
            RenderPdfBitmapAsyncTask asyncTask = sPdfLoaders.get(idVersion);
            if (asyncTask == null) {
                asyncTask = new RenderPdfBitmapAsyncTask(this, idVersion, iv, thumbnailLoaderListener);
                asyncTask.executeOnThreadGroup(ThreadGroup.PDF_RENDERER);
                sPdfLoaders.put(idVersion, asyncTask);
            } else {
                asyncTask.getImageViewSet().add(iv);
            }

            // Remove this listener for all workers but the one that's doing it
            for (Map.Entry<IdVersion, RenderPdfBitmapAsyncTask> e : sPdfLoaders.entrySet()) {
                // The for-each only shrinks view sets and never adds or removes map entries, so
                // iterating the HashMap stays valid.
                RenderPdfBitmapAsyncTask t = e.getValue();
                // A recycled view still waiting on another render, whether it joined a render or
                // started one, is detached there so only the latest request fills it.
                if (!t.getIdVersion().equals(idVersion) && t.getImageViewSet().contains(iv)) {
                    t.getImageViewSet().remove(iv);
                }
            }
        }

        return this; // builder pattern
    }


}
