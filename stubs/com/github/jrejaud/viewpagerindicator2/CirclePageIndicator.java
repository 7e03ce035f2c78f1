// Stand-in for viewpagerindicator2's CirclePageIndicator: one dot per page, the current one filled.
package com.github.jrejaud.viewpagerindicator2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Draws a centred row of page dots; the filled dot slides with the pager's scroll.
 */
public class CirclePageIndicator extends BasePageIndicator {

    private final Paint mPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCurrentFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colours and the dot radius are fixed here and the XML attributes are never read; the
        // library's indicator takes them from styled attributes or setters.
        mPageFill.setColor(0x66607D8B);
        mCurrentFill.setColor(0xFF455A64);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float radius = Math.max(1f, Math.min(getHeight() / 2f - 1f, 3f * getResources().getDisplayMetrics().density));
        float step = radius * 3f;
        float left = (getWidth() - step * (count - 1)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, radius, mPageFill);
        }
        canvas.drawCircle(left + (mCurrentPage + mPageOffset) * step, cy, radius, mCurrentFill);
    }
}
