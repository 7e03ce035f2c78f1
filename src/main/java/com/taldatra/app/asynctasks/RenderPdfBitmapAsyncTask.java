/*
 * Renders the first page of a PDF resource into a bitmap sized to the screen, then puts it on
 * every ImageView in the task's set and either notifies the listener or fades the views in. The
 * static performRender does the drawing and can be called without a task. onPostExecute always
 * removes this IdVersion from PdfBitmapRenderer.sPdfLoaders, whether or not the task was
 * cancelled.
 */
package com.taldatra.app.asynctasks;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.taldatra.app.R;
import com.taldatra.app.activity.MainActivity;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.hampclientwrappers.ResourceWrapper;
import com.taldatra.app.util.ThreadPoolAsyncTask;
import com.taldatra.app.widgets.LoaderListener;
import com.taldatra.app.widgets.treecards.junctions.PdfBitmapRenderer;
import com.taldatra.hamp.type.IdVersion;
import com.joanzapata.pdfview.exception.FileNotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class RenderPdfBitmapAsyncTask extends ThreadPoolAsyncTask<Void, Void, Bitmap> {

	private Set<ImageView> mImageViewSet = new HashSet<>();
	private IdVersion mIdVersion;
	private PdfBitmapRenderer mPdfBitmapRenderer;
	private LoaderListener mLoaderListener;

	public RenderPdfBitmapAsyncTask(final PdfBitmapRenderer pdfBitmapRenderer, final IdVersion idVersion, final ImageView imageView, final LoaderListener loaderListener) {
		mPdfBitmapRenderer = pdfBitmapRenderer;
		mIdVersion = idVersion;
		mImageViewSet.add(imageView);
		mLoaderListener = loaderListener;
	}

	public Set<ImageView> getImageViewSet() {
		return mImageViewSet;
	}

	public IdVersion getIdVersion() {
		return mIdVersion;
	}

	/**
	 * Fits the page to a viewport that is the screen width in pixels wide and anchor_point high.
	 * Example: on a 360 dp, 3x screen the width is 1080, and with a height of 600 the viewport
	 * ratio is 0.556. A 612x792 page (ratio 1.29) fills the height, giving 463x600. An 800x400
	 * page (ratio 0.5) fills the width, giving 1080x540.
	 */
	public static Bitmap performRender(IdVersion idVersion) {

		Bitmap bitmap = null;

		try {
			// Returns null when the file cannot be opened or read (either exception type below).
			File file = ResourceWrapper.getFile(true, idVersion, "application/pdf");
			PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
			PdfRenderer.Page page = renderer.openPage(0);

			float viewPortWidth = MainActivity.sConfiguration.screenWidthDp * MainActivity.sDensity;
			float viewPortHeight = MyApplication.getInstance().getResources().getDimension(R.dimen.anchor_point);

			float aspectRatio = page.getHeight() / (float)page.getWidth();
			float viewPortAspectRatio = viewPortHeight / (float)viewPortWidth;

			float bw, bh;

			if (aspectRatio > viewPortAspectRatio) {  // content is relatively taller than the viewport ... fill viewport height
				bh = viewPortHeight;
				bw = page.getWidth() * bh / (float)page.getHeight();
			}
			else {
				bw = MainActivity.sConfiguration.screenWidthDp * MainActivity.sDensity;
				bh = page.getHeight() * bw / (float)page.getWidth();
			}

			// The page renderer accepts only ARGB_8888 bitmaps.
			bitmap = Bitmap.createBitmap((int)bw, (int)bh, Bitmap.Config.ARGB_8888);
			// Erased to White first, so any area the page leaves unpainted shows white.
			bitmap.eraseColor(MyApplication.getInstance().getResources().getColor(R.color.White));
			// With a null clip and a null transform, the renderer scales the page to fill the
			// whole bitmap.
			page.render(bitmap, null/*Rect*/, null/*matrix*/, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			page.close();
			renderer.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap = null;
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return performRender(mIdVersion);
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		// When cancelled, no view or listener is touched, but the loader entry below is still
		// removed.
		if (!isCancelled()) {
			for (final ImageView iv : mImageViewSet) {
				iv.setBackgroundColor(MyApplication.getInstance().getResources().getColor(R.color.White));  // to match the bitmap background above
				iv.setImageBitmap(bmp);
			}

			if (mLoaderListener != null) {    // With a listener there is no Transparent->Opaque alpha animation of the image
				mLoaderListener.onLoadFinished();
			}
			else {
				for (final ImageView iv : mImageViewSet) {
					// Each view fades from transparent to opaque over 300 ms. The listener does
					// nothing.
					AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f);
					a.setDuration(300);
					a.setAnimationListener(new Animation.AnimationListener() {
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
					iv.startAnimation(a);
				}
			}
		}

		PdfBitmapRenderer.sPdfLoaders.remove(mIdVersion);
	}
}
