// Stand-in for viewpagerindicator2's UnderlinePageIndicator: a bar under the current page's share of the width.
package com.github.jrejaud.viewpagerindicator2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Draws a bar one page wide that slides with the pager; with fading on, the bar fades out shortly
 * after the pager stops moving.
 */
public class UnderlinePageIndicator extends BasePageIndicator {

    private static final int FADE_DELAY_MS = 300;
    private static final int FADE_STEP_MS = 30;
    private static final int FADE_STEP_ALPHA = 25;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mFades = true;

    private final Runnable mFader = new Runnable() {
        @Override
        public void run() {
            if (!mFades) {
                return;
            }
            int alpha = Math.max(0, mPaint.getAlpha() - FADE_STEP_ALPHA);
            mPaint.setAlpha(alpha);
            invalidate();
            if (alpha > 0) {
                postDelayed(this, FADE_STEP_MS);
            }
        }
    };

    public UnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colour and fade timing are fixed here and the XML attributes are never read; the
        // library's indicator reads them from attributes and offers setSelectedColor, setFadeDelay
        // and setFadeLength.
        mPaint.setColor(0xFF33B5E5);
    }

    public void setFades(boolean fades) {
        mFades = fades;
        removeCallbacks(mFader);
        mPaint.setAlpha(255);
        if (fades) {
            postDelayed(mFader, FADE_DELAY_MS);
        }
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mFades) {
            removeCallbacks(mFader);
            mPaint.setAlpha(255);
            postDelayed(mFader, FADE_DELAY_MS);
        }
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float pageWidth = getWidth() / (float) count;
        float left = (mCurrentPage + mPageOffset) * pageWidth;
        canvas.drawRect(left, 0, left + pageWidth, getHeight(), mPaint);
    }
}
