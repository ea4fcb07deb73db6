/*
 * Loads a playlist file, expands the current playlist into tracks read from string-array
 * resources, and writes it back to a file, handling one request at a time on the IntentService
 * worker thread. Requests arrive as intents carrying an action and extras. onStartCommand acts on
 * cancel at once on the main thread, while onHandleIntent processes load, expand and save in queue
 * order. The loaded or expanded playlist lives in a static field, so expand and save act on
 * whatever the last successful load or expand left there. Each step records a PlaylistStatus both
 * in a field and in shared preferences, and results go out as local broadcasts.
 */
package com.Prileto.fullalbum.dnd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands, and saves {@link Playlist} files in the background.
 * <p>
 * Lengthy operations are performed in the following sequence of steps:
 * <ol>
 * <li>external intent-based requests are received asynchronously.
 * <li>tasks are enqueued, via onStartCommand callback, and handled in the worker thread
 * <li>results are broadcast back to interested parties
 * </ol>
 * <p>
 * The following functions are currently supported. PlaylistManager can
 * load a playlist file into a Playlist object.
 * Then, it can expand the playlist into a full set of AudioItem objects.
 * Then, it can save the current playlist back to an external file.
 * <p>
 * While working, PlaylistManager broadcasts back to interested parties
 * its current status.
 */
public class Audioplayer_1596905246_4990562343_PlaylistManager extends IntentService {
    /**
     * Action names, broadcast names and the preferences file name all derive from this prefix,
     * while extra keys use EXTRA_PREFIX, so receivers must filter on the ACTION_PREFIX-based
     * strings.
     */
    private static final String ACTION_PREFIX = "com.example.fullalbum.dnd.Audioplayer_1596905246_4990562343.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.example.fullalbum.dnd.PlaylistManager";

    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is persisted in a preferences file named after the action prefix, under the key
     * STATUS, so the static helpers can read it without a service instance.
     */
    public static final String SHARED_PREFS_NAME = ACTION_PREFIX;
    public static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Static because an IntentService stops itself once its queue is empty, and instance fields
     * would be lost between requests; a later ACTION_EXPAND or ACTION_SAVE relies on this
     * surviving.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile fields are written on the worker thread and read from onStartCommand and onDestroy
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1596905246_4990562343_PlaylistManager() {
        super("Audioplayer_1596905246_4990562343_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING because savePlaylist reuses the loader field for
        // the write.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            // Cancel is handled here rather than queued, because onHandleIntent runs requests one
            // after another and would only see a cancel after the running load or expand finished;
            // setting the flags lets that running work observe them.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is validated, so an empty or missing
                // name then overwrites it with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day, 24*60*60*1000 = 86,400,000 ms; loadIntent
                // sends 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L /* day */);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of three cancellation signals counts here, including an expander left in the
                // field by an earlier expand in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a successful load; a stale,
                        // missing or failed load keeps the previous one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status name tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported failure.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion requires a playlist already in the static field, from an earlier load
                // or from setCurrentPlaylist.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four resource ids are required, because each is passed to
                    // getStringArray; 0 is not a valid resource id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set,
                    // savePlaylist still runs and then reports ERROR_SAVING; only an empty string
                    // skips saving.
                    final boolean saveNeeded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // Stored in the field before building so that onStartCommand or
                            // onDestroy can cancel it while setTracks and build run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] retFileNames = resources.getStringArray(filesResId);
                                final String[] retTitles = resources.getStringArray(titlesResId);
                                final String[] retDescriptions = resources.getStringArray(descrsResId);
                                final String[] retTrackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the loaded playlist; only the track list
                                // comes from the resource arrays.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.setTracks(retFileNames, retTitles, retDescriptions, retTrackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before any
                            // broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // A later ACTION_SAVE or ACTION_EXPAND now works on the expanded
                                // playlist, not the one read from the file.
                                currentPlaylist = expandedPlaylist; // destructive
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving runs after the EXPANDED broadcast, so receivers hear of the
                            // expansion before the status moves to SAVING and then SAVED or
                            // ERROR_SAVING.
                            if (saveNeeded) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report, so
                    // the error broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; a null playlist or empty name ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is already handled in onStartCommand
            }
        }
    }

    /**
     * The trailing dot lets callers match any action or broadcast name of this service by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Retrieve the current playlist status
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        // Reads the persisted value, so it reflects the last step even after the service has
        // stopped; UNKNOWN is returned when nothing was ever stored.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS))
            ret = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent loadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596905246_4990562343_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when reading is cancelled or fails (status left at LOADING), when the file is
     * stale, missing or unreadable; only a fresh file yields a playlist. The loader is kept in a
     * field so it can be cancelled mid-read.
     */
    private Playlist loadPlaylist(final String pathName, final long maxAgeMillisecs) {
        Playlist theList = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                final long timeLoading = System.currentTimeMillis();
                loader.read(Audioplayer_1596905246_4990562343_PlaylistManager.this, pathName);
                if (loader.isCancelled() || loader.isFailed()) {
                    return theList;
                } else {
                    // For example, loading at 10,000 ms with a saved timestamp of 4,000 ms gives
                    // an age of 6,000, which passes a one-day limit. A negative age, from a
                    // timestamp later than now, counts as stale unless the limit is 0 or less.
                    final long age = timeLoading - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        theList = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(theList);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        // return the null
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return theList;
    }

    /**
     * Rejects a null playlist or a null or empty name before touching the file, reporting
     * ERROR_SAVING with the name if one was given.
     */
    private void savePlaylist(final Playlist pl, final String fileName) {
        if (pl == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is set before the loader field is replaced, so onDestroy will not mark this
        // writer cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(pl);
        if (loader != null) {
            try {
                loader.write(Audioplayer_1596905246_4990562343_PlaylistManager.this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * The field feeds the status extra of broadcasts, and the preference feeds getStatus, so both
     * are updated together.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(SHARED_PREF_STATUS, status);
    }

    /**
     * The status extra reads the field, so callers call setStatus first; filename and id are added
     * only when non-null.
     */
    private void broadcastError(final String pathName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (pathName != null) {
            broadcast.putExtra(EXTRA_FILENAME, pathName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, which is acceptable on the worker thread and means getStatus
     * sees the new value as soon as this returns.
     */
    private void saveStatus(final String keyName, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(keyName, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Exposes the playlist shared by all service instances to code outside the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Placing a playlist here lets ACTION_EXPAND or ACTION_SAVE run without a prior ACTION_LOAD.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
}
