package com.firebase.jobdispatcher;

/** Stand-in for Firebase JobDispatcher's JobParameters: what a running JobService is told about its job. */
public interface JobParameters {
    /**
     * Only the tag is declared here; the library's interface also gives the service, trigger,
     * lifetime, constraints and the other job settings.
     */
    String getTag();
}
