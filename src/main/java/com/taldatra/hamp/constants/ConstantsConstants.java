/*
 * Defines location-sharing defaults, the preference keys for the user's chosen settings, and the
 * allowed labels for frequency, delay and accuracy, each gathered into a list in a fixed order.
 * The frequency labels have a parallel list of millisecond intervals, so a label's index in
 * ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES selects its interval in
 * ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES_MSEC.
 */
package com.taldatra.hamp.constants;

import java.util.ArrayList;
import java.util.List;

public class ConstantsConstants {
    // parameters

    // location sharing
    public static final String DEFAULT_LOCATION_SHARING_FREQUENCY = "Ten Minutes";
    /**
     * Each default string equals one of the allowed labels below: frequency matches "Ten Minutes",
     * this one matches the no-delay label, and accuracy matches the full-accuracy label. A default
     * can therefore be found in its list at index 0.
     */
    public static final String DEFAULT_LOCATION_SHARING_DELAY = "No Delay";
    public static final String DEFAULT_LOCATION_SHARING_ACCURACY = "Full Accuracy";
    /**
     * Location sharing starts switched off.
     */
    public static final boolean DEFAULT_LOCATION_SHARING_ONOFF = false;


    // Personal preferences.
    public static final String SELECTED_LOCATION_SHARING_FREQUENCY = "SELECTED_LOCATION_SHARING_FREQUENCY";
    /**
     * These strings are keys, not values: each names the stored entry for one setting and equals
     * its own constant name.
     */
    public static final String SELECTED_LOCATION_SHARING_DELAY = "SELECTED_LOCATION_SHARING_DELAY";
    public static final String SELECTED_LOCATION_SHARING_ACCURACY = "SELECTED_LOCATION_SHARING_ACCURACY";
    public static final String SELECTED_LOCATION_SHARING_ONOFF = "SELECTED_LOCATION_SHARING_ONOFF";

    public static final String ALLOWED_LOCATION_SHARING_FREQUENCY_TENMINUTES = "Ten Minutes";
    public static final String ALLOWED_LOCATION_SHARING_FREQUENCY_ONEHOUR = "One Hour";
    public static final String ALLOWED_LOCATION_SHARING_FREQUENCY_SIXHOURS = "Six Hours";
    public static final String ALLOWED_LOCATION_SHARING_FREQUENCY_ONEDAY = "One Day";
    /**
     * The order of the adds in the static block sets each label's index, which the millisecond
     * list relies on.
     */
    public static final List<String> ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES = new ArrayList<String>();
    static {
        ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES.add(ALLOWED_LOCATION_SHARING_FREQUENCY_TENMINUTES);
        ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES.add(ALLOWED_LOCATION_SHARING_FREQUENCY_ONEHOUR);
        ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES.add(ALLOWED_LOCATION_SHARING_FREQUENCY_SIXHOURS);
        ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES.add(ALLOWED_LOCATION_SHARING_FREQUENCY_ONEDAY);
    }

    /**
     * The L on the last factor makes each product a long to match List<Long>. The int part before
     * it never exceeds 3,600,000, so nothing overflows.
     */
    public static final List<Long> ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES_MSEC = new ArrayList<Long>();
    static {
        // Index 0 pairs "Ten Minutes" with 1000*60*10 = 600,000 ms.
        ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES_MSEC.add(1000*60*10L);
        ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES_MSEC.add(1000*60*60L);
        // Index 2 pairs "Six Hours" with 3,600,000 * 6 = 21,600,000 ms.
        ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES_MSEC.add(1000*60*60*6L);
        // Index 3 pairs "One Day" with 3,600,000 * 24 = 86,400,000 ms.
        ALLOWED_LOCATION_SHARING_FREQUENCY_VALUES_MSEC.add(1000*60*60*24L);
    }

    public static final String ALLOWED_LOCATION_SHARING_DELAY_NODELAY = "No Delay";
    public static final String ALLOWED_LOCATION_SHARING_DELAY_ONEHOUR = "One Hour";
    public static final String ALLOWED_LOCATION_SHARING_DELAY_TILL9AM = "Till 9am";
    public static final String ALLOWED_LOCATION_SHARING_DELAY_24HRS = "24 Hours";
    /**
     * Delay and accuracy have only label lists here, with no numeric list alongside them.
     */
    public static final List<String> ALLOWED_LOCATION_SHARING_DELAY_VALUES = new ArrayList<String>();
    static {
        ALLOWED_LOCATION_SHARING_DELAY_VALUES.add(ALLOWED_LOCATION_SHARING_DELAY_NODELAY);
        ALLOWED_LOCATION_SHARING_DELAY_VALUES.add(ALLOWED_LOCATION_SHARING_DELAY_ONEHOUR);
        ALLOWED_LOCATION_SHARING_DELAY_VALUES.add(ALLOWED_LOCATION_SHARING_DELAY_TILL9AM);
        ALLOWED_LOCATION_SHARING_DELAY_VALUES.add(ALLOWED_LOCATION_SHARING_DELAY_24HRS);
    }

    public static final String ALLOWED_LOCATION_SHARING_ACCURACY_FULL = "Full Accuracy";
    public static final String ALLOWED_LOCATION_SHARING_ACCURACY_100YDS = "100 yds";
    public static final String ALLOWED_LOCATION_SHARING_ACCURACY_500YDS = "500 yds";
    public static final String ALLOWED_LOCATION_SHARING_ACCURACY_1MILE = "1 mile";
    /**
     * Same four-entry pattern, with full accuracy first so that it matches the default's position.
     */
    public static final List<String> ALLOWED_LOCATION_SHARING_ACCURACY_VALUES = new ArrayList<String>();
    static {
        ALLOWED_LOCATION_SHARING_ACCURACY_VALUES.add(ALLOWED_LOCATION_SHARING_ACCURACY_FULL);
        ALLOWED_LOCATION_SHARING_ACCURACY_VALUES.add(ALLOWED_LOCATION_SHARING_ACCURACY_100YDS);
        ALLOWED_LOCATION_SHARING_ACCURACY_VALUES.add(ALLOWED_LOCATION_SHARING_ACCURACY_500YDS);
        ALLOWED_LOCATION_SHARING_ACCURACY_VALUES.add(ALLOWED_LOCATION_SHARING_ACCURACY_1MILE);
    };
}
