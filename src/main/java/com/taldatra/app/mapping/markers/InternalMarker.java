/*
 * Holds the map-independent state of one marker: its datatype, id and optional version, display
 * text, position and elevation, attribute and drawable sets, parent and child id lists, and two
 * groups of track-relative figures for a main and an extra track. Subclasses add their map or
 * chart objects and pass everything through the one wide constructor. Identity rests on datatype,
 * id and version: equals compares them and hashCode is derived from them once, in the constructor.
 * Id, version, position, elevation, text and both sets have setters. The datatype, links, town
 * flag and track figures have none.
 */
package com.taldatra.app.mapping.markers;

import android.support.annotation.Nullable;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Optional;
import com.taldatra.app.autocomplete.Attribute;
import com.taldatra.hamp.type.Datatype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;

public class InternalMarker {

  private final Datatype mDatatype;
  // id may get updated after creation
  private long mId;
  /**
   * Absent means no known version; see equals for how that widens matching.
   */
  private Optional<Long> mVersion;

  private SortedSet<Pair<Attribute, Boolean>> mAttributeSet;
  /**
   * May be null, since the Point constructor of GoogleMapMarker passes null here.
   */
  private List<Integer> mChildDrawableResourceSet;
  private LatLng mPosition;
  private int mEleme2;
  private String mTitle;
  private String mSnippet;
  /**
   * Absent rather than empty when no parent or child ids are known, which is what the options and
   * Point constructors of GoogleMapMarker pass.
   */
  private Optional<ArrayList<Long>> mParents;
  private Optional<ArrayList<Long>> mChildren;
  private boolean mIsTownMarker;

  /**
   * Main-track figures, stored as given with no conversion; the subclasses shown pass zero for all
   * of them unless they are copying another marker.
   */
  private long mMaintrackid;
  private int mMainmileagee5;
  private int mMainmilesfromtraile5;
  private int mMainbearingfromtraile6;
  private int mMainelevme2attrail;
  private int mMainelevgainme2attrail;
  private int mMainelevlossme2attrail;

  /**
   * The same figures for an extra track, plus its name; these are zero and the empty string when a
   * subclass does not copy them from another marker.
   */
  private long mExtratrackid;
  private int mExtramileagee5;
  private int mExtramilesfromtraile5;
  private int mExtrabearingfromtraile6;
  private int mExtraelevme2attrail;
  private int mExtraelevgainme2attrail;
  private int mExtraelevlossme2attrail;
  private String mExtratrackname;

  /**
   * Cached at construction, so hashCode is a plain field read.
   */
  private final int mHashCode;

  public InternalMarker(Datatype datatype, long id, Optional<Long> version,
      SortedSet<Pair<Attribute, Boolean>> attributeSet, List<Integer> childDrawableResourceSet,
      LatLng position, int eleme2, String title, String snippet,
      Optional<ArrayList<Long>> parents, Optional<ArrayList<Long>> children,
      boolean isTownMarker,
      long maintrackid,
      int mainmileagee5,
      int mainmilesfromtraile5,
      int mainbearingfromtraile6,
      int mainelevme2attrail,
      int mainelevgainme2attrail,
      int mainelevlossme2attrail,
      long extratrackid,
      int extramileagee5,
      int extramilesfromtraile5,
      int extrabearingfromtraile6,
      int extraelevme2attrail,
      int extraelevgainme2attrail,
      int extraelevlossme2attrail,
      String extratrackname) {
    mDatatype = datatype;
    mId = id;
    mVersion = version;
    mAttributeSet = attributeSet;
    this.mChildDrawableResourceSet = childDrawableResourceSet;
    this.mPosition = position;
    this.mEleme2 = eleme2;
    this.mTitle = title;
    this.mSnippet = snippet;
    this.mParents = parents;
    this.mChildren = children;
    this.mIsTownMarker = isTownMarker;

    this.mMaintrackid = maintrackid;
    this.mMainmileagee5 = mainmileagee5;
    this.mMainmilesfromtraile5 = mainmilesfromtraile5;
    this.mMainbearingfromtraile6 = mainbearingfromtraile6;
    this.mMainelevme2attrail = mainelevme2attrail;
    this.mMainelevgainme2attrail = mainelevgainme2attrail;
    this.mMainelevlossme2attrail = mainelevlossme2attrail;

    this.mExtratrackid = extratrackid;
    this.mExtramileagee5 = extramileagee5;
    this.mExtramilesfromtraile5 = extramilesfromtraile5;
    this.mExtrabearingfromtraile6 = extrabearingfromtraile6;
    this.mExtraelevme2attrail = extraelevme2attrail;
    this.mExtraelevgainme2attrail = extraelevgainme2attrail;
    this.mExtraelevlossme2attrail = extraelevlossme2attrail;
    this.mExtratrackname = extratrackname;

    // Arrays.hashCode boxes the id into a Long and combines the three values in order, so two
    // markers built with equal datatype, id and version get the same hash.
    this.mHashCode = Arrays.hashCode(new Object[] {
        mDatatype, mId, mVersion
        });
  }

  public void setId(long id) {
    mId = id;
  }

  public void setVersion(Optional<Long> version) {
    mVersion = version;
  }

  public void setPosition(LatLng position) {
    mPosition = position;
  }

  public void setEleme2(int eleme2) {
    mEleme2 = eleme2;
  }

  public void setTitle(String title) {
    mTitle = title;
  }

  public void setSnippet(String snippet) {
    mSnippet = snippet;
  }

  public LatLng getPosition() {
    return mPosition;
  }

  public int getEleme2() {
    return mEleme2;
  }

  public String getTitle() {
    return mTitle;
  }

  public String getSnippet() {
    return mSnippet;
  }

  public Datatype getDatatype() {
    return mDatatype;
  }


  public long getId() {
    return mId;
  }

  public Optional<Long> getVersion() {
    return mVersion;
  }

  /**
   * Returns the stored set itself, so changes made through it alter this marker.
   */
  public SortedSet<Pair<Attribute, Boolean>> getAttributeSet() {
    return mAttributeSet;
  }

  public List<Integer> getChildDrawableResourceSet() {
    return mChildDrawableResourceSet;
  }

  public void setAttributeSet(SortedSet<Pair<Attribute, Boolean>> attributeSet) {
    this.mAttributeSet = attributeSet;
  }

  public void setChildDrawableResourceSet(List<Integer> childDrawableResourceSet) {
    this.mChildDrawableResourceSet = childDrawableResourceSet;
  }

  public Optional<ArrayList<Long>> getParents() {
    return mParents;
  }

  public Optional<ArrayList<Long>> getChildren() {
    return mChildren;
  }

  public boolean isTownMarker() {
    return mIsTownMarker;
  }

  public long getMaintrackid() {
    return mMaintrackid;
  }

  public int getMainmileagee5() {
    return mMainmileagee5;
  }

  public int getMainmilesfromtraile5() {
    return mMainmilesfromtraile5;
  }

  public int getMainbearingfromtraile6() {
    return mMainbearingfromtraile6;
  }

  public int getMainelevme2attrail() {
    return mMainelevme2attrail;
  }

  public int getMainelevgainme2attrail() {
    return mMainelevgainme2attrail;
  }

  public int getMainelevlossme2attrail() {
    return mMainelevlossme2attrail;
  }

  public long getExtratrackid() {
    return mExtratrackid;
  }

  public int getExtramileagee5() {
    return mExtramileagee5;
  }

  public int getExtramilesfromtraile5() {
    return mExtramilesfromtraile5;
  }

  public int getExtrabearingfromtraile6() {
    return mExtrabearingfromtraile6;
  }

  public int getExtraelevme2attrail() {
    return mExtraelevme2attrail;
  }

  public int getExtraelevgainme2attrail() {
    return mExtraelevgainme2attrail;
  }

  public int getExtraelevlossme2attrail() {
    return mExtraelevlossme2attrail;
  }

  public String getExtratrackname() {
    return mExtratrackname;
  }

  /**
   * True when ids and datatypes match and, if this marker has a version, the versions are equal as
   * well; a marker whose own version is absent ignores the other's version, so id 5 with no
   * version equals id 5 with version 3 of the same datatype.
   */
  @Override public boolean equals(@Nullable Object aThat) {
    boolean isSame;
    if (aThat == null) {
      isSame = false;
    } else {
      InternalMarker that = (InternalMarker) aThat;
      // id's + datatypes are unique
      isSame = (mId == that.getId()) &&
          (!mVersion.isPresent() || mVersion.equals(that.getVersion())) &&
          (mDatatype == that.getDatatype());
    }
    return isSame;
  }

  @Override
  public int hashCode() {
    return mHashCode;
  }

  /**
   * Lists the datatype, id, version, title and snippet only; position and the track fields are
   * left out.
   */
  @Override
  public String toString() {
    return "mDatatype=" + mDatatype + " mPointId=" + mId + " mPointVersion="
        + mVersion + " mTitle=" + mTitle + " mSnippet=" + mSnippet;
  }
}
