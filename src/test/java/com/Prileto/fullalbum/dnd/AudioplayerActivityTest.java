/*
 * Drives AudioplayerActivity under Robolectric: start() builds and sets it up, then waits until
 * the track list shows one row per entry of R.array.track_files. The helpers read the RecyclerView
 * rows, their title and status texts, the long-press action dialog and the track-info dialog with
 * id 2; dialog 3 is the progress dialog shown while a downloaded track's tags are read. setUp
 * clears the static current playlist, the static cache map for the activity's cache file and the
 * files in the temporary audio_cache directory, so every test starts with nothing loaded or
 * downloaded. Downloads go through the AudioCacheService held by AppHost, and one test checks
 * CustomCheckboxPreference on its own.
 */
package com.Prileto.fullalbum.dnd;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Directory under the JVM temp dir where downloads land, as the failed-download test shows by
     * blocking a track's path in it.
     */
    private static final File CACHE_DIR = new File(System.getProperty("java.io.tmpdir"), "audio_cache");

    private AppHost host;
    private String[] urls;

    @Before
    public void setUp() throws Exception {
        // Both are static, so a playlist or cache map left by an earlier test would otherwise be
        // reused by the next activity.
        PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(AudioplayerActivity.CACHE_FILE, null);
        // Only direct children are deleted; listFiles is null when the directory does not exist
        // yet, hence the empty array.
        File[] old = CACHE_DIR.listFiles();
        for (File f : (old != null) ? old : new File[0])
            f.delete();
        host = new AppHost();
        urls = host.app.getResources().getStringArray(R.array.track_files);
    }

    /**
     * The first start finds no saved playlist, so it expands the album from resources and saves
     * it; once the in-memory playlist is cleared, the next start reads the saved file, and the
     * status becomes FRESH.
     */
    @Test
    public void firstStartExpandsAndSavesTheAlbumAndNextStartLoadsTheFile() {
        List<String> album = Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles));
        ActivityController<AudioplayerActivity> first = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        // Nothing to load, so the album is expanded and saved.
        host.await(() -> titles(first.get()).equals(album)
                && PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        assertEquals(1, grid(first.get()).getSpanCount()); // a phone keeps the default column
        // The whole lifecycle runs to destroy before the second activity is built.
        first.pause().stop().destroy();

        // Without this, the second start would reuse the static playlist instead of reading the
        // file.
        PlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity next = start();
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
        assertEquals(album, titles(next));
    }

    /**
     * These qualifiers give an extra-large landscape screen, where the grid is expected to use
     * more than the phone's single column.
     */
    @Test
    @Config(qualifiers = "xlarge-land-xhdpi")
    public void tabletGridHasMoreThanOneColumn() {
        AudioplayerActivity activity = start();
        int columns = grid(activity).getSpanCount();
        assertTrue(columns > 1);

        // Attached again, as after a fragment swap, the list keeps its column count.
        RecyclerView list = list(activity);
        // Removing and re-adding the list sends it through detach and attach again.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        idle();
        assertEquals(columns, grid(activity).getSpanCount());
    }

    /**
     * Tapping a downloaded track shows progress dialog 3 while its tags are read, then dialog 2
     * with title, artist, album, genre and path; tapping a track that is not downloaded shows only
     * its title and path.
     */
    @Test
    public void tapShowsDownloadedTagsAfterDialog3ThenTheNewestTrackOnly() {
        AudioplayerActivity activity = start();
        String path = download(0);
        // The shadow retriever answers these tag values for this data source.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Full Album");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Rock");

        row(activity, 0).performClick();
        ShadowActivity screen = shadowOf(activity);
        assertTrue(screen.getDialogById(3) instanceof ProgressDialog && screen.getDialogById(3).isShowing());
        // Dialog 2 appears only after host.await has let the pending tag reading run.
        host.await(() -> screen.getDialogById(2) != null);
        // Robolectric's removeDialog only forgets the dialog; Android's also dismisses it.
        assertNull(screen.getDialogById(3));
        // Path shows the track's URL from R.array.track_files, not the downloaded file path.
        assertEquals("Title: Opening\nArtist: The Band\nAlbum: Full Album\nGenre: Rock\nPath: " + urls[0],
                trackInfo(activity));

        // Not downloaded: dialog 2 at once, without the earlier track's tags.
        row(activity, 1).performClick();
        assertEquals("Title: Interlude\nPath: " + urls[1], trackInfo(activity));
        assertNull(screen.getDialogById(3));
    }

    /**
     * If the tags cannot be read, dialog 3 closes, a toast shows the error text and dialog 2 never
     * opens.
     */
    @Test
    public void unreadableTagsCloseDialog3WithAToast() {
        AudioplayerActivity activity = start();
        // The shadow retriever throws IllegalArgumentException when it is given this file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(download(0)), new IllegalArgumentException());

        row(activity, 0).performClick();
        ShadowActivity screen = shadowOf(activity);
        assertNotNull(screen.getDialogById(3));
        host.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(screen.getDialogById(3));
        // The last dialog shown is still 3, which is how the test knows that dialog 2 never
        // opened.
        assertEquals(Integer.valueOf(3), screen.getLastShownDialogId()); // no dialog 2
    }

    @Test
    public void downloadActionFetchesTheTrackAndListShowsItDownloaded() throws Exception {
        AudioplayerActivity activity = start();
        ShadowAlertDialog actions = longPress(activity, 0);
        assertEquals("Opening", actions.getTitle().toString());
        // The tests use these items by index: 0 downloads, 1 deletes and 2 cancels.
        assertArrayEquals(host.app.getResources().getStringArray(R.array.track_actions), actions.getItems());

        actions.clickOnItem(0);
        // idle runs only the main looper, so the row shows "downloading" before any service has
        // handled the request.
        idle();
        assertEquals(activity.getString(R.string.track_downloading), status(activity, 0));
        host.await(() -> status(activity, 0).equals(activity.getString(R.string.track_downloaded)));
        AudioCacheService service = host.service(AudioCacheService.class);
        assertArrayEquals(Files.readAllBytes(new File("stubs/tracks/01-opening.wav").toPath()),
                Files.readAllBytes(new File(service.getItemPath(urls[0])).toPath()));
    }

    /**
     * Going offline gives an immediate "not queued" toast; back online, a directory sitting at the
     * track's file path makes the downloader fail, and the second toast names that path.
     */
    @Test
    public void failedDownloadShowsTheErrorInAToast() {
        AudioplayerActivity activity = start();
        ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        network.setActiveNetworkInfo(null);
        longPress(activity, 0).clickOnItem(0);
        // No wait is needed: the toast is already shown when the click returns.
        assertEquals(activity.getString(R.string.download_not_queued), ShadowToast.getTextOfLatestToast());

        // Online, but a directory takes the download's path, so the downloader fails.
        network.setActiveNetworkInfo(online);
        // mkdirs makes a directory at the name the download would write to, so the downloader
        // cannot create its file there.
        File blocker = new File(CACHE_DIR, "01-opening.wav");
        blocker.delete();
        assertTrue(blocker.mkdirs());
        longPress(activity, 0).clickOnItem(0);
        // Two toasts in total: the offline one and this error.
        host.await(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(blocker.getPath()));
    }

    @Test
    public void deleteActionRemovesTheDownload() {
        AudioplayerActivity activity = start();
        String path = download(0);
        host.await(() -> status(activity, 0).equals(activity.getString(R.string.track_downloaded)));

        longPress(activity, 0).clickOnItem(1);
        AudioCacheService service = host.service(AudioCacheService.class);
        // Once the delete is done, the entry is no longer cached and the row's status text is
        // empty.
        host.await(() -> !service.isItemCached(urls[0]) && status(activity, 0).isEmpty());
        assertFalse(new File(path).exists());
    }

    /**
     * Cancelling a queued download leaves the row on "downloading" until the cancel is handled;
     * afterwards the item is CANCELLED, the status is empty, no file exists and no toast is shown.
     */
    @Test
    public void cancelActionStopsAQueuedDownloadWithoutAToast() {
        AudioplayerActivity activity = start();
        longPress(activity, 0).clickOnItem(0);
        longPress(activity, 0).clickOnItem(2);
        idle();
        assertEquals(activity.getString(R.string.track_downloading), status(activity, 0));
        // The cancel reaches the downloader before it gets to the request, as behind other downloads.
        Intent request = shadowOf(host.app).getNextStartedService();
        // The first started intent, held back above, reaches FileDownloader.onStartCommand only
        // after runStartedServices has delivered the rest, cancel included.
        host.runStartedServices();
        host.service(FileDownloader.class).onStartCommand(request, 0, 1000);

        AudioCacheService service = host.service(AudioCacheService.class);
        host.await(() -> service.getItem(urls[0]).status == CacheItem.Status.CANCELLED
                && status(activity, 0).isEmpty());
        assertFalse(new File(service.getItemDownloadPath(urls[0])).exists());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void customCheckboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(host.app);
        preference.setTitle("A title too long for one line");
        View view = LayoutInflater.from(host.app).inflate(
                android.support.v7.preference.R.layout.preference, new FrameLayout(host.app), false);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // The support library's preference layout starts with a single-line title.
        assertTrue(title.isSingleLine());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(title.isSingleLine());
        assertEquals("A title too long for one line", title.getText().toString());
    }

    private AudioplayerActivity start() {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.await(() -> titles(activity).size() == urls.length);
        return activity;
    }

    /** Runs the main looper only: started services wait. */
    private static void idle() {
        // idleFor moves the main looper's clock forward by one second, running tasks posted within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Has AudioCacheService download a track and returns its file. */
    private String download(int track) {
        AudioCacheService service = host.service(AudioCacheService.class);
        // true means the request was taken; the wait ends once the file is cached.
        assertTrue(service.downloadItem(urls[track]));
        host.await(() -> service.isItemCached(urls[track]));
        return service.getItemPath(urls[track]);
    }

    private static RecyclerView list(AudioplayerActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.track_list);
    }

    private static GridLayoutManager grid(AudioplayerActivity activity) {
        return (GridLayoutManager) list(activity).getLayoutManager();
    }

    private static View row(AudioplayerActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // pass positions that are on screen.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(AudioplayerActivity activity) {
        List<String> titles = new ArrayList<>();
        // Only attached child views are read, so the result lists the rows laid out now, not the
        // whole adapter.
        for (int i = 0; i < list(activity).getChildCount(); i++)
            titles.add(((TextView) list(activity).getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        return titles;
    }

    private static String status(AudioplayerActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.track_status)).getText().toString();
    }

    private static ShadowAlertDialog longPress(AudioplayerActivity activity, int position) {
        row(activity, position).performLongClick();
        // The long click opens an AlertDialog, and the latest one is taken to be the action
        // dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String trackInfo(AudioplayerActivity activity) {
        // Fails unless dialog 2 has been created and is showing.
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }
}
