// Stand-in for android-pdfview's PDFView: shows one page of a PDF file at a time, rendered by PdfRenderer.
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.joanzapata.pdfview.exception.FileNotFoundException;

import java.io.File;
import java.io.IOException;

/**
 * Renders the current page to the view's width and draws it centred; a horizontal fling turns the
 * page when swiping is on. The library's minimap is not drawn.
 */
public class PDFView extends View {

    private PdfRenderer mRenderer;
    private ParcelFileDescriptor mDescriptor;
    /** The document pages shown, in order; null shows every page. */
    private int[] mPages;
    private int mCurrentPage = 0;
    private boolean mSwipeEnabled = true;
    private Bitmap mBitmap;
    private int mBitmapPage = -1;
    private final GestureDetector mGestures;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return mSwipeEnabled;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!mSwipeEnabled || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                // jumpTo counts pages from 1, getCurrentPage from 0.
                jumpTo(getCurrentPage() + (velocityX < 0 ? 2 : 0));
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(file + " does not exist", null);
        }
        return new Configurator(file);
    }

    /** Number of pages shown. */
    public int getPageCount() {
        if (mRenderer == null) {
            return 0;
        }
        return mPages != null ? mPages.length : mRenderer.getPageCount();
    }

    /** Index of the page shown, from 0. */
    public int getCurrentPage() {
        return mCurrentPage;
    }

    /** Shows the given page, counted from 1; pages out of range are ignored. */
    public void jumpTo(int page) {
        int index = page - 1;
        if (index >= 0 && index < getPageCount() && index != mCurrentPage) {
            mCurrentPage = index;
            invalidate();
        }
    }

    private void open(File file, int[] pages, boolean swipe) {
        close();
        try {
            mDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            mRenderer = new PdfRenderer(mDescriptor);
        } catch (IOException e) {
            close();
            throw new FileNotFoundException(file + " could not be opened", e);
        }
        mPages = (pages != null && pages.length > 0) ? pages : null;
        mSwipeEnabled = swipe;
        mCurrentPage = 0;
        invalidate();
    }

    private void close() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mBitmapPage = -1;
        try {
            if (mRenderer != null) {
                mRenderer.close();
            }
            if (mDescriptor != null) {
                mDescriptor.close();
            }
        } catch (IOException e) {
            // Nothing is left to release.
        }
        mRenderer = null;
        mDescriptor = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRenderer == null || getWidth() == 0 || getPageCount() == 0) {
            return;
        }
        if (mBitmap == null || mBitmapPage != mCurrentPage || mBitmap.getWidth() != getWidth()) {
            int docPage = mPages != null ? mPages[mCurrentPage] : mCurrentPage;
            PdfRenderer.Page page = mRenderer.openPage(docPage);
            int width = getWidth();
            int height = Math.max(1, page.getHeight() * width / Math.max(1, page.getWidth()));
            if (mBitmap != null) {
                mBitmap.recycle();
            }
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Pages may be transparent: paper is white.
            mBitmap.eraseColor(Color.WHITE);
            page.render(mBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            mBitmapPage = mCurrentPage;
        }
        canvas.drawBitmap(mBitmap, 0, Math.max(0, (getHeight() - mBitmap.getHeight()) / 2f), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only flings are handled, so the page cannot be zoomed or dragged, whereas the library's
        // view zooms on a pinch.
        return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    /**
     * Collects the options for one file; load() opens it and shows the first page.
     */
    public class Configurator {
        private final File mFile;
        private int[] mPageNumbers;
        private boolean mSwipe = true;

        private Configurator(File file) {
            mFile = file;
        }

        /** Restricts the view to these document pages, counted from 0. */
        public Configurator pages(int... pageNumbers) {
            mPageNumbers = pageNumbers;
            return this;
        }

        /** Accepted for the library's API; this stand-in draws no minimap. */
        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            mSwipe = enableSwipe;
            return this;
        }

        public void load() {
            // The file is opened and the page count read on the calling thread, while the library
            // decodes the document in a background task.
            open(mFile, mPageNumbers, mSwipe);
        }
    }
}
