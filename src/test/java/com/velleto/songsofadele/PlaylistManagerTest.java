/*
 * Tests for the Audio436533_PlaylistManager IntentService, whose onHandleIntent runs on the test
 * thread while its local broadcasts are collected. They cover the results of SAVE, LOAD, EXPAND
 * and CANCEL, including error and status extras. They also cover when the screen starts those jobs
 * during launch, refresh and stop, and how the expander replaces M3U and PLS entries fetched from
 * a local HTTP server. A final test traces Playlist.advance, previous and isSameAs. The static
 * current playlist is cleared before and after each test, since SAVE and EXPAND read it.
 */
package com.velleto.songsofadele;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;
import com.velleto.songsofadele.Playlist.Advance;
import com.velleto.songsofadele.Playlist.RepeatMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions and broadcasts use this screen-specific prefix, while extras use the shorter one on
     * the next line.
     */
    private static final String P = "com.velleto.songsofadele.Audio436533.PlaylistManager.";
    private static final String X = "com.velleto.songsofadele.PlaylistManager.extra.";
    private static final String FILE = "Audio436533_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts from the current job only; run() clears it before each one.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp()
    {
        Audio436533_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" })
            filter.addAction(P + "broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        Audio436533_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Playlist playlist(String... titles)
    {
        // Track files are named tone1.wav onward, titles double as descriptions, and types are
        // left null.
        String[] files = new String[titles.length];
        for (int i = 0; i < titles.length; i++) files[i] = "tone" + (i + 1) + ".wav";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("saved", 0);
        // The owner class and key are fixed, which is what isSameAs compares, as the last test
        // shows.
        expander.storageKey = "Audio436533/playlist_861690_750743_436533";
        expander.ownerClassName = Audio436533.class.getName();
        return expander.addTracks(files, titles, titles, null).build();
    }

    /** The next intent the screen started for the manager, skipping other services'. */
    private Intent next()
    {
        Intent intent;
        // Consumes starts until one targets the manager; returns null once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            if (intent.getComponent().getClassName().equals(Audio436533_PlaylistManager.class.getName())) return intent;
        }
        return null;
    }

    private static Audio436533_PlaylistManager manager()
    {
        return Robolectric.buildService(Audio436533_PlaylistManager.class).create().get();
    }

    /** Runs the intent on the manager and returns the last broadcast it sent. */
    private Intent run(Audio436533_PlaylistManager manager, Intent intent)
    {
        received.clear();
        // The job runs synchronously, and the looper idle then delivers its broadcasts to the
        // receiver.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    private Intent run(Intent intent)
    {
        return run(manager(), intent);
    }

    private static void assertBroadcast(Intent broadcast, String action, PlaylistManagerStatus status)
    {
        assertEquals(P + "broadcast." + action, broadcast.getAction());
        // Status is sent as the enum's name string; a null status skips this check.
        if (status != null) assertEquals(status.name(), broadcast.getStringExtra(X + "STATUS"));
    }

    private static void assertExpand(Intent intent)
    {
        assertEquals(P + "action.EXPAND", intent.getAction());
        // A default of 0 makes a missing resource id fail the comparison.
        assertEquals(R.array.Audio436533_track_files, intent.getIntExtra(X + "FILES_RES_ID", 0));
        assertEquals(R.array.Audio436533_track_titles, intent.getIntExtra(X + "TITLES_RES_ID", 0));
        assertEquals(R.array.Audio436533_track_descriptions, intent.getIntExtra(X + "DESCRIPTIONS_RES_ID", 0));
        assertEquals(R.array.Audio436533_track_types, intent.getIntExtra(X + "TRACK_TYPES_RES_ID", 0));
    }

    private Intent save(Playlist playlist, String filename)
    {
        // SAVE writes whatever is static as the current playlist, so null here tests the failure
        // path.
        Audio436533_PlaylistManager.setCurrentPlaylist(playlist);
        return run(new Intent(P + "action.SAVE").putExtra(X + "FILENAME", filename));
    }

    private String saved() throws Exception
    {
        return new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String json) throws Exception
    {
        Files.write(app.getFileStreamPath(FILE).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private void drain()
    {
        while (next() != null) { }
    }

    /** Saves a playlist and starts the screen. */
    private ActivityController<Audio436533> start()
    {
        // A freshly saved playlist is on disk, so the screen's first LOAD finds it within its
        // maximum age.
        save(playlist("Saved"), FILE);
        StartScreen.bindAudioService();
        StartScreen.bindCacheService();
        return StartScreen.launch();
    }

    private ActivityController<Audio436533> launchLoaded()
    {
        ActivityController<Audio436533> controller = start();
        // The screen's first manager start is the LOAD, which succeeds; the rest are discarded.
        assertBroadcast(run(next()), "PLAYLIST_LOADED", null);
        drain();
        return controller;
    }

    private void prefs(String key, String value)
    {
        // commit writes synchronously, so a screen launched next reads the value.
        app.getSharedPreferences("com.velleto.songsofadele.AudioActivity", 0).edit().putString(key, value).commit();
    }

    @Test
    public void saveWritesThePlaylistAndTheScreenSavesWhenItStops() throws Exception
    {
        // A null playlist or a null filename each yield ERROR_SAVING and write no file.
        assertBroadcast(save(null, FILE), "ERROR", PlaylistManagerStatus.ERROR_SAVING);
        assertBroadcast(save(playlist("Saved"), null), "ERROR", PlaylistManagerStatus.ERROR_SAVING);
        assertFalse(app.getFileStreamPath(FILE).exists());

        Intent broadcast = save(playlist("Saved"), FILE);
        assertBroadcast(broadcast, "PLAYLIST_SAVED", null);
        assertEquals(FILE, broadcast.getStringExtra(X + "FILENAME"));
        assertTrue(saved().contains("\"Saved\""));

        // The repeat preference set before launch is applied to the shown playlist. Pausing and
        // stopping the screen starts a SAVE that records it, and restarting starts a LOAD again.
        prefs("REPEAT_MODE", "ALL_TRACKS");
        ActivityController<Audio436533> controller = launchLoaded();
        controller.pause().stop();
        assertBroadcast(run(next()), "PLAYLIST_SAVED", null);
        assertTrue(saved().contains("\"repeatMode\":\"ALL_TRACKS\""));
        controller.restart();
        assertEquals(P + "action.LOAD", next().getAction());
    }

    @Test
    public void loadShowsAFreshPlaylistAndExpandsInstead() throws Exception
    {
        prefs("PLAYLIST_MODE", "SHUFFLE");
        prefs("REPEAT_MODE", "ONE_TRACK");
        ActivityController<Audio436533> controller = start();
        String json = saved();
        Intent load = next();
        assertEquals(P + "action.LOAD", load.getAction());
        // 86400000 ms is 24 hours.
        assertEquals(86400000L, load.getLongExtra(X + "MAX_AGE_MILLISECS", 0));
        assertBroadcast(run(load), "PLAYLIST_LOADED", null);
        // The screen shows each track as "title - description".
        assertTrue(StartScreen.describe(controller.get()).contains("Saved - Saved"));
        Playlist shown = Audio436533_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(RepeatMode.ONE_TRACK, shown.repeatMode);
        drain();

        // Four failing files: a timestamp far in the past and one far in the future both count as
        // STALE, a deleted file is NOT_FOUND and a lone "{" is ERROR_LOADING. Each reports
        // NOT_LOADED and makes the screen start an EXPAND.
        String[] files = { json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1"),
                json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + Long.MAX_VALUE / 2), null, "{" };
        PlaylistManagerStatus[] statuses = { PlaylistManagerStatus.STALE, PlaylistManagerStatus.STALE,
                PlaylistManagerStatus.NOT_FOUND, PlaylistManagerStatus.ERROR_LOADING };
        for (int i = 0; i < files.length; i++)
        {
            if (files[i] == null) app.getFileStreamPath(FILE).delete();
            else write(files[i]);
            assertBroadcast(run(load), "PLAYLIST_NOT_LOADED", statuses[i]);
            assertExpand(next());
        }
        write(files[0]);
        // With a maximum age of 0, the file stamped 1 loads, so zero turns the age check off.
        assertBroadcast(run(load.putExtra(X + "MAX_AGE_MILLISECS", 0L)), "PLAYLIST_LOADED", null);
    }

    @Test
    public void expandShowsAndSavesTheNewPlaylist() throws Exception
    {
        ActivityController<Audio436533> controller = launchLoaded();
        MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view is expanded while the expansion is pending and collapsed
        // once it reports back.
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Intent expand = next();
        assertExpand(expand);
        run(expand);
        // A successful EXPAND broadcasts exactly two events, EXPANDED then SAVED, and replaces the
        // saved tracks on screen and on disk.
        assertEquals(2, received.size());
        assertBroadcast(received.get(0), "PLAYLIST_EXPANDED", null);
        assertBroadcast(received.get(1), "PLAYLIST_SAVED", null);
        String screen = StartScreen.describe(controller.get());
        assertTrue(screen, screen.contains("Tone A - A 440 Hz tone") && !screen.contains("Saved"));
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(saved().contains("Tone E"));

        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        expand = next();
        // With no current playlist when the job runs, it reports ERROR_EXPANDING, and the refresh
        // item still collapses.
        Audio436533_PlaylistManager.setCurrentPlaylist(null);
        assertBroadcast(run(expand), "ERROR", PlaylistManagerStatus.ERROR_EXPANDING);
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void expanderReplacesRemotePlaylistsWithTheirEntries() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // Unknown paths get a 404 with no body.
            String body = path.equals("/a.m3u") ? "#EXTM3U\n#EXTINF:-1,One\nhttp://127.0.0.1/1.mp3\n\nhttp://127.0.0.1/2.mp3\n"
                    : path.equals("/b.pls") ? "[playlist]\nFile2=http://127.0.0.1/4.mp3\nFile1=http://127.0.0.1/3.mp3\nTitle1=Three\nNumberOfEntries=2\n"
                    : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // In the M3U, the first entry takes its title "One" from its EXTINF line, the second
            // has none and keeps the track's title "A", and the blank line is skipped. The PLS
            // entries are ordered by number rather than file order: File1 takes "Three" and File2
            // keeps "B". All entries inherit the track's description and URL source, and the query
            // string does not stop "b.pls" from being read.
            Playlist expanded = new Playlist.PlaylistExpander("id", 7).addTracks(
                    new String[] { "tone1.wav", base + "/a.m3u", base + "/b.pls?x=1" }, new String[] { "T", "A", "B" },
                    new String[] { "d", "e", "f" }, new String[] { "asset", "url", "url" }).build();
            List<String> items = new ArrayList<>();
            for (AudioItem item : expanded.items) items.add(item.url + " " + item.title + " " + item.description + " " + item.source);
            assertEquals(Arrays.asList("tone1.wav T d ASSET", "http://127.0.0.1/1.mp3 One e URL", "http://127.0.0.1/2.mp3 A e URL",
                    "http://127.0.0.1/3.mp3 Three f URL", "http://127.0.0.1/4.mp3 B f URL"), items);
            // A remote playlist that returns 404 as the only entry leaves nothing, so build
            // returns null.
            assertNull(new Playlist.PlaylistExpander("id", 7).addTracks(new String[] { base + "/c.m3u" }, null, null, null).build());
        }
        finally
        {
            server.stop(0);
        }
    }

    private Intent cancelled(Intent job)
    {
        Audio436533_PlaylistManager manager = manager();
        // CANCEL goes to the same instance before the job runs, so the job reports itself
        // cancelled.
        manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
        return run(manager, job);
    }

    @Test
    public void cancelStopsALoadOrAnExpansion()
    {
        ActivityController<Audio436533> controller = start();
        assertBroadcast(cancelled(next()), "ERROR", PlaylistManagerStatus.CANCELLED_LOADING);
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        Intent last = cancelled(next());
        assertBroadcast(last, "ERROR", PlaylistManagerStatus.CANCELLED_EXPANDING);
        // A cancelled expansion sends only its error broadcast, with no SAVED after it.
        assertEquals(1, received.size());
        assertTrue(StartScreen.describe(controller.get()).endsWith("0:00\n"));
    }

    @Test
    public void playlistAdvancesByRepeatAndShuffleModes()
    {
        Playlist p = playlist("a", "b", "c");
        // Starting before the first track, MANUAL and TRACK_END both step forward; with repeat
        // OFF, both return -1 past the end and leave the index at 2. previous steps back to 0 and
        // then returns -1, leaving the index at 0.
        assertEquals(0, p.advance(Advance.MANUAL));
        assertEquals(1, p.advance(Advance.TRACK_END));
        assertEquals(2, p.advance(Advance.MANUAL));
        assertEquals(-1, p.advance(Advance.TRACK_END));
        assertEquals(-1, p.advance(Advance.MANUAL));
        assertEquals(2, p.currentIndex());
        assertEquals(1, p.previous());
        assertEquals(0, p.previous());
        assertEquals(-1, p.previous());
        assertEquals(0, p.currentIndex());

        // One-track repeat replays the current track on TRACK_END, but MANUAL still moves on and
        // returns -1 past the end; previous still stops at the start.
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(0, p.advance(Advance.TRACK_END));
        assertEquals(1, p.advance(Advance.MANUAL));
        p.setCurrentIndex(2);
        assertEquals(2, p.advance(Advance.TRACK_END));
        assertEquals(-1, p.advance(Advance.MANUAL));
        p.setCurrentIndex(0);
        assertEquals(-1, p.previous());

        // All-track repeat wraps previous from 0 to 2 and TRACK_END from 2 to 0.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(2, p.previous());
        assertEquals(0, p.advance(Advance.TRACK_END));

        p.repeatMode = RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle, steps follow the order 2, 0, 1 from index -1 and return -1 after the last.
        // previous from track 1 goes back to 0, the entry before it in that order.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        p.setCurrentIndex(-1);
        assertEquals(2, p.advance(Advance.MANUAL));
        assertEquals(0, p.advance(Advance.TRACK_END));
        assertEquals(1, p.advance(Advance.MANUAL));
        assertEquals(-1, p.advance(Advance.MANUAL));
        assertEquals(0, p.previous());

        Playlist other = playlist("x");
        // isSameAs ignores the tracks and compares only the owner class and storage key; null
        // never matches.
        assertTrue(p.isSameAs(other));
        other.ownerClassName = "Other";
        assertFalse(p.isSameAs(other));
        other.ownerClassName = p.ownerClassName;
        other.storageKey = "other";
        assertFalse(p.isSameAs(other));
        assertFalse(p.isSameAs(null));
    }
}
