package com.Prileto.fullalbum.dnd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: the key's item
 * in that file becomes DOWNLOADED at the given path. The answer, SAVED or ERROR, carries the
 * request's extras (key, path and the autoplay extras) back to AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Prileto.fullalbum.dnd.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Prileto.fullalbum.dnd.extra.AUDIO_CACHE_FILENAME";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !AudioCacheService.ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "ERROR";
        try {
            // A map the service holds in memory is updated too, so a later save keeps the entry.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = readFile(filename);
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, map);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A cache file that isn't there yet starts as an empty map.
     */
    private AudioCacheMap readFile(String filename) throws IOException, JSONException {
        try {
            return AudioCacheLoader.readFile(this, filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
    }
}
