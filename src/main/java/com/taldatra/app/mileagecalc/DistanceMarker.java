package com.taldatra.app.mileagecalc;

import com.taldatra.hamp.type.Mileage;

/**
 * Represents a mile or half mile marker
 */
final class DistanceMarker {

  /**
   * Microdegrees: degrees times one million, so 45.123456 degrees is stored as 45123456.
   */
  private final int mLatE6;
  private final int mLonE6;

  private final String mName;
  private final double mHalfmileMiles;
  private final Mileage mMileage; // mileage at this marker

  /**
   * Constructor
   * @param latE6 microdegree latitude of the marker
   * @param lonE6 microdegree longitude of the marker
   * @param name marker name, '-' is read as a decimal point
   * @param mileage mileage at this marker
   */
  DistanceMarker(int latE6, int lonE6, String name, Mileage mileage) {
    mLatE6 = latE6;
    mLonE6 = lonE6;
    if (name != null) {
      // Only '-' is rewritten, so "105-5" becomes "105.5"; any other non-numeric name is passed
      // through unchanged.
      name = name.replace("-", "."); // replace '-' with '.' e.g. 105-5 becomes 105.5
    }
    mName = name;
    // Throws NumberFormatException for a non-numeric name and NullPointerException for a null one,
    // so the null guard above does not make null valid.
    mHalfmileMiles = Double.parseDouble(mName);
    mMileage = mileage;
  }

  /**
   *
   * @return LatLngE6 location of the marker
   */
  LatLngE6 getLatLngE6() {
    return new LatLngE6(mLatE6, mLonE6);
  }

  /**
   *
   * @return name e.g. 20
   */
  String getName() {
    return mName;
  }

  /**
   *
   * @return mileage e.g. 20.0 or 20.5 etc
   */
  double getHalfmileMiles() {
    return mHalfmileMiles;
  }

  /**
   *
   * @return mileage at this marker
   */
  Mileage getMileage() {
    return mMileage;
  }

  @Override
  public String toString() {
    return mLatE6 + " " + mLonE6 + " " + mName + " " + mMileage;
  }
}
