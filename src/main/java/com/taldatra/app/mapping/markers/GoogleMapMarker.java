/*
 * Pairs a map-library Marker handle with the InternalMarker data that describes it. The four
 * constructors cover the sources a marker can come from: fresh MarkerOptions, a copy of another
 * GoogleMapMarker under a new id, an existing InternalMarker, or a stored Point. The two copying
 * constructors carry all main and extra track fields across. The options and Point constructors
 * set those fields to zero and the track name to an empty string. The held Marker is kept by
 * reference and is never duplicated.
 */
package com.taldatra.app.mapping.markers;

import android.util.Pair;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.app.util.Attributes;
import com.taldatra.hamp.type.Datatype;
import com.taldatra.hamp.type.Point;

import java.util.ArrayList;
import java.util.TreeSet;

public class GoogleMapMarker extends InternalMarker {
  private final Marker mMarker;

  /**
   * Starts with an absent version, an empty attribute set, an empty child drawable list and absent
   * parent and child id lists; the id is whatever options.getOptionalId() returns.
   */
  public GoogleMapMarker(Marker marker, MarkerOptions options) {
    super(options.getDatatype(),
        options.getOptionalId(),
        Optional.<Long>absent(),
        new TreeSet<Pair<Attribute, Boolean>>(),
        new ArrayList<Integer>(),
        options.getPosition(),
        options.getEleme2(),
        options.getTitle(),
        options.getSnippet(),
        Optional.<ArrayList<Long>>absent(),
        Optional.<ArrayList<Long>>absent(),
        options.getIsTown(),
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
    this.mMarker = marker;
  }

  /**
   * The clone keeps the same Marker object as gmMarker, so changes made through getMarker() on
   * either copy act on one map marker; only the id changes and the version is reset to absent.
   */
  public GoogleMapMarker(GoogleMapMarker gmMarker, long id) {
    super(gmMarker.getDatatype(),
        id,
        Optional.<Long>absent(),
        gmMarker.getAttributeSet(),
        gmMarker.getChildDrawableResourceSet(),
        gmMarker.getPosition(),
        gmMarker.getEleme2(),
        gmMarker.getTitle(),
        gmMarker.getSnippet(),
        gmMarker.getParents(),
        gmMarker.getChildren(),
        gmMarker.isTownMarker(),
        gmMarker.getMaintrackid(),
        gmMarker.getMainmileagee5(),
        gmMarker.getMainmilesfromtraile5(),
        gmMarker.getMainbearingfromtraile6(),
        gmMarker.getMainelevme2attrail(),
        gmMarker.getMainelevgainme2attrail(),
        gmMarker.getMainelevlossme2attrail(),
        gmMarker.getExtratrackid(),
        gmMarker.getExtramileagee5(),
        gmMarker.getExtramilesfromtraile5(),
        gmMarker.getExtrabearingfromtraile6(),
        gmMarker.getExtraelevme2attrail(),
        gmMarker.getExtraelevgainme2attrail(),
        gmMarker.getExtraelevlossme2attrail(),
        gmMarker.getExtratrackname());
    this.mMarker = gmMarker.getMarker();
  }

  /**
   * Keeps every field of internalMarker, including its version, and wraps the given Marker.
   */
  public GoogleMapMarker(Marker marker, InternalMarker internalMarker) {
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
        internalMarker.getMaintrackid(),
        internalMarker.getMainmileagee5(),
        internalMarker.getMainmilesfromtraile5(),
        internalMarker.getMainbearingfromtraile6(),
        internalMarker.getMainelevme2attrail(),
        internalMarker.getMainelevgainme2attrail(),
        internalMarker.getMainelevlossme2attrail(),
        internalMarker.getExtratrackid(),
        internalMarker.getExtramileagee5(),
        internalMarker.getExtramilesfromtraile5(),
        internalMarker.getExtrabearingfromtraile6(),
        internalMarker.getExtraelevme2attrail(),
        internalMarker.getExtraelevgainme2attrail(),
        internalMarker.getExtraelevlossme2attrail(),
        internalMarker.getExtratrackname());
    this.mMarker = marker;
  }

  /**
   * Coordinates are stored as integers scaled by a million, so a latitude value of 47123456
   * becomes 47.123456. The attribute set is built alphabetically from the point's tags, the child
   * drawable list is null and the town flag is false.
   */
  public GoogleMapMarker(Marker marker, Point point) {
    super(Datatype.POINT,
        point.getId(),
        Optional.of(point.getVersion()),
        Attributes.getInstance().getAlphaSortedAttributeSetForTags(point.getTags()),
        null,
        new LatLng(point.getLate6() / 1e6, point.getLone6() / 1e6),
        point.getEleme2(),
        point.getName(),
        point.getDescription(),
        Optional.<ArrayList<Long>>absent(),
        Optional.<ArrayList<Long>>absent(),
        false,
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
    this.mMarker = marker;
  }

  /**
   * Returns the Marker given at construction, or the one shared with the source of a clone.
   */
  public Marker getMarker() {
    return mMarker;
  }
}
