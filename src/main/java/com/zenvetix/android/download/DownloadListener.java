package com.zenvetix.android.download;

/**
 * Callbacks of one download; DownloadManager calls them on the main thread.
 */
public interface DownloadListener {
    /** total is -1 while the server has not told the length. */
    void onProgress(long total, long progress);

    void onFail(String errorInfo);

    /** The same url + path is already being downloaded; this request was not started. */
    void repeat();

    void complete();
}
