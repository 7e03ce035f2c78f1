/*
 * Formats a trail position as text from raw integer values, a Mileage object, a cursor row or the
 * user's stored last position; every overload funnels into the six-argument toString, which reads
 * the distance unit preference on each call. Cursor rows without a mileage fall back to
 * coordinates through Coordinates.
 */
package com.taldatra.app.util.format;

import android.database.Cursor;

import com.taldatra.app.mileagecalc.MileageCalculator.SnapToTrail;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Coordinates;
import com.taldatra.app.util.Enums.DistanceUnits;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.type.Mileage;

/**
 * Trail mileages as text in the unit the user chose (SELECTED_DISTANCE): the mileage system's
 * name and the distance along it, e.g. "PCT 123.45 mi", followed by the distance and direction
 * from the trail when that is more than a threshold, e.g. "PCT 123.45 mi (0.3 mi E of trail)".
 * Mileages come scaled by 100000 (E5) and bearings by 1000000 (E6).
 */
public final class MileageFormatter {

    private static final MileageFormatter sInstance = new MileageFormatter();

    private MileageFormatter() {}

    public static MileageFormatter getInstance() {
        return sInstance;
    }

    public String toString(String label, int mileageE5, int milesFromTrailE5, int bearingFromTrailE6,
                           double offTrailThresholdMiles, int decimals) {
        DistanceUnits units = DistanceUnits.findByValue(
                SP.getDef().getInt("SELECTED_DISTANCE", Constants.DEFAULT_DISTANCE));
        // e.g. 12345000 E5 is 123.45 miles; with KM chosen it is multiplied by Strings.KM_IN_MILE
        // before rounding to the given decimals.
        double miles = mileageE5 * 1e-5;
        StringBuilder sb = new StringBuilder();
        // A null or empty label adds nothing, so the text starts directly with the number, not
        // with a space.
        if (label != null && !label.isEmpty()) {
            sb.append(label).append(' ');
        }
        if (units == DistanceUnits.KM) {
            sb.append(Strings.roundToDigits(miles * Strings.KM_IN_MILE, decimals)).append(" km");
        } else {
            sb.append(Strings.roundToDigits(miles, decimals)).append(" mi");
        }
        // The sign is dropped: -30000 E5 and 30000 E5 both give 0.3 miles, and the side is told by
        // the bearing instead.
        double milesFromTrail = Math.abs(milesFromTrailE5 * 1e-5);
        // Strictly greater: a distance equal to the threshold is not shown. With 0.3 > 0.1 the
        // distance is appended in the same unit, followed by the compass direction of
        // bearingFromTrailE6 * 1e-6 degrees.
        if (milesFromTrail > offTrailThresholdMiles) {
            sb.append(" (").append(Strings.prettyDistance(milesFromTrail, 1, units)).append(' ')
                    .append(Strings.bearingToCompassPrecise(bearingFromTrailE6 * 1e-6)).append(" of trail)");
        }
        return sb.toString();
    }

    /** With the usual 0.1 mile off-trail threshold and two decimals. */
    public String toString(String label, Mileage mileage) {
        return toString(label, mileage, SnapToTrail.NO);
    }

    /** Snapped to the trail, the distance from it is left out. */
    public String toString(String label, Mileage mileage, SnapToTrail snapToTrail) {
        // Passing 0 for snapped mileages works because 0 never exceeds a non-negative threshold.
        return toString(label, mileage.getMileagee5(),
                snapToTrail == SnapToTrail.YES ? 0 : mileage.getMilesfromtraile5(),
                mileage.getBearingfromtraile6(), Constants.MILES_FROM_TRAIL_THRESHHOLD, 2);
    }

    /**
     * From a row's mainmileagee5, mainmilesfromtraile5 and mainbearingfromtraile6 columns. A row
     * without a main mileage shows its late6/lone6 coordinates instead, or nothing without those.
     */
    public String toString(Cursor cursor, String label, double offTrailThresholdMiles, int decimals) {
        int mileageCol = cursor.getColumnIndex("mainmileagee5");
        // getColumnIndex gives -1 for a column the query did not select, so a projection without
        // mainmileagee5 falls through like a null value.
        if (mileageCol >= 0 && !cursor.isNull(mileageCol)) {
            return toString(label, cursor.getInt(mileageCol),
                    getInt(cursor, "mainmilesfromtraile5"), getInt(cursor, "mainbearingfromtraile6"),
                    offTrailThresholdMiles, decimals);
        }
        int latCol = cursor.getColumnIndex("late6");
        int lonCol = cursor.getColumnIndex("lone6");
        if (latCol >= 0 && lonCol >= 0 && !cursor.isNull(latCol) && !cursor.isNull(lonCol)) {
            return Coordinates.convertLatLngToString(cursor.getInt(latCol), cursor.getInt(lonCol));
        }
        // Neither a mileage nor both coordinates: an empty string, never null.
        return "";
    }

    /** Labelled with the short name of the selected trail. */
    public String toString(Cursor cursor, double offTrailThresholdMiles, int decimals) {
        return toString(cursor, SP.getDef().getString("SELECTED_SELECTOR_SHORTNAME", Constants.DEFAULT_SELECTOR_SHORTNAME),
                offTrailThresholdMiles, decimals);
    }

    /**
     * The user's last trail position as MyLocationManager stored it: on the main mileage system,
     * or the extra one (a side track) when extra is true.
     */
    public String meToString(boolean extra) {
        String suffix = extra ? "_EXTRA" : "_MAIN";
        SP sp = SP.getDef();
        // Reads four keys with the same suffix, e.g. LAST_ME_MILEAGE_MILESE5_MAIN; if nothing was
        // stored, the label is empty and all numbers are 0, so only a zero distance shows.
        return toString(sp.getString("LAST_ME_MILEAGESYSTEM_SHORTNAME" + suffix, ""),
                sp.getInt("LAST_ME_MILEAGE_MILESE5" + suffix, 0),
                sp.getInt("LAST_ME_MILES_FROM_TRAILE5" + suffix, 0),
                sp.getInt("LAST_ME_BEARING_FROM_TRAILE6" + suffix, 0),
                Constants.MILES_FROM_TRAIL_THRESHHOLD, 2);
    }

    private static int getInt(Cursor cursor, String column) {
        int col = cursor.getColumnIndex(column);
        // A missing or null column reads as 0, so a row lacking distance from trail never gets the
        // off-trail part.
        return col < 0 || cursor.isNull(col) ? 0 : cursor.getInt(col);
    }
}
