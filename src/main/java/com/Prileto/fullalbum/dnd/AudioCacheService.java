/*
 * Keeps one in-memory AudioCacheMap for the current cache file and hands loading, saving, updating
 * and file downloads to separate services by intent, then hears their results through local
 * broadcast receivers registered in onCreate. Status changes in the map are rebroadcast, passed on
 * to an optional listener and stamped into lastChangeTime, which is compared with lastSavedTime to
 * decide whether a save is needed. Downloads are tracked by a pending-URL set and an active count
 * that keeps the service in the foreground until the count reaches zero. A static registry maps
 * cache file names to maps, so a cache survives a switch to another file and can be merged back
 * later. The name of the save and of the load in flight is remembered, so a repeat request for
 * that same name is dropped until its reply arrives.
 */
package com.Prileto.fullalbum.dnd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

    /**
     * When non-null, receives each status change after cacheListener has sent the local broadcast
     * for it.
     */
    private CacheListener.StatusListener statusListener;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Assigned in onCreate; every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * URLs whose download is in flight. Created on first add and set back to null when emptied, so
     * null means none. It stops queueDownload from starting the same URL twice, and the receivers
     * use it to decide which replies lower activeDownloads.
     */
    private Set<String> pendingUrls;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads holding the foreground notification: raised by
     * showForegroundNotification, lowered by finishDownload and clamped there at zero.
     */
    private int activeDownloads;

    /**
     * Name passed to the running saver, or "" when none; startSaver skips a request for this same
     * name, and the saver receiver resets it on any reply for it.
     */
    private String savingFileName;
    /**
     * Name passed to the running loader, or "" when none; startLoader skips a request for this
     * same name, and the loader receiver resets it.
     */
    private String loadingFileName;
    /**
     * Set when the saver reports SAVED. A change stamped later than this means the cache needs
     * saving again.
     */
    private long lastSavedTime;
    /**
     * Stamped on every status change and after each applied load or merge.
     */
    private long lastChangeTime;

    /**
     * A cache file to load once the running save ends. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR alike, and startLoader clears it when that name is started directly.
     */
    private String queuedFileName;
    /**
     * "" means no file chosen yet; setCurrentFile treats that case by merging the unnamed cache
     * into the first file instead of saving it.
     */
    private String currentFileName = "";
    private AudioCacheMap currentCache;

    /**
     * Attached as deleteListener to each map that becomes current, turning a deletion result into
     * a DELETED broadcast or an error broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Attached as statusListener to the current map. Stamping lastChangeTime here is what lets
     * finishDownload, onDestroy and ONLY_IF_CHANGED saves notice the change.
     */
    private CacheListener.StatusListener cacheListener = new CacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, file);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onStatusChanged(file, status);
        }
    };


    /**
     * The count is raised before startForeground, so each call must be matched by exactly one
     * finishDownload or the notification stays up.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Merges a cache loaded from another file into the current one, then deletes that file.
    private boolean adoptCacheFile(String filename) {
        // Merging the current file into itself is refused, as is an empty name.
        if (filename == null || filename.length() <= 0
                || filename.equals(currentFileName))
            return false;

        // Only a map already in the registry under this name can be adopted; otherwise nothing is
        // merged, deleted or marked.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null)
            return false;

        if (cacheMap != null) {
            cacheMap.deleteListener = fileDeleteListener;
            cacheMap.statusListener = cacheListener;

            // The loaded map receives the current entries and then becomes current. For example,
            // current holding A and loaded holding B leaves one map with A and B, registered under
            // currentFileName.
            if (cacheMap != currentCache
                    && currentCache != null)
                cacheMap.mergeFrom(currentCache);
            currentCache = cacheMap;
            // Registered under the current name so later lookups and saves by currentFileName find
            // the merged map, not the one it replaced.
            putCacheMap(currentFileName, currentCache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory; the delete
        // runs through FileDeleteTask with an empty callback, so its outcome is not reported.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            FileDeleteTask fileDeleteTask = new FileDeleteTask((result) -> {
            });
            fileDeleteTask.execute(new String[]{path});
        }

        // Flagging the name stops startMergeAndDelete from asking for this file again.
        markNotFound(this, filename);

        // The registry entry under the old name is dropped; the map itself stays reachable under
        // currentFileName.
        if (filename != null && filename.length() > 0)
            if (cacheMaps != null)
                cacheMaps.remove(filename);

        return true;
    }

    /**
     * Passed to each new AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so it is shared by every instance of the service and outlives onDestroy. Created on
     * first put as a ConcurrentHashMap; keys are non-empty cache file names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry rather than storing null; an empty or null name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before any put, or when nothing is registered under the
     * name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0)
            return null;

        return (cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Actions this service broadcasts locally all carry CATEGORY_DEFAULT, so receivers must add
     * that category to their filters.
     */
    static final String BROADCAST_LOADED = "com.Prileto.fullalbum.dnd.AudioCache.broadcast.LOADED";

    static final String EXTRA_FILENAME = "com.Prileto.fullalbum.dnd.extra.FILENAME";

    /**
     * Stores a true flag under the prefix plus the name in the private "AudioCacheService"
     * preferences, for example "notfound_old.cache"; apply writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(KEY_NOTFOUND_PREFIX + filename, true);
                editor.apply();
            }
        }
    }

    private static final String KEY_NOTFOUND_PREFIX = "notfound_";

    static final String EXTRA_MERGE_AND_DELETE = "com.Prileto.fullalbum.dnd.extra.MERGE_AND_DELETE";

    static final String BROADCAST_ERROR = "com.Prileto.fullalbum.dnd.AudioCache.broadcast.ERROR";

    static final String EXTRA_ERROR_MESSAGE = "com.Prileto.fullalbum.dnd.extra.ERROR_MESSAGE";
    static final String BROADCAST_CANCELLED = "com.Prileto.fullalbum.dnd.AudioCache.broadcast.CANCELLED";

    static final String BROADCAST_DOWNLOADED = "com.Prileto.fullalbum.dnd.AudioCache.broadcast.DOWNLOADED";

    static final String EXTRA_FROM_URI = "com.Prileto.fullalbum.dnd.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.Prileto.fullalbum.dnd.extra.TO_PATH";

    static final String BROADCAST_DOWNLOADING = "com.Prileto.fullalbum.dnd.AudioCache.broadcast.DOWNLOADING";

    /**
     * The map made here has no status listener until onCreate attaches cacheListener.
     */
    public AudioCacheService() {
        queuedFileName = "";

        currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
    }

    /**
     * loadingFileName is set before startService so a second request for the same name is dropped
     * until the loader replies. A name started directly no longer needs to wait in queuedFileName.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);

            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * All three values must be non-empty. The source intent's extras are copied first, carrying
     * its autoplay fields across, and the three puts afterward override any same-named extras it
     * held.
     */
    private void startUpdater(String filename, String key, String savedTo, Intent sourceIntent) {
        if (filename != null && !filename.isEmpty()
                && key != null && !key.isEmpty()
                && savedTo != null && !savedTo.isEmpty()) {

            Intent intent = new Intent(ACTION_SET_DOWNLOADED,
                    null, getApplicationContext(), AudioCacheUpdater.class);

            if (sourceIntent != null)
                intent.putExtras(sourceIntent.getExtras());

            intent.putExtra("com.Prileto.fullalbum.dnd.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra(EXTRA_KEY, key);
            intent.putExtra(EXTRA_PATH, savedTo);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    static final String EXTRA_KEY = "com.Prileto.fullalbum.dnd.extra.KEY";
    static final String EXTRA_PATH = "com.Prileto.fullalbum.dnd.extra.PATH";

    static final String ACTION_SET_DOWNLOADED = "com.Prileto.fullalbum.dnd.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * These setters do nothing once onDestroy has cleared currentCache.
     */
    public final void setItemSize(String file, int size) {
        if (currentCache != null)
            currentCache.setSize(file, size);
    }

    public final void setItemSizeAndState(String file, int size, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setSizeAndState(file, size, status);
    }

    public final void setItemState(String file, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setState(file, status);
    }

    static final String EXTRA_AUTOPLAY = "com.Prileto.fullalbum.dnd.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.Prileto.fullalbum.dnd.extra.AUTOPLAY_INTENT";

    /**
     * Keeps the part after the last '/', or after the last '\\' when there is no '/'. For example
     * "/data/a/song.mp3" gives "song.mp3", "x\\b.mp3" gives "b.mp3", and null gives "".
     */
    private static String baseName(String path) {
        if (path == null)
            return "";

        int pos = path.lastIndexOf('/');
        if (pos < 0)
            pos = path.lastIndexOf('\\');
        if (pos >= 0)
            path = path.substring(pos + 1);

        return path;
    }

    final void broadcastDownloaded(String key, String savedTo) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, savedTo);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String file, boolean value) {
        if (currentCache != null)
            currentCache.setFlag(file, value);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the URL is already pending, already on disk, or handed to the downloader;
     * false when there is no cache, the URL is empty, or the device is offline.
     */
    public final boolean queueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloadPending(url))
            return true;

        // Each call that gets past the pending check raises activeDownloads by one. finishDownload
        // lowers it, at once when nothing is queued, and the foreground notification is removed
        // only when the count reaches zero.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (currentCache != null
                && url != null && url.length() > 0) {

            // A cached entry counts only if its file still exists; a missing file falls through to
            // a fresh download. The early finishDownload balances the count raised above.
            if (!overwrite && currentCache.isCached(url)) {
                String path = currentCache.getPath(url);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setState(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    finishDownload();
                    return true;
                }
            }

            // When offline, control reaches the finishDownload at the end, which releases the
            // raised count and returns false.
            if (NetworkUtil.isOnline()) {
                // QUEUED is set before the downloader starts, so cancelDownload can act on the
                // item at once.
                currentCache.setState(url, CacheItem.Status.QUEUED);

                File directory = new File(currentCache.getDirectory());
                // The result of mkdirs is not checked; an existing directory is left as is.
                directory.mkdirs();

                // The path is stored on the item first, so the intent below and later getItemPath
                // calls read the same value.
                String path = currentCache.createDownloadPath(url);
                currentCache.setPath(url, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(url));
                intent.putExtra("com.Prileto.fullalbum.dnd.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the current cache file, so FileDownloaderReceiver can tell
                // whether a reply belongs to the current cache or must go to the updater.
                intent.putExtra("com.Prileto.fullalbum.dnd.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.Prileto.fullalbum.dnd.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                intent.putExtra("com.Prileto.fullalbum.dnd.extra.OVERWRITE", false);
                // Replies typed text/html are listed as unacceptable to the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.Prileto.fullalbum.dnd.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // Added after startService; the count stays raised until a DOWNLOADED, CANCELLED
                // or ERROR reply for this URL calls finishDownload.
                addPendingUrl(url);

                return true;
            }
        }

        finishDownload();
        return false;
    }

    private void broadcastAlreadyInCache(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    static final String BROADCAST_ALREADY_IN_CACHE = "com.Prileto.fullalbum.dnd.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean downloadItem(String file) {
        return queueDownload(file, false, false, null);
    }

    /**
     * Empty when no cache is held.
     */
    public final String getCacheDirectory() {
        return currentCache != null
                ? currentCache.getDirectory()
                : "";
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, for failures not tied to one item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Asks the loader to read another cache file with the merge flag set; the reply reaches
     * AudioCacheLoaderReceiver, which calls adoptCacheFile. Skipped when the name was flagged not
     * found earlier or is the current file. The name must not be null.
     */
    public final void startMergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean(KEY_NOTFOUND_PREFIX + filename, false);
            }

            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Built once and reused, so text and progress set for one notification remain on the builder
     * for later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Must match the channel created in onCreate on API 26 and later, or notifications there have
     * no channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Carries the item key in EXTRA_FILE alongside the message.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The same name does nothing. For the first file, the unnamed cache is merged into it without
     * saving. Otherwise the old cache is registered and saved under its old name before switching.
     * With no cache held, it switches directly. An empty name is ignored.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if(currentCache != null) {
                if (filename.equals(currentFileName))
                    return;

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCacheFile(filename, true);
                    return;
                }

                putCacheMap(currentFileName, currentCache);
                saveCurrent(currentFileName);
            }

            switchCacheFile(filename, false);
        }
    }

    /**
     * A registered map is reused with this service's listeners attached; the current entries are
     * merged into it only when skipSave is true. An unregistered name gets a new empty map,
     * registered at once, and a load is started for it. currentFileName is updated last in both
     * cases.
     */
    private void switchCacheFile(String filename, boolean skipSave) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
            currentCache.statusListener = cacheListener;
            putCacheMap(filename, currentCache);
            startLoader(filename);
        } else {
            cacheMap.deleteListener = fileDeleteListener;
            cacheMap.statusListener = cacheListener;

            if (skipSave && currentCache != null && cacheMap != currentCache)
                cacheMap.mergeFrom(currentCache);
            currentCache = cacheMap;
        }

        currentFileName = filename;

    }

    private void saveCurrent(String outFilename) {
        startSaver(outFilename, currentCache);
    }

    /**
     * Registering the map first makes it reachable through getCacheMap by the same name. A request
     * for the name already being saved is skipped.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0
                && cacheMap != null
                && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(filename, cacheMap);

            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final boolean isDownloadPending(String url) {
        return pendingUrls != null
                && url != null
                && pendingUrls.contains(url);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the outcome comes back as a CANCELLED reply
     * in FileDownloaderReceiver, which releases the count.
     */
    public final void cancelDownload(String file) {
        if (currentCache != null
                && file != null && file.length() > 0) {
            CacheItem.Status status = currentCache.getState(file);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.Prileto.fullalbum.dnd.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, file);
                intent.putExtra("com.Prileto.fullalbum.dnd.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Prileto.fullalbum.dnd.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Used after a plain load: merges the current map into whatever map is then registered under
     * the name, if the two differ.
     */
    private void switchCacheFileNow(String filename) {
        switchCacheFile(filename, true);
    }


    /**
     * Returns true for any cached item, even when its path is empty or its file is gone; false
     * when there is no cache, the key is empty, the device is offline, or the item is not cached.
     * A missing file only has its flag and state reset.
     */
    public final boolean deleteItem(String file) {
        if (currentCache != null
                && file != null && file.length() > 0 && NetworkUtil.isOnline()) {
            if (currentCache.isCached(file)) {
                String path = currentCache.getPath(file);
                if (path != null && path.length() > 0) {
                    File fileObj = new File(path);
                    if (fileObj.exists()) {
                        // Runs when FileDeleteTask reports; the flag and state change only after a
                        // successful delete.
                        FileDeleteTask fileDeleteTask = new FileDeleteTask((result) -> {
                            if (result) {
                                currentCache.setFlag(file, false);
                                currentCache.setState(file, CacheItem.Status.READY);
                                broadcastDeleted(file, path);
                            } else
                                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
                        });
                        fileDeleteTask.execute(new String[]{path});
                    } else {
                        currentCache.setFlag(file, false);
                        currentCache.setState(file, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    static final String EXTRA_FILE = "com.Prileto.fullalbum.dnd.extra.FILE";

    /**
     * Falls back to CacheItem.empty() when no cache is held.
     */
    public final CacheItem getItem(String file) {
        return (currentCache != null)
                ? currentCache.getItem(file)
                : CacheItem.empty();
    }

    public final boolean isItemLoaded(String file) {
        return currentCache != null
                ? currentCache.isLoaded(file)
                : false;
    }

    public final boolean isItemCached(String file) {
        return currentCache != null
                ? currentCache.isCached(file)
                : false;
    }

    public final String getItemPath(String file) {
        return currentCache != null
                ? currentCache.getPath(file)
                : "";
    }

    public final String getItemDownloadPath(String file) {
        return currentCache != null
                ? currentCache.getDownloadPath(file)
                : "";
    }

    /**
     * Writes the current map under the current name only when something changed since the last
     * SAVED reply.
     */
    private void saveCacheIfChanged() {
        if(hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Millisecond timestamps: a change at 1000 after a save at 900 gives true; equal times count
     * as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * ArraySet holds each URL once, so adding a URL that is already pending changes nothing.
     */
    private void addPendingUrl(String url) {
        if(pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }

        pendingUrls.add(url);
    }

    /**
     * Dropping to null when empty keeps null meaning "nothing pending".
     */
    private void removePendingUrl(String url) {
        if(pendingUrls != null) {
            pendingUrls.remove(url);
            if(pendingUrls.isEmpty())
                pendingUrls = null;
        }
    }

    /**
     * Clamped at zero so the count never goes negative. The save is started before
     * stopForeground(true) removes the notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if(activeDownloads <= 0) {
            activeDownloads = 0;

            saveCacheIfChanged();

            stopForeground(true);
        }
    }

    static final String BROADCAST_STATUS_CHANGE = "com.Prileto.fullalbum.dnd.AudioCache.broadcast.STATUS_CHANGE";

    static final String EXTRA_STATUS = "com.Prileto.fullalbum.dnd.extra.STATUS";

    /**
     * Each bind hands out a LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * The broadcast manager is fetched first because every receiver below registers with it, and
     * the channel must exist before any notification is posted. The constructor's map is replaced
     * only when missing or the EMPTY sentinel. Each receiver is registered once and the in-flight
     * names are reset.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
        NetworkUtil.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (currentCache == null
                || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), fileDeleteListener);
        }

        currentCache.statusListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter svcFilter = new IntentFilter("com.Prileto.fullalbum.dnd.FileDownloader.broadcast.DOWNLOADED");
            svcFilter.addAction("com.Prileto.fullalbum.dnd.FileDownloader.broadcast.DOWNLOADING");
            svcFilter.addAction("com.Prileto.fullalbum.dnd.FileDownloader.broadcast.PROGRESS");
            svcFilter.addAction("com.Prileto.fullalbum.dnd.FileDownloader.broadcast.CANCELLED");
            svcFilter.addAction("com.Prileto.fullalbum.dnd.FileDownloader.broadcast.ERROR");
            svcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, svcFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter svcFilter = new IntentFilter("com.Prileto.fullalbum.dnd.AudioCacheSaver.broadcast.SAVED");
            svcFilter.addAction("com.Prileto.fullalbum.dnd.AudioCacheSaver.broadcast.CANCELLED");
            svcFilter.addAction("com.Prileto.fullalbum.dnd.AudioCacheSaver.broadcast.ERROR");
            svcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, svcFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter svcFilter = new IntentFilter("com.Prileto.fullalbum.dnd.AudioCacheLoader.broadcast.LOADED");
            svcFilter.addAction("com.Prileto.fullalbum.dnd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            svcFilter.addAction("com.Prileto.fullalbum.dnd.AudioCacheLoader.broadcast.CANCELLED");
            svcFilter.addAction("com.Prileto.fullalbum.dnd.AudioCacheLoader.broadcast.ERROR");
            svcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, svcFilter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter svcFilter = new IntentFilter("com.Prileto.fullalbum.dnd.AudioCacheUpdater.broadcast.SAVED");
            svcFilter.addAction("com.Prileto.fullalbum.dnd.AudioCacheUpdater.broadcast.CANCELLED");
            svcFilter.addAction("com.Prileto.fullalbum.dnd.AudioCacheUpdater.broadcast.ERROR");
            svcFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, svcFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late reply reaches the cache. The pending save runs
     * while currentCache is still set, and only then are its listeners detached and the field
     * cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCacheIfChanged();

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action, which must be present. START and SET_ITEM do nothing. SAVE_CACHE
     * and LOAD_CACHE fall back to the current file when no name is given, and SAVE_CACHE with
     * ONLY_IF_CHANGED saves only after an unsaved change. START_NOT_STICKY means the system does
     * not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.Prileto.fullalbum.dnd.AudioCache.action.START")) {
        } else if (action.equals("com.Prileto.fullalbum.dnd.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.Prileto.fullalbum.dnd.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasUnsavedChanges())
                saveCurrent(filename);
        } else if(action.equals("com.Prileto.fullalbum.dnd.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals("com.Prileto.fullalbum.dnd.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.Prileto.fullalbum.dnd.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.Prileto.fullalbum.dnd.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            queueDownload(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Prileto.fullalbum.dnd.AudioCache.action.DELETE")) {
            String file = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(file);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on later binds.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    static final String BROADCAST_DELETED = "com.Prileto.fullalbum.dnd.AudioCache.broadcast.DELETED";

    /**
     * Handles the updater's replies for downloads that belonged to another cache file. SAVED fires
     * the autoplay intent if requested, broadcasts DOWNLOADED, and releases the count only when
     * the key was still pending. CANCELLED and ERROR only release a pending key. A cancelled
     * autoplay intent is ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.Prileto.fullalbum.dnd.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                            }
                        }
                    }
                    if(isDownloadPending(key)) {
                        removePendingUrl(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.Prileto.fullalbum.dnd.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0) {
                    if(isDownloadPending(key)) {
                        removePendingUrl(key);
                        finishDownload();
                    }
                }
            } else if("com.Prileto.fullalbum.dnd.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if(key != null && key.length() > 0) {
                    if(isDownloadPending(key)) {
                        removePendingUrl(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Downloads started for another cache file are handed to the updater once finished.
            final String filename = intent.getStringExtra("com.Prileto.fullalbum.dnd.extra.AUDIO_CACHE_FILENAME");
            // A reply also counts when the URL is loaded in the current map, so an item shared
            // with another cache file still gets its state updated here.
            final boolean isCurrent = (filename != null
                    && filename.equals(currentFileName));

            if ("com.Prileto.fullalbum.dnd.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if(isCurrent || currentCache.isLoaded(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setState(uri, CacheItem.Status.DOWNLOADING);
                        // Marks the URL pending again, in case the download was not started from
                        // queueDownload.
                        addPendingUrl(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.Prileto.fullalbum.dnd.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if(isCurrent || currentCache.isLoaded(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Flag set and state DOWNLOADED before autoplay and the broadcast, so
                        // listeners see a ready item.
                        currentCache.setFlag(uri, true);
                        currentCache.setState(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                }
                            }
                        }

                        // Read before removePendingUrl clears it; a current-file reply always
                        // releases one count.
                        boolean wasPending = (isCurrent || isDownloadPending(uri));
                        removePendingUrl(uri);
                        broadcastDownloaded(uri, path);
                        if(wasPending)
                            finishDownload();
                    }

                    // A download tagged with another cache file is also handed to the updater,
                    // which records it in that file's cache.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(filename, uri, path, intent);
                    }
                }
            } else if ("com.Prileto.fullalbum.dnd.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if(isCurrent || currentCache.isLoaded(uri)) {
                        // Byte counts are cast to int for setProgress; for example 1,250,000 of
                        // 5,000,000 shows a quarter-full bar. The notification shows the saved
                        // file's base name.
                        long progress = intent.getLongExtra("com.Prileto.fullalbum.dnd.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.Prileto.fullalbum.dnd.extra.TOTAL_BYTES", 0);
                        String savedTo = intent.getStringExtra(EXTRA_TO_PATH);
                        String displayName = (savedTo != null) ? baseName(savedTo) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.Prileto.fullalbum.dnd.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if(isCurrent || currentCache.isLoaded(uri)) {
                        // CANCELLED is recorded even when the count is not held; the count is
                        // released only for the current file or a pending URL.
                        currentCache.setState(uri, CacheItem.Status.CANCELLED);
                        if(isCurrent || isDownloadPending(uri)) {
                            removePendingUrl(uri);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.Prileto.fullalbum.dnd.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if(isCurrent || currentCache.isLoaded(uri)) {
                        currentCache.setState(uri, CacheItem.Status.ERROR);
                        // A non-empty message from the downloader is passed on; otherwise a
                        // generic error is sent.
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0)
                            broadcastErrorMessage(uri, message);
                        else
                            broadcastError();
                        if(isCurrent || isDownloadPending(uri)) {
                            removePendingUrl(uri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A plain load is applied only if its file is still the current one. A reply for a
            // file that has since been switched away from is ignored, but it ends that load.
            if ("com.Prileto.fullalbum.dnd.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // A merged file counts as a change, so the next save writes the merged
                        // result under the current name.
                        if (adoptCacheFile(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFileName)) {
                        // Merges any items added while the load ran into the loaded map, which
                        // then becomes current.
                        switchCacheFileNow(filename);
                        if (filename.equals(queuedFileName))
                            queuedFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName))
                        loadingFileName = "";
                }
            } else if ("com.Prileto.fullalbum.dnd.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null
                        && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.Prileto.fullalbum.dnd.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // With the merge flag, a missing file is flagged so startMergeAndDelete never asks
                // for it again; without it, an error is sent only for the load in flight.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null
                            && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.Prileto.fullalbum.dnd.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are ignored; only the load in flight broadcasts an
                // error.
                if (!mergeAndDelete) {
                    if (filename != null
                            && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Any outcome for the save in flight clears savingFileName and starts the queued load, so the
     * queue drains whether or not the save worked. Only SAVED moves lastSavedTime. Replies for
     * other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Prileto.fullalbum.dnd.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.Prileto.fullalbum.dnd.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.Prileto.fullalbum.dnd.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Sent when the saver reports that the save in flight succeeded, with the file name in
     * EXTRA_FILENAME.
     */
    static final String BROADCAST_SAVED = "com.Prileto.fullalbum.dnd.AudioCache.broadcast.SAVED";

}
