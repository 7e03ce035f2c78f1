// Stand-in for MPAndroidChart's CombinedChart (the fork): lines and scatter points in one chart.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.github.mikephil.charting.buffer.ScatterBuffer;
import com.github.mikephil.charting.components.LevelMarkerViewIf;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;
import com.github.mikephil.charting.renderer.CustomDrawableHandler;
import com.github.mikephil.charting.utils.SelectionDetail;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.taldatra.app.mapping.markers.ElevProfileMarker;

import java.util.List;

/**
 * Draws the layers in the draw order: each line data set as a line (filled when asked), each
 * scatter data set through the custom drawable handler or else as dots. A selected entry whose data
 * is an ElevProfileMarker gets that marker's view drawn over it; a tap on the view goes to its
 * onClick, a tap near a visible point selects it.
 */
public class CombinedChart extends BarLineChartBase<CombinedData> {

    /** The layers, in the order they can be drawn. */
    public enum DrawOrder { LINE, SCATTER }

    private static final float TAP_SLOP_DP = 24f;

    /**
     * Only line and scatter layers exist here; the library's DrawOrder also has BAR, BUBBLE and
     * CANDLE, and its default order lists all five.
     */
    private DrawOrder[] mDrawOrder = {DrawOrder.LINE, DrawOrder.SCATTER};
    private CustomDrawableHandler mCustomDrawableHandler;
    private SelectionDetail mSelection;
    /** Where the selection's marker view was drawn: left, top, right, bottom. */
    private float[] mMarkerBounds;
    private final Paint mDataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawOrder(DrawOrder[] order) {
        mDrawOrder = order;
    }

    /** Fork: draws each scatter data set in place of the default dots. */
    public void setCustomDrawableHandler(CustomDrawableHandler handler) {
        mCustomDrawableHandler = handler;
    }

    public LineData getLineData() {
        return mData != null ? mData.getLineData() : null;
    }

    public ScatterData getScatterData() {
        return mData != null ? mData.getScatterData() : null;
    }

    /** Fork: selects the entry and shows its marker view. */
    public void performSelection(SelectionDetail selection) {
        mSelection = selection;
        invalidate();
    }

    @Override
    public void setData(CombinedData data) {
        mSelection = null;
        super.setData(data);
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (DrawOrder order : mDrawOrder) {
            if (order == DrawOrder.LINE && getLineData() != null) {
                for (ILineDataSet set : getLineData().getDataSets()) {
                    drawLine(canvas, set);
                }
            } else if (order == DrawOrder.SCATTER && getScatterData() != null) {
                for (IScatterDataSet set : getScatterData().getDataSets()) {
                    drawScatter(canvas, set);
                }
            }
        }
    }

    private void drawLine(Canvas canvas, ILineDataSet set) {
        List<Entry> entries = set.getEntries();
        if (!set.isRenderLines() || entries.isEmpty()) {
            return;
        }
        ViewPortHandler v = mViewPortHandler;
        float[] pts = new float[entries.size() * 2];
        for (int i = 0; i < entries.size(); i++) {
            pts[2 * i] = entries.get(i).getXVal();
            pts[2 * i + 1] = entries.get(i).getVal();
        }
        mLeftTransformer.pointValuesToPixel(pts);
        mPath.reset();
        // Straight segments only, with no point circles and no value labels; the library's line
        // renderer draws circles at the points by default and can draw cubic curves.
        mPath.moveTo(pts[0], pts[1]);
        for (int i = 2; i < pts.length; i += 2) {
            mPath.lineTo(pts[i], pts[i + 1]);
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(mPath);
            fill.lineTo(pts[pts.length - 2], v.contentBottom());
            fill.lineTo(pts[0], v.contentBottom());
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) v.contentLeft(), (int) v.contentTop(), (int) v.contentRight(),
                        (int) v.contentBottom());
                drawable.draw(canvas);
                canvas.restore();
            } else {
                mDataPaint.setStyle(Paint.Style.FILL);
                mDataPaint.setColor(set.getFillColor());
                mDataPaint.setAlpha(85);
                canvas.drawPath(fill, mDataPaint);
            }
        }
        mDataPaint.setStyle(Paint.Style.STROKE);
        mDataPaint.setColor(set.getColor());
        mDataPaint.setStrokeWidth(set.getLineWidth() * mDensity);
        canvas.drawPath(mPath, mDataPaint);
    }

    private ScatterBuffer buffer(IScatterDataSet set) {
        List<Entry> entries = set.getEntries();
        ScatterBuffer buffer = new ScatterBuffer(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            buffer.buffer[2 * i] = entries.get(i).getXVal();
            buffer.buffer[2 * i + 1] = entries.get(i).getVal();
        }
        mLeftTransformer.pointValuesToPixel(buffer.buffer);
        return buffer;
    }

    private void drawScatter(Canvas canvas, IScatterDataSet set) {
        ScatterBuffer buffer = buffer(set);
        if (mCustomDrawableHandler != null) {
            mCustomDrawableHandler.drawDataSet(canvas, set, mViewPortHandler, buffer);
            return;
        }
        mDataPaint.setStyle(Paint.Style.FILL);
        mDataPaint.setColor(set.getColor());
        for (int i = 0; i < buffer.size(); i += 2) {
            if (set.getEntryForIndex(i / 2).isVisible()) {
                // Each point is a filled 3 dp circle; the library's scatter renderer draws squares
                // by default, sized by the data set's shape size.
                canvas.drawCircle(buffer.buffer[i], buffer.buffer[i + 1], 3f * mDensity, mDataPaint);
            }
        }
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        mMarkerBounds = null;
        if (mSelection == null || !(mSelection.entry.getData() instanceof ElevProfileMarker)) {
            return;
        }
        Entry e = mSelection.entry;
        LevelMarkerViewIf level = ((ElevProfileMarker) e.getData()).getMarkerView();
        if (level == null) {
            return;
        }
        float[] p = {e.getXVal(), e.getVal()};
        mLeftTransformer.pointValuesToPixel(p);
        if (!mViewPortHandler.getContentRect().contains(p[0], p[1])) {
            return;
        }
        level.inflateContent(e);
        MarkerView view = level.getMarkerViewRegular();
        float top = p[1] + level.getYOffset(p[1]);
        if (top < 0) {
            // No room above the point: the shifted layout.
            view = level.getMarkerViewShifted();
            top = p[1] + view.getYOffset(p[1]);
        }
        float left = p[0] + view.getXOffset(p[0]);
        left = Math.max(0f, Math.min(getWidth() - view.getWidth(), left));
        top = Math.max(0f, top);
        view.draw(canvas, left, top);
        mMarkerBounds = new float[]{left, top, left + view.getWidth(), top + view.getHeight()};
    }

    @Override
    protected boolean onTap(float x, float y) {
        if (mSelection != null && mMarkerBounds != null && x >= mMarkerBounds[0] && x <= mMarkerBounds[2]
                && y >= mMarkerBounds[1] && y <= mMarkerBounds[3]) {
            MarkerView view = ((ElevProfileMarker) mSelection.entry.getData()).getMarkerView().getMarkerViewRegular();
            if (!view.onClick(mSelection.entry)) {
                mSelection = null;
            }
            invalidate();
            return true;
        }
        SelectionDetail nearest = nearest(x, y);
        if (nearest == null && mSelection == null) {
            return false;
        }
        mSelection = nearest;
        invalidate();
        return true;
    }

    /** The visible, highlightable scatter entry drawn nearest to (x, y), within reach of a finger. */
    private SelectionDetail nearest(float x, float y) {
        ScatterData scatter = getScatterData();
        if (scatter == null) {
            return null;
        }
        int dataIndex = mData.getAllData().indexOf(scatter);
        float best = TAP_SLOP_DP * mDensity;
        best *= best;
        SelectionDetail found = null;
        List<IScatterDataSet> sets = scatter.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            IDataSet set = sets.get(s);
            if (!set.isHighlightEnabled()) {
                continue;
            }
            ScatterBuffer buffer = buffer((IScatterDataSet) set);
            for (int i = 0; i < buffer.size(); i += 2) {
                float dx = buffer.buffer[i] - x;
                float dy = buffer.buffer[i + 1] - y;
                Entry e = set.getEntryForIndex(i / 2);
                if (e.isVisible() && dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    found = new SelectionDetail(e, dataIndex, s, set);
                }
            }
        }
        return found;
    }

    @Override
    protected int legendColor() {
        LineData line = getLineData();
        return line != null && !line.getDataSets().isEmpty() ? line.getDataSets().get(0).getColor() : super.legendColor();
    }
}
