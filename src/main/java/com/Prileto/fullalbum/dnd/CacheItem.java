package com.Prileto.fullalbum.dnd;

/**
 * One entry of an AudioCacheMap. flag is true while the downloaded file is in the cache; path is
 * where that file is, or is to be, written.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public Status status = Status.READY;
    public String path = "";
    public int size;
    public boolean flag;

    /**
     * A new item for lookups that find nothing, so callers never get null.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
