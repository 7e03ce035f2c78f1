/*
 * Declares the key of an int intent extra and its two values, OFF as 0 and ON as 1.
 */
package com.taldatra.app.services.signalstrengthlogger;

public class SSLServiceIntents {
    public static final String TYPE = "type"; // Int - see {@link #Types}

    public class Types {
        public static final int OFF = 0;
        public static final int ON = 1;
    }

}
