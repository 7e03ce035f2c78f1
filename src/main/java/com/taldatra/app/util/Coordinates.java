/*
 * Formats coordinates held as whole millionths of a degree (E6) into text, and parses such text
 * back into a LatLng. The text format is one of three codes (0, 1, 2) read from the
 * "SELECTED_COORDINATES" preference through SP.getDef() on every call, so output follows a
 * preference change at once. Every convertLatLngToString overload scales its input to E6 and
 * formats each axis through convertE6ToString, joining them with one space. Parsing runs the other
 * way: convertStringToLatLng splits on that space and hands each half to convert, then
 * range-checks the result. coordinateFormatToString and coordinateFormatToInt map the same three
 * codes to and from their pattern labels.
 */
package com.taldatra.app.util;

import android.location.Location;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.taldatra.app.mileagecalc.LatLngE6;
import com.taldatra.app.util.Exceptions.CoordinateFormatException;

import java.text.NumberFormat;
import java.util.Locale;

public final class Coordinates
{
    /**
     * The value is multiplied by FEET_IN_METER and divided by 100, so elev is read as hundredths
     * of a metre. The int cast truncates toward zero, and the default-locale integer format adds
     * grouping separators before " ft" is appended.
     */
    @NonNull
    public static String eleme2ToFeet (final int elev)
    {
        final int elevFeet = (int) (elev * Constants.FEET_IN_METER / 100.0);
        return NumberFormat.getIntegerInstance().format (elevFeet) + " ft";
    }

    @NonNull
    public static String convertLatLngToString (final int latE6, final int lonE6)
    {
        final String lat = convertE6ToString (latE6);
        final String lon = convertE6ToString (lonE6);
        return lat + " " + lon;
    }

    @NonNull
    public static String convertLatLngToString (final double latd, final double lond)
    {
        // The int cast truncates rather than rounds, so 12.3456789 becomes 12345678 and the last
        // 0.9 microdegree is dropped. The LatLng and Location variants truncate the same way.
        final String lat = convertE6ToString ((int) (latd * 1e6));
        final String lon = convertE6ToString ((int) (lond * 1e6));
        return lat + " " + lon;
    }

    @NonNull
    public static String convertLatLngToString (final LatLng ll)
    {
        final String lat = convertE6ToString ((int) (ll.latitude * 1e6));
        final String lon = convertE6ToString ((int) (ll.longitude * 1e6));
        return lat + " " + lon;
    }

    @NonNull
    public static String convertLatLngToString (final LatLngE6 lle6)
    {
        final String lat = convertE6ToString (lle6.getLatE6 ());
        final String lon = convertE6ToString (lle6.getLonE6 ());
        return lat + " " + lon;
    }

    public static String convertLocationToString (final Location loc)
    {
        return convertE6ToString ((int) (loc.getLatitude () * 1e6)) + " " + convertE6ToString ((int) (loc.getLongitude () * 1e6));
    }

    /**
     * The codes are the ones convertE6ToString tests, and each maps to the label
     * convertStringToLatLng shows in its error text. Any other code throws IllegalStateException.
     */
    public static String coordinateFormatToString (final int coordinateFormat)
    {
        final String retVal;

        if (coordinateFormat == 2)
        {
            retVal = "DD:MM:SS.SSSS";
        }
        else if (coordinateFormat == 1)
        {
            retVal = "DD:MM.MMMMM";
        }
        else if (coordinateFormat == 0)
        {
            retVal = "DD.DDDDDD";
        }
        else
        {
            throw new IllegalStateException ("Unknown format");
        }

        return retVal;
    }

    /**
     * This is the inverse of coordinateFormatToString, so a label must match character for
     * character. Any other string throws IllegalStateException, and switching on a null String
     * throws NullPointerException.
     */
    public static int coordinateFormatToInt (final String coordinateFormat)
    {
        final int retVal;

        switch (coordinateFormat)
        {
            case "DD:MM:SS.SSSS":
                retVal = 2;
                break;
            case "DD:MM.MMMMM":
                retVal = 1;
                break;
            case "DD.DDDDDD":
                retVal = 0;
                break;
            default:
                throw new IllegalStateException ("Unknown format");
        }

        return retVal;
    }

    /**
     * The preference is looked up separately in each branch. A code outside 0..2 falls through to
     * the empty string rather than throwing.
     */
    @NonNull
    public static String convertE6ToString (final int coordE6)
    {
        final String coord;

        if (SP.getDef ().getInt ("SELECTED_COORDINATES", Constants.DEFAULT_SELECTED_COORDINATES) == 2)
        {
            // Parts are built from the absolute value and the sign is prefixed once, so -1500000
            // becomes "-01:30:00.0000" rather than negating each part. They are counted in whole
            // ten-thousandths of a second (a millionth of a degree is exactly 36 of them), so no
            // floating point rounding can push the seconds up to "60.0000".
            final long tenThousandths = Math.abs ((long) coordE6) * 36;
            // The long widening is required because 180,000,000 × 36 is past the int range.
            // Example: 12345678 gives 444444408 ten-thousandths, which is 12 degrees, 20 minutes
            // and a remainder of 444408, that is 44.4408 seconds, giving "12:20:44.4408".
            final int degrees = (int) (tenThousandths / 36000000);
            final int minutes = (int) (tenThousandths / 600000 % 60);
            final double seconds = tenThousandths % 600000 / 1e4;
            // Whole seconds below 10 get a leading zero, so 5.5 seconds prints as "05.5000".
            final String fractionDigits = String.format (Locale.US, "%.4f", seconds);
            coord = (coordE6 < 0 ? "-" : "") +
                    (degrees < 10 ? "0" : "") + String.valueOf (degrees) + ":" +
                    (minutes < 10 ? "0" : "") + String.valueOf (minutes) + ":" +
                    (seconds < 10 ? "0" : "") + fractionDigits;
        }
        else if (SP.getDef ().getInt ("SELECTED_COORDINATES", Constants.DEFAULT_SELECTED_COORDINATES) == 1)
        {
            // As above the sign is prefixed once, so -1500000 gives "-1:30.00000" and a value
            // between 0 and -1 degree keeps its sign: -500000 gives "-0:30.00000".
            final int degreesLat = (int) Math.floor (Math.abs (coordE6) / 1e6);
            // Example: 12345678 gives 12 degrees and 0.345678 × 60 = 20.74068 minutes, so the
            // result is "12:20.74068". Unlike code 2, the degrees are not zero-padded here.
            final double minutesLat = (Math.abs (coordE6) / 1e6 - degreesLat) * 60d;
            final String strMinutesLat = String.format (Locale.US, "%.5f", minutesLat);

            coord = (coordE6 < 0 ? "-" : "") + degreesLat + ":" +
                    (minutesLat < 10 ? "0" : "") + strMinutesLat;
        }
        else if (SP.getDef ().getInt ("SELECTED_COORDINATES", Constants.DEFAULT_SELECTED_COORDINATES) == 0)
        {
            // Example: 12345678 gives "12.345678". The sign comes from the format itself, and
            // Locale.US keeps the decimal point a dot.
            final double coordDouble = coordE6 / 1e6;
            coord = String.format (Locale.US, "%.6f", coordDouble);
        }
        else
        {
            coord = "";
        }

        return coord;
    }

    @NonNull
    public static LatLng convertStringToLatLng (final String latlng) throws CoordinateFormatException
    {
        // TextUtils.isEmpty catches both null and "", so neither reaches split.
        if (android.text.TextUtils.isEmpty (latlng))
        {
            throw new CoordinateFormatException ("Please enter coordinates...");
        }

        // Splitting on a single space means two spaces between the values, or a leading space,
        // give three parts and fail here. Trailing spaces are dropped by split, so "12.3 45.6 "
        // still passes.
        final String[] separated = latlng.split (" ");
        if (separated.length != 2)
        {
            final String coordinateFormat;
            // The error names the pattern for the current preference, and is empty for an unknown
            // code.
            final int selectedCoordinates = SP.getDef ().getInt ("SELECTED_COORDINATES", Constants.DEFAULT_SELECTED_COORDINATES);
            if (selectedCoordinates == 2)
            {
                coordinateFormat = "DD:MM:SS.SSSS DD:MM:SS.SSSS";
            }
            else if (selectedCoordinates == 1)
            {
                coordinateFormat = "DD:MM.MMMMM DD:MM.MMMMM";
            }
            else if (selectedCoordinates == 0)
            {
                coordinateFormat = "DD.DDDDDD DD.DDDDDD";
            }
            else
            {
                coordinateFormat = "";
            }

            throw new CoordinateFormatException ("Coordinate format invalid. Please use " + coordinateFormat);
        }

        // Spaces are already gone after the split, so trim only removes other whitespace such as a
        // trailing newline or tab.
        separated [0] = separated [0].trim ();
        separated [1] = separated [1].trim ();

        // Removing commas lets "12.3, 45.6" parse, because "12.3," becomes "12.3".
        separated [0] = separated [0].replaceAll (",", "");
        separated [1] = separated [1].replaceAll (",", "");

        final double latd = convert (separated [0]);
        final double lond = convert (separated [1]);

        // convert lets degrees run to 179 (or -180), so the tighter latitude limit is enforced
        // only here.
        if (latd < -90 || latd > 90)
        {
            throw new CoordinateFormatException ("Latitude must be -90..90");
        }
        else if (lond < -180 || lond > 180)
        {
            throw new CoordinateFormatException ("Longitude must be -180..180");
        }

        return new LatLng (latd, lond);
    }

    /**
     * Parses one axis in decimal degrees ("12.5"), degrees:minutes ("12:30.5") or
     * degrees:minutes:seconds ("12:30:15.5"). A single leading '-' is removed first and applied to
     * the whole result at the end, so "-12:30" gives -12.5.
     */
    public static double convert (String coordinate) throws CoordinateFormatException
    {
        double ret = 0;

        if (coordinate == null)
        {
            throw new CoordinateFormatException ("Coordinate is null");
        }

        boolean isNegative = false;
        if (!coordinate.isEmpty () && coordinate.charAt (0) == '-')
        {
            coordinate = coordinate.substring (1);
            isNegative = true;
        }

        // split drops trailing empty strings, so "12:30:" parses as two tokens, while "::" yields
        // none and is rejected.
        final String[] tokens = coordinate.split ("\\:");
        final int numTokens = tokens.length;

        if (numTokens == 0 || numTokens > 3)
        {
            throw new CoordinateFormatException ("Invalid coordinate: ".concat (coordinate));
        }

        try
        {
            final String degreesString = tokens [0];
            // An empty first token arises from input such as "" or ":30".
            if (TextUtils.isEmpty (degreesString))
            {
                throw new CoordinateFormatException ("Must specify coordinate degrees: " + coordinate + " is invalid");
            }

            // Decimal degrees get no range check here; the caller checks latitude and longitude
            // bounds.
            if (numTokens == 1)
            {
                ret = Double.parseDouble (degreesString);
                if (isNegative)
                {
                    ret = -ret;
                }
            }
            else
            {
                final String minutesString = tokens [1];
                if (TextUtils.isEmpty (minutesString))
                {
                    throw new CoordinateFormatException ("Must specify coordinate minutes: " + coordinate + " is invalid");
                }

                double minutes;
                // In the colon forms degrees must be a whole number, so "12.5:30" fails to parse.
                // Minutes must be whole in the three-token form but may be fractional in the
                // two-token form.
                final int degrees = Integer.parseInt (degreesString);
                double seconds = 0;

                if (numTokens == 3)
                {
                    minutes = Integer.parseInt (minutesString);
                    final String secondsString = tokens [2];
                    if (TextUtils.isEmpty (secondsString))
                    {
                        throw new CoordinateFormatException ("Must specify coordinate seconds: " + coordinate + " is invalid");
                    }
                    seconds = Double.parseDouble (secondsString);
                }
                else
                { // numTokens == 2
                    minutes = Double.parseDouble (minutesString);
                    seconds = 0;
                }

                // exactly -180 degrees is accepted
                final boolean rule = isNegative && degrees == 180 && minutes == 0 && seconds == 0;

                // && binds tighter than ||, so degrees above 179 pass only when the rule holds.
                // "-180:00" is accepted, while "180:00" and "-180:00:01" are rejected. A negative
                // parsed value, such as from a second minus, is always rejected.
                if (degrees < 0 || degrees > 179 && !rule)
                {
                    throw new CoordinateFormatException ("Coordinate degrees must be -180..180: " + coordinate + " is invalid");
                }

                if (minutes < 0 || minutes >= 60)
                {
                    throw new CoordinateFormatException ("Coordinate minutes must be 0..60: " + coordinate + " is invalid");
                }
                if (seconds < 0 || seconds >= 60)
                {
                    throw new CoordinateFormatException ("Coordinate seconds must be 0..60: " + coordinate + " is invalid");
                }

                // Example: "12:20:44.4408" gives (43200 + 1200 + 44.4408) / 3600 = 12.345678.
                ret = (degrees * 3600d + 60d * minutes + seconds) / 3600d;
                if (isNegative)
                {
                    ret = -ret;
                }
            }
        }
        catch (final NumberFormatException nfe)
        {
            // Every parse failure from any token surfaces as CoordinateFormatException, with the
            // input after its sign was removed.
            throw new CoordinateFormatException ("Invalid coordinate: ".concat (coordinate));
        }

        return ret;
    }
}
