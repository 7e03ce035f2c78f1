/*
 * Defines the TYPE extra key and integer codes for turning the service and its simulation on or
 * off.
 */
package com.taldatra.app.services.location;

public class LocationServiceIntents {
    public static final String TYPE="type";
    public class Types {
        public static final int OFF = 0;
        public static final int ON = 2;
        public static final int SIMULATE_ON = 3;
        public static final int SIMULATE_OFF = 4;
    }
}
