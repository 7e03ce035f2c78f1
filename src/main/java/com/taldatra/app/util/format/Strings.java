/*
 * Static helpers that turn raw values into display text: quote-escaped search strings,
 * comma-joined ids, cleaned trail point titles, rounded numbers, compass points, distances, ages,
 * byte sizes and styled spans. Most methods are pure functions of their arguments. The
 * one-argument and two-argument prettyDistance overloads also read the "SELECTED_DISTANCE"
 * preference through SP.getDef() on each call and pass the resulting unit to the three-argument
 * version. The String-returning prettyMsecAge overloads build their text through the StringBuilder
 * version.
 */
package com.taldatra.app.util.format;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import com.taldatra.app.util.Constants;
import com.taldatra.app.util.Enums.DistanceUnits;
import com.taldatra.app.util.SP;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Pattern;

public final class Strings {

    private static final String ONE_SPACE = " ";

    /**
     * P1 and P2 strip a trailing dash followed by "mi" or "mile" and a run of digits, dots, commas
     * or slashes, so "Spring - mi 12.5" becomes "Spring ".
     */
    private static final Pattern CLEAN_UP_HALFMILE_TITLE_P1 =
            Pattern.compile(" *- *mi *[0-9.,/]*$");
    private static final Pattern CLEAN_UP_HALFMILE_TITLE_P2 =
            Pattern.compile(" *- *mile *[0-9.,/]*$");
    /**
     * Removes phrases such as "0.2 mi north of PCT": an optional comma, distance and unit, then at
     * least one space, a direction and "of PCT" or "of trail". A following "mile 1234.5" is
     * removed with it.
     */
    private static final Pattern CLEAN_UP_HALFMILE_TITLE_P3 =
            Pattern.compile(",* *[0-9.,/]* *(mile|miles|mi|feet)* +(north|south|east|west|NE|SE|SW|NW|N|E|S|W) +(of PCT|of trail)+ *(mile)* *[0-9.]*");
    /**
     * Clears empty brackets or parentheses and a final period, which earlier removals can leave
     * behind.
     */
    private static final Pattern CLEAN_UP_HALFMILE_TITLE_P4 =
            Pattern.compile("(\\[ *\\]|\\( *\\)|\\.$)");
    /**
     * P5 pulls a comma back against the word before it, and P6 collapses runs of spaces. Neither
     * trims the ends, so a single leading or trailing space can remain.
     */
    private static final Pattern CLEAN_UP_HALFMILE_TITLE_P5 =
            Pattern.compile(" +,");
    private static final Pattern CLEAN_UP_HALFMILE_TITLE_P6 =
            Pattern.compile(" +");


    /**
     * Doubling each single quote lets the text sit inside a single-quoted SQL literal, so "Joe's"
     * becomes "Joe''s". Null and empty input are returned as given.
     */
    public static String sanitizeSearchQuery(String searchquery) {
        if (!TextUtils.isEmpty(searchquery)) {
            return searchquery.replaceAll("'", "''"); // escape a single quote
        }
        return searchquery;
    }

    /**
     * Joins with bare commas and no spaces, so [3, 7] gives "3,7" and an empty list gives "".
     */
    public static String listToCommaSeparatedString(List<Long> list) {
        StringBuilder r = new StringBuilder();

        for (Long n : list) {
            if (r.length() > 0) {
                r.append(',');
            }
            r.append(String.valueOf(n));
        }

        return r.toString();
    }

    public static String cleanUpHalfmileTitle(String title) {
        if ("prod".equals("dev")) return title;

        // Null or empty titles pass through untouched. The steps run in order because each works
        // on the previous output. P4 and P5 tidy the gaps that P1 to P3 leave, and P6 runs last to
        // squeeze the spaces those replacements insert.
        if (!TextUtils.isEmpty(title)) {
            title = CLEAN_UP_HALFMILE_TITLE_P1.matcher(title).replaceAll(ONE_SPACE);
            title = CLEAN_UP_HALFMILE_TITLE_P2.matcher(title).replaceAll(ONE_SPACE);
            title = CLEAN_UP_HALFMILE_TITLE_P3.matcher(title).replaceAll(ONE_SPACE);
            title = CLEAN_UP_HALFMILE_TITLE_P4.matcher(title).replaceAll(ONE_SPACE);
            title = CLEAN_UP_HALFMILE_TITLE_P5.matcher(title).replaceAll(",");
            title = CLEAN_UP_HALFMILE_TITLE_P6.matcher(title).replaceAll(ONE_SPACE);
        }

        return title;
    }

    /**
     * Round to a number of significant figures
     *
     * @param num The number to round to 'figures' significant figures
     * @param figures The number of significant figures to return
     * @return The number rounded to 'so many' 'sig figs'
     */
    public static String roundToSignificantFigures(double num, int figures) {
        // If 0, then return "0"
        if (num == 0) {
            return "0";
        }

        // d counts the digits before the decimal point (negative for small fractions), and power
        // is how far to shift so that 'figures' digits sit left of the point. For 1234.5 with 2
        // figures: d = 4, power = -2, round(12.345) = 12, and 12 / 0.01 gives "1200.0". For
        // 0.0123: d = -1, power = 3, giving "0.012".
        final double d = Math.ceil(Math.log10(num < 0 ? -num : num));
        final int power = figures - (int) d;

        final double magnitude = Math.pow(10, power);
        final long shifted = Math.round(num * magnitude);

        return String.valueOf(shifted / magnitude);
    }

    /**
     * Round to a number of digits
     *
     * @param num The number to round to "digits"
     * @param digits The number of digits to return (ex: 0.12345 would with digits as 3 would yield
     *               0.123)
     * @return The rounded number
     */
    public static String roundToDigits(double num, int digits) {
        // String.format uses the default locale, so the decimal separator can be a comma. %f
        // rounds half-up to 'digits' places.
        return String.format("%." + digits + "f", num);
    }

    public static String bearingToCompassPrecise(double bearing) {
        String b;
        // Only one wrap is done each way, so -90 becomes 270 and gives "W". Inputs below -360 or
        // above 720 stay out of range and throw. The eight sectors are 45 degrees wide and centred
        // on each point, and both 0 and 360 give "N".
        if (bearing < 0) bearing += 360;
        if (bearing > 360) bearing -= 360;

        if (bearing >= 000 && bearing < 022.5) b = "N";
        else if (bearing >= 22.5 && bearing < 67.5) b = "NE";
        else if (bearing >= 67.5 && bearing < 112.5) b = "E";
        else if (bearing >= 112.5 && bearing < 157.5) b = "SE";
        else if (bearing >= 157.5 && bearing < 202.5) b = "S";
        else if (bearing >= 202.5 && bearing < 247.5) b = "SW";
        else if (bearing >= 247.5 && bearing < 292.5) b = "W";
        else if (bearing >= 292.5 && bearing < 337.5) b = "NW";
        else if (bearing >= 337.5 && bearing <= 360) b = "N";
        else throw new RuntimeException("Illegal bearing: " + bearing);

        return b;
    }

    public static String bearingToCompass(double bearing) {
        String b;
        // Four 90-degree sectors. Only negative values are wrapped, so -30 becomes 330 and gives
        // "N", while anything above 360 throws.
        if (bearing < 0) bearing += 360;

        if (bearing >= 000 && bearing < 45) b = "N";
        else if (bearing >= 45 && bearing < 135) b = "E";
        else if (bearing >= 135 && bearing < 225) b = "S";
        else if (bearing >= 225 && bearing < 315) b = "W";
        else if (bearing >= 315 && bearing <= 360) b = "N";
        else throw new RuntimeException("Illegal bearing: " + bearing);

        return b;
    }

    /**
     * The integer stores distance in units of 1e-5 mile, so 250000 is 2.5 miles.
     */
    public static String prettyDistance(int scaledMiles) {
        // The unit is read from default preferences on every call, falling back to
        // Constants.DEFAULT_DISTANCE when unset.
        int dist = SP.getDef().getInt("SELECTED_DISTANCE", Constants.DEFAULT_DISTANCE);
        DistanceUnits units = DistanceUnits.findByValue(dist);
        return prettyDistance(1e-05 * scaledMiles, 2, units);
    }

    public static String prettyDistance(double miles) {
        int dist = SP.getDef().getInt("SELECTED_DISTANCE", Constants.DEFAULT_DISTANCE);
        DistanceUnits units = DistanceUnits.findByValue(dist);
        return prettyDistance(miles, 2, units);
    }

    public static String prettyDistance(double miles, int decimals) {
        int dist = SP.getDef().getInt("SELECTED_DISTANCE", Constants.DEFAULT_DISTANCE);
        DistanceUnits units = DistanceUnits.findByValue(dist);
        return prettyDistance(miles, decimals, units);
    }

    public static String prettyDistance(double miles, DistanceUnits units) {
        return prettyDistance(miles, 2, units);
    }

    /**
     * The sign is dropped, and any unit other than MILES or KM yields "". Short distances switch
     * to feet or metres rounded to the nearest 50. For example, 0.1 mi is 528 ft, and 528 / 50 =
     * 10.56 rounds to 11, giving "550 ft". Likewise 0.05 mi is 80.5 m, which rounds to "100 m".
     */
    public static String prettyDistance(double miles, int decimals, DistanceUnits units) {

        miles = Math.abs(miles);

        String ret = "";

        if (units == DistanceUnits.MILES) {
            if (miles * 5280 < 1000) {
                ret = String.valueOf(Math.round((miles * 5280) / 50) * 50) + " ft";
            } else {
                ret = roundToDigits(miles, decimals) + " mi";
            }
        } else if (units == DistanceUnits.KM) {
            if (miles * KM_IN_MILE < 0.1) {
                ret = String.valueOf(Math.round((miles * KM_IN_MILE * 1000.0) / 50) * 50) + " m";
            } else {
                ret = roundToDigits(miles * KM_IN_MILE, decimals) + " km";
            }
        }

        return ret;
    }

    /**
     * Kilometres per mile, used for every KM conversion above.
     */
    public final static double KM_IN_MILE = 1.60934;

    /**
     * diff is in seconds. A month is a 30-day block and a year a 365-day block; integer division
     * truncates, so 7200 gives "2 hr" and 90000 gives "1 day". Negative values give "now".
     */
    public static String prettySecAge(long diff) {

        String ret;

        if (diff < 20) {
            ret = "now";
        } else if (diff < 60) {
            ret = diff + " sec";
        } else if (diff >= 60 && diff < 3600) {
            ret = diff / 60 + " min";
        } else if (diff >= 60 && diff < 3600) {
            ret = diff / 60 + " min";
        } else if (diff >= 3600 && diff < 86400) {
            ret = diff / 60 / 60 + " hr";
        } else if (diff >= 86400 && diff < 2592000) {
            long d = diff / 60 / 60 / 24;
            ret = d + " day" + (d > 1 ? "s" : "");
        } else if (diff >= 2592000 && diff < 31536000) {
            long m = diff / 60 / 60 / 24 / 30;
            ret = m + " mt" + (m > 1 ? "s" : "");
        } else {
            long yr = diff / 60 / 60 / 24 / 365;
            ret = yr + " yr" + (yr > 1 ? "s" : "");
        }

        return ret;
    }

    /** timeMillis: milliseconds since the epoch. */
    public static String prettyDate(Long timeMillis) {
        if (timeMillis == null) return "Unknown";
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
        return sdf.format(timeMillis);
    }


    /**
     * Uses a 60-second "just now" window.
     */
    public static String prettyMsecAge(long diff, String none) {
        return prettyMsecAge(diff, 60, none);
    }


    /**
     * msecSinceMidnight is the time elapsed so far today, so any age below it falls on the same
     * calendar day. At 10:00 it is 36,000,000. An age of mSM plus 2.5 days gives 2 + 1, so "3 Days
     * ago". The builder is cleared first and reused by the caller.
     */
    public static void prettyMsecAge2(StringBuilder ret, long diff, long msecSinceMidnight, String none) {
        ret.setLength(0);

        // Very large ages are treated as unknown
        if (diff > 1_260_000_000_000l) {
            ret.append(none);
            // Capitalises the caller's text, so 'none' must be non-empty or charAt(0) throws.
            ret.setCharAt(0, Character.toUpperCase(ret.charAt(0)));
        } else if (diff < msecSinceMidnight) {
            ret.append("Today");
        } else if (diff < msecSinceMidnight + 1000 * 60 * 60 * 24) {
            ret.append("Yesterday");
        } else if (diff < msecSinceMidnight +  1000L * 60 * 60 * 24 * 29) {
            long days = (diff - msecSinceMidnight) / (1000 * 60 * 60 * 24) + 1;
            ret.append(String.valueOf(days)).append(" Days ago");
        } else if (diff < 1000L * 60 * 60 * 24 * 365) { // 1 year
            long months = diff / (1000L * 60 * 60 * 24 * 30);
            // Ages of 29 to 30 days divide to 0 months, so the floor of 1 avoids "0 Month".
            months = Math.max(1, months);
            ret.append(String.valueOf(months)).append(" Month").append(months > 1 ? "s" : "").append(" ago");
        } else {
            long years = diff / (1000L * 60 * 60 * 24 * 365);
            years = Math.max(1, years);
            ret.append(String.valueOf(years)).append(" Year").append(years > 1 ? "s" : "").append(" ago");
        }
    }


    public static void prettyMsecAge(StringBuilder ret, long diff, String none) {
        prettyMsecAge(ret, diff, 60, none);
    }

    /**
     * Anything under nowLimitSec reads "just now". With the 60 used by the shorter overloads, the
     * seconds branch is never reached. Units truncate, so 150,000 ms gives "2 minutes ago". Days
     * stop at 30, where "1 month ago" takes over.
     */
    public static void prettyMsecAge(StringBuilder ret, long diff, int nowLimitSec, String none) {

        ret.setLength(0);

        // Very large ages are treated as unknown
        if (diff > 1_260_000_000_000l) {
            ret.append(none);
        } else if (diff < nowLimitSec * 1000) {
            ret.append("just now");
        } else if (diff < 1000 * 60) {
            long secs = diff / 1000;
            ret.append(String.valueOf(secs)).append(" second").append(secs > 1 ? "s" : "").append(" ago");

        } else if (diff < 1000 * 60 * 60) { // 1 hour
            long mins = diff / 1000 / 60;
            ret.append(String.valueOf(mins)).append(" minute").append(mins > 1 ? "s" : "").append(" ago");

        } else if (diff < 1000 * 60 * 60 * 24) { // 1 day
            long hours = diff / 1000 / 60 / 60;
            ret.append(String.valueOf(hours)).append(" hour").append(hours > 1 ? "s" : "").append(" ago");
        } else if (diff < 1000L * 60 * 60 * 24 * 30) { // 1 month
            long days = diff / (1000 * 60 * 60 * 24);
            ret.append(String.valueOf(days)).append(" day").append(days > 1 ? "s" : "").append(" ago");
        } else if (diff < 1000L * 60 * 60 * 24 * 365) { // 1 year
            long months = diff / (1000L * 60 * 60 * 24 * 30);
            ret.append(String.valueOf(months)).append(" month").append(months > 1 ? "s" : "").append(" ago");
        } else {
            long years = diff / (1000L * 60 * 60 * 24 * 365);
            ret.append(String.valueOf(years)).append(" year").append(years > 1 ? "s" : "").append(" ago");
        }
    }

    /**
     * A convenience wrapper that allocates a fresh builder for each call.
     */
    public static String prettyMsecAge(long diff, int nowLimitSec, String none) {
        String ret;

        StringBuilder sb = new StringBuilder();
        prettyMsecAge(sb, diff, nowLimitSec, none);
        ret = sb.toString();

        return ret;
    }

    /**
     * Negative ages and anything under a minute both show "now". Values truncate, so 5,400,000 ms
     * (90 minutes) gives "1 hr".
     */
    public static String prettyMsecAgeCompact(long diff) {

        String ret;
        if (diff < 0) {
            ret = "now";
        } else if (diff < 1000 * 60) {
            ret = "now";
        } else if (diff < 1000 * 60 * 60) { // 1 hour
            long mins = diff / 1000 / 60;
            ret = String.valueOf(mins) + " min" + (mins > 1 ? "s" : "");
        } else if (diff < 1000 * 60 * 60 * 24) { // 1 day
            long hours = diff / 1000 / 60 / 60;
            ret = String.valueOf(hours) + " hr" + (hours > 1 ? "s" : "");
        } else if (diff < 1000L * 60 * 60 * 24 * 30) { // 1 month
            long days = diff / (1000 * 60 * 60 * 24);
            ret = String.valueOf(days) + " day" + (days > 1 ? "s" : "");
        } else if (diff < 1000L * 60 * 60 * 24 * 365) { // 1 year
            long months = diff / (1000L * 60 * 60 * 24 * 30);
            ret = String.valueOf(months) + " mon" + (months > 1 ? "s" : "");
        } else {
            long years = diff / (1000L * 60 * 60 * 24 * 365);
            ret = String.valueOf(years) + " yr" + (years > 1 ? "s" : "");
        }

        return ret;
    }

    public static String prettyBytes(long bytes) {
        // The power is the floor of log base 1024, clamped to 0..3. For 0 bytes the log is
        // negative infinity, the int cast gives Integer.MIN_VALUE, and the clamp makes it 0, so
        // the result is "0 B". Sizes of 1024^4 and above still show in GB.
        int power = (int) Math.floor(Math.log(bytes) / Math.log(1024));
        power = Math.max(0, Math.min(3, power));

        String suffix = "";
        if (power == 0) {
            suffix = "B";
        } else if (power == 1) {
            suffix = "kB";
        } else if (power == 2) {
            suffix = "MB";
        } else if (power == 3) {
            suffix = "GB";
        }

        String val;
        // Values round up, to one decimal for MB and two for GB. For 1,500,000 bytes, ceil(14.3) =
        // 15, then times 0.1 gives "1.5 MB". The float cast trims double noise such as
        // 1.5000000000000002.
        if (power <= 1) {
            val = String.valueOf((int)Math.ceil(bytes / Math.pow(1024, power)));
        } else if (power == 2) {
            val = String.valueOf((float)(Math.ceil(bytes * 10 / Math.pow(1024, power)) * 0.1));
        } else {
            val = String.valueOf((float)(Math.ceil(bytes * 100 / Math.pow(1024, power)) * 0.01));
        }

        return val + " " + suffix;
    }

    public static CharSequence setSpanBetweenTokens(CharSequence text, String token,
            CharacterStyle... cs)
    {
        // Styles the text between the first two occurrences of token and removes both tokens. With
        // fewer than two occurrences, end is -1 and the text is returned unchanged. For "Tap
        // *here* now" with "*", start = 5 and end = 9.
        final int tokenLen = token.length();
        final int start = text.toString().indexOf(token) + tokenLen;
        int end = text.toString().indexOf(token, start);

        boolean missingToken = start <= -1 || end <= -1;
        if (!missingToken) {
            final SpannableStringBuilder ssb = new SpannableStringBuilder(text);

            for (CharacterStyle c : cs) {
                ssb.setSpan(c, start, end, 0);
            }

            // Delete the last token
            ssb.delete(end, end + tokenLen);

            // Delete the first token
            ssb.delete(start - tokenLen, start);
            text = ssb;
        }

        return text;
    }

    public static CharSequence setSpanBetweenPoints(CharSequence text, int start, int end, CharacterStyle... cs)
    {
        // Applies the styles to [start, end) of a copy, removing nothing. A negative index returns
        // the input unchanged.
        boolean missingToken = start <= -1 || end <= -1;
        if (!missingToken) {
            final SpannableStringBuilder ssb = new SpannableStringBuilder(text);

            for (CharacterStyle c : cs) {
                ssb.setSpan(c, start, end, 0);
            }

            text = ssb;
        }

        return text;
    }

}
