// Stand-in for MPAndroidChart's XAxis: the horizontal axis.
package com.github.mikephil.charting.components;

/**
 * Drawn below or above the content.
 */
public class XAxis extends AxisBase {

    /** Where the labels go. */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
