/*
 * Immutable holder for what SavePointTask needs: the page showing the point, the point to write,
 * and whether its coordinates changed, which decides whether mileages are recomputed.
 */
package com.taldatra.app.asynctasks;

import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.hamp.type.Point;

public class SavePointTaskInput extends SaveTargetTaskInput {
    private final MyBottomSheetPageBase mPage;
    private final Point mPoint;
    private final boolean mCoordsChanged;
    public SavePointTaskInput(MyBottomSheetPageBase page, Point point, boolean coordsChanged) {
        mPage = page;
        mPoint = point;
        mCoordsChanged = coordsChanged;
    }


    public MyBottomSheetPageBase getPage() {
        return mPage;
    }

    public Point getPoint() {
        return mPoint;
    }


    public boolean coordsChanged() {
        return mCoordsChanged;
    }
}
