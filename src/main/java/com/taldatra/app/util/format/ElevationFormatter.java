/*
 * Formats elevations stored in hundredths of a meter as whole meters or feet, reading the unit
 * preference on every call, so a change shows at once.
 */
package com.taldatra.app.util.format;

import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.ElevationUnits;
import com.taldatra.app.util.SP;

/**
 * Elevations in the unit the user chose (SELECTED_ELEVATION). Elevations come in ME2 units,
 * meters times 100.
 */
public final class ElevationFormatter {

    private static final ElevationFormatter sInstance = new ElevationFormatter();

    private ElevationFormatter() {}

    public static ElevationFormatter getInstance() {
        return sInstance;
    }

    /** e.g. 123456 (1234.56 m) gives "4050 ft", or "1235 m" in meters. */
    public String prettyElevation(int eleme2) {
        double meters = eleme2 / 100.0;
        ElevationUnits units = ElevationUnits.findByValue(
                SP.getDef().getInt("SELECTED_ELEVATION", Constants.DEFAULT_ELEVATION));
        // Any units value other than METERS, including a null from findByValue, formats as feet.
        if (units == ElevationUnits.METERS) {
            return Math.round(meters) + " m";
        }
        return Math.round(meters * Constants.FEET_IN_METER) + " ft";
    }

    /** The elevation of the last known position of the user. */
    public String meToString() {
        // With no stored position the default 0 shows as "0 m" or "0 ft".
        return prettyElevation(SP.getDef().getInt("LAST_ME_LOCATION_ELEME2", 0));
    }
}
