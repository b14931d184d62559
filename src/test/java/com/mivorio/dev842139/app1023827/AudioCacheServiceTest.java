/*
 * Drives AudioCacheService under Robolectric against a local HttpServer on a free port, and
 * collects every local broadcast the cache and downloader send into a list that the assertions
 * then query. The worker services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) are run by the tests themselves: each one pops the next started-service
 * intent, checks its class, calls onHandleIntent on the test thread and then idles the main
 * looper. This makes order matter, because each intent has to be taken from the started-service
 * queue before the next one is looked at.
 */
package com.mivorio.dev842139.app1023827;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix that the action, extra and broadcast names used here begin with.
     */
    private static final String X = "com.mivorio.dev842139.app1023827.";
    /**
     * The bytes served for every request, expected byte for byte in the cached file.
     */
    private static final byte[] AUDIO = {73, 68, 51, 4, 0, 0, 9};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts the requests the server receives, so a repeat DOWNLOAD served from the cache can be
     * shown to fetch nothing.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Holds each /slow request until released; tearDown counts it down so a held handler thread is
     * freed even when a test fails early.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * Filled by the receiver registered in setUp and read by count and statuses.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Serves a few bytes as audio, or as a page for a .html path; a path starting with /slow
        // waits for the test first.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The count goes up before the optional wait, so a /slow request that is being held
            // has already been counted.
            fetches.incrementAndGet();
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    // Waits at most ten seconds, so a test that never releases still lets the
                    // server thread move on.
                    releaseSlow.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Serving text/html for a .html path lets the download be refused, which
            // refusedOrCancelledDownloadEndsSo expects from an ERROR message naming text/html.
            exchange.getResponseHeaders().set("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
            // A positive length makes the server send a fixed Content-Length instead of chunking
            // the body.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.CANCELLED");
        for (String action : asList("STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR")) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        // An intent matches only when each of its categories is in the filter, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it still be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releases any held /slow handler before the service and the server are shut down.
        releaseSlow.countDown();
        if (controller != null) {
            // controller is null only when the test never called start or bind.
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String url(String path) {
        // The server was bound to port 0, so the port it actually got is read back.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Puts the uri and both autoplay extras on an action intent. The first call creates the
     * service and later calls send further commands to the same instance, so its in-memory items
     * persist from one step to the next; start id 1 is reused each time.
     */
    private void start(String action, String uri, boolean autoplay, PendingIntent autoplayIntent) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(X + "AudioCache.action." + action)
                .putExtra(X + "extra.FROM_URI", uri)
                .putExtra(X + "extra.AUTOPLAY", autoplay)
                .putExtra(X + "extra.AUTOPLAY_INTENT", autoplayIntent);
        if (controller == null) {
            controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, 1);
        service = controller.get();
    }

    private void bind() {
        // Creates a fresh service and reaches it through the ServiceBinder's serviceRef, which the
        // cast assumes holds the AudioCacheService; no command is sent, so nothing is queued until
        // the test calls a method.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        Intent intent = new Intent(app, AudioCacheService.class);
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(intent)).serviceRef.get();
    }

    private static void idle() {
        // Runs every task already queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds, idling after each sleep so that
        // work posted from worker threads gets delivered; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent next(Class<?> serviceClass) {
        // getNextStartedService removes the intent from the shadow's queue, so each call consumes
        // one; the class check catches intents that come out of the expected order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void fetch(Intent intent) {
        // Runs the downloader's work synchronously on the test thread instead of on its worker
        // thread, then idles so the results it posts are delivered.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void save() {
        Intent intent = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void load() {
        Intent intent = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    /**
     * Matches on the full action name; callers pass only the part after X.
     */
    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            if ((X + action).equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** The item's statuses as broadcast, each run of repeats told once. */
    private List<String> statuses(String uri) {
        // Broadcasts for other files or without a STATUS extra are skipped; for example QUEUED,
        // QUEUED, DOWNLOADING gives [QUEUED, DOWNLOADING].
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(X + "extra.STATUS");
            if (uri.equals(intent.getStringExtra(X + "extra.FILE")) && status != null
                    && (statuses.isEmpty() || !status.equals(statuses.get(statuses.size() - 1)))) {
                statuses.add(status);
            }
        }
        return statuses;
    }

    @Test
    public void downloadsOnceIntoTheCacheAndDeletes() throws Exception {
        // The space in the path makes a uri that needs escaping, and the test still expects it to
        // download and map to a cache file.
        String uri = url("/episode 1.mp3");
        // An immutable broadcast PendingIntent, which the test expects to be the first broadcast
        // the app's shadow records once the download ends.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", uri, true, autoplay);
        // Until the downloader runs, the item is only QUEUED.
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(uri).status);
        fetch(next(FileDownloader.class));

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        File file = new File(service.getCachePath(uri));
        // getCachePath and the cache directory joined with item.path must name the same file.
        assertEquals(new File(service.getCacheDirectory(), item.path), file);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(1, count("AudioCache.broadcast.DOWNLOADING"));
        assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second DOWNLOAD of a cached uri must broadcast ALREADY_IN_CACHE once, leave the
        // foreground, queue no downloader, and keep fetches at 1, so the server is not asked
        // again.
        start("DOWNLOAD", uri, false, null);
        assertEquals(1, count("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(1, fetches.get());

        start("DELETE", uri, false, null);
        // DELETE finishes off the test thread, so the test polls for DELETED; after that the item
        // is still known, READY and unpinned, and its file is gone.
        idleUntil(() -> count("AudioCache.broadcast.DELETED") == 1);
        assertFalse(file.exists());
        item = service.getCacheItem(uri);
        assertEquals(CacheItem.Status.READY, item.status);
        assertFalse(item.pinned);

        // With no network a DOWNLOAD starts nothing and leaves the foreground again too.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("DOWNLOAD", url("/episode 2.mp3"), false, null);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedOrCancelledDownloadEndsSo() throws Exception {
        // The server answers a .html path as text/html; the item must end in ERROR, and the last
        // broadcast must be ERROR with the file and a message naming that type.
        String page = url("/portal.html");
        start("DOWNLOAD", page, false, null);
        fetch(next(FileDownloader.class));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(page).status);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(X + "AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(page, error.getStringExtra(X + "extra.FILE"));
        assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));

        String uri = url("/slow.mp3");
        start("DOWNLOAD", uri, false, null);
        // Run by the downloader's own worker thread, where it waits for the server.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        // Waits until the worker has reached the server and marked the item DOWNLOADING; from then
        // on it is blocked on releaseSlow.
        idleUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);

        // cancelDownload queues a second FileDownloader intent, which goes to the same downloader
        // as start id 2, and the item must read CANCELLED while the request is still held.
        service.cancelDownload(uri);
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        // The downloader stopped itself; the running download ends as cancelled, with no file.
        downloader.destroy();
        // Releasing the held request after destroy lets the worker return, and the test waits for
        // the downloader's second CANCELLED broadcast.
        releaseSlow.countDown();
        idleUntil(() -> count("FileDownloader.broadcast.CANCELLED") == 2);
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    @Test
    public void selectCacheSavesAndLoadsAndMergeAndDeleteAbsorbsAScreenCache() throws Exception {
        // Bound rather than started, so each save and load runs only when the test hands over the
        // queued intent.
        bind();
        // Set before any cache is selected; after audio_cache.dat is selected and loaded, the
        // entry must still be there.
        service.setItemStatus("http://host/0.mp3", CacheItem.Status.STOPPED);
        service.selectCache("audio_cache.dat");
        load();
        assertTrue(service.hasEntry("http://host/0.mp3"));
        service.setItemState("http://host/1.mp3", 7, CacheItem.Status.PAUSED);
        service.setItemFlag("http://host/1.mp3", true);

        service.selectCache("Audio584937_cache.dat");
        // Switching caches is expected to queue a saver intent and then a loader intent, in that
        // order, because save and load each check the class of the intent they pop.
        save();
        load();
        assertEquals(1, count("AudioCache.broadcast.SAVED"));
        // Item 1 was set while the other cache was current, so the newly selected one lacks it.
        assertFalse(service.hasEntry("http://host/1.mp3"));
        service.setItemStatus("http://host/2.mp3", CacheItem.Status.STOPPED);

        // As after a restart, the shared cache is known only from its file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        service.selectCache("audio_cache.dat");
        save();
        load();
        assertEquals(1, count("AudioCache.broadcast.LOADED"));
        // Item 1 returns with PAUSED, pinned and priority 7 as setItemState and setItemFlag left
        // it, so all three went through the file; item 2 belongs to the other cache.
        CacheItem item = service.getCacheItem("http://host/1.mp3");
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertTrue(item.pinned);
        assertEquals(7, item.priority);
        assertFalse(service.hasEntry("http://host/2.mp3"));

        // The merge queues a loader intent, after which items from both caches are present; the
        // merged file is deleted off the test thread, hence the poll.
        service.mergeAndDeleteCache("Audio584937_cache.dat");
        load();
        assertTrue(service.hasEntry("http://host/1.mp3"));
        assertEquals(CacheItem.Status.STOPPED, service.getCacheItem("http://host/2.mp3").status);
        idleUntil(() -> !app.getFileStreamPath("Audio584937_cache.dat").exists());
        // Once the file is gone, a second merge of it starts no service at all.
        service.mergeAndDeleteCache("Audio584937_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        bind();
        service.selectCache("Audio584932_cache.dat");
        load();
        String uri = url("/episode2.mp3");
        // downloadFile returns true and queues the downloader intent, which the test holds back
        // while it switches caches.
        assertTrue(service.downloadFile(uri, false, false, null));
        Intent download = next(FileDownloader.class);
        // The cache registry is static: each test uses file names of its own.
        service.selectCache("Audio584940_cache.dat");
        // The switch is saved and loaded before the held download runs, so the download ends while
        // Audio584940_cache.dat is current.
        save();
        load();

        fetch(download);
        // After the fetch the downloader queues an AudioCacheUpdater intent; the updater must
        // write the result into Audio584932_cache.dat on disk, read back here with readFrom, while
        // the current cache gets no entry for the uri.
        Intent update = next(AudioCacheUpdater.class);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        idle();
        CacheItem item = AudioCacheMap.readFrom(app.getFileStreamPath("Audio584932_cache.dat")).getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCacheDirectory(), item.path).toPath()));
        assertFalse(service.hasEntry(uri));
        assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
    }
}
