/*
 * Drives AudioCacheService end to end under Robolectric. Each test starts the service by intent or
 * calls its public methods, lets the host run the started services, and waits until the collector
 * has heard the expected local broadcast. The collector is registered in setUp for FileDownloader,
 * AudioCacheService and AudioCacheLoader broadcasts and appends every intent to seen. seen() and
 * await() search that list by action plus a URL, file or file-name extra. setUp wipes the cache
 * directory first so no earlier track counts as cached, and tearDown unregisters the collector
 * before the host destroys the services.
 */
package com.Prileto.fullalbum.dnd;

import static com.Prileto.fullalbum.dnd.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService with its helper services, started through AppHost as Android would start
 * them, downloading from the stub server on localhost:8080. Cache file names differ per test
 * because AudioCacheService keeps its maps in static state.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Base URL of the stub server; HOST itself is also requested as a track, and the test for HTML
     * responses expects it to come back as text/html.
     */
    private static final String HOST = "http://localhost:8080/";
    private static final String TRACK1 = HOST + "01-opening.wav";
    private static final String TRACK2 = HOST + "02-interlude.wav";
    /**
     * Prefixes to which FileDownloader broadcast names and AudioCacheService action names are
     * appended, as in ACTION + "DOWNLOAD" in start().
     */
    private static final String FD = "com.Prileto.fullalbum.dnd.FileDownloader.broadcast.";
    private static final String ACTION = "com.Prileto.fullalbum.dnd.AudioCache.action.";
    /**
     * Sent by AudioCacheLoader itself, so it is heard even when AudioCacheService does not apply
     * the load it reports.
     */
    private static final String LOADER_LOADED = "com.Prileto.fullalbum.dnd.AudioCacheLoader.broadcast.LOADED";

    /**
     * Every broadcast heard, in arrival order; seen() returns the first match, so a test that
     * needs a later broadcast of the same kind clears this list first.
     */
    private final List<Intent> seen = new ArrayList<>();
    private final BroadcastReceiver collector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };
    private AppHost host;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() {
        // Deleted recursively before the host starts, so a track file left by an earlier test
        // cannot make isItemCached true.
        deleteTree(new File(AudioCacheMap.EMPTY.getDirectory()));
        host = new AppHost();
        app = host.app;
        // Tests call methods on this instance and read its shadow for the foreground state that
        // intents started through app leave on it.
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED"})
            filter.addAction(FD + name);
        for (String action : new String[]{BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED,
                BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR, BROADCAST_DELETED, BROADCAST_SAVED,
                BROADCAST_LOADED, LOADER_LOADED})
            filter.addAction(action);
        // An intent that carries a category matches only if the filter lists that category, so
        // DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(collector, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton: receivers left registered would hear the
        // next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(collector);
        // Runs after unregistering, so nothing sent while the services shut down reaches this
        // test's list.
        host.destroyAll();
    }

    /**
     * A DOWNLOAD intent puts the service in the foreground with the download notification, stores
     * bytes equal to the stub's file, and leaves the foreground with the notification removed once
     * the download is done.
     */
    @Test
    public void downloadIntentFetchesTrackIntoCacheUnderForegroundNotification() throws Exception {
        start("DOWNLOAD", EXTRA_FROM_URI, TRACK1);
        // Delivers the queued start; the assertions right after expect the service to still be in
        // the foreground at this point.
        host.runStartedServices();
        ShadowService shadow = shadowOf(service);
        assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
        assertNotNull(shadow.getLastForegroundNotification());
        assertFalse(shadow.isForegroundStopped());

        Intent downloaded = await(BROADCAST_DOWNLOADED, TRACK1);
        String path = service.getItemDownloadPath(TRACK1);
        assertEquals(path, downloaded.getStringExtra(EXTRA_TO_PATH));
        // The cached file must equal stubs/tracks/01-opening.wav, read relative to the working
        // directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/tracks/01-opening.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        // FileDownloader's own three broadcasts and the service's DOWNLOADING must all have been
        // heard for TRACK1.
        for (String action : new String[]{FD + "DOWNLOADING", FD + "PROGRESS", FD + "DOWNLOADED",
                BROADCAST_DOWNLOADING})
            assertNotNull(action, seen(action, TRACK1));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(TRACK1).status);
        assertTrue(service.isItemCached(TRACK1));
        assertTrue(shadow.isForegroundStopped());
        assertNull(shadow.getLastForegroundNotification());
    }

    /**
     * A second download of a cached track returns true, starts no service and answers
     * ALREADY_IN_CACHE with the cached path; offline, a new track returns false and stays READY,
     * not pending.
     */
    @Test
    public void cachedTrackIsNotFetchedAgainAndNothingIsQueuedOffline() {
        service.downloadItem(TRACK1);
        await(BROADCAST_DOWNLOADED, TRACK1);

        assertTrue(service.downloadItem(TRACK1));
        // No started service means no request was passed on to a downloader for the cached track.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(service.getItemPath(TRACK1),
                await(BROADCAST_ALREADY_IN_CACHE, TRACK1).getStringExtra(EXTRA_TO_PATH));
        // Nothing was queued, so the notification the call raised goes again.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A null active network makes the device look offline to the service.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(service.downloadItem(TRACK2));
        assertNull(shadowOf(app).peekNextStartedService());
        assertFalse(service.isDownloadPending(TRACK2));
        assertEquals(CacheItem.Status.READY, service.getItem(TRACK2).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlResponseIsReportedAsErrorAndLeavesNoFile() {
        start("DOWNLOAD", EXTRA_FROM_URI, HOST);
        Intent error = await(BROADCAST_ERROR, HOST);
        assertEquals(app.getString(R.string.download_unacceptable_type, "text/html", HOST),
                error.getStringExtra(EXTRA_ERROR_MESSAGE));
        assertEquals(CacheItem.Status.ERROR, service.getItem(HOST).status);
        // No file may remain at the download path after the rejected response.
        assertFalse(new File(service.getItemDownloadPath(HOST)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Two downloads are queued and the second is cancelled: TRACK1 still finishes, while TRACK2
     * never gets DOWNLOADING, ends CANCELLED without a file, and the foreground ends.
     */
    @Test
    public void cancelledQueuedDownloadNeverRunsAndEndsTheNotification() {
        // All three requests are recorded before the host delivers any, so FileDownloader takes
        // the cancel on the main thread while its worker is still busy with TRACK1.
        service.downloadItem(TRACK1);
        service.downloadItem(TRACK2);
        service.cancelDownload(TRACK2);
        await(FD + "CANCELLED", TRACK2);

        // No wait for TRACK1 here: its DOWNLOADED must already have been heard by the time
        // TRACK2's CANCELLED was.
        assertNotNull(seen(BROADCAST_DOWNLOADED, TRACK1));
        assertNull(seen(FD + "DOWNLOADING", TRACK2));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(TRACK2).status);
        assertFalse(new File(service.getItemDownloadPath(TRACK2)).exists());
        assertFalse(service.isDownloadPending(TRACK2));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesDownloadedTrackAndReportsAPathItCannotDelete() throws Exception {
        service.downloadItem(TRACK1);
        service.downloadItem(TRACK2);
        await(BROADCAST_DOWNLOADED, TRACK2);
        String path1 = service.getItemPath(TRACK1);
        String path2 = service.getItemPath(TRACK2);
        File blocked = new File(path2);
        // File.delete fails on a directory that has children, so swapping TRACK2's file for a
        // non-empty directory makes its delete fail.
        assertTrue(blocked.delete() && blocked.mkdir() && new File(blocked, "keep").createNewFile());

        // TRACK1 is deleted by intent and TRACK2 by direct call; deleteItem returns true even
        // though that delete later fails, and the failure arrives as BROADCAST_ERROR.
        start("DELETE", EXTRA_FROM_URI, TRACK1);
        assertTrue(service.deleteItem(TRACK2));
        assertEquals(path1, await(BROADCAST_DELETED, TRACK1).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path1).exists());
        assertFalse(service.isItemCached(TRACK1));

        Intent error = await(BROADCAST_ERROR, TRACK2);
        assertEquals(app.getString(R.string.unable_to_delete_file, path2),
                error.getStringExtra(EXTRA_ERROR_MESSAGE));
        // A failed delete leaves the entry cached.
        assertTrue(service.isItemCached(TRACK2));
    }

    @Test
    public void savedCacheIsLoadedBackByANewServiceInstance() throws Exception {
        String name = "save-load.cache";
        open(name);
        // The size 4124, the flag and the status are read back after the reload to show they
        // survived the file round trip.
        service.setItemSizeAndState(TRACK1, 4124, CacheItem.Status.DOWNLOADED);
        service.setItemFlag(TRACK1, true);
        // A null file name makes SAVE_CACHE act on the current file, whose name the SAVED
        // broadcast then carries.
        start("SAVE_CACHE", EXTRA_FILENAME, null);
        await(BROADCAST_SAVED, name);

        host.destroyAll();
        // A new process holds nothing of the file in memory. An empty map under its name lets the
        // new instance make it current without loading, so LOAD_CACHE is what reads the file.
        putCacheMap(name, new AudioCacheMap(defaultCacheSize(), null));
        service = host.service(AudioCacheService.class);
        service.setCurrentFile(name);
        assertFalse(service.isItemLoaded(TRACK1));
        start("LOAD_CACHE", EXTRA_FILENAME, null);
        await(BROADCAST_LOADED, name);
        CacheItem item = service.getItem(TRACK1);
        assertTrue(item.flag);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(4124, item.size);
    }

    /**
     * Switching the current file saves the old map and loads the new one; switching back reuses
     * the map kept in memory, and a load of a file that is not current is heard from the loader
     * but not applied.
     */
    @Test
    public void switchingFilesSavesTheOldMapLoadsTheNewOneAndSwitchesBack() throws Exception {
        String a = "switch-a.cache";
        String b = "switch-b.cache";
        // b exists on disk holding TRACK2 before any switch, while a exists only in memory holding
        // TRACK1.
        writeCache(b, TRACK2);
        open(a);
        service.setItemFlag(TRACK1, true);

        // One switch both loads b and saves a; both broadcasts are awaited, and a's file must then
        // hold TRACK1.
        service.setCurrentFile(b);
        await(BROADCAST_LOADED, b);
        await(BROADCAST_SAVED, a);
        assertTrue(AudioCacheLoader.readFile(app, a).isCached(TRACK1));
        assertTrue(service.isItemCached(TRACK2));
        assertFalse(service.isItemLoaded(TRACK1));

        // No wait is needed after switching back: a's map is still held, so TRACK1 is cached at
        // once, while b is saved afterwards.
        service.setCurrentFile(a);
        assertTrue(service.isItemCached(TRACK1));
        assertFalse(service.isItemLoaded(TRACK2));
        await(BROADCAST_SAVED, b);

        // A load that ends while its file is not current is not applied, yet the file can be
        // loaded again once it is current.
        seen.clear();
        // b is named explicitly while a is current, so the loader reports LOADED but the service
        // does not apply the result.
        start("LOAD_CACHE", EXTRA_FILENAME, b);
        await(LOADER_LOADED, b);
        assertNull(seen(BROADCAST_LOADED, b));
        service.setCurrentFile(b);
        // With b current, a null name loads the current file, and this time the service applies
        // it.
        start("LOAD_CACHE", EXTRA_FILENAME, null);
        await(BROADCAST_LOADED, b);
    }

    /**
     * Merging another cache file adopts its TRACK2 alongside the current TRACK1 and deletes that
     * file; merging the same name again starts no service.
     */
    @Test
    public void mergeAndDeleteAdoptsAnotherFilesEntriesOnce() throws Exception {
        String other = "merge-other.cache";
        writeCache(other, TRACK2);
        open("merge-main.cache");
        service.setItemFlag(TRACK1, true);

        service.startMergeAndDelete(other);
        await(BROADCAST_LOADED, other);
        assertTrue(service.isItemCached(TRACK1));
        assertTrue(service.isItemCached(TRACK2));
        // The other file may still exist when LOADED is heard, so its removal is awaited on its
        // own.
        host.await(() -> !app.getFileStreamPath(other).exists());

        service.startMergeAndDelete(other);
        // With the file gone, the second merge call starts nothing.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /**
     * A download queued while the first file is current but finishing after a switch is written
     * into the first file, not into the now-current map.
     */
    @Test
    public void downloadFinishedForAnotherFileIsRecordedInThatFile() throws Exception {
        String first = "update-first.cache";
        open(first);
        service.downloadItem(TRACK1);
        // The switch is made before waiting, so the download finishes while the second file is
        // current.
        service.setCurrentFile("update-second.cache");
        await(BROADCAST_DOWNLOADED, TRACK1);

        AudioCacheMap recorded = AudioCacheLoader.readFile(app, first);
        assertTrue(recorded.isCached(TRACK1));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getState(TRACK1));
        assertEquals(service.getItemDownloadPath(TRACK1), recorded.getPath(TRACK1));
        assertFalse(service.isItemLoaded(TRACK1));
        assertFalse(service.isDownloadPending(TRACK1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * A map of capacity 1 evicts its eldest entry when a second key arrives, deletes that entry's
     * file and passes key, path and delete result to the listener.
     */
    @Test
    public void evictionDeletesTheEldestEntrysFileAndTellsTheListener() throws Exception {
        File file = new File(AudioCacheMap.EMPTY.getDirectory(), "old.wav");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        List<String> deleted = new ArrayList<>();
        // The listener records each eviction as "key path result", so a successful delete of
        // TRACK1's file shows as "TRACK1 path true".
        AudioCacheMap map = new AudioCacheMap(1, (key, path, result) -> deleted.add(key + " " + path + " " + result));
        map.setPath(TRACK1, file.getPath());
        map.setFlag(TRACK1, true);
        // A second key in a capacity-1 map evicts TRACK1 even though TRACK1 is flagged.
        map.setState(TRACK2, CacheItem.Status.QUEUED);

        assertFalse(file.exists());
        assertFalse(map.isLoaded(TRACK1));
        assertEquals(List.of(TRACK1 + " " + file.getPath() + " true"), deleted);
    }

    /**
     * value may be null; for SAVE_CACHE and LOAD_CACHE a null file name means the current file.
     */
    private void start(String action, String extra, String value) {
        app.startService(new Intent(app, AudioCacheService.class).setAction(ACTION + action)
                .putExtra(extra, value));
    }

    /**
     * Makes a file that does not exist yet current, and waits for the loader's answer (an error).
     */
    private void open(String name) {
        service.setCurrentFile(name);
        // A null key matches the first ERROR for any URL or file, so this must run before any
        // other error has been heard.
        await(BROADCAST_ERROR, null);
    }

    /**
     * Writes a cache file holding one flagged, downloaded URL directly through AudioCacheSaver,
     * without involving the service.
     */
    private void writeCache(String name, String url) throws Exception {
        AudioCacheMap map = new AudioCacheMap(16, null);
        map.setFlag(url, true);
        map.setState(url, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.writeFile(app, name, map);
    }

    /**
     * The first broadcast with this action whose URL, file or file name is key (any if null).
     */
    private Intent seen(String action, String key) {
        // A URL key matches through EXTRA_FROM_URI and a cache file name matches through
        // EXTRA_FILE or EXTRA_FILENAME.
        for (Intent intent : seen)
            if (action.equals(intent.getAction()) && (key == null
                    || key.equals(intent.getStringExtra(EXTRA_FROM_URI))
                    || key.equals(intent.getStringExtra(EXTRA_FILE))
                    || key.equals(intent.getStringExtra(EXTRA_FILENAME))))
                return intent;
        return null;
    }

    private Intent await(String action, String key) {
        // Lets the host run until a matching broadcast is in seen, then returns that first match.
        host.await(() -> seen(action, key) != null);
        return seen(action, key);
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; listFiles is null for
     * a plain file or a missing path, which ends the recursion.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }
}
