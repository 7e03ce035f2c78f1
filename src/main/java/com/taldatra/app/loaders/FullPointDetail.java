/*
 * Immutable detail bundle for one point. The base class holds the versions, photos and comments
 * cursors, the altitude difference and the view count. This class adds the Point and answers the
 * target, mileage, id and coordinate getters by delegating to it.
 */
package com.taldatra.app.loaders;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import co.com.zenretia.custombottomsheetbehavior.lib.pager.withloading.BottomSheetDataWithLoading;

import com.google.common.base.Optional;
import com.taldatra.hamp.type.Mileage;
import com.taldatra.hamp.type.Point;

import java.util.Set;

public class FullPointDetail extends BaseFullDetail {
  @Nullable private final Point mPoint;

  public FullPointDetail(@Nullable Point point, @Nullable Cursor versionsCursor,
                         @Nullable Cursor photosCursor, @Nullable Cursor commentsCursor,
                         @Nullable AltitudeDiff altitudeDiff,
                         @NonNull Optional<Pair<Integer, Long>> numberOfViews) {
    super(versionsCursor, photosCursor, commentsCursor, altitudeDiff, numberOfViews);
    mPoint = point;
  }

  @Nullable public Point getPoint() {
    return mPoint;
  }

  /**
   * Wraps the point in a new Resourcesable on every call.
   */
  @Nullable
  @Override
  public Resourcesable getTarget() {
    return new Resourcesable(mPoint);
  }

  @Nullable
  @Override
  public Set<Mileage> getMileages() {
    return mPoint.getMileages();
  }

  @Override
  public long getId() {
    return mPoint.getId();
  }

  @Override
  public BottomSheetDataWithLoading.LocationType getLocationType() {
    return BottomSheetDataWithLoading.LocationType.POINT;
  }

  /**
   * getLate6 and getLone6 pass the point's own values through unchanged.
   */
  @Override
  public int getLate6() {
    return mPoint.getLate6();
  }


  @Override
  public int getLone6() {
    return mPoint.getLone6();
  }
}
