/*
 * Checked error with an optional extra string; DownloadManager maps it to
 * STATUS_INSUFFICIENT_SPACE_ERROR and gives up on the task through deleteTask.
 */
package com.taldatra.app.services.download.error;

public class NoMemoryException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Null unless the two-argument constructor set it.
     */
    private String mExtra;
    
    public NoMemoryException() {
        super();
    }

    public NoMemoryException(String detailMessage) {
        super(detailMessage);
    }
    
    public NoMemoryException(String detailMessage, String extra) {
        super(detailMessage);
        mExtra = extra;
    }
    
    public String getExtra() {
        return mExtra;
    }
}
