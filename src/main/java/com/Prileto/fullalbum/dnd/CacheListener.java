package com.Prileto.fullalbum.dnd;

/**
 * Implemented by whatever owns a cache; its maps report item state changes to a StatusListener.
 */
public interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
