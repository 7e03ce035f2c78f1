/*
 * Checked exception that carries only a message and adds no fields of its own, used for download
 * failures.
 */
package com.taldatra.app.services.download.error;

/**
 * Checked base of the download errors that errorDownload maps to a status and gives up on.
 */
public class DownloadException extends Exception {
    private static final long serialVersionUID = 1L;

    public DownloadException(String detailMessage) {
        super(detailMessage);
    }
}
