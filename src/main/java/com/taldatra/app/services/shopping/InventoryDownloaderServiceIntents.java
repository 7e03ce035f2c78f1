/*
 * Declares the key of an int intent extra and its two allowed values, START as 0 and STOP as 1.
 */
package com.taldatra.app.services.shopping;

public class InventoryDownloaderServiceIntents {
    public static final String TYPE = "type"; // Int - see {@link #Types}

    public class Types {
        public static final int START = 0;
        public static final int STOP = 1;
    }
}
