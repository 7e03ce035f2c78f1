/*
 * Defines the integer status codes that download tasks, the task queue and the Downloads table
 * share, plus statusToString, which turns a code into display text. The codes from 190 up to 196
 * are waiting or in-progress states, 200 is success, and the 400s and 198 or 199 are failures. The
 * four-digit codes are outcomes driven by the app. DownloadManager.isStatusPermanentlyDone treats
 * only success, stopped by app, insufficient space and server error as final.
 */
package com.taldatra.app.services.download.services;

public class DownloadConstants {

    /**
     * DownloadManager's progress listener writes STATUS_PREPARING while a task's total count is
     * still 0 and STATUS_RUNNING once it is known.
     */
    public static final int STATUS_PENDING = 190;                   // Queued
    public static final int STATUS_PREPARING = 191;                 // Preparing
    public static final int STATUS_RUNNING = 192;                   // Downloading
    public static final int STATUS_PAUSED_BY_APP = 193;             // PAUSED_BY_APP
    public static final int STATUS_WAITING_TO_RETRY = 194;          // WAITING_TO_RETRY
    public static final int STATUS_WAITING_FOR_NETWORK = 195;       // Waiting for network ...
    public static final int STATUS_QUEUED_FOR_WIFI = 196;           // QUEUED_FOR_WIFI
    /**
     * Written when a task fails with NoMemoryException; the task is then deleted with this status.
     */
    public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 198;  // Insufficient space ...
    public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 199;    // DEVICE_NOT_FOUND_ERROR

    public static final int STATUS_SUCCESS = 200;                   // Finished

    public static final int STATUS_BAD_REQUEST = 400;               // BAD_REQUEST
    public static final int STATUS_NOT_ACCEPTABLE = 406;            // NOT_ACCEPTABLE
    public static final int STATUS_LENGTH_REQUIRED = 411;           // LENGTH_REQUIRED
    public static final int STATUS_PRECONDITION_FAILED = 412;       // PRECONDITION_FAILED
    
    /**
     * The block from 488 to 497 starts at MIN_ARTIFICIAL_ERROR_STATUS, declared below.
     */
    public static final int STATUS_FILE_ALREADY_EXISTS_ERROR = 488;   // FILE_ALREADY_EXISTS_ERROR
    public static final int STATUS_CANNOT_RESUME = 489;             // CANNOT_RESUME
    public static final int STATUS_CANCELED = 490;                  // CANCELED
    public static final int STATUS_UNKNOWN_ERROR = 491;             // Unknown error ...
    public static final int STATUS_FILE_ERROR = 492;                // FILE_ERROR
    public static final int STATUS_UNHANDLED_REDIRECT = 493;        // UNHANDLED_REDIRECT
    public static final int STATUS_UNHANDLED_HTTP_CODE = 494;       // UNHANDLED_HTTP_CODE
    public static final int STATUS_HTTP_DATA_ERROR = 495;           // HTTP_DATA_ERROR
    public static final int STATUS_HTTP_EXCEPTION = 496;            // HTTP_EXCEPTION
    public static final int STATUS_TOO_MANY_REDIRECTS = 497;        // TOO_MANY_REDIRECTS

    /**
     * These two codes and STATUS_RESUMED_BY_APP have no case in statusToString, so it returns
     * their number as text, e.g. "150".
     */
    public final static int STATUS_SDCARD_NOT_PRESENT = 150;        // SDCARD_NOT_PRESENT
    public final static int STATUS_SDCARD_NOT_WRITEABLE = 151;      // SDCARD_NOT_WRITEABLE

    // This task was resumed by the app.
    public static final int STATUS_RESUMED_BY_APP = 1930;
    
    // This task was stopped by the app.
    public static final int STATUS_STOPPED_BY_APP = 1931;       // Cancelled
    
    // Download requires sign in to wifi
    public static final int STATUS_LOG_IN_TO_WIFI = 1932;
    
    public static final int STATUS_WIPED_ALL = 1941;    // Wiped all tiles
    
    
    /**
     * Equals STATUS_FILE_ALREADY_EXISTS_ERROR, the lowest code of the 488 to 497 block.
     */
    public static final int MIN_ARTIFICIAL_ERROR_STATUS = 488;

    /**
     * Looks the code up in the switch. Any code without a case falls to default and comes back as
     * its decimal number: statusToString(1930) returns "1930", while statusToString(193) returns
     * "PAUSED_BY_APP". Some labels are readable text and others repeat the constant's name.
     */
    public static String statusToString(int code) {
        String s;
        switch (code) {
            case STATUS_PENDING: s = "Queued"; break;
            case STATUS_RUNNING: s = "Downloading"; break;
            case STATUS_PREPARING: s = "Preparing"; break;
            case STATUS_WAITING_TO_RETRY: s = "WAITING_TO_RETRY"; break;
            case STATUS_WAITING_FOR_NETWORK: s = "Waiting for network ..."; break;
            case STATUS_QUEUED_FOR_WIFI: s = "QUEUED_FOR_WIFI"; break;
            case STATUS_PAUSED_BY_APP: s = "PAUSED_BY_APP"; break;
            case STATUS_SUCCESS: s = "Finished"; break;
            case STATUS_LOG_IN_TO_WIFI: s = "Sign in to wifi ..."; break;
            case STATUS_NOT_ACCEPTABLE: s = "NOT_ACCEPTABLE"; break;
            case STATUS_LENGTH_REQUIRED: s = "LENGTH_REQUIRED"; break;
            case STATUS_PRECONDITION_FAILED: s = "PRECONDITION_FAILED"; break;
            case STATUS_FILE_ALREADY_EXISTS_ERROR: s = "FILE_ALREADY_EXISTS_ERROR"; break;
            case STATUS_BAD_REQUEST: s = "BAD_REQUEST"; break;
            case STATUS_INSUFFICIENT_SPACE_ERROR: s = "Insufficient space ..."; break;
            case STATUS_DEVICE_NOT_FOUND_ERROR: s = "DEVICE_NOT_FOUND_ERROR"; break;
            case STATUS_CANNOT_RESUME: s = "CANNOT_RESUME"; break;
            case STATUS_FILE_ERROR: s = "FILE_ERROR"; break;
            case STATUS_UNHANDLED_REDIRECT: s = "UNHANDLED_REDIRECT"; break;
            case STATUS_UNHANDLED_HTTP_CODE: s = "UNHANDLED_HTTP_CODE"; break;
            case STATUS_HTTP_DATA_ERROR: s = "HTTP_DATA_ERROR"; break;
            case STATUS_HTTP_EXCEPTION: s = "HTTP_EXCEPTION"; break;
            case STATUS_TOO_MANY_REDIRECTS: s = "TOO_MANY_REDIRECTS"; break;
            case STATUS_WIPED_ALL: s = "Wiped all tiles"; break;
            case STATUS_UNKNOWN_ERROR: s = "Unknown error ..."; break;
            case STATUS_CANCELED: s = "CANCELED"; break;
            case STATUS_STOPPED_BY_APP: s = "Cancelled"; break;
            // STATUS_SERVER_ERROR is declared after this method, but as a compile-time constant it
            // can still serve as a case label here.
            case STATUS_SERVER_ERROR: s = "Server error ..."; break;
            default: s = Integer.toString(code); break;
        }
        return s;
    }

    /**
     * The only 5xx code; DownloadManager writes it for ServerErrorException and counts it as
     * permanently done.
     */
    public static final int STATUS_SERVER_ERROR = 500;
}
