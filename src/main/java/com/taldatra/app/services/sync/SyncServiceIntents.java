/*
 * Defines a key string and four integer codes, 0 to 3, naming start, stop, shutdown and wakeup
 * commands.
 */
package com.taldatra.app.services.sync;

class SyncServiceIntents {

    public static final String TYPE = "type";

    public class Types {
        public static final int START = 0;
        public static final int STOP = 1;
        public static final int SHUTDOWN = 2;
        public static final int WAKEUP = 3;
    }
}
