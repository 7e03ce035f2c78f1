/*
 * Download error that DownloadManager's error handler records as STATUS_FILE_ALREADY_EXISTS_ERROR.
 */
package com.taldatra.app.services.download.error;

public class FileAlreadyExistsException extends DownloadException {
    private static final long serialVersionUID = 1L;

    public FileAlreadyExistsException(String detailMessage) {
        super(detailMessage);
    }

}
