/*
 * Only ON_ANY_NETWORK is here; the library also offers unmetered-network, charging and idle
 * constraints.
 */
package com.firebase.jobdispatcher;

/** Stand-in for Firebase JobDispatcher's Constraint: conditions that must hold before a job runs. */
public final class Constraint {
    /** Some network is connected. */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
