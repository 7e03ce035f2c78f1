/*
 * Wraps a Track with the version, photo and comment cursors, altitude difference and view count
 * kept by BaseFullDetail, using BOX as its location type. It reports no mileages and 0 for both
 * late6 and lone6, so only the track itself and the inherited data carry content.
 */
package com.taldatra.app.loaders;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetDataWithLoading;

import com.google.common.base.Optional;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Track;

import java.util.Set;

public class FullTrackDetail extends BaseFullDetail {

    @Nullable private final Track mTrack;

    public FullTrackDetail(
        @Nullable Track track,
        @Nullable Cursor versionsCursor,
        @Nullable Cursor photosCursor,
        @Nullable Cursor commentsCursor,
        @Nullable AltitudeDiff altitudeDiff,
        @NonNull Optional<Pair<Integer, Long>> numberOfViews) {
        super(versionsCursor, photosCursor, commentsCursor, altitudeDiff, numberOfViews);

        mTrack = track;
    }

    @Nullable public Track getTrack() {
        return mTrack;
    }

    @Nullable @Override public Resourcesable getTarget() {
        // Wraps the track even when it is null, since the constructor accepts a null track.
        return new Resourcesable(mTrack);
    }

    @Nullable @Override public Set<Mileage> getMileages() {
        // Tracks report no mileages. Callers must handle the null.
        return null;
    }

    @Override
    public long getId() {
        // Needs a non-null mTrack, because it is dereferenced directly.
        return mTrack.getId();
    }

    @Override
    public BottomSheetDataWithLoading.LocationType getLocationType() {
        return BottomSheetDataWithLoading.LocationType.BOX;
    }

    @Override
    public int getLate6() {
        // A constant 0, unlike the town detail, which reads this value from tags.
        return 0;
    }

    @Override
    public int getLone6() {
        return 0;
    }
}
