/*
 * A grid list that fits as many columns as its measured width allows, at 55.5 dp per column, and
 * turns down touches in its own onTouchEvent.
 */
package com.taldatra.app.widgets;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AutoSpanCountRecyclerView extends RecyclerView {

    public AutoSpanCountRecyclerView(Context context) {
        super(context);
    }

    public AutoSpanCountRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSpanCountRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false means the list never consumes touches itself, so drag scrolling through
        // this handler is off and touches are left for the parent.
        return false;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

         // Column width in pixels; at density 2.0 this is 111 px, so a 1080 px width gives 1080 /
         // 111 = 9 columns.
         final int ITEM_WIDTH_PX = (int)(55.5 * getResources().getDisplayMetrics().density);

        // get measured width
        final int width = View.MeasureSpec.getSize(widthSpec);

        // only do adjustment of span count if width is set
        if (width != 0) {
            int spans = width / ITEM_WIDTH_PX;
            // A width narrower than one column gives 0 spans, which is not applied, so the
            // previous span count stays.
            if (spans > 0) {
                // only adjust span count on grid layout managers
                LayoutManager lm = getLayoutManager();
                if (lm instanceof GridLayoutManager) {
                    GridLayoutManager glm = (GridLayoutManager) lm;
                    glm.setSpanCount(spans);
                }
            }
        }
    }
}
