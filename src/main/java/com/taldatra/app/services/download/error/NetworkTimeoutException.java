/*
 * Checked error with an optional extra string; it extends Exception, not IOException or a network
 * type, so DownloadManager's error handler would record it as STATUS_UNKNOWN_ERROR.
 */
package com.taldatra.app.services.download.error;

public class NetworkTimeoutException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Null unless the two-argument constructor set it.
     */
    private String mExtra;

    public NetworkTimeoutException() {
        super();
    }
    
    public NetworkTimeoutException(String detailMessage) {
        super(detailMessage);
    }
    
    public NetworkTimeoutException(String detailMessage, String extra) {
        super(detailMessage);
        mExtra = extra;
    }
    
    public String getExtra() {
        return mExtra;
    }
}
