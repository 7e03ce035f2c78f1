/*
 * Download error that DownloadManager maps to STATUS_SERVER_ERROR, after which the task is given
 * up through deleteTask.
 */
package com.taldatra.app.services.download.error;

public class ServerErrorException extends DownloadException {
    private static final long serialVersionUID = 1L;

    public ServerErrorException(String detailMessage) {
        super(detailMessage);
    }

}
