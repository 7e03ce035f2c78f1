/*
 * Checked exception for corrupt data that can carry an optional extra string alongside its
 * message.
 */
package com.taldatra.app.services.download.error;

public class CorruptedDataException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Stays null unless the two-argument constructor is used, so getExtra may return null.
     */
    private String mExtra;
    
    public CorruptedDataException() {
        super();
    }

    public CorruptedDataException(String detailMessage) {
        super(detailMessage);
    }
    
    public CorruptedDataException(String detailMessage, String extra) {
        super(detailMessage);
        mExtra = extra;
    }
    
    public String getExtra() {
        return mExtra;
    }
}
