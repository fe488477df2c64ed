/*
 * Robolectric tests that drive AudioCacheService by passing action intents straight to
 * onStartCommand. The helper IntentServices it starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) are pulled from the started-service queue and run on the
 * test thread. The tests then check the cache map, files on disk, foreground state and the local
 * broadcasts a receiver collects. A local HTTP server on a free port serves a 20000-byte body in
 * two halves, and paths starting with "/slow" wait on a latch between the halves so a download can
 * be caught midway. setUp resets the broadcast manager singleton before registering, and tearDown
 * destroys every created service, releases the latch and stops the server.
 */
package com.velleto.songsofadele;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService's jobs, run through its intents and the helper services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Package prefix shared by every action, extra and broadcast name built below.
     */
    private static final String X = "com.velleto.songsofadele.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver heard, in arrival order; last() searches it from the end.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Each controller made by service(), kept so tearDown can destroy all of them.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Stays closed so "/slow" responses stall after their first half; it is counted down by the
     * cancel test or by tearDown, which lets any stalled handler finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Only the length matters: the server advertises all 20000 bytes and the download test expects
     * a file of exactly that size.
     */
    private final byte[] body = new byte[20000];
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            got.add(intent);
        }
    };
    /**
     * A cached pool gives each exchange its own thread, so a stalled "/slow" response cannot hold
     * up other requests.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;

    @Before
    public void setUp() throws Exception
    {
        // The support library keeps one static instance: receivers of services other tests left alive must not hear these.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is private, so reflection is needed to null it and make getInstance build a
        // fresh manager.
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        // One action per event, e.g. "com.velleto.songsofadele.AudioCache.broadcast.DOWNLOADED".
        for (String event : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(X + "AudioCache.broadcast." + event);
        // A filter rejects any intent carrying a category it does not list, so broadcasts sent
        // with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the system pick a free port; url() reads back whichever was chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void tearDown()
    {
        for (ServiceController<AudioCacheService> service : services) service.destroy();
        // The current playlist is static, so it is cleared here to keep later tests from starting
        // with one.
        Audio436533_PlaylistManager.setCurrentPlaylist(null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Counting down before stopping lets a handler blocked in a "/slow" response write its
        // second half and return instead of waiting out its 5 seconds.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        // A length of -1 sends the 500 status with no body at all.
        if (path.equals("/fail"))
        {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        // Paths ending in ".html" get text/html so the downloader's content-type check rejects
        // them; every other path looks like audio.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
        // The full 20000-byte length is announced, but only the first 10000 bytes are flushed at
        // first, so the client sees partial progress before any stall.
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body, 0, 10000);
        out.flush();
        try
        {
            // Waits at most 5 seconds, then sends the rest even if the latch was never released.
            if (path.startsWith("/slow")) release.await(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            // Interrupted by shutdownNow in tearDown: the exchange is left without its second
            // half.
            return;
        }
        out.write(body, 10000, 10000);
        out.close();
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void idle()
    {
        // Runs everything queued on the main looper, where local broadcasts and posted service
        // work are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier done) throws InterruptedException
    {
        // Polls up to 250 times with 20 ms sleeps, about 5 seconds, running the main looper on
        // each pass; the final assertion fails the test if the condition never held.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
        {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private AudioCacheService service()
    {
        // create() runs only onCreate; intents are delivered later by run().
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private static Intent cmd(String action, String extra, String value)
    {
        // For example cmd("DOWNLOAD", "FROM_URI", u) gives action
        // "com.velleto.songsofadele.AudioCache.action.DOWNLOAD" with u under extra
        // "com.velleto.songsofadele.extra.FROM_URI".
        return new Intent(X + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
            .putExtra(X + "extra." + extra, value);
    }

    private static void run(AudioCacheService service, Intent intent)
    {
        // The flags and start id are fixed; idling afterwards delivers whatever the command posted
        // or broadcast.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private Intent next(Class<?> expected)
    {
        // Each call removes the intent from the queue, so repeated calls check successive starts;
        // if nothing is queued the null intent fails the test at getComponent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Delivers a started intent to its IntentService as Android's worker thread would. */
    private static void handle(Intent intent) throws Exception
    {
        // The component's class must extend IntentService, or asSubclass throws.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // getDeclaredMethod finds only a method declared by that class itself, and setAccessible
        // opens the protected onHandleIntent.
        Method method = type.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        // A new instance is built with the intent and created before the intent is handled
        // synchronously on the test thread.
        method.invoke(Robolectric.buildService(type, intent).create().get(), intent);
        idle();
    }

    private Intent last(String event)
    {
        // Searches backwards so the newest broadcast of that event wins; returns null if none was
        // heard.
        for (int i = got.size() - 1; i >= 0; i--)
            if (got.get(i).getAction().equals(X + "AudioCache.broadcast." + event)) return got.get(i);
        return null;
    }

    private PendingIntent playIntent()
    {
        // The tests check that this AudioService PLAY action is started once an autoplay download
        // completes.
        return PendingIntent.getService(app, 1, new Intent(X + "audio.action.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadFetchesIntoCacheThenAutoplays() throws Exception
    {
        // DOWNLOAD with autoplay should go foreground, queue the entry and start a downloader.
        // Running that downloader should leave a full file in the cache directory, broadcast
        // DOWNLOADED, start PLAY and leave the foreground. A second DOWNLOAD of the same URI
        // should only report ALREADY_IN_CACHE.
        String uri = url("/song.mp3");
        AudioCacheService service = service();
        run(service, cmd("DOWNLOAD", "FROM_URI", uri).putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", playIntent()));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(CacheItem.Status.QUEUED, service.cacheMap.getItem(uri).state);
        handle(next(FileDownloader.class));

        CacheItem item = service.cacheMap.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The downloaded file must sit directly inside the map's cache directory.
        assertEquals(new File(service.cacheMap.getDirectory()), new File(item.filePath).getParentFile());
        assertEquals(body.length, new File(item.filePath).length());
        assertEquals(item.filePath, last("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(X + "audio.action.PLAY", next(AudioService.class).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        run(service, cmd("DOWNLOAD", "FROM_URI", uri));
        assertEquals(item.filePath, last("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        // Null means no downloader or player was started for the repeat request.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadErrorsAndNoNetwork() throws Exception
    {
        AudioCacheService service = service();
        // Each case pairs a server path with the expected message. The JDK server's 500 carries
        // the reason phrase "Internal Server Error", and the HTML page fails on its content type.
        String[][] cases = {{"/fail", app.getString(R.string.download_error_http, 500, "Internal Server Error")},
                            {"/page.html", app.getString(R.string.download_error_content_type, "text/html")}};
        for (String[] c : cases)
        {
            String uri = url(c[0]);
            run(service, cmd("DOWNLOAD", "FROM_URI", uri));
            handle(next(FileDownloader.class));
            assertEquals(CacheItem.Status.ERROR, service.cacheMap.getItem(uri).state);
            // A failed download must leave no file at the entry's path.
            assertFalse(new File(service.cacheMap.getPath(uri)).exists());
            assertEquals(c[1], last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
        }

        // With no active network, DOWNLOAD starts nothing and does not even begin tracking the
        // URI.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        run(service, cmd("DOWNLOAD", "FROM_URI", url("/song.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.cacheMap.isTracked(url("/song.mp3")));
    }

    @Test
    public void cancelStopsDownloadAndRemovesPartialFile() throws Exception
    {
        // "/slow" stalls after 10000 of its 20000 bytes until the latch is released.
        final String uri = url("/slow.mp3");
        final AudioCacheService service = service();
        run(service, cmd("DOWNLOAD", "FROM_URI", uri));
        final Intent request = next(FileDownloader.class);
        // Built by hand so that this same instance can receive CANCEL through onStartCommand while
        // its onHandleIntent is still running.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        final File part = new File(service.cacheMap.getPath(uri));
        // onHandleIntent blocks reading the stalled response, so it runs on its own thread.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        final NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content text turns into the file name once the download is under way;
        // that is the signal that the first half has arrived.
        until(() -> part.getName().equals(shadowOf(shadowOf(manager).getNotification(R.id.audio_download_notification)).getContentText()));
        Notification progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // The maximum comes from the advertised 20000-byte length, and progress is above 0 after
        // the first 10000 bytes.
        assertEquals(body.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(CacheItem.Status.DOWNLOADING, service.cacheMap.getItem(uri).state);

        // CANCEL names the URI and uses start id 2, reaching the instance whose worker thread is
        // mid-download.
        downloader.onStartCommand(new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
            .putExtra(X + "extra.FROM_URI", uri), 0, 2);
        // Unblocks the server so the worker's read returns and the downloader can notice the
        // cancel.
        release.countDown();
        worker.join(5000);
        // Polled, because the status change may arrive through the main looper after the worker
        // ends.
        until(() -> service.cacheMap.getItem(uri).state == CacheItem.Status.CANCELLED);
        assertFalse(part.exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Creates an empty file at the map's path for the URI and records the entry as downloaded.
     * With blocked set, the path becomes a directory holding a file named "inside", so deleting
     * the path fails.
     */
    private static String cacheFile(AudioCacheService service, String uri, boolean blocked) throws IOException
    {
        String path = service.cacheMap.createPath(uri);
        File file = new File(path);
        file.getParentFile().mkdirs();
        // Moving the file one level down makes the path itself the directory created by the next
        // mkdirs.
        if (blocked) file = new File(path + "/inside");
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.cacheMap.setPath(uri, path);
        service.cacheMap.setDownloaded(uri, true);
        return path;
    }

    @Test
    public void deleteRemovesCachedFileOrReportsFailure() throws Exception
    {
        final AudioCacheService service = service();
        String uri = url("/song.mp3");
        final String path = cacheFile(service, uri, false);
        // DELETE completes asynchronously, so the test polls for its broadcast.
        run(service, cmd("DELETE", "FROM_URI", uri));
        until(() -> last("DELETED") != null);
        assertEquals(path, last("DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.cacheMap.isCached(uri));
        // After deletion the entry stays tracked, with status READY, but is no longer cached.
        assertEquals(CacheItem.Status.READY, service.cacheMap.getItem(uri).state);

        String stuck = url("/stuck.mp3");
        String dir = cacheFile(service, stuck, true);
        run(service, cmd("DELETE", "FROM_URI", stuck));
        until(() -> last("ERROR") != null);
        // The error message names the undeletable directory, and the entry remains cached.
        assertEquals(app.getString(R.string.unable_to_delete_file, dir), last("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertTrue(service.cacheMap.isCached(stuck));
    }

    @Test
    public void saveCacheThenLoadCache() throws Exception
    {
        String file = "t_save.dat", uri = url("/a.mp3");
        AudioCacheService saver = service();
        // Only map entries are saved; the path is never created on disk.
        saver.cacheMap.setPath(uri, "/cache/a.mp3");
        saver.cacheMap.setDownloaded(uri, true);
        run(saver, cmd("SAVE_CACHE", "FILENAME", file));
        handle(next(AudioCacheSaver.class));
        assertEquals(file, last("SAVED").getStringExtra(X + "extra.FILENAME"));
        // Saved files live in the app's private files directory.
        assertTrue(app.getFileStreamPath(file).exists());

        // Registers null under the filename, as the screen test does to clear maps earlier screens
        // left, before a fresh service loads the file.
        AudioCacheService.registerCacheMap(file, null);
        AudioCacheService loader = service();
        // The current filename matches the file being loaded, so the loaded entries land in this
        // service's map.
        loader.currentFilename = file;
        run(loader, cmd("LOAD_CACHE", "FILENAME", file));
        handle(next(AudioCacheLoader.class));
        assertEquals(file, last("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(loader.cacheMap.isCached(uri));
        assertEquals("/cache/a.mp3", loader.cacheMap.getPath(uri));

        // With a different current filename, each LOAD_CACHE still starts an AudioCacheLoader,
        // including a repeat after one has already run; only those starts are asserted.
        loader.currentFilename = "t_other.dat";
        run(loader, cmd("LOAD_CACHE", "FILENAME", file));
        handle(next(AudioCacheLoader.class));
        run(loader, cmd("LOAD_CACHE", "FILENAME", file));
        next(AudioCacheLoader.class);
    }

    @Test
    public void loadMissingFileReportsError() throws Exception
    {
        AudioCacheService service = service();
        // A file that does not exist makes the loader broadcast ERROR.
        run(service, cmd("LOAD_CACHE", "FILENAME", "t_missing.dat"));
        handle(next(AudioCacheLoader.class));
        assertNotNull(last("ERROR"));
    }

    /** The next started intent for the class, passing over the screen's binds and other starts. */
    private Intent nextOf(Class<?> expected)
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null && !expected.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void screenStartMergesItsOwnCacheFileIntoTheSharedOneAndStopUnbinds() throws Exception
    {
        // The screen's own file holds u1 and an ERROR status for u2, and the shared file holds a
        // downloaded u2. After launch, both files should be loaded and merged into the shared map,
        // with u2 still cached. The own file should be deleted, unregistered and marked not found,
        // and stopping the screen should unbind everything.
        final String own = "Audio436533_cache.dat";
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath("u2", "/cache/2");
        shared.setDownloaded("u2", true);
        shared.save(app, "audio_cache.dat");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("u1", "/cache/1");
        other.setStatus("u2", CacheItem.Status.ERROR);
        other.save(app, own);
        // Screens of earlier tests left the shared file's map in the static registry.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // The returned service is the instance whose fields are checked after the screen launches.
        AudioCacheService service = StartScreen.bindCacheService();
        StartScreen.bindAudioService();
        ActivityController<Audio436533> screen = StartScreen.launch();
        assertEquals("audio_cache.dat", service.currentFilename);
        // Two loader starts are expected, handled in queue order.
        handle(nextOf(AudioCacheLoader.class));
        handle(nextOf(AudioCacheLoader.class));
        // Polled, because the own file is removed asynchronously after the merge.
        until(() -> !app.getFileStreamPath(own).exists());
        assertEquals(own, last("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertEquals("/cache/1", service.cacheMap.getPath("u1"));
        assertEquals("/cache/2", service.cacheMap.getPath("u2"));
        assertTrue(service.cacheMap.isCached("u2"));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertNull(AudioCacheService.getCacheMap(own));
        assertTrue(AudioCacheService.isMarkedNotFound(service, own));

        screen.stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void screenSwitchingFromAnotherFileSavesItsLatestEntries() throws Exception
    {
        // The service is switched to t_old.dat and holds an entry that is deleted, so it is
        // tracked but not cached. Launching the screen switches to the shared file, which should
        // start a saver that writes t_old.dat with that latest state.
        String old = "t_old.dat", uri = url("/song.mp3");
        AudioCacheService service = StartScreen.bindCacheService();
        service.switchCache(old, false);
        cacheFile(service, uri, false);
        run(service, cmd("DELETE", "FROM_URI", uri));
        until(() -> last("DELETED") != null);
        StartScreen.bindAudioService();
        StartScreen.launch();
        assertEquals("audio_cache.dat", service.currentFilename);
        handle(nextOf(AudioCacheSaver.class));
        assertEquals(old, last("SAVED").getStringExtra(X + "extra.FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, old);
        assertTrue(saved.isTracked(uri));
        assertFalse(saved.isCached(uri));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByUpdater() throws Exception
    {
        // A download is requested while t_started.dat is current, then the service switches to
        // t_other.dat before the downloader runs. The result is not broadcast and not recorded in
        // the current map. Instead an AudioCacheUpdater is started, which records the entry in
        // t_started.dat, broadcasts DOWNLOADED and starts the autoplay intent.
        String uri = url("/song.mp3"), started = "t_started.dat";
        AudioCacheService service = service();
        service.switchCache(started, false);
        // The loader that the switch starts is consumed without being run.
        next(AudioCacheLoader.class);
        run(service, cmd("DOWNLOAD", "FROM_URI", uri).putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", playIntent()));
        Intent request = next(FileDownloader.class);
        service.switchCache("t_other.dat", false);
        next(AudioCacheLoader.class);
        handle(request);
        assertNull(last("DOWNLOADED"));
        assertFalse(service.cacheMap.isTracked(uri));

        handle(next(AudioCacheUpdater.class));
        // The path the downloader was told to write to is the one the updater reports and saves.
        String path = request.getStringExtra(X + "extra.TO_PATH");
        assertEquals(path, last("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(X + "audio.action.PLAY", next(AudioService.class).getAction());
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, started);
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getPath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
