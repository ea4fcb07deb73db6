package com.Prileto.fullalbum.dnd;

/**
 * Keeps the playlist that playback would use. The playlist services report each loaded and each
 * expanded playlist here.
 */
public final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
