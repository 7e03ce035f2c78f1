package com.taldatra.app.fragments.dialogs.reporting;

import com.taldatra.app.util.Enums.EnumConverter;
import com.taldatra.app.util.Enums.ReverseEnumMap;

/**
 * <p>
 * Enumeration of the kinds of input a reportable attribute takes, convertible
 * to and from an integer value.
 * </p>
 */
public enum InputType implements EnumConverter<InputType> {
    /**
     * These codes are what convert() returns and what findByValue() looks up, so each must stay
     * distinct.
     */
    SINGLE_CHOICE(0),
    MULTI_CHOICE(1),
    INTEGER(2),
    DOUBLE(3),
    STRING(4);

    private final int mValue;
    private static ReverseEnumMap<InputType> mMap = new ReverseEnumMap<InputType>(InputType.class);

    /**
     * @param value - supply value to enum
     */
    InputType(int value) {
        this.mValue = value;
    }

    @Override
    public int convert() {
        return mValue;
    }

    /**
     * @param val - the integer value of an {@link InputType} that we want to convert back to the ENUM
     * @return - {@link InputType}
     */
    public static InputType findByValue(int val) {
        // Maps an integer produced by convert() back to its constant.
        return mMap.get(val);
    }






}
