package com.Prileto.fullalbum.dnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player screen. It lists the album's tracks in a grid, shows a track's info when it is
 * tapped and offers to download, delete or cancel it on a long press. The playlist comes from
 * PlaylistManager: a saved file when there is one, else one expanded from the track arrays and
 * saved. Downloads go through the bound AudioCacheService.
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio.cache";
    /**
     * Columns on a phone; ColumnGridLayoutManager adds more on a tablet.
     */
    private static final int DEFAULT_COLUMNS = 1;
    /**
     * How long dialog 3 waits for a track's info before TrackInfoFailure gives up.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000L;

    /**
     * Set by TrackDownloadCallback from a failed download's message, shown by showDownloadResult.
     */
    String errorMessage;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoPath;
    /**
     * Dialog 2's text, built by buildTrackInfoText from the trackInfo fields.
     */
    String trackInfoText;
    boolean showingTrackInfo;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable trackInfoTimeout;
    private Dialog trackInfoDialog;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private TrackAdapter adapter;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = ((LocalBinder<AudioCacheService>) service).getService();
            cacheService.setCurrentFile(CACHE_FILE);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A loaded or expanded playlist is shown; when none could be loaded, the album's own is
     * expanded from the track arrays and saved for the next start.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks(PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_COLUMNS));
        adapter = new TrackAdapter();
        trackList.setAdapter(adapter);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        playlistFilter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        playlistFilter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        handler.removeCallbacksAndMessages(null);
        if (cacheBound)
            unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * The template gives the playlist's metadata; PlaylistManager adds the tracks.
     */
    private void expandPlaylist() {
        PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id),
                getString(R.string.playlist_title), getString(R.string.playlist_description),
                getString(R.string.playlist_artwork), getString(R.string.playlist_author),
                getString(R.string.playlist_genre), Collections.<AudioItem>emptyList()));
        Intent intent = new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RESID, R.array.track_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RESID, R.array.track_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RESID, R.array.track_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RESID, R.array.track_types);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        tracks.clear();
        if (playlist != null)
            tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    /**
     * A downloaded track's info is read from its file behind dialog 3; a track with no local file
     * shows its title and path at once.
     */
    private void showTrackInfo(AudioItem item) {
        final String path = (cacheService != null && cacheService.isItemCached(item.path))
                ? cacheService.getItemPath(item.path) : null;
        if (path == null || !new File(path).exists()) {
            new TrackInfoFallback(this, item).run();
            return;
        }
        showDialog(3);
        cancelTrackInfoTimeout(this);
        final Runnable timeout = new TrackInfoFailure(this);
        trackInfoTimeout = timeout;
        handler.postDelayed(timeout, TRACK_INFO_TIMEOUT_MILLIS);
        final TrackInfoCallback callback = new TrackInfoDialogCallback(this, item);
        new Thread(() -> {
            final TrackInfo trackInfo = TrackInfo.read(path);
            handler.post(() -> {
                // A newer tap, or the timeout, has taken over this request.
                if (trackInfoTimeout != timeout)
                    return;
                if (trackInfo != null) {
                    callback.onTrackInfo(trackInfo);
                } else {
                    cancelTrackInfoTimeout(this);
                    timeout.run();
                }
            });
        }).start();
    }

    private void showTrackActions(final AudioItem item) {
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(R.array.track_actions, (dialog, which) -> {
                    if (cacheService == null)
                        return;
                    if (which == 0) {
                        new PlaylistFetcher(this, cacheService).download(item, new TrackDownloadCallback(this, item));
                    } else if (which == 1) {
                        cacheService.deleteItem(item.path);
                    } else {
                        cacheService.cancelDownload(item.path);
                    }
                })
                .show();
    }

    private String trackStatus(AudioItem item) {
        if (cacheService == null)
            return "";
        if (cacheService.isItemCached(item.path))
            return getString(R.string.track_downloaded);
        CacheItem.Status status = cacheService.getItem(item.path).status;
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            return getString(R.string.track_downloading);
        return "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == 2) {
            final Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // A dialog 2 removed for a newer one closes after the newer one shows.
            dialog.setOnDismissListener(d -> {
                if (d == trackInfoDialog)
                    showingTrackInfo = false;
            });
            trackInfoDialog = dialog;
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * A finished download refreshes the list; a failed one shows the error text that
     * TrackDownloadCallback kept.
     */
    static void showDownloadResult(AudioplayerActivity activity, AudioItem item, DownloadResult result) {
        if (result != null && result.path != null) {
            activity.adapter.notifyDataSetChanged();
        } else if (activity.errorMessage != null) {
            Toast.makeText(activity, activity.errorMessage, Toast.LENGTH_LONG).show();
            activity.errorMessage = null;
        }
    }

    /**
     * Builds dialog 2's text, one line for each field that has a value.
     */
    static void buildTrackInfoText(AudioplayerActivity activity) {
        String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
        String[] values = {activity.trackInfoTitle, activity.trackInfoArtist, activity.trackInfoAlbum,
                activity.trackInfoGenre, activity.trackInfoComment, activity.trackInfoPath};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                if (text.length() > 0)
                    text.append('\n');
                text.append(labels[i]).append(": ").append(values[i]);
            }
        }
        activity.trackInfoText = text.toString();
    }

    /**
     * Cancels the pending timeout, so TrackInfoFailure does not run after the info came.
     */
    static void cancelTrackInfoTimeout(AudioplayerActivity activity) {
        if (activity.trackInfoTimeout != null) {
            activity.handler.removeCallbacks(activity.trackInfoTimeout);
            activity.trackInfoTimeout = null;
        }
    }

    /**
     * Removes the old dialog 2, so the next showDialog(2) builds it from the current fields.
     */
    static void removeTrackInfoDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    /**
     * Download callback for one audio item. It holds the activity and the item, so the result is
     * passed back to both through showDownloadResult.
     */
    private static final class TrackDownloadCallback implements PlaylistFetcher.DownloadCallback {
        final AudioplayerActivity outer;
        final AudioItem audioItem;

        TrackDownloadCallback(AudioplayerActivity audioplayer, AudioItem audioItem) {
            this.outer = audioplayer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(DownloadResult fetchResult) {
            AudioplayerActivity.showDownloadResult(this.outer, this.audioItem, fetchResult);
        }

        @Override
        public final void onMessage(String message, int code) {
            // Only MESSAGE_NOT_QUEUED and MESSAGE_DOWNLOAD_ERROR store the message as the
            // activity's error text, for later display; all other status reports are ignored.
            if (code == PlaylistFetcher.MESSAGE_NOT_QUEUED
                    || code == PlaylistFetcher.MESSAGE_DOWNLOAD_ERROR) {
                outer.errorMessage = message;
            }
        }
    }

    /**
     * Fills the activity's info fields from the lookup result for one item, then shows dialog 2
     * after closing dialog 3.
     */
    private static final class TrackInfoDialogCallback implements TrackInfoCallback {
        final AudioplayerActivity outer;
        final AudioItem audioItem;

        TrackInfoDialogCallback(AudioplayerActivity audioplayer, AudioItem audioItem) {
            this.outer = audioplayer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed first so it does not stay under dialog 2.
            this.outer.removeDialog(3);
            AudioplayerActivity.cancelTrackInfoTimeout(this.outer);
            outer.trackInfoTitle = audioItem.title;
            // Without trackInfo, artist, album and genre are blanked so values from an earlier
            // item do not show.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoGenre = trackInfo.genre;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoGenre = "";
            }
            // The comment is always cleared; title and path always come from the audio item.
            outer.trackInfoComment = "";
            outer.trackInfoPath = audioItem.path;
            AudioplayerActivity.buildTrackInfoText(outer);
            this.outer.showingTrackInfo = true;
            AudioplayerActivity.removeTrackInfoDialog(this.outer);
            // All fields are set before this call so the dialog is built from this track.
            this.outer.showDialog(2);
        }
    }

    /**
     * The fallback when no track info is available: dialog 2 shows only the item's title and
     * path, and the other fields are blank.
     */
    private static final class TrackInfoFallback implements Runnable {
        final AudioplayerActivity outer;
        final AudioItem audioItem;

        TrackInfoFallback(AudioplayerActivity audioplayer, AudioItem audioItem) {
            this.outer = audioplayer;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            AudioplayerActivity.cancelTrackInfoTimeout(this.outer);
            AudioplayerActivity.removeTrackInfoDialog(this.outer);
            outer.trackInfoTitle = audioItem.title;
            // These are cleared explicitly so values from a previous track are not displayed.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
            outer.trackInfoComment = "";
            outer.trackInfoPath = audioItem.path;
            AudioplayerActivity.buildTrackInfoText(outer);
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Reports a failed info lookup by closing dialog 3 and showing a toast instead of dialog 2.
     */
    private static final class TrackInfoFailure implements Runnable {
        final AudioplayerActivity outer;

        TrackInfoFailure(AudioplayerActivity audioplayer) {
            this.outer = audioplayer;
        }

        @Override
        public final void run() {
            // Closes dialog 3, then shows a long toast saying the track info could not be obtained.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.status.setText(trackStatus(item));
            holder.itemView.setOnClickListener(v -> showTrackInfo(item));
            holder.itemView.setOnLongClickListener(v -> {
                showTrackActions(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
        }
    }
}
