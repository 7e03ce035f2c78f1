// Stand-in for MPAndroidChart's BarLineChartBase (the fork): a zoomable chart view with axes over its data.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Keeps the data, an x axis and two y axes, and a view port that pinch, drag and double tap zoom
 * and pan. Draws grid lines, axis lines, labels, the legend and the description, and leaves the
 * data to drawData. A tap goes to onTap, or is a plain click when that doesn't take it.
 */
public abstract class BarLineChartBase<T extends ChartData> extends View {

    private static final float PAD_DP = 4f;

    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Transformer mLeftTransformer = new Transformer(mViewPortHandler);
    protected final Transformer mRightTransformer = new Transformer(mViewPortHandler);

    private float mXMin = 0f;
    private float mXMax = 1f;
    private String mDescription = "";
    private boolean mDrawGridBackground = true;
    private boolean mPinchZoom = false;
    private boolean mDoubleTapToZoom = true;
    private boolean mHighlightPerTap = true;
    private float mExtraLeftOffset = 0f;
    private ValueAnimator mZoomAnimator;
    private Object[] mPendingZoom;

    protected final float mDensity;
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mLinePaint = new Paint();
    private final Paint mGridBackgroundPaint = new Paint();
    private final GestureDetector mGestures;
    private final ScaleGestureDetector mScaleGestures;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTextPaint.setColor(Color.DKGRAY);
        mLinePaint.setColor(Color.GRAY);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                ViewPortHandler v = mViewPortHandler;
                v.set(v.getScaleX(), v.getScaleY(), v.getTransX() - dx, v.getTransY() - dy);
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!mDoubleTapToZoom) {
                    return false;
                }
                zoomAt(1.4f, 1.4f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!(mHighlightPerTap && onTap(e.getX(), e.getY()))) {
                    performClick();
                }
                return true;
            }
        });
        mScaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float fx = d.getScaleFactor();
                float fy = fx;
                if (!mPinchZoom) {
                    // Without pinch zoom the axes scale apart, each by the fingers' spread on it.
                    fx = d.getPreviousSpanX() > 0 ? d.getCurrentSpanX() / d.getPreviousSpanX() : 1f;
                    fy = d.getPreviousSpanY() > 0 ? d.getCurrentSpanY() / d.getPreviousSpanY() : 1f;
                }
                zoomAt(fx, fy, d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    /** Draws the data inside the content area; the canvas is clipped to it. */
    protected abstract void drawData(Canvas canvas);

    /** Draws over everything else, unclipped (markers). */
    protected void drawOverlay(Canvas canvas) {
    }

    /** A tap at (x, y); true when it was used. */
    protected boolean onTap(float x, float y) {
        return false;
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /** Takes in changed data: the axis ranges follow it. */
    public void notifyDataSetChanged() {
        // Only a redraw is asked for here, and prepare works the ranges out again on each draw;
        // the library's chart recomputes its ranges, legend and offsets here.
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.RIGHT ? mRightTransformer : mLeftTransformer;
    }

    /** Fork: the left axis' transformer. */
    public Transformer getTransformer() {
        return mLeftTransformer;
    }

    public float getXChartMin() {
        return mXMin;
    }

    public float getXChartMax() {
        return mXMax;
    }

    /** The chart's horizontal zoom (not the view's scale property). */
    @Override
    public float getScaleX() {
        return mViewPortHandler.getScaleX();
    }

    /** The chart's vertical zoom (not the view's scale property). */
    @Override
    public float getScaleY() {
        return mViewPortHandler.getScaleY();
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoom = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTap = enabled;
    }

    /** Extra space left of the content, in dp; negative pulls the content left. */
    public void setExtraLeftOffset(float offsetDp) {
        mExtraLeftOffset = offsetDp;
    }

    /** Fork: zooms to the scales and centres the content on the values of the left axis. */
    public void setScaleAndCenterOnValues(float scaleX, float scaleY, float xValue, float yValue) {
        prepare();
        applyZoom(scaleX, scaleY, xValue, yValue, mLeftTransformer);
        invalidate();
    }

    /** Fork: animates to the scales and centre values, then runs onEnd (if any). */
    public void zoomToScaleAndCenterOnValuesAnimated(final float scaleX, final float scaleY, final float xValue,
                                                    final float yValue, YAxis.AxisDependency axis, long duration,
                                                    final Runnable onEnd) {
        prepare();
        final Transformer t = getTransformer(axis);
        final float fromScaleX = mViewPortHandler.getScaleX();
        final float fromScaleY = mViewPortHandler.getScaleY();
        float[] centre = {mViewPortHandler.getContentRect().centerX(), mViewPortHandler.getContentRect().centerY()};
        t.pixelsToValue(centre);
        final float fromX = centre[0];
        final float fromY = centre[1];
        if (mZoomAnimator != null) {
            mZoomAnimator.cancel();
        }
        mZoomAnimator = ValueAnimator.ofFloat(0f, 1f);
        mZoomAnimator.setDuration(duration);
        mZoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                applyZoom(fromScaleX + (scaleX - fromScaleX) * f, fromScaleY + (scaleY - fromScaleY) * f,
                        fromX + (xValue - fromX) * f, fromY + (yValue - fromY) * f, t);
                invalidate();
                if (f >= 1f && onEnd != null && animation == mZoomAnimator) {
                    mZoomAnimator = null;
                    onEnd.run();
                }
            }
        });
        mZoomAnimator.start();
    }

    /** Fork: animates so that xRange by yRange values show, centred on the values. */
    public void zoomOnRangeAndCenterOnValuesAnimated(float xRange, float yRange, float xValue, float yValue,
                                                    YAxis.AxisDependency axis, long duration) {
        prepare();
        float[] yr = yRange(axis == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft);
        float scaleX = (mXMax - mXMin) / Math.max(Float.MIN_NORMAL, xRange);
        float scaleY = (yr[1] - yr[0]) / Math.max(Float.MIN_NORMAL, yRange);
        zoomToScaleAndCenterOnValuesAnimated(scaleX, scaleY, xValue, yValue, axis, duration, null);
    }

    private void applyZoom(float scaleX, float scaleY, float xValue, float yValue, Transformer t) {
        ViewPortHandler v = mViewPortHandler;
        // Before the first layout there is no content to centre in: apply it at the first draw.
        mPendingZoom = v.contentWidth() <= 0 ? new Object[]{scaleX, scaleY, xValue, yValue, t} : null;
        v.set(scaleX, scaleY, v.getTransX(), v.getTransY());
        float[] trans = t.translationCentring(xValue, yValue);
        v.set(v.getScaleX(), v.getScaleY(), trans[0], trans[1]);
    }

    /** Multiplies the zoom, keeping the values under the pixel (px, py) in place. */
    private void zoomAt(float fx, float fy, float px, float py) {
        ViewPortHandler v = mViewPortHandler;
        float[] value = {px, py};
        mLeftTransformer.pixelsToValue(value);
        v.set(v.getScaleX() * fx, v.getScaleY() * fy, v.getTransX(), v.getTransY());
        float[] pixel = {value[0], value[1]};
        mLeftTransformer.pointValuesToPixel(pixel);
        v.set(v.getScaleX(), v.getScaleY(), v.getTransX() + px - pixel[0], v.getTransY() + py - pixel[1]);
        invalidate();
    }

    private float[] yRange(YAxis axis) {
        float[] ext = mData != null ? mData.getExtent() : null;
        return axis.range(ext != null ? ext[2] : 0f, ext != null ? ext[3] : 1f);
    }

    private float textSize(AxisBase axis) {
        return axis.getTextSize() * mDensity;
    }

    private float labelWidth(YAxis axis, float[] range) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        mTextPaint.setTextSize(textSize(axis));
        mTextPaint.setTypeface(axis.getTypeface());
        float width = 0f;
        for (float value : axis.labels(range[0], range[1])) {
            width = Math.max(width, mTextPaint.measureText(axis.format(value)));
        }
        return width;
    }

    /** Works out the axis ranges, the content area and the transformers. */
    private void prepare() {
        float[] ext = mData != null ? mData.getExtent() : null;
        float[] xr = mXAxis.range(ext != null ? ext[0] : 0f, ext != null ? ext[1] : 1f);
        mXMin = xr[0];
        mXMax = xr[1];
        float[] left = yRange(mAxisLeft);
        float[] right = yRange(mAxisRight);
        float pad = PAD_DP * mDensity;
        float xLabels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled() ? textSize(mXAxis) + pad : 0f;
        float legend = mLegend.isEnabled() ? mLegend.getTextSize() * mDensity + pad : 0f;
        float offLeft = pad + labelWidth(mAxisLeft, left) + mExtraLeftOffset * mDensity;
        float offRight = pad + labelWidth(mAxisRight, right);
        boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        mViewPortHandler.setContentRect(offLeft, pad + (top ? xLabels : 0f), getWidth() - offRight,
                getHeight() - pad - legend - (top ? 0f : xLabels));
        mLeftTransformer.prepare(mXMin, mXMax, left[0], left[1]);
        mRightTransformer.prepare(mXMin, mXMax, right[0], right[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With null data the axes are still drawn, over a 0 to 1 range; the library's chart draws
        // its no-data text instead and nothing else.
        prepare();
        ViewPortHandler v = mViewPortHandler;
        if (v.contentWidth() <= 0 || v.contentHeight() <= 0) {
            return;
        }
        if (mPendingZoom != null) {
            Object[] z = mPendingZoom;
            applyZoom((Float) z[0], (Float) z[1], (Float) z[2], (Float) z[3], (Transformer) z[4]);
        }
        if (mDrawGridBackground) {
            canvas.drawRect(v.getContentRect(), mGridBackgroundPaint);
        }
        drawYAxis(canvas, mAxisLeft, mLeftTransformer, true);
        drawYAxis(canvas, mAxisRight, mRightTransformer, false);
        drawXAxis(canvas);
        canvas.save();
        canvas.clipRect(v.getContentRect());
        drawData(canvas);
        canvas.restore();
        drawLegendAndDescription(canvas);
        drawOverlay(canvas);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, Transformer t, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        ViewPortHandler v = mViewPortHandler;
        float[] visible = {v.contentLeft(), v.contentBottom(), v.contentLeft(), v.contentTop()};
        t.pixelsToValue(visible);
        mTextPaint.setTextSize(textSize(axis));
        mTextPaint.setTypeface(axis.getTypeface());
        mTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float pad = PAD_DP * mDensity / 2f;
        for (float value : axis.labels(visible[1], visible[3])) {
            float[] p = {0f, value};
            t.pointValuesToPixel(p);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(v.contentLeft(), p[1], v.contentRight(), p[1], mLinePaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                canvas.drawText(axis.format(value), left ? v.contentLeft() - pad : v.contentRight() + pad,
                        p[1] + mTextPaint.getTextSize() / 3f, mTextPaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            float x = left ? v.contentLeft() : v.contentRight();
            canvas.drawLine(x, v.contentTop(), x, v.contentBottom(), mLinePaint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        ViewPortHandler v = mViewPortHandler;
        float[] visible = {v.contentLeft(), 0f, v.contentRight(), 0f};
        mLeftTransformer.pixelsToValue(visible);
        boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float y = top ? v.contentTop() : v.contentBottom();
        mTextPaint.setTextSize(textSize(mXAxis));
        mTextPaint.setTypeface(mXAxis.getTypeface());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (float value : mXAxis.labels(visible[0], visible[2])) {
            float[] p = {value, 0f};
            mLeftTransformer.pointValuesToPixel(p);
            if (mXAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(p[0], v.contentTop(), p[0], v.contentBottom(), mLinePaint);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                canvas.drawText(mXAxis.format(value), p[0],
                        top ? y - PAD_DP * mDensity / 2f : y + mTextPaint.getTextSize(), mTextPaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(v.contentLeft(), y, v.contentRight(), y, mLinePaint);
        }
    }

    /** The colour shown beside the legend's text. */
    protected int legendColor() {
        return Color.GRAY;
    }

    private void drawLegendAndDescription(Canvas canvas) {
        float size = mLegend.getTextSize() * mDensity;
        float baseline = getHeight() - PAD_DP * mDensity;
        String label = mLegend.getLabel();
        if (mLegend.isEnabled() && label != null) {
            Paint box = new Paint();
            box.setColor(legendColor());
            float left = mViewPortHandler.contentLeft();
            canvas.drawRect(left, baseline - size * 0.8f, left + size * 0.8f, baseline, box);
            mTextPaint.setTextSize(size);
            mTextPaint.setTypeface(mLegend.getTypeface());
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(label, left + size * 1.2f, baseline, mTextPaint);
        }
        if (mDescription != null && !mDescription.isEmpty()) {
            mTextPaint.setTextSize(9f * mDensity);
            mTextPaint.setTypeface(null);
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, mViewPortHandler.contentRight(), mViewPortHandler.contentBottom()
                    - PAD_DP * mDensity, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Drag and zoom always respond here; the library's chart lets setTouchEnabled,
        // setDragEnabled and setScaleEnabled turn them off.
        boolean handled = mScaleGestures.onTouchEvent(event);
        handled = mGestures.onTouchEvent(event) || handled;
        // A zoomed chart keeps drags to itself rather than letting a list or pager take them.
        ViewParent parent = getParent();
        if (parent != null && (getScaleX() > 1f || getScaleY() > 1f)) {
            parent.requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
        }
        return handled || super.onTouchEvent(event);
    }
}
