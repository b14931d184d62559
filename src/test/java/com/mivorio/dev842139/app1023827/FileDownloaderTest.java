/*
 * Robolectric tests run FileDownloader.onHandleIntent against a local HttpServer on a free port
 * and record the downloader's local broadcasts. The server serves audio bytes, an HTML page, and a
 * large reply that stalls after one byte until the test releases a latch, so a cancel can arrive
 * mid-download. Each test checks the broadcast sequence by action suffix. Depending on the case it
 * also checks the written bytes, the error messages, or that no target file is left behind after
 * an error or a cancel.
 */
package com.mivorio.dev842139.app1023827;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.mivorio.dev842139.app1023827.";
    /**
     * Body served for /a.mp3, which the first test compares byte for byte with the written file.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down once, right after the cancel is sent, to let the /big.mp3 handler write the
     * rest of its body.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    private HttpServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port, which download reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> serve(exchange, "audio/mpeg", AUDIO));
        server.createContext("/page", exchange -> serve(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/big.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // 3 << 20 is 3,145,728 bytes of declared length. Only one byte is written and flushed
            // at first, so the downloader can start and report DOWNLOADING while the rest is held
            // back.
            exchange.sendResponseHeaders(200, 3 << 20);
            OutputStream out = exchange.getResponseBody();
            out.write(0);
            out.flush();
            try {
                // Waits at most 10 seconds, then writes the remaining 3,145,727 bytes so the total
                // matches the declared length; any exception closes the exchange instead.
                cancelSent.await(10, TimeUnit.SECONDS);
                out.write(new byte[(3 << 20) - 1]);
                out.close();
            } catch (Exception e) {
                exchange.close();
            }
        });
        server.start();
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void serve(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Intent download(String path, File target) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        if (target != null) {
            intent.putExtra(PREFIX + "extra.TO_PATH", target.getPath());
        }
        intent.putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    /**
     * Idles the main looper first so pending local broadcasts are delivered, then strips the
     * prefix, turning the PROGRESS action name into "PROGRESS".
     */
    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((PREFIX + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    @Test
    public void downloadsTheServedBytesWithProgress() throws Exception {
        File target = new File(dir, "a.mp3");
        Intent intent = download("/a.mp3", target);
        // onHandleIntent runs on the test thread, so the whole download has finished when it
        // returns.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        assertEquals(java.util.Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        // The third broadcast, DOWNLOADED, carries the target as an absolute path.
        assertEquals(target.getAbsolutePath(), broadcasts.get(2).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void refusesAnHtmlReplyAndMissingParameters() {
        File target = new File(dir, "page.mp3");
        Intent intent = download("/page", target);
        FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
        service.onHandleIntent(intent);
        service.onHandleIntent(download("/a.mp3", null));
        // The HTML reply yields DOWNLOADING and then an ERROR naming text/html; the call without
        // TO_PATH yields only an ERROR, with no DOWNLOADING.
        assertEquals(java.util.Arrays.asList("DOWNLOADING", "ERROR", "ERROR"), actions());
        assertTrue(broadcasts.get(1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals("Invalid parameters", broadcasts.get(2).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertFalse(target.exists());
    }

    @Test
    public void aCancelForTheRunningUrlEndsInCancelled() throws Exception {
        File target = new File(dir, "big.mp3");
        Intent intent = download("/big.mp3", target);
        FileDownloader service = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // The download blocks while the server stalls, so it runs on its own thread while the test
        // thread polls every 10 ms, each poll idling the looper.
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        while (!actions().contains("DOWNLOADING")) {
            Thread.sleep(10);
        }
        // The cancel names the same URI as the running download and goes through onStartCommand,
        // as a cancel from outside would.
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        cancel.putExtra(PREFIX + "extra.FROM_URI", intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        service.onStartCommand(cancel, 0, 2);
        // Releasing the latch lets the server finish so the worker can return; join waits at most
        // 10 seconds.
        cancelSent.countDown();
        worker.join(10000);
        assertTrue(actions().contains("CANCELLED"));
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(target.exists());
    }

    @Test
    public void aCancelIsNeverHandledAsADownload() {
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        Intent cancelAll = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        service.onStartCommand(cancelAll, 0, 1);
        // The worker queue then hands on that cancel, and one for a URL that is not running.
        service.onHandleIntent(cancelAll);
        service.onHandleIntent(download("/b.mp3", null).setAction(cancelAll.getAction()));
        // Across the three calls above exactly one broadcast is expected, CANCELLED, and never
        // DOWNLOADING.
        assertEquals(Collections.singletonList("CANCELLED"), actions());
    }
}
