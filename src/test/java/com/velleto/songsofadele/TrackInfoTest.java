/*
 * Exercises the track info dialog opened from the Audio436533 context menu, for an asset row and
 * for a live stream served by a local HttpServer. The server answers a status page at /7.html and
 * an empty /stream reply that carries an icy-name header. The asked and release latches, together
 * with the blocking flag, let a test hold the status reply while it cancels the lookup. Tests open
 * the dialog and poll the main looper with waitFor until the background lookup settles. They then
 * check the managed dialog, the visible views and the activity's metadataTask, lastBadUrl and
 * trackInfoItem fields.
 */
package com.velleto.songsofadele;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private HttpServer server;
    /**
     * Incremented by answer for either context, so it counts every reply the server sent.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened by the first status request, which tells the test that the lookup has reached the
     * server.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    /**
     * Holds a blocked status reply until the test or tearDown opens it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String streamUrl;
    private boolean blocking;
    private ActivityController<Audio436533> controller;
    private Audio436533 activity;

    @Before
    public void setUp()
    {
        StartScreen.bindAudioService();
        StartScreen.bindCacheService();
        controller = StartScreen.launch();
        activity = controller.get();
    }

    @After
    public void tearDown()
    {
        // Opens the latch first so a handler still waiting in await returns before the server
        // stops.
        release.countDown();
        if (server != null) server.stop(0);
        Audio436533_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 250 polls 20 ms apart, about five seconds in all. Each poll idles the main looper
        // so results posted from background threads get delivered, and the final assert fails the
        // test if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
        {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void answer(HttpExchange exchange, String body) throws IOException
    {
        requests.incrementAndGet();
        byte[] bytes = body.getBytes("UTF-8");
        // HttpServer takes -1 as "no body", so an empty answer sends only headers; otherwise the
        // exact byte length is sent.
        exchange.sendResponseHeaders(200, bytes.length > 0 ? bytes.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Starts the stream server and puts one live track on the screen as the playlist manager would. */
    private void showStream(String page) throws IOException
    {
        // Port 0 lets the system choose a free port, which is read back when building streamUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            asked.countDown();
            try
            {
                // Waits at most five seconds, so the reply still goes out even if nothing releases
                // it.
                if (blocking) release.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException ignored)
            {
            }
            answer(exchange, page);
        });
        server.createContext("/stream", exchange ->
        {
            exchange.getResponseHeaders().add("icy-name", "Test Radio");
            answer(exchange, "");
        });
        server.start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test", 0);
        expander.state = Playlist.PlaylistExpander.ExpanderState.READY;
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        expander.addTracks(new String[]{ streamUrl },
                new String[]{ "Radio" }, new String[]{ "A stream" }, new String[]{ "live" });
        Audio436533_PlaylistManager.setCurrentPlaylist(expander.build());
        // Announces the playlist the way the playlist manager does; idle delivers it before any
        // menu selection.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.velleto.songsofadele.Audio436533.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
    }

    private Dialog openInfo()
    {
        // Item 0 in group 6 asks for info on row 0; the dialog returned is whichever shows right
        // after the selection, the progress dialog in these tests.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        return ShadowDialog.getLatestDialog();
    }

    /** Robolectric's removeDialog forgets the managed dialog without dismissing it. */
    private boolean progressRemoved()
    {
        // Looks up the managed dialog under id 3 instead of asking isShowing, since a removed
        // dialog can still report showing.
        return shadowOf(activity).getDialogById(3) == null;
    }

    private Dialog trackInfo() throws InterruptedException
    {
        Dialog progress = openInfo();
        // Finishes once a dialog other than the first is showing, and by then the first must also
        // be removed.
        waitFor(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(progressRemoved());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        // View.findViewById matches the view itself, so StartScreen.text reads the dialog's view
        // directly.
        return StartScreen.text(dialog.findViewById(id), id);
    }

    private static boolean shown(Dialog dialog, int id)
    {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void assetTrackInfoShowsTitleAndDescriptionOnly() throws Exception
    {
        Dialog dialog = trackInfo();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("A 440 Hz tone", text(dialog, R.id.description_text));
        assertTrue(shown(dialog, R.id.description_heading));
        int[] hidden = { R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.album_line,
                R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading,
                R.id.shoutcast_line, R.id.shoutcast_text };
        for (int id : hidden) assertFalse(shown(dialog, id));
        // An asset track needs no status lookup, so no metadata task may remain.
        assertNull(activity.metadataTask);
    }

    @Test
    public void recreationBeforeTheSavedPlaylistLoadsEndsAnAssetLookup() throws Exception
    {
        // Creates an empty saved playlist file, so the recreated screen finds a saved playlist
        // under that name.
        new FileOutputStream(activity.getFileStreamPath("Audio436533_playlist.json")).close();
        openInfo();
        activity = controller.recreate().get();
        // Android shows the saved progress dialog again on restore; Robolectric's dialog shadow keeps no saved dialogs.
        activity.showDialog(3);
        idle();
        // The lookup begun before recreation is abandoned: no info item remains and the re-shown
        // dialog is removed.
        assertNull(activity.trackInfoItem);
        assertTrue(progressRemoved());
    }

    @Test
    public void liveStreamInfoShowsStationAndStatus() throws Exception
    {
        // Worked example: the fields 3, 10, 100 and 128 of this page show up as listeners 3 of
        // 100, peak 10, max 100 and 128 kbps.
        showStream("<html><body>3,1,10,100,5,128,Song</body></html>");
        Dialog dialog = trackInfo();
        String separator = System.getProperty("line.separator");
        // The title joins the track title and the stream's icy-name with a blank line, using the
        // platform line separator.
        assertEquals("Radio" + separator + separator + "Test Radio", text(dialog, R.id.title_text));
        assertTrue(shown(dialog, R.id.shoutcast_heading));
        assertEquals("Stream is online" + separator + "Listeners: 3 of 100" + separator + "Peak listeners: 10" + separator
                + "Max listeners: 100" + separator + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertNull(activity.lastBadUrl);
    }

    @Test
    public void unreadableStatusIsNotAskedAgain() throws Exception
    {
        // An unparsable page ends the lookup without a second dialog, marks the stream URL as bad
        // and clears the task.
        showStream("garbage");
        Dialog progress = openInfo();
        waitFor(this::progressRemoved);
        assertEquals(streamUrl, activity.lastBadUrl);
        assertNull(activity.metadataTask);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(1, requests.get());

        // Opening info again shows the dialog without a status block and sends no new request,
        // since the URL is already marked bad.
        Dialog dialog = trackInfo();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
        assertEquals(1, requests.get());
    }

    @Test
    public void cancellingProgressCancelsLookup() throws Exception
    {
        // Keeps the status reply waiting so the task is still running when the progress dialog is
        // cancelled.
        blocking = true;
        showStream("<html><body>3,1,10,100,5,128,Song</body></html>");
        Dialog progress = openInfo();
        // Ensures the request has reached the server before the cancel.
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        MetadataTask task = activity.metadataTask;
        progress.cancel();
        idle();
        assertNull(activity.metadataTask);
        assertTrue(progressRemoved());
        // Lets the reply go out, then waits for the task to finish; it must end cancelled, with no
        // dialog shown after the progress one.
        release.countDown();
        waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
