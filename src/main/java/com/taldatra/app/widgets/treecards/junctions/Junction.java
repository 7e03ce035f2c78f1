/*
 * Indexed list of departing trails; setDepartingTrails keeps the passed list itself, so later
 * changes to that list show through here.
 */
package com.taldatra.app.widgets.treecards.junctions;

import java.util.ArrayList;
import java.util.List;

public final class Junction {
    private List<DepartingTrail> mDepartingTrails = new ArrayList<>();

    public void setDepartingTrails(List<DepartingTrail> departingTrails) {
        mDepartingTrails = departingTrails;
    }

    public DepartingTrail get(int i) {
        return mDepartingTrails.get(i);
    }

    public int size() {
        return mDepartingTrails.size();
    }

}
