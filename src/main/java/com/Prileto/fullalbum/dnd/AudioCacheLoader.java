package com.Prileto.fullalbum.dnd;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads one cache file from the app's private files into an AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap under the file's name, and answers LOADED, FILE_NOT_FOUND or
 * ERROR. Each answer echoes EXTRA_MERGE_AND_DELETE, so the service can tell a merge from a load.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Prileto.fullalbum.dnd.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheService.putCacheMap(filename, readFile(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap readFile(Context context, String filename) throws IOException, JSONException {
        return AudioCacheMap.fromJson(new JSONObject(Playlist.PlaylistLoader.readText(context, filename)),
                AudioCacheService.defaultCacheSize());
    }
}
