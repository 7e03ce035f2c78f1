/*
 * Paints a solid rectangle across the view's full width, anchored to its bottom edge, with a
 * height given in pixels. The color comes from a color resource that refreshConfig loads into one
 * shared Paint, and setColor reloads it; a new height shows only when the view next draws.
 */
package co.com.zenretia.custombottomsheetbehavior.lib.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorRes;
import android.util.AttributeSet;
import android.view.View;

import com.taldatra.app.R;

public final class PartialFillView extends View {

    private Paint paint = new Paint();
    private int mFillHeightPx = 0;
    @ColorRes
    private int mColor = R.color.pointOverlayColorOpaque;

    public PartialFillView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Needed so the framework calls onDraw for this View.
        setWillNotDraw(false);
        refreshConfig();
    }

    public void refreshConfig() {
        paint.setColor(getResources().getColor(mColor));
        paint.setStyle(Paint.Style.FILL);
    }

    public PartialFillView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setFillHeightPx(int fillHeightPx) {
        mFillHeightPx = fillHeightPx;
    }

    public void setColor(@ColorRes int color) {
        this.mColor = color;
        refreshConfig();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For a 200px-tall canvas and a fill of 50, the rectangle spans y 150 to 200; a fill of 0
        // draws nothing.
        canvas.drawRect(0, canvas.getHeight() - mFillHeightPx, canvas.getWidth(), canvas.getHeight(), paint);
    }
}
