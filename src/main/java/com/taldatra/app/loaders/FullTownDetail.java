/*
 * Holds a town relation and its points grouped by attribute, along with the version, photo and
 * comment cursors, altitude difference and view count kept by BaseFullDetail. The overrides adapt
 * the relation to the base contract: id, mileages and the late6/lone6 integers come from the
 * relation, and the location type is POINT.
 */
package com.taldatra.app.loaders;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetDataWithLoading;

import com.google.common.base.Optional;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.util.TagUtils;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Point;
import com.taldatra.hamp.type.Relation;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class FullTownDetail extends BaseFullDetail {

    @Nullable private final Relation mTown;
    /**
     * Points of the town keyed by attribute. The key order is whatever comparator the caller built
     * the map with. Unlike mTown, it is not final.
     */
    TreeMap<Attribute, List<Point>> mTownContents;

    public FullTownDetail(
        @Nullable Relation town,
        @Nullable TreeMap<Attribute, List<Point>> townContents,
        @Nullable Cursor versionsCursor,
        @Nullable Cursor photosCursor,
        @Nullable Cursor commentsCursor,
        @Nullable AltitudeDiff altitudeDiff,
        @NonNull Optional<Pair<Integer, Long>> numberOfViews) {
        super(versionsCursor, photosCursor, commentsCursor, altitudeDiff, numberOfViews);

        mTown = town;
        mTownContents = townContents;
    }

    @Nullable public Relation getTown() {
        return mTown;
    }

    /**
     * Wraps the relation even when it is null, since the constructor accepts a null town.
     */
    @Nullable @Override public Resourcesable getTarget() {
        return new Resourcesable(mTown);
    }

    @Nullable public TreeMap<Attribute, List<Point>> getTownContents() {
        return mTownContents;
    }

    @Nullable @Override public Set<Mileage> getMileages() {
        // Needs a non-null mTown, as do getId and both tag getters, which dereference it directly.
        return mTown.getMileages();
    }

    @Override public long getId() {
        return mTown.getId();
    }

    @Override
    public BottomSheetDataWithLoading.LocationType getLocationType() {
        return BottomSheetDataWithLoading.LocationType.POINT;
    }

    @Override
    public int getLate6() {
        // Integer value of the relation's "late6" tag, or 0 when TagUtils returns no value.
        Optional<Integer> late6 = TagUtils.getIntByKey(mTown.getTags(), "late6");
        return late6.isPresent() ? late6.get() : 0;
    }

    @Override
    public int getLone6() {
        // Same lookup for the "lone6" tag, also defaulting to 0.
        Optional<Integer> lone6 = TagUtils.getIntByKey(mTown.getTags(), "lone6");
        return lone6.isPresent() ? lone6.get() : 0;
    }
}
