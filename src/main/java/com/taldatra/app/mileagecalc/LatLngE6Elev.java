package com.taldatra.app.mileagecalc;

/**
 * LatLngE6Elev is a microdegree lat long and eleme2
 */
public final class LatLngE6Elev {

  private final int mLate6;
  private final int mLone6;
  /**
   * Elevation in centimeters (e2 meters), so 152400 is 1524 m.
   */
  private final int mEleme2;
  /**
   * Elevation in centimeters where this point meets the trail, stored independently of the point's
   * own elevation.
   */
  private final int mElevme2AtTrail;
  /**
   * Gain and loss in centimeters as stored; the constructor does no sign or range checks.
   */
  private final int mElevgainme2AtTrail;
  private final int mElevlossme2AtTrail;

  /**
   * Constructor
   * @param late6 microdegree latitude
   * @param lone6 microdegree longitude
   * @param eleme2 elevation in centimeters
   */
  public LatLngE6Elev(int late6, int lone6, int eleme2, int elevme2attrail, int elevgainme2attrail,
          int elevlossme2attrail) {
    mLate6 = late6;
    mLone6 = lone6;
    mEleme2 = eleme2;
    mElevme2AtTrail = elevme2attrail;
    mElevgainme2AtTrail = elevgainme2attrail;
    mElevlossme2AtTrail = elevlossme2attrail;
  }

  @Override
  public String toString() {
    // Labels mirror the field names for logging.
    return "late6: " + mLate6 + " lone6:" + mLone6 + " eleme2:" + mEleme2 +
            " elevme2AtTrail: " + mElevme2AtTrail + " elevgainme2AtTrail:" + mElevgainme2AtTrail +
            " elevlossme2AtTrail:" + mElevlossme2AtTrail;
  }

  /**
   * Accessor method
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

  /**
   * Accessor method
   *
   * @return the eleme2
   */
  public int getEleme2() {
    return mEleme2;
  }

  /**
   * Accessor method
   *
   * @return the elevme2AtTrail
   */
  public int getElevme2AtTrail() {
    return mElevme2AtTrail;
  }

  /**
   * Accessor method
   *
   * @return the elevgainme2AtTrail
   */
  public int getElevgainme2AtTrail() {
    return mElevgainme2AtTrail;
  }

  /**
   * Accessor method
   *
   * @return the elevlossme2AtTrail
   */
  public int getElevlossme2AtTrail() {
    return mElevlossme2AtTrail;
  }
}
