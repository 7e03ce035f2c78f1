package com.taldatra.app.mileagecalc;

/**
 * LatLngE6 is a microdegree lat long
 */
public final class LatLngE6 {

  /**
   * Microdegree latitude; no range check is made, so out-of-range values are kept as given.
   */
  private final int mLate6;
  private final int mLone6;

  /**
   * Constructor
   *
   * @param late6 microdegree latitude
   * @param lone6 microdegree longitude
   */
  public LatLngE6(int late6, int lone6) {
    mLate6 = late6;
    mLone6 = lone6;
  }

  @Override
  public String toString() {
    // Prints raw microdegrees, e.g. "45123456 -122654321".
    return "" + mLate6 + " " + mLone6;
  }


  /**
   * Accessor method
   *
   * @return the late6
   */
  public int getLatE6() {
    return mLate6;
  }

  /**
   * Accessor method
   *
   * @return the lone6
   */
  public int getLonE6() {
    return mLone6;
  }
}
