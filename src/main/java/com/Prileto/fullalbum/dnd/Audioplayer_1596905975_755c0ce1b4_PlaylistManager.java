/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, saving it, and cancelling the running
 * job. Each job sets a status that is kept both in a field and in private SharedPreferences, so
 * the static isLoading, isSaving and isExpanding checks can read it from any context. Results go
 * out as local broadcasts. A loaded or expanded playlist is also kept in the static
 * currentPlaylist, which the expand and save actions then take as their input. A cancel request is
 * acted on in onStartCommand on the main thread, because queued intents only run once the current
 * job has finished.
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

public class Audioplayer_1596905975_755c0ce1b4_PlaylistManager extends IntentService {

    /**
     * Static, so every instance of the service and any caller in the process see the same
     * playlist; load and expand replace it, and save and expand read it.
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1596905975_755c0ce1b4_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1596905975_755c0ce1b4_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the persisted status rather than a field, so the answer does not depend on whether a
     * service instance is alive.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == Audioplayer_1596905975_755c0ce1b4_PlaylistManager.readStatus(contextWrapper);
    }

    /**
     * Also true while EXPANDING, so callers waiting on a load treat an expansion as busy too;
     * isSaving below does the same.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1596905975_755c0ce1b4_PlaylistManager.readStatus(contextWrapper);
        return PlaylistStatus.LOADING == status ||
               PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audioplayer_1596905975_755c0ce1b4_PlaylistManager.readStatus(contextWrapper);
        return PlaylistStatus.SAVING == status ||
               PlaylistStatus.EXPANDING == status;
    }

    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as "accept any
     * timestamp", so a file loaded this way is never rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audioplayer_1596905975_755c0ce1b4_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Actions and broadcasts are built from getActionPrefix, while the extras keys use their own
     * fixed prefix; receivers must match these exact strings.
     */
    public static final String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";

    public static final String EXTRA_FILENAME =
        "com.Prileto.fullalbum.dnd.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.Prileto.fullalbum.dnd.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    public static final String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";

    public static final String EXTRA_FILES_RES_ID =
        "com.Prileto.fullalbum.dnd.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
        "com.Prileto.fullalbum.dnd.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.Prileto.fullalbum.dnd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.Prileto.fullalbum.dnd.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";

    public static final String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.Prileto.fullalbum.dnd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
        "com.Prileto.fullalbum.dnd.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
        "com.Prileto.fullalbum.dnd.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. It is the maximum age used when a
     * load intent carries no max-age extra.
     */
    public static final long DAY =
        1000l * 60l * 60l * 24l;

    public static String getActionPrefix() {
        return "com.Prileto.fullalbum.dnd.Audioplayer_1596905975_755c0ce1b4.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. The stored string must be the name of a
     * PlaylistStatus constant, because Enum.valueOf throws IllegalArgumentException for any other
     * value.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.Prileto.fullalbum.dnd.Audioplayer_1596905975_755c0ce1b4.PlaylistManager",
            Context.MODE_PRIVATE
        );
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel a running job, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the persisted status for this instance; broadcastError and the not-loaded broadcast
     * read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Currently loaded playlist
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel request in onStartCommand; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Returns a playlist only if the loader is neither cancelled nor failed and its timestamp is
     * young enough; otherwise returns null with the status set. Example: with max age DAY, a
     * timestamp one hour old gives FRESH and one two days old gives STALE. A timestamp in the
     * future also counts as STALE unless maxAgeMillisecs <= 0.
     */
    private Playlist loadPlaylist(String inputFile, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field instead of a local so a cancel arriving on the main thread can mark
        // this loader CANCELLED while read() runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before read(), so the age is measured against the moment the request
                // started rather than the moment the file finished loading.
                long now = System.currentTimeMillis();

                loader.read(this, inputFile);

                // A cancelled or failed read leaves the status unchanged, still LOADING, and
                // returns null; onHandleIntent then decides between a cancel error and a
                // not-loaded broadcast.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // No broadcast is sent here; the null result makes onHandleIntent send
                // BROADCAST_PLAYLIST_NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String outputFile) {
        // A null playlist, such as a save requested before anything was loaded, or a missing path
        // fails at once with ERROR_SAVING and an error broadcast.
        if (playlist == null || outputFile == null || "".equals(outputFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFile, null);
            return;
        }

        // SAVING also keeps onDestroy from cancelling the loader, so a write in progress is left
        // to finish.
        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in a loader so write() can serialise it; this replaces any loader
        // left in the field by an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, outputFile);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(outputFile);

        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFile, null);
        }
    }

    public Audioplayer_1596905975_755c0ce1b4_PlaylistManager() {
        super(Audioplayer_1596905975_755c0ce1b4_PlaylistManager.class.getSimpleName());
    }

    /**
     * The order matters to callers: broadcastError reads the field, so every error path sets its
     * status first and broadcasts second.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after setStatus returns
     * already sees the new value.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
            "com.Prileto.fullalbum.dnd.Audioplayer_1596905975_755c0ce1b4.PlaylistManager",
            Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each filename or playlist id extra is added only when non-null, so receivers must allow
     * either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any broadcast; IntentService calls onCreate before the first
        // onHandleIntent, so every job finds it set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is under way; an active expander
        // is cancelled in every case.
        if (PlaylistStatus.SAVING != status && loader != null &&
            (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the path is checked, so an empty path still goes LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                String inputFile = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than DAY is rejected as STALE; createLoadIntent
                // sends 0 to turn this check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY);
                if (inputFile == null || "".equals(inputFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(inputFile, null);
                } else {
                    playlist = loadPlaylist(inputFile, maxAgeMillisecs);
                    // Covers a cancel flag set by onStartCommand as well as a loader or expander
                    // marked cancelled, and reports CANCELLED_LOADING instead of a result.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(inputFile, null);
                        return; // *** EXIT ***
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, inputFile);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status is whatever loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING,
                        // or still LOADING if the loader failed.
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, inputFile);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpand;
                int filesResID, titlesResID, descriptionsResID, trackTypesResID;
                Playlist playlist = null;
                // Expansion builds on whatever load or expand last stored here; with none it fails
                // at once as ERROR_EXPANDING.
                Playlist templateList = currentPlaylist;
                String outputFile;

                if (templateList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The template id is kept so the cancellation branch below can name the playlist
                // in its error broadcast.
                String errorPlaylist = templateList.id;
                // Each ID must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for an ID that has none, including the default 0.
                filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                outputFile = intent.getStringExtra(EXTRA_FILENAME);
                // An empty path or a missing flag disables saving. A null path gives true when the
                // flag is set, since "".equals(null) is false; savePlaylist then reports
                // ERROR_SAVING.
                saveAfterExpand =
                    (!"".equals(outputFile) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templateList.id);
                    return;
                } else if (templateList != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the template's id and title, and the metadata
                        // copied below carries genre, author, description and artwork over to the
                        // expanded playlist.
                        expander = new Playlist.PlaylistExpander(templateList.id, templateList.title);
                        if (expander != null) {
                            final String[] files =
                                resources.getStringArray(filesResID);
                            final String[] titles =
                                resources.getStringArray(titlesResID);
                            final String[] descriptions =
                                resources.getStringArray(descriptionsResID);
                            final String[] trackTypes =
                                resources.getStringArray(trackTypesResID);
                            expander.genre = templateList.genre;
                            expander.author = templateList.author;
                            expander.description = templateList.description;
                            expander.artwork = templateList.artwork;
                            playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after building, because a cancel can arrive on the main thread while
                // build() runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, errorPlaylist);
                    return; // *** EXIT ***
                }
                if (playlist != null) {
                    // When saveAfterExpand is set, the status moves on to SAVING and then SAVED or
                    // ERROR_SAVING, so EXPANDED is only the final status when no save follows.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which currentPlaylist becomes
                    // just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                    if (saveAfterExpand) {
                        savePlaylist(playlist, outputFile);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templateList.id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or overrides it with ERROR_SAVING when
                // currentPlaylist or the path is missing.
                setStatus(PlaylistStatus.SAVING);
                String outputFile = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, outputFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
     * waiting behind the running job. The CANCEL intent is still passed to super, queued, and
     * ignored when onHandleIntent later reaches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then repeats the loader and expander checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
