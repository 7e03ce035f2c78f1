/*
 * Three write kinds, each with a fixed integer; convert() returns that integer, and convert(int)
 * maps it back through a ReverseEnumMap built once when the class loads.
 */
package com.taldatra.app.hampclientwrappers;

import com.taldatra.app.util.Enums.EnumConverter;
import com.taldatra.app.util.Enums.ReverseEnumMap;

public enum WriteType implements EnumConverter<WriteType> {
    SYNC_ADAPTER(0), USER(1), FORCE_EXACT(2);
    private final int mValue;
    private static final ReverseEnumMap<WriteType> mMap =
            new ReverseEnumMap<>(WriteType.class);

    WriteType(int value) {
        mValue = value;
    }

    @Override
    public int convert() {
        return mValue;
    }

    public static WriteType convert(int type) {
        return mMap.get(type);
    }
}
