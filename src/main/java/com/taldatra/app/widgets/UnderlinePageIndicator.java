/*
 * Listens to one ViewPager and draws a single bar segment at the current page plus the scroll
 * offset, so the bar slides with a swipe. The pager callbacks update the page and offset and
 * trigger a redraw. When fades are on, a delayed runnable fades the view's alpha out. Scrolling,
 * tickle and setFades cancel or repost it, so at most one fade is pending.
 */
package com.taldatra.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.taldatra.app.R;

/**
 * A bar under a pager that shows which page is in view and how many there are: the view's width is
 * split into one segment per page and the segment of the current page is drawn, following the
 * swipe. With fades on, the bar fades away shortly after the pager comes to rest and comes back on
 * each swipe or tickle.
 */
public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * Milliseconds the bar stays fully shown before fading.
     */
    private static final long FADE_DELAY = 1000;
    /**
     * Milliseconds the fade-out takes.
     */
    private static final long FADE_LENGTH = 300;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ViewPager mViewPager;
    private int mCurrentPage;
    private float mPositionOffset;
    private boolean mFades = false;

    /**
     * Posted on this view's message queue. It is removed before every repost so fades never stack.
     */
    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            animate().alpha(0f).setDuration(FADE_LENGTH).start();
        }
    };

    public UnderlinePageIndicator(Context context) {
        this(context, null);
    }

    @SuppressWarnings("deprecation")
    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar colour is fixed here; it comes from the theme accent resource.
        mPaint.setColor(getResources().getColor(R.color.theme_accent));
    }

    public void setViewPager(ViewPager viewPager) {
        // Rebinding the same pager only resyncs the page, so the listener is not added a second
        // time.
        if (mViewPager == viewPager) {
            mCurrentPage = viewPager.getCurrentItem();
            invalidate();
            return;
        }
        // Detaches from the previous pager so its scrolls stop moving this bar.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        // Clears any partial offset left over from the previous pager.
        mPositionOffset = 0;
        invalidate();
    }

    public void setFades(boolean fades) {
        mFades = fades;
        // Cancels any pending fade before the new setting takes effect.
        removeCallbacks(mFadeOut);
        if (fades) {
            postDelayed(mFadeOut, FADE_DELAY);
        } else {
            // Turning fades off also stops a fade already running and restores full opacity.
            animate().cancel();
            setAlpha(1f);
        }
    }

    /**
     * Shows the bar again; with fades on it fades away after a moment.
     */
    public void tickle() {
        removeCallbacks(mFadeOut);
        // Stops a running fade so the alpha can be reset to 1 without being animated back down.
        animate().cancel();
        setAlpha(1f);
        if (mFades) {
            postDelayed(mFadeOut, FADE_DELAY);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending fade so the runnable does not run after the view has left the window.
        removeCallbacks(mFadeOut);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        // Example: a width of 300, no padding and 3 pages give segments of 100. Page 1 with offset
        // 0.5 starts the bar at 150.
        float pageWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float left = getPaddingLeft() + pageWidth * (mCurrentPage + mPositionOffset);
        canvas.drawRect(left, getPaddingTop(), left + pageWidth, getHeight() - getPaddingBottom(), mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe, position is the page on the left and the offset runs from 0 to 1 toward
        // the next one.
        mCurrentPage = position;
        mPositionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        mPositionOffset = 0;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (!mFades) {
            return;
        }
        // Rest restarts the fade delay; any other state keeps the bar fully shown.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            tickle();
        } else {
            // stay in view while the page moves
            removeCallbacks(mFadeOut);
            animate().cancel();
            setAlpha(1f);
        }
    }
}
