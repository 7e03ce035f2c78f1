/*
 * Marker used for elevation-profile display. It extends InternalMarker with a clustering group, a
 * map priority, an elevation, a mileage, icon anchors, a pixel icon size and a chart marker view.
 * One constructor builds it from an existing InternalMarker plus MarkerOptions and a measured icon
 * size. The other clones a marker under a new id. Both pass zero for every base track field and an
 * empty string for the track name, so only this class's own fields carry per-track data.
 */
package com.taldatra.app.mapping.markers;

import com.androidmapsextensions.MarkerOptions;
import com.github.mikephil.charting.components.LevelMarkerViewIf;
import com.google.common.base.Optional;

public class ElevProfileMarker extends InternalMarker {
  /**
   * All extra fields are final and are set only in the two constructors; none of them has a
   * setter.
   */
  private final long mClusterGroup;
  private final Optional<Float> mMapPriority;
  private final int mEleme2;
  private final int mMainMileagee5;
  private final float mAnchorU;
  private final float mAnchorV;
  private final int mIconWidthPx;
  private final int mIconHeightPx;
  private final LevelMarkerViewIf mMarkerView;

  /**
   * Copies every subclass field from emTracked but gives the base a new id and an absent version,
   * so InternalMarker.equals on this copy matches a marker of the same datatype and id whatever
   * that marker's version is.
   */
  public ElevProfileMarker(ElevProfileMarker emTracked, long id) {
    super(emTracked.getDatatype(),
        id,
        Optional.absent(),
        emTracked.getAttributeSet(),
        emTracked.getChildDrawableResourceSet(),
        emTracked.getPosition(),
        emTracked.getEleme2(),
        emTracked.getTitle(),
        emTracked.getSnippet(),
        emTracked.getParents(),
        emTracked.getChildren(),
        emTracked.isTownMarker(),
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        "");
    this.mClusterGroup = emTracked.getClusterGroup();
    this.mMapPriority = emTracked.getMapPriority();
    this.mEleme2 = emTracked.getEleme2();
    this.mMainMileagee5 = emTracked.getMainMileagee5();
    this.mAnchorU = emTracked.getAnchorU();
    this.mAnchorV = emTracked.getAnchorV();
    this.mIconWidthPx = emTracked.getIconWidthPx();
    this.mIconHeightPx = emTracked.getIconHeightPx();
    this.mMarkerView = emTracked.getMarkerView();
  }

  /**
   * Identity, position, title, attributes and parent and child links come from internalMarker,
   * while clustering, priority, elevation, mileage and anchors come from markerOptions; the icon
   * size is stored in pixels exactly as passed.
   */
  public ElevProfileMarker(InternalMarker internalMarker, MarkerOptions markerOptions, int iconWidthPx, int iconHeightPx,
      LevelMarkerViewIf markerView) {
    super(internalMarker.getDatatype(),
        internalMarker.getId(),
        internalMarker.getVersion(),
        internalMarker.getAttributeSet(),
        internalMarker.getChildDrawableResourceSet(),
        internalMarker.getPosition(),
        internalMarker.getEleme2(),
        internalMarker.getTitle(),
        internalMarker.getSnippet(),
        internalMarker.getParents(),
        internalMarker.getChildren(),
        internalMarker.isTownMarker(),
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        "");
    this.mClusterGroup = markerOptions.getClusterGroup();
    this.mMapPriority = markerOptions.getMapPriority();
    this.mEleme2 = markerOptions.getEleme2();
    this.mMainMileagee5 = markerOptions.getMainMileagee5();
    this.mAnchorU = markerOptions.getAnchorU();
    this.mAnchorV = markerOptions.getAnchorV();
    this.mIconWidthPx = iconWidthPx;
    this.mIconHeightPx = iconHeightPx;
    this.mMarkerView = markerView;
  }

  public long getClusterGroup() {
    return mClusterGroup;
  }

  public Optional<Float> getMapPriority() {
    return mMapPriority;
  }

  /**
   * Reads this class's own field rather than the base one, so after the second constructor it
   * reports the markerOptions elevation even when internalMarker held another value.
   */
  @Override
  public int getEleme2() {
    return mEleme2;
  }

  public int getMainMileagee5() {
    return mMainMileagee5;
  }

  public float getAnchorU() {
    return mAnchorU;
  }

  public float getAnchorV() {
    return mAnchorV;
  }

  public int getIconWidthPx() {
    return mIconWidthPx;
  }

  public int getIconHeightPx() {
    return mIconHeightPx;
  }

  public LevelMarkerViewIf getMarkerView() {
    return mMarkerView;
  }
}
