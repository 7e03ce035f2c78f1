/*
 * Finds the time zone id for a latitude and longitude offline, falling back to a whole-hour
 * nautical zone when no boundary covers the point.
 */
package com.taldatra.app.util;

import us.dustinj.timezonemap.TimeZone;
import us.dustinj.timezonemap.TimeZoneMap;

/**
 * Time zones of positions.
 */
public final class Timezone {

    private Timezone() {}

    /**
     * Maps a position to its time zone id with the time zone boundaries shipped in the
     * timezonemap library, offline.
     */
    public static final class TimeZoneMapper {

        /** Half the side of the box loaded around the position, in degrees. */
        private static final double BOX = 0.05;

        private TimeZoneMapper() {}

        /**
         * The IANA id of the zone holding the position, such as "America/Los_Angeles". Over open
         * sea, where no land zone lies, it is the nautical zone of the longitude ("Etc/GMT+8"
         * west of -112.5, the sign being reversed in these ids). Loads only the boundaries near
         * the position, which takes a moment.
         */
        public static String latLngToTimezoneString(double lat, double lon) {
            // The box is clamped to the valid ranges so a position near a pole or the antimeridian
            // still gives a legal region, e.g. lon 179.98 loads up to 180 rather than 180.03.
            TimeZoneMap map = TimeZoneMap.forRegion(
                    Math.max(-90, lat - BOX), Math.max(-180, lon - BOX),
                    Math.min(90, lat + BOX), Math.min(180, lon + BOX));
            TimeZone zone = map.getOverlappingTimeZone(lat, lon);
            if (zone != null) {
                return zone.getZoneId();
            }
            // Each 15 degrees of longitude is one hour: lon -120 gives -8 and the id "Etc/GMT+8";
            // lon 0 gives plain "Etc/GMT", with no sign or zero.
            long offset = Math.round(lon / 15);
            return offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
        }
    }
}
