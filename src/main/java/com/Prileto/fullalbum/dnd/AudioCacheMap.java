package com.Prileto.fullalbum.dnd;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each track URL to its CacheItem, holding at most capacity entries: the entry used least
 * recently goes first, and its downloaded file is deleted with it. The saver and loader services
 * keep a map in a file through toJson and fromJson.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * Stands for no cache; AudioCacheService replaces it before setting listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * On Android java.io.tmpdir is the app's cache directory, so downloads stay private to it.
     */
    private static final String DIRECTORY =
            new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();

    public volatile DeleteListener deleteListener;
    public volatile CacheListener.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    }

    public String getDirectory() {
        return DIRECTORY;
    }

    /**
     * The file name is the URL's last path segment, so a track keeps its own name in the cache.
     */
    public String createDownloadPath(String url) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0)
            name = Integer.toHexString(url.hashCode());
        return new File(DIRECTORY, name).getAbsolutePath();
    }

    public String getDownloadPath(String url) {
        return createDownloadPath(url);
    }

    public synchronized boolean isLoaded(String url) {
        return items.containsKey(url);
    }

    /**
     * True while the entry's downloaded file counts as in the cache.
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.flag;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.path : "";
    }

    public synchronized CacheItem.Status getState(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.status : CacheItem.Status.READY;
    }

    public void setPath(String url, String path) {
        synchronized (this) {
            item(url).path = path;
        }
        evict();
    }

    public void setSize(String url, int size) {
        synchronized (this) {
            item(url).size = size;
        }
        evict();
    }

    public void setFlag(String url, boolean flag) {
        synchronized (this) {
            item(url).flag = flag;
        }
        evict();
    }

    public void setState(String url, CacheItem.Status status) {
        synchronized (this) {
            item(url).status = status;
        }
        statusChanged(url, status);
        evict();
    }

    public void setSizeAndState(String url, int size, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(url);
            item.size = size;
            item.status = status;
        }
        statusChanged(url, status);
        evict();
    }

    /**
     * Adds the other map's entries that this one lacks; an entry both hold keeps this map's item.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
        evict();
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("path", item.path)
                    .put("size", item.size)
                    .put("flag", item.flag));
        }
        return json;
    }

    public static AudioCacheMap fromJson(JSONObject json, int capacity) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(value.getString("status"));
            item.path = value.getString("path");
            item.size = value.getInt("size");
            item.flag = value.getBoolean("flag");
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void statusChanged(String url, CacheItem.Status status) {
        CacheListener.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(url, status);
    }

    /**
     * Drops the least recently used entries past capacity and deletes their downloaded files,
     * telling deleteListener of each file.
     */
    private void evict() {
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                if (items.size() <= capacity)
                    return;
                Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
                key = eldest.getKey();
                item = eldest.getValue();
                items.remove(key);
            }
            if (item.flag && item.path != null && item.path.length() > 0) {
                File file = new File(item.path);
                boolean result = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDelete(key, item.path, result);
            }
        }
    }
}
