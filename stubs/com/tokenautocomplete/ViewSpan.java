// Stand-in for tokenautocomplete's ViewSpan: draws a view in place of the text it spans.
package com.tokenautocomplete;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.view.View;

/**
 * Measures the view no wider than maxWidth, makes the line tall enough for it and draws it on the
 * line's baseline.
 */
public class ViewSpan extends ReplacementSpan {

    /** Public so that token views outside this package can press or select it. */
    public final View view;
    private final int maxWidth;

    public ViewSpan(View view, int maxWidth) {
        this.view = view;
        this.maxWidth = maxWidth;
    }

    private void prepView() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        prepView();
        if (fm != null) {
            int need = view.getMeasuredHeight() - (fm.descent - fm.ascent);
            if (need > 0) {
                fm.descent += need / 2;
                fm.ascent -= need - need / 2;
                fm.bottom = Math.max(fm.bottom, fm.descent);
                fm.top = Math.min(fm.top, fm.ascent);
            }
        }
        return view.getRight();
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        canvas.save();
        canvas.translate(x, bottom - view.getBottom());
        view.draw(canvas);
        canvas.restore();
    }
}
