package com.firebase.jobdispatcher;

/** Stand-in for Firebase JobDispatcher's Lifetime: how long a scheduled job is kept. */
public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
