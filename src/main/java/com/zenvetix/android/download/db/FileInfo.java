/*
 * Holds one download's state as DownloadManager updates it and DbHolder stores and rebuilds it:
 * downloadLocation counts the bytes on disk and size the full length.
 */
package com.zenvetix.android.download.db;

/**
 * The progress of one download: id is DownloadManager.digest(url + path); the file is complete
 * when downloadLocation equals size.
 */
public class FileInfo {
    private String id;
    private String url;
    private String path;
    /**
     * Starts at 0 for a fresh download; a resumed download asks for the bytes from here onwards.
     */
    private long downloadLocation;
    /**
     * -1 until the server gives a length; set to the final position when it never does.
     */
    private long size;

    public FileInfo(String id, String url, String path, long downloadLocation, long size) {
        this.id = id;
        this.url = url;
        this.path = path;
        this.downloadLocation = downloadLocation;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public long getDownloadLocation() {
        return downloadLocation;
    }

    public void setDownloadLocation(long downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
