package com.Prileto.fullalbum.dnd;

/**
 * One track of a playlist. path is the track's file entry, a URL; the cache keys its download by
 * it.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
