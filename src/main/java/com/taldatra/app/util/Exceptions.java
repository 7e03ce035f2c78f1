/*
 * Holds the app's checked exceptions as static nested classes of a holder that cannot be
 * instantiated, so code that throws them must declare them.
 */
package com.taldatra.app.util;

/**
 * The app's own checked exceptions.
 */
public final class Exceptions {

    private Exceptions() {}

    /** Text that is not a coordinate in the chosen format; the message says what is wrong. */
    public static class CoordinateFormatException extends Exception {
        private static final long serialVersionUID = 1L;

        public CoordinateFormatException(String message) {
            super(message);
        }
    }

    /** No drawable could be made from a resource (missing or not an image). */
    public static class NoDrawableException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * Built without a message, so getMessage returns null and callers can only tell the cause
         * from the type.
         */
        public NoDrawableException() {
            super();
        }
    }
}
