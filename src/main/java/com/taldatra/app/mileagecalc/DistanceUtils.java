package com.taldatra.app.mileagecalc;

import android.graphics.Color;
import android.location.Location;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.google.common.base.Optional;
import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.app.util.format.ElevationFormatter;
import com.taldatra.app.util.format.Strings;
import com.onegravity.rteditor.spans.BoldSpan;

/**
 * Utils having to do with distances
 */
public final class DistanceUtils {

  public static final double METERS_IN_ONE_MILE = 1609.34;
  public static final double EARTH_RADIUS_MILES = 3958.761;

  private static final DistanceUtils INSTANCE = new DistanceUtils();

  /**
   * @return the singleton instance
   */
  public static synchronized DistanceUtils getInstance() {
    return INSTANCE;
  }

  /**
   * Private Constructor
   */
  private DistanceUtils() {
  }

  /**
   * This method, given a latitude and longitude in microdegrees, plus a distance in miles north
   * and a distance in miles east, will compute the latLng
   * of a location this distance away.
   * @param late6 late6 of source
   * @param lone6 lone6 of source
   * @param milesN miles north of source
   * @param milesE miles east of source
   * @return a new LatLngE6 latLng with the proper location
   */
  public LatLngE6 moveMiles(int late6, int lone6, double milesN, double milesE) {
    return moveMiles(new LatLngE6(late6, lone6), milesN, milesE);
  }

  /**
   * This method, given a latLng location, plus a distance in miles north
   * and a distance in miles east, will compute the latLng
   * of a location this distance away.
   * @param l source latlng
   * @param milesN miles north of source
   * @param milesE miles east of source
   * @return a new LatLngE6 latLng with the proper location
   */
  public LatLngE6 moveMiles(LatLngE6 l, double milesN, double milesE) {
    // N-S move: miles converted to degrees along the earth's circumference
    int new_late6 = (int) (l.getLatE6() + 360.0 *  milesN / (2.0*Math.PI*EARTH_RADIUS_MILES) * 1e6);
    // limit lat to +/- 90
    new_late6 = (int) Math.max((int) Math.min(new_late6, 90 * 1e6), -90 * 1e6);

    // E-W moves are tricky because the length of a degree lon changes depending on the lat
    //    so the circumference is scaled by the cosine of the source lat
    int new_lone6 = (int) (l.getLonE6() + 360.0 * milesE / (2.0 * Math.PI * EARTH_RADIUS_MILES * Math.cos(toRadians(l.getLatE6())))
            * 1e6);
    // wrap lon around at +/- 180
    if (new_lone6 > 180 * 1e6) {
      new_lone6 -= 360e6;
    } else if (new_lone6 < -180 * 1e6) {
      new_lone6 += 360e6;
    }
    return new LatLngE6(new_late6, new_lone6);
  }

  /**
   * Converts microdegrees to radians
   *
   * @param microDegrees the degrees to be converted in microdegree form
   * @return radians
   */
  private double toRadians(int microDegrees) {
    return (2.0 * Math.PI * microDegrees / 1.0e6 / 360);
  }

  /**
   * Describes the distance from the current location to a point.
   * outputs stuff like
   *    "Here" (trail item within 50 feet)
   *    "N 1.3 miles" / "S 32.0 miles" (trail item, direction by mileage)
   *    "NE 0.4 miles" (non-trail item, compass bearing by crow)
   * @return the description, empty if the location is not being tracked
   */
  public static String distanceFromMeString(int point_late6, int point_lone6,
          Optional<Integer> point_mileagee5, Optional<Integer> point_miles_from_traile5) {
    String s = ""; //  default

    // The mileage key only exists once tracking has stored a position; without it the result stays
    // empty.
    if (SP.getDef().contains("LAST_ME_MILEAGE_MILESE5_MAIN")) {
      // if we're actually tracking

      float[] results = new float[3];

      double me_late6;
      double me_lone6;
      // A simulated location, when switched on, replaces the last real fix for the crow distance,
      // but trail mileage still comes from the stored main values.
      if (SP.getDef().getBoolean("SIMULATING_LOCATION_ONOFF", false)) {
        me_late6 = SP.getDef().getInt("SIMULATED_LOCATION_LATE6", 0);
        me_lone6 = SP.getDef().getInt("SIMULATED_LOCATION_LONE6", 0);
      } else {
        me_late6 = SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0);
        me_lone6 = SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0);
      }

      Location.distanceBetween((double) me_late6 * 1e-6, (double) me_lone6 * 1e-6,
              (double) point_late6 * 1e-6, (double) point_lone6 * 1e-6, results);
      double meters_by_crow = results[0];

      // 0.000621371 is miles per meter, so 1609.34 m gives about 1.0 mile.
      double miles_by_crow = meters_by_crow * 0.000621371;

      int me_mileagee5 = SP.getDef().getInt("LAST_ME_MILEAGE_MILESE5_MAIN", 0);
      int me_miles_from_traile5 = SP.getDef().getInt("LAST_ME_MILES_FROM_TRAILE5_MAIN", 0);

      if (point_mileagee5.isPresent() && point_miles_from_traile5.isPresent()) {
        // then this is a trail item
        // a bit redundant but for code clarity reset the values locally
        // in this case them from the mileage report
        int trail_item_mileagee5 = point_mileagee5.get();
        int trail_item_miles_from_traile5 = point_miles_from_traile5.get();

        int trail_intervening_mileagee5 = Math.abs(trail_item_mileagee5 - me_mileagee5);
        // Trail route is item-to-trail plus along-trail plus trail-to-me; e5 values are miles
        // times 100000, so 150000 + 20000 + 30000 gives 2.0 miles.
        double miles_through_trail = 0.00001*(trail_item_miles_from_traile5 +
                trail_intervening_mileagee5 + me_miles_from_traile5);
        // closer by crow than we are to the trail: use the crow distance
        double trail_miles = miles_by_crow < 0.00001 * me_miles_from_traile5 ? miles_by_crow : miles_through_trail;

        // North means higher mileage; equal mileage counts as south.
        boolean north = trail_item_mileagee5 > me_mileagee5;

        // 0.00946969696969697 miles is 50 feet (50 / 5280); anything closer reads "Here" with no
        // direction.
        s = trail_miles < 0.00946969696969697 ? "Here" : (north ? "N " : "S ") + Strings.prettyDistance(trail_miles);
      } else {
        // item is a random transit shelter item in the distance
        // results[1] is the initial bearing filled in by Location.distanceBetween.
        s = Strings.bearingToCompassPrecise(results[1]) + " " + Strings.prettyDistance(miles_by_crow);
      }
    }

    return s;
  }

  /**
   * Describes the distance from the current location to a point, as ahead/behind on the trail.
   * outputs stuff like
   *
   *  far off trail:
   *                  "Nearby" or "7 miles by crow", followed by elevation gain, loss or level
   *
   *  trail item:
   *                  "Nearby" (within 50 feet)
   *                  "32.0 miles ahead" / "32.0 miles behind", relative to the hiking direction
   *
   *  non-trail item:
   *                  "NE 0.4 miles" compass bearing by crow
   *
   * @return the styled description, empty if the location is not being tracked
   */
  public static CharSequence distanceFromMeStringAheadBehind(int point_late6, int point_lone6,
          int point_eleme2, Optional<Integer> point_mileagee5, Optional<Integer> point_miles_from_traile5,
          Optional<Integer> point_elevgainme2attrail, Optional<Integer> point_elevlossme2attrail) {
    SpannableStringBuilder ssb = new SpannableStringBuilder();

    if (SP.getDef().contains("LAST_ME_MILEAGE_MILESE5_MAIN")) {
      int me_mileagee5 = SP.getDef().getInt("LAST_ME_MILEAGE_MILESE5_MAIN", 0);
      int me_miles_from_traile5 = SP.getDef().getInt("LAST_ME_MILES_FROM_TRAILE5_MAIN", 0);
      // 100e3 in e5 units is 1 mile off trail; beyond that, along-trail mileage is not used at
      // all.
      if (me_miles_from_traile5 > 100e3) {
        // if we're real far off it could be anything off trail whether on trail or not
        // which means it's anyone's game mileage-wise so simply display a mileage by crow,
        // in blue
        /**
         * Here's how the items display
         * < 0.02 miles by crow : "Nearby" blue
         *
         * > 0.02 miles by crow:  "0.4 miles by crow" blue
         */

        int me_late6 = SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0);
        int me_lone6 = SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0);
        int me_eleme2 = SP.getDef().getInt("LAST_ME_LOCATION_ELEME2", 0);
        float[] results = new float[3];

        Location.distanceBetween((double) me_late6 * 1e-6, (double) me_lone6 * 1e-6,
                (double) point_late6 * 1e-6, (double) point_lone6 * 1e-6, results);
        double meters_by_crow = results[0];

        double miles_by_crow = meters_by_crow * 0.000621371;
        // 0.02 miles is about 106 feet, a wider "Nearby" than the 50-foot trail threshold.
        if (miles_by_crow < Constants.NEARBY_CROW_THRESHHOLD_MILES) {
          ssb.append("Nearby");
          ssb.setSpan(new ForegroundColorSpan(Color.BLUE), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
          ssb.append(Strings.prettyDistance(miles_by_crow));
          ssb.setSpan(new ForegroundColorSpan(Color.BLUE), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          ssb.append(" by crow");
        }
        int diffme2 = point_eleme2 - me_eleme2;
        // Elevations are in centimeters, so 3000 is 30 meters; smaller differences read as
        // "level".
        if (diffme2 > Constants.ELEVATION_DIFF_CROW_THRESHOLD_ME2) {
          ssb.append(", " + ElevationFormatter.getInstance().prettyElevation(diffme2) + " gain");
        } else if (diffme2 < -Constants.ELEVATION_DIFF_CROW_THRESHOLD_ME2) {
          ssb.append(", " + ElevationFormatter.getInstance().prettyElevation(-diffme2) + " loss");
        } else {
          ssb.append(", level");
        }
      } else {
        float[] results = new float[3];
        double me_late6;
        double me_lone6;
        if (SP.getDef().getBoolean("SIMULATING_LOCATION_ONOFF", false)) {
          me_late6 = SP.getDef().getInt("SIMULATED_LOCATION_LATE6", 0);
          me_lone6 = SP.getDef().getInt("SIMULATED_LOCATION_LONE6", 0);
        } else {
          me_late6 = SP.getDef().getInt("LAST_ME_LOCATION_LATE6", 0);
          me_lone6 = SP.getDef().getInt("LAST_ME_LOCATION_LONE6", 0);
        }
        Location.distanceBetween((double) me_late6 * 1e-6, (double) me_lone6 * 1e-6,
                (double) point_late6 * 1e-6, (double) point_lone6 * 1e-6, results);
        double meters_by_crow = results[0];

        double miles_by_crow = meters_by_crow * 0.000621371;

        if (point_mileagee5.isPresent() && point_miles_from_traile5.isPresent()) {
          // then this is a trail item
          // a bit redundant but for code clarity reset the values locally
          // in this case them from the mileage report
          int trail_item_mileagee5 = point_mileagee5.get();
          int trail_item_miles_from_traile5 = point_miles_from_traile5.get();
          int trail_intervening_mileagee5 = Math.abs(trail_item_mileagee5 - me_mileagee5);

          double miles_through_trail = 0.00001*(trail_item_miles_from_traile5 +
                  trail_intervening_mileagee5 + me_miles_from_traile5);

          // closer by crow than we are to the trail: use the crow distance
          double trail_miles = miles_by_crow < 0.00001 * me_miles_from_traile5 ? miles_by_crow : miles_through_trail;

          boolean north = trail_item_mileagee5 > me_mileagee5;

          /**
           * Here's how the trail items display
           * < 50 feet : "Nearby" green
           * otherwise, ahead:    "1.7 miles ahead" (bold) green, ahead is calculated based on trail start/end mileage e5's
           * otherwise, behind:   "3.7 miles behind" (bold) red
           */
          if (trail_miles < 0.00946969696969697) {
            ssb.append("Nearby");
            final int GREEN = MyApplication.getInstance().getResources().getColor(R.color.DarkGreen);
            ssb.setSpan(new ForegroundColorSpan(GREEN), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          } else {
            int start_access_mileage_e5 = SP.getDef().getInt("START_ACCESS_MILEAGE_E5", 0);
            // Defaults 0 and 1 make a missing start/end setting count as northbound.
            int end_access_mileage_e5 = SP.getDef().getInt("END_ACCESS_MILEAGE_E5", 1);

            boolean in_nobo =  start_access_mileage_e5 <= end_access_mileage_e5;

            // Ahead means toward higher mileage when northbound and toward lower mileage when
            // southbound.
            boolean ahead = (in_nobo && north) || (!in_nobo && !north);

            if (ahead) {
              ssb.append(Strings.prettyDistance(trail_miles) + " ahead");
              final int GREEN = MyApplication.getInstance().getResources().getColor(R.color.DarkGreen);
              ssb.setSpan(new ForegroundColorSpan(GREEN), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              // Spans cover only the text appended so far, so later appends would stay unstyled.
              ssb.setSpan(new BoldSpan(), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
              ssb.append(Strings.prettyDistance(trail_miles) + " behind");
              ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
              ssb.setSpan(new BoldSpan(), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
          }
        } else {
          // item is a random transit shelter item in the distance
          ssb.append(Strings.bearingToCompassPrecise(results[1]) + " " + Strings.prettyDistance(miles_by_crow));
        }
      }
    }

    return ssb;
  }

  /**
   * Distance in miles between two lat/lon using a flat-earth approximation.
   * Less accurate than haversine, only suitable for short distances.
   *
   * @param lat1 microdegrees lat1
   * @param lon1 microdegrees lon1
   * @param lat2 microdegrees lat2
   * @param lon2 microdegrees lon2
   * @return miles between points in a straight line
   */

  public double distanceMilesCoplanar(int lat1, int lon1, int lat2, int lon2) {

    // Each latitude is halved before adding so the sum of two large microdegree ints cannot
    // overflow; integer division can drop up to 1 microdegree.
    double cos = Math.cos(toRadians(lat1 / 2 + lat2 / 2));

    double dlat = toRadians(lat2 - lat1);
    double dlon = toRadians(lon2 - lon1);
    // Pythagoras on radian offsets, with the longitude offset scaled by cos of the mean latitude.
    double distance = Math.sqrt(dlat * dlat + dlon * dlon * cos * cos);
    return EARTH_RADIUS_MILES * distance;
  }

  private synchronized static int me2ToFeet(int me2) {
    // me2 is centimeters; 100 cm gives 3 feet after truncation.
    return (int) (0.01 * me2 * 3.2808399f);
  }
}
