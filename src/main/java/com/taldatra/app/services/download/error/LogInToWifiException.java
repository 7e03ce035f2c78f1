/*
 * Checked error with an optional extra string; DownloadManager records it as
 * STATUS_LOG_IN_TO_WIFI, sets the network-interruption flag and stops the manager.
 */
package com.taldatra.app.services.download.error;

public class LogInToWifiException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Null unless the two-argument constructor set it.
     */
    private String mExtra;
    
    public LogInToWifiException() {
        super();
    }

    public LogInToWifiException(String detailMessage) {
        super(detailMessage);
    }
    
    public LogInToWifiException(String detailMessage, String extra) {
        super(detailMessage);
        mExtra = extra;
    }
    
    public String getExtra() {
        return mExtra;
    }
}
