/*
 * Runs one set of tests against each of three playlist services, PlaylistManager,
 * Audioplayer_1596905246_4990562343_PlaylistManager and
 * Audioplayer_1596905975_755c0ce1b4_PlaylistManager, which the parameterized runner picks by
 * simple class name. Svc gathers what differs between them, so test bodies build intents with
 * job(), x() and expandIntent() and read results through the Svc function fields. The receiver
 * turns each broadcast into a short string in got, and await(count) waits for that many strings
 * and returns them in order for comparison. setUp clears the static current playlist of all three
 * services, since a playlist left by any one of them would otherwise remain.
 */
package com.Prileto.fullalbum.dnd;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The jobs of the three playlist services, each started as the app starts it: startService, then
 * the host delivers the intent; results are read from the service's local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistServicesTest {
    /**
     * Each name is a service's simple class name, which the constructor looks up in ALL.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> services() {
        return asList(new Object[][]{{"PlaylistManager"}, {"Audioplayer_1596905246_4990562343_PlaylistManager"},
                {"Audioplayer_1596905975_755c0ce1b4_PlaylistManager"}});
    }

    /** What differs between the services: name prefixes and the static methods the app calls. */
    private static final class Svc {
        final Class<? extends Service> cls;
        final String act, ext; // prefix of actions and broadcasts; prefix of extras
        /**
         * The services' static methods, held as functions so each test calls the version belonging
         * to the service under test.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * For the second service these are isLoadingOrExpanding and isSavingOrExpanding; the
         * status test expects all three services to count EXPANDING as both loading and saving.
         */
        final Predicate<ContextWrapper> loading, saving, expanding;

        Svc(Class<? extends Service> cls, String act, String extraFilename, BiFunction<Context, String, Intent> loadIntent,
            Consumer<Playlist> setCurrent, Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status,
            Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
            this.cls = cls; this.act = act; this.loadIntent = loadIntent;
            // ext is EXTRA_FILENAME with its trailing "FILENAME" cut off, so x() prefixes other
            // extra names the same way; EXTRA_FILENAME must end in "FILENAME" for this to work.
            this.ext = extraFilename.substring(0, extraFilename.length() - "FILENAME".length());
            this.setCurrent = setCurrent; this.current = current; this.status = status;
            this.loading = loading; this.saving = saving; this.expanding = expanding;
        }
    }

    private static final List<Svc> ALL = asList(
            new Svc(PlaylistManager.class, PlaylistManager.getActionPrefix(), PlaylistManager.EXTRA_FILENAME,
                    PlaylistManager::createLoadIntent, PlaylistManager::setCurrentPlaylist,
                    PlaylistManager::getCurrentPlaylist, PlaylistManager::readStatus, PlaylistManager::isLoading,
                    PlaylistManager::isSaving, PlaylistManager::isExpanding),
            new Svc(Audioplayer_1596905246_4990562343_PlaylistManager.class,
                    Audioplayer_1596905246_4990562343_PlaylistManager.getActionPrefix(),
                    Audioplayer_1596905246_4990562343_PlaylistManager.EXTRA_FILENAME,
                    Audioplayer_1596905246_4990562343_PlaylistManager::loadIntent,
                    Audioplayer_1596905246_4990562343_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1596905246_4990562343_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1596905246_4990562343_PlaylistManager::getStatus,
                    Audioplayer_1596905246_4990562343_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1596905246_4990562343_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1596905246_4990562343_PlaylistManager::isExpanding),
            new Svc(Audioplayer_1596905975_755c0ce1b4_PlaylistManager.class,
                    Audioplayer_1596905975_755c0ce1b4_PlaylistManager.getActionPrefix(),
                    Audioplayer_1596905975_755c0ce1b4_PlaylistManager.EXTRA_FILENAME,
                    Audioplayer_1596905975_755c0ce1b4_PlaylistManager::createLoadIntent,
                    Audioplayer_1596905975_755c0ce1b4_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1596905975_755c0ce1b4_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1596905975_755c0ce1b4_PlaylistManager::readStatus,
                    Audioplayer_1596905975_755c0ce1b4_PlaylistManager::isLoading,
                    Audioplayer_1596905975_755c0ce1b4_PlaylistManager::isSaving,
                    Audioplayer_1596905975_755c0ce1b4_PlaylistManager::isExpanding));

    private final Svc svc;
    /**
     * Broadcasts in arrival order, formatted by receiver.
     */
    private final List<String> got = new ArrayList<>();
    private AppHost host;
    private ContextWrapper app;

    /** Records each broadcast as "NAME[ STATUS][ PLAYLIST_ID]". */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action prefix and "broadcast." are stripped: an ERROR broadcast with status
            // ERROR_LOADING and no id becomes "ERROR ERROR_LOADING".
            String status = intent.getStringExtra(x("STATUS"));
            String id = intent.getStringExtra(x("PLAYLIST_ID"));
            got.add(intent.getAction().substring((svc.act + "broadcast.").length())
                    + (status != null ? " " + status : "") + (id != null ? " " + id : ""));
        }
    };

    public PlaylistServicesTest(String name) {
        // get() throws if the parameter names no service in ALL.
        svc = ALL.stream().filter(s -> s.cls.getSimpleName().equals(name)).findFirst().get();
    }

    @Before
    public void setUp() {
        // All three are cleared, since any of them may hold a playlist left by an earlier test.
        for (Svc s : ALL)
            s.setCurrent.accept(null);
        host = new AppHost();
        app = host.app;
        IntentFilter filter = new IntentFilter();
        for (String b : asList("ERROR", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"))
            filter.addAction(svc.act + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadsSavedPlaylistFile() throws Exception {
        write(file("load"), playlistJson("pl-load"));
        start(svc.loadIntent.apply(app, file("load")));
        // Tracks given only a path and a title in the JSON come back with an empty description and
        // type, hence "a.wav|A||".
        assertEquals(asList("PLAYLIST_LOADED pl-load"), await(1));
        assertEquals(PlaylistStatus.FRESH, svc.status.apply(app));
        assertEquals(asList("a.wav|A||", "b.wav|B||"), tracks(svc.current.get()));
    }

    @Test
    public void loadReportsMissingFileAndEmptyName() {
        // A missing file is answered with PLAYLIST_NOT_LOADED NOT_FOUND, and an empty name with
        // ERROR ERROR_LOADING.
        start(svc.loadIntent.apply(app, file("absent")), svc.loadIntent.apply(app, ""));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), await(2));
        assertNull(svc.current.get());
    }

    @Test
    public void loadRejectsUnparsableAndStaleFiles() throws Exception {
        write(file("garbage"), "{ not json");
        start(svc.loadIntent.apply(app, file("garbage")));
        // Unparsable JSON is reported as PLAYLIST_NOT_LOADED LOADING, and the stored status stays
        // LOADING.
        assertEquals(asList("PLAYLIST_NOT_LOADED LOADING"), await(1));
        assertEquals(PlaylistStatus.LOADING, svc.status.apply(app));

        write(file("old"), playlistJson("pl-old"));
        // Backdated by 3 600 000 ms (one hour) while the intent allows 60 000 ms, so the file
        // counts as STALE.
        app.getFileStreamPath(file("old")).setLastModified(System.currentTimeMillis() - 3600_000L);
        start(svc.loadIntent.apply(app, file("old")).putExtra(x("MAX_AGE_MILLISECS"), 60_000L));
        // got still holds the garbage file's result, so this load's result is at index 1.
        assertEquals("PLAYLIST_NOT_LOADED STALE", await(2).get(1));
        assertNull(svc.current.get());
    }

    @Test
    public void expandsTemplateFromTrackArraysAndSavesIt() throws Exception {
        // The template has metadata but no tracks; expanding fills the tracks from the four
        // resource arrays.
        svc.setCurrent.accept(new Playlist("pl-exp", "Album", "Desc", "art.png", "Author", "Genre",
                Collections.emptyList()));
        // With SAVE_AFTER_EXPANDING set, EXPANDED is followed by SAVED to the named file.
        start(expandIntent().putExtra(x("FILENAME"), file("expanded"))
                .putExtra(x("SAVE_AFTER_EXPANDING"), true));
        assertEquals(asList("PLAYLIST_EXPANDED pl-exp", "PLAYLIST_SAVED"), await(2));
        assertEquals(PlaylistStatus.SAVED, svc.status.apply(app));

        String[] files = res(R.array.track_files), titles = res(R.array.track_titles),
                descriptions = res(R.array.track_descriptions), types = res(R.array.track_types);
        List<String> expected = new ArrayList<>();
        // Each expected track joins the four parallel arrays at the same index.
        for (int i = 0; i < files.length; i++)
            expected.add(files[i] + "|" + titles[i] + "|" + descriptions[i] + "|" + types[i]);
        Playlist expanded = svc.current.get();
        assertEquals(expected, tracks(expanded));
        // Expanding also places this same Playlist object in AudioService's static field.
        assertSame(expanded, audioServicePlaylist());
        assertEquals("pl-exp|Album|Desc|art.png|Author|Genre", meta(expanded));
        Playlist saved = readBack(file("expanded"));
        assertEquals(expected, tracks(saved));
        assertEquals(meta(expanded), meta(saved));
    }

    @Test
    public void savesCurrentPlaylist() throws Exception {
        // The second track's empty description and type check that empty strings survive the save.
        Playlist playlist = new Playlist("pl-save", "T", "D", "A", "U", "G",
                asList(new AudioItem("a.wav", "A", "first", "audio/wav"), new AudioItem("b.wav", "B", "", "")));
        svc.setCurrent.accept(playlist);
        start(job("SAVE").putExtra(x("FILENAME"), file("save")));
        assertEquals(asList("PLAYLIST_SAVED"), await(1));
        assertEquals(PlaylistStatus.SAVED, svc.status.apply(app));
        Playlist back = readBack(file("save"));
        assertEquals(tracks(playlist), tracks(back));
        assertEquals(meta(playlist), meta(back));
    }

    @Test
    public void expandAndSaveFailWithoutCurrentPlaylist() {
        // With no current playlist, both EXPAND and SAVE report an error, and no file is written.
        start(expandIntent(), job("SAVE").putExtra(x("FILENAME"), file("none")));
        assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), await(2));
        assertFalse(app.getFileStreamPath(file("none")).exists());
    }

    /**
     * CANCEL takes effect in onStartCommand, before the LOAD and EXPAND behind it are even queued,
     * so both report cancelled; the trailing empty-name LOAD (not subject to the cancel check)
     * marks the end, so nothing else may be broadcast in between.
     */
    @Test
    public void cancelStopsQueuedLoadAndExpand() throws Exception {
        write(file("cancel"), playlistJson("pl-cancel"));
        Playlist template = new Playlist("pl-tpl", "T", "", "", "", "", Collections.emptyList());
        svc.setCurrent.accept(template);
        start(job("CANCEL"), svc.loadIntent.apply(app, file("cancel")), expandIntent(), svc.loadIntent.apply(app, ""));
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING pl-tpl", "ERROR ERROR_LOADING"),
                await(3));
        // The cancelled expand leaves the template as the current playlist.
        assertSame(template, svc.current.get());
    }

    @Test
    public void statusQueriesAnswerFromStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, svc.status.apply(app));
        assertFalse(svc.loading.test(app) || svc.saving.test(app) || svc.expanding.test(app));
        // The services store the status under their action prefix, without its trailing dot.
        String prefs = svc.act.substring(0, svc.act.length() - 1);
        for (PlaylistStatus s : PlaylistStatus.values()) {
            // commit writes before it returns, so the queries below read this value.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", s.name()).commit();
            boolean expanding = s == PlaylistStatus.EXPANDING;
            assertEquals(s, svc.status.apply(app));
            // The message names the status under test when an assertion fails.
            assertEquals(s.name(), expanding || s == PlaylistStatus.LOADING, svc.loading.test(app));
            assertEquals(s.name(), expanding || s == PlaylistStatus.SAVING, svc.saving.test(app));
            assertEquals(s.name(), expanding, svc.expanding.test(app));
        }
    }

    private String x(String extra) {
        return svc.ext + extra;
    }

    private Intent job(String action) {
        // An explicit intent to svc.cls with the action prefix + "action." + name.
        return new Intent(svc.act + "action." + action, null, app, svc.cls);
    }

    private Intent expandIntent() {
        // The four resource array ids from which EXPAND builds the tracks.
        return job("EXPAND").putExtra(x("FILES_RES_ID"), R.array.track_files)
                .putExtra(x("TITLES_RES_ID"), R.array.track_titles)
                .putExtra(x("DESCRIPTIONS_RES_ID"), R.array.track_descriptions)
                .putExtra(x("TRACK_TYPES_RES_ID"), R.array.track_types);
    }

    private void start(Intent... intents) {
        // Intents are only queued here and are handled once await lets the host run; the cancel
        // test depends on them arriving in the order given.
        for (Intent intent : intents)
            app.startService(intent);
    }

    private List<String> await(int count) {
        host.await(() -> got.size() >= count);
        // Waits for at least count entries and copies only the first count, so later broadcasts do
        // not affect the comparison.
        return new ArrayList<>(got.subList(0, count));
    }

    private String file(String tag) {
        // The class name in the file name keeps the three services' files apart, as in
        // "load-PlaylistManager.json".
        return tag + "-" + svc.cls.getSimpleName() + ".json";
    }

    private void write(String name, String text) throws IOException {
        // openFileOutput writes to the app's private files directory, the same one
        // getFileStreamPath and the services read from.
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String playlistJson(String id) {
        // The minimal playlist JSON: an id, a title and two tracks with only a path and a title.
        return "{\"id\":\"" + id + "\",\"title\":\"T\",\"tracks\":[{\"path\":\"a.wav\",\"title\":\"A\"},"
                + "{\"path\":\"b.wav\",\"title\":\"B\"}]}";
    }

    private Playlist readBack(String name) throws IOException {
        // Reads a saved file directly through Playlist.PlaylistLoader, without any service.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, name);
        return loader.getPlaylist(app);
    }

    private String[] res(int id) {
        return app.getResources().getStringArray(id);
    }

    private static List<String> tracks(Playlist p) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem t : p.tracks)
            tracks.add(t.path + "|" + t.title + "|" + t.description + "|" + t.type);
        return tracks;
    }

    private static String meta(Playlist p) {
        return String.join("|", p.id, p.title, p.description, p.artwork, p.author, p.genre);
    }

    /** The playlist AudioService would play; it keeps it in a private field. */
    private static Playlist audioServicePlaylist() throws ReflectiveOperationException {
        // The field is static, hence get(null).
        Field playlist = AudioService.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        return (Playlist) playlist.get(null);
    }
}
