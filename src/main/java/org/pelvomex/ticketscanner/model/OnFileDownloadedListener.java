/*
 * Callbacks a downloader calls for each URL on completion, on progress and on failure.
 */
package org.pelvomex.ticketscanner.model;

/**
 * File downloader events listener
 */
public interface OnFileDownloadedListener {
    void onFileDownloaded(String url);
    void onDownloadProgress(String url, Float progress);
    void onDownloadFailed(String url);
}
