/*
 * Enumerates GPS states with fixed integer codes; convert gives a state's code and findByValue
 * maps a code back through a ReverseEnumMap built from the enum class.
 */
package com.taldatra.app.services.location;

import com.taldatra.app.util.Enums.EnumConverter;
import com.taldatra.app.util.Enums.ReverseEnumMap;

public enum GpsState implements EnumConverter<GpsState> {
    OFF(0),SEARCHING(1),FOUND(2),SIMULATED(3);

    private final int mValue;
    private static ReverseEnumMap<GpsState> mMap=new ReverseEnumMap<>(GpsState.class);

    GpsState(int value) {
        mValue=value;
    }
    @Override
    public int convert() {
        return mValue;
    }
    public static GpsState findByValue(int value) {
	    return mMap.get(value);
    }
}
