// Stand-in for MPAndroidChart's MarkerView (the fork): the info window drawn over a selected entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;

/**
 * Inflates its layout into itself; the chart draws it at the entry moved by the offsets and passes
 * taps on it to onClick.
 */
public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        // This stub only inflates, while MPAndroidChart's MarkerView also sets layout params,
        // measures and lays itself out.
        LayoutInflater.from(context).inflate(layoutResource, this, true);
    }

    /** Fills the view for the entry and lays it out. */
    public abstract void inflateContent(Entry e);

    public abstract int getXOffset(float xpos);

    public abstract int getYOffset(float ypos);

    /** A tap on the shown marker; true keeps it shown. */
    public abstract boolean onClick(Entry entry);

    /** Draws the laid-out view with its top-left corner at (x, y). */
    public void draw(Canvas canvas, float x, float y) {
        canvas.save();
        canvas.translate(x, y);
        draw(canvas);
        canvas.restore();
    }
}
