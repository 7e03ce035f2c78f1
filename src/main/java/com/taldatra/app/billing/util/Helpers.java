/*
 * Static billing helpers; the single method reads a purchase's developer payload and returns a
 * fixed result.
 */
package com.taldatra.app.billing.util;

/**
 * A class just for compact storage of several helper static methods for Billing
 */
public class Helpers {

    /**
     * Developer payload verification. The payload is read but not checked.
     *
     * @param p The purchase whose developer payload is verified
     * @return always true
     */
    public static boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();

        return true;
    }

}
