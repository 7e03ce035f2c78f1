// Stand-in for MPAndroidChart's ComponentBase: what axes and the legend share.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/**
 * Whether the part is drawn, and its text size (dp) and typeface.
 */
public abstract class ComponentBase {

    protected boolean mEnabled = true;
    protected float mTextSize = 10f;
    protected Typeface mTypeface = null;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextSize(float sizeDp) {
        // This stub stores the size as given, while MPAndroidChart clamps it to 6–24 and keeps it
        // in pixels.
        mTextSize = sizeDp;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }
}
