package com.Prileto.fullalbum.dnd;

/**
 * Receives the metadata of one track on the main thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
