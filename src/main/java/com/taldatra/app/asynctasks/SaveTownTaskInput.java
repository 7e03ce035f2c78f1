/*
 * Immutable input for SaveTownTask: the bottom sheet page that started the save, the town relation
 * to write, and whether its coordinates changed.
 */
package com.taldatra.app.asynctasks;

import com.taldatra.app.adapters.detailviews.MyBottomSheetPageBase;
import com.taldatra.hamp.type.Relation;

public class SaveTownTaskInput extends SaveTargetTaskInput {
    /**
     * May be null; SaveTownTask checks it before updating the page.
     */
    private final MyBottomSheetPageBase mPage;
    private final Relation mTown;
    /**
     * When true, SaveTownTask recomputes the town's mileage for the selected trail before writing.
     */
    private final boolean mCoordsChanged;

    public SaveTownTaskInput(MyBottomSheetPageBase page, Relation town, boolean coordsChanged) {
        mPage = page;
        mTown = town;
        mCoordsChanged = coordsChanged;
    }

    public MyBottomSheetPageBase getPage() {
        return mPage;
    }

    public Relation getTown() {
        return mTown;
    }

    public boolean coordsChanged() {
        return mCoordsChanged;
    }
}
