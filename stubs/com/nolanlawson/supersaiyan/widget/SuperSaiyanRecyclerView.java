// Stand-in for supersaiyan-scrollview's SuperSaiyanRecyclerView: a plain frame around the list.
package com.nolanlawson.supersaiyan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the RecyclerView (android:id/list) of a list screen; the fast-scroll overlay of the
 * library is not drawn.
 */
public class SuperSaiyanRecyclerView extends FrameLayout {

    public SuperSaiyanRecyclerView(Context context) {
        super(context);
    }

    public SuperSaiyanRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuperSaiyanRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
