// Stand-in for MPAndroidChart's Transformer: converts between values on an axis and pixels.
package com.github.mikephil.charting.utils;

/**
 * Maps the x range and one y axis' range onto the view port's content, through its zoom and pan.
 */
public class Transformer {

    private final ViewPortHandler mViewPort;
    private float mXMin = 0f;
    private float mXRange = 1f;
    private float mYMin = 0f;
    private float mYRange = 1f;

    public Transformer(ViewPortHandler viewPort) {
        mViewPort = viewPort;
    }

    /** Sets the value ranges; an empty range counts as 1 so that nothing divides by zero. */
    public void prepare(float xMin, float xMax, float yMin, float yMax) {
        mXMin = xMin;
        mXRange = xMax - xMin != 0f ? xMax - xMin : 1f;
        mYMin = yMin;
        mYRange = yMax - yMin != 0f ? yMax - yMin : 1f;
    }

    /** Turns x/y value pairs into pixel pairs, in place. */
    public void pointValuesToPixel(float[] pts) {
        ViewPortHandler v = mViewPort;
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = v.contentLeft() + v.getTransX() + v.getScaleX() * v.contentWidth() * (pts[i] - mXMin) / mXRange;
            pts[i + 1] = v.contentBottom() + v.getTransY()
                    - v.getScaleY() * v.contentHeight() * (pts[i + 1] - mYMin) / mYRange;
        }
    }

    /** Turns pixel pairs into x/y value pairs, in place. */
    public void pixelsToValue(float[] pts) {
        ViewPortHandler v = mViewPort;
        float w = Math.max(1f, v.getScaleX() * v.contentWidth());
        float h = Math.max(1f, v.getScaleY() * v.contentHeight());
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = mXMin + (pts[i] - v.contentLeft() - v.getTransX()) / w * mXRange;
            pts[i + 1] = mYMin + (v.contentBottom() + v.getTransY() - pts[i + 1]) / h * mYRange;
        }
    }

    /** The translation that puts the value pair at the content's centre, at the view port's scale. */
    public float[] translationCentring(float xValue, float yValue) {
        ViewPortHandler v = mViewPort;
        float transX = v.contentWidth() / 2f - v.getScaleX() * v.contentWidth() * (xValue - mXMin) / mXRange;
        float transY = v.getScaleY() * v.contentHeight() * (yValue - mYMin) / mYRange - v.contentHeight() / 2f;
        return new float[]{transX, transY};
    }
}
