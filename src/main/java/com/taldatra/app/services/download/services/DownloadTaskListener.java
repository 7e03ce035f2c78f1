/*
 * Callback contract between a download task and the code that runs it; each call passes the task
 * itself, so one listener can serve many tasks.
 */
package com.taldatra.app.services.download.services;

/**
 * What a DownloadTask reports to its manager: progress while it runs, then either the finish or
 * the error that stopped it.
 */
public interface DownloadTaskListener {

    void updateProgress(DownloadTask task);

    void finishDownload(DownloadTask task);

    void errorDownload(DownloadTask task, Throwable error);
}
