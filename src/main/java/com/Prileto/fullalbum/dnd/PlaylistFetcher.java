package com.Prileto.fullalbum.dnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Has AudioCacheService download one playlist item and reports the outcome once, from the
 * service's broadcasts: onMessage with a code for a failure, then onResult, whose path is set only
 * when the file is in the cache.
 */
public class PlaylistFetcher {
    public interface DownloadCallback {
        void onResult(DownloadResult result);

        void onMessage(String message, int code);
    }

    /**
     * The download failed; the message is the service's error text.
     */
    static final int MESSAGE_DOWNLOAD_ERROR = -1;
    static final int MESSAGE_CANCELLED = -2;
    /**
     * The service could not queue the download, as when the device is offline.
     */
    static final int MESSAGE_NOT_QUEUED = -3;

    private final Context context;
    private final AudioCacheService cacheService;

    public PlaylistFetcher(Context context, AudioCacheService cacheService) {
        this.context = context;
        this.cacheService = cacheService;
    }

    public void download(AudioItem item, DownloadCallback callback) {
        final String url = item.path;
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            /**
             * A download's ERROR broadcast without a message names no URL, so it counts only right
             * after this URL's status turned to ERROR.
             */
            private boolean failed;

            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(action)) {
                    if (!url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE)))
                        return;
                    String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                    if (CacheItem.Status.ERROR.name().equals(status)) {
                        failed = true;
                    } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                        finish(context.getString(R.string.download_cancelled), MESSAGE_CANCELLED, null);
                    }
                } else if (AudioCacheService.BROADCAST_ERROR.equals(action)) {
                    if (failed) {
                        String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if (message == null || message.length() == 0)
                            message = context.getString(R.string.download_failed);
                        finish(message, MESSAGE_DOWNLOAD_ERROR, null);
                    }
                } else if (url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                    // DOWNLOADED or ALREADY_IN_CACHE
                    finish(null, 0, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
                }
            }

            private void finish(String message, int code, String path) {
                broadcastManager.unregisterReceiver(this);
                if (message != null)
                    callback.onMessage(message, code);
                callback.onResult(new DownloadResult(url, path));
            }
        };
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        if (!cacheService.downloadItem(url)) {
            broadcastManager.unregisterReceiver(receiver);
            callback.onMessage(context.getString(R.string.download_not_queued), MESSAGE_NOT_QUEUED);
            callback.onResult(new DownloadResult(url, null));
        }
    }
}
