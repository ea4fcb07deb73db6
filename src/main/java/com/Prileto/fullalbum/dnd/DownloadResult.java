package com.Prileto.fullalbum.dnd;

/**
 * The outcome of one download: the URL asked for and, on success, the path of the downloaded
 * file; path is null when the download failed or was cancelled.
 */
public class DownloadResult {
    public final String url;
    public final String path;

    public DownloadResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
