/*
 * Robolectric tests of AudioCacheService together with the intent services it starts:
 * FileDownloader, AudioCacheLoader and AudioCacheSaver. A JDK HttpServer on the loopback address
 * serves the track, runStarted plays Android's part by running the latest start intent for a given
 * service synchronously, and a local broadcast receiver records the last segment of each cache
 * broadcast's action. The tests cover a download with autoplay, an HTML answer, cancelling a
 * running download with another queued behind it, and reloading the cache from its file after a
 * restart. The in-memory cache map is cleared after each test.
 */
package com.mivorio.dev693396.app725108;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.mivorio.dev693396.app725108.";
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Each action has the form PREFIX plus "AudioCache.broadcast." plus the name; the receiver
        // keeps only the text after the last dot, for example DOWNLOADED.
        for (String name : new String[]{"DOWNLOADED", "DOWNLOADING", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // Selecting the cache file starts an AudioCacheLoader, which is run here so loading is
        // done before each test begins.
        cache.switchFile("audio_cache.dat");
        runStarted(AudioCacheLoader.class);
        // On a first run there is no cache file yet, which the service reports as an error.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // The map is set through a static method by file name, so it outlives the service;
        // dropping it makes the next test load from scratch.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Runs the intent service of this class that was started last, as Android would. */
    private Intent runStarted(Class<? extends IntentService> type) {
        Intent intent;
        // Skips started intents for other services and fails if none is left for this type;
        // handleIntent then runs the work on the test thread, and idling the main looper delivers
        // broadcasts and posted work.
        do {
            intent = shadowOf(context).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(type.getSimpleName() + " was not started", intent);
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private static HttpServer server(String type, CountDownLatch gate) throws Exception {
        // Port 0 lets the system pick a free port. Without a gate the body is the eight AUDIO
        // bytes; with one it is 3 MiB, 3145728 bytes, and the handler sends all but the last 1024,
        // flushes and waits up to ten seconds on the latch, holding the download mid-stream until
        // the test opens it.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            byte[] body = gate == null ? AUDIO : new byte[3 * 1024 * 1024];
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (gate != null) {
                    out.write(body, 0, body.length - 1024);
                    out.flush();
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length - 1024, 1024);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // The client went away.
            }
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    @Test
    public void downloadsToTheCacheAndFiresTheAutoplayIntent() throws Exception {
        HttpServer server = server("audio/mpeg", null);
        try {
            String url = url(server);
            // The autoplay intent asks AudioService to play; after FileDownloader runs, the item
            // has gone from QUEUED to DOWNLOADED with the same bytes on disk, the play intent is
            // the next service started and the cache service has left the foreground.
            PendingIntent autoplay = PendingIntent.getService(context, 1,
                    new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class), 0);
            assertTrue(cache.download(url, false, true, autoplay));
            assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(url).state);
            runStarted(FileDownloader.class);

            assertTrue(cache.isCached(url));
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachePath(url)).toPath()));
            assertEquals(AudioService.ACTION_PLAY, shadowOf(context).getNextStartedService().getAction());
            assertTrue(broadcasts.contains("DOWNLOADING") && broadcasts.contains("DOWNLOADED"));
            assertTrue(shadowOf(cache).isForegroundStopped());

            // Already in the cache: nothing is downloaded again and the service stays in the background.
            assertTrue(cache.download(url, false, false, null));
            assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
            assertTrue(shadowOf(cache).isForegroundStopped());
            for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
                assertFalse(started.getComponent().getClassName().endsWith("FileDownloader"));
            }

            // Deletion runs off the main thread, so the test polls for up to about two seconds for
            // the DELETED broadcast before checking the file is gone.
            cache.deleteCachedFile(url);
            for (int i = 0; i < 100 && !broadcasts.contains("DELETED"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getCachePath(url)).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        // A text/html answer is refused: the item ends in ERROR and no file is left in the cache.
        HttpServer server = server("text/html", null);
        try {
            String url = url(server);
            cache.downloadFile(url);
            runStarted(FileDownloader.class);
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
            assertFalse(cache.isCached(url));
            assertFalse(new File(cache.getCachePath(url)).exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Two downloads are queued; the second URL differs only by its query, so it is its own
        // cache entry, and the intents are taken in start order.
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = server("audio/mpeg", gate);
        try {
            String url = url(server);
            String queued = url + "?queued";
            cache.downloadFile(url);
            Intent download = shadowOf(context).getNextStartedService();
            cache.downloadFile(queued);
            Intent next = shadowOf(context).getNextStartedService();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
            // The work runs on a worker thread so the test thread can cancel while the transfer is
            // held; it waits up to five seconds for the downloader to set progressListener, which
            // shows the transfer has begun.
            Thread worker = new Thread(() -> downloader.onHandleIntent(download));
            worker.start();
            for (int i = 0; i < 500 && downloader.progressListener == null; i++) {
                Thread.sleep(10);
            }
            cache.cancelDownload(url);
            Intent cancel = shadowOf(context).getNextStartedService();
            // The cancel intent goes through onStartCommand of the same downloader, as a new start
            // reaches a running IntentService; the gate then opens so the server finishes and the
            // worker can end within ten seconds.
            downloader.onStartCommand(cancel, 0, 3);
            gate.countDown();
            worker.join(10000);
            shadowOf(Looper.getMainLooper()).idle();

            // A cancelled download ends CANCELLED, leaves no partial file and sends no ERROR
            // broadcast.
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
            assertFalse(new File(cache.getCachePath(url)).exists());
            assertFalse(broadcasts.contains("ERROR"));

            // The download queued behind the cancelled one still arrives.
            downloader.onHandleIntent(next);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(queued).state);
            assertTrue(shadowOf(cache).isForegroundStopped());

            // A cancel with no extras at all, while nothing downloads.
            Robolectric.buildIntentService(FileDownloader.class, null).create().get()
                    .onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL"), 0, 1);
        } finally {
            // Opening the gate again here keeps the server's handler from waiting out its ten
            // seconds when a step above fails first.
            gate.countDown();
            server.stop(0);
        }
    }

    @Test
    public void cacheIsKnownAfterARestart() throws Exception {
        String url = "http://127.0.0.1/kept.mp3";
        // The entry is marked saved and downloaded without any fetch; destroying the service
        // starts AudioCacheSaver, which is run to write the cache file, and the map is then
        // cleared so only the file holds the entry.
        cache.setCacheSaved(url, true);
        cache.setCacheStatus(url, CacheItem.CacheState.DOWNLOADED);
        controller.destroy();
        runStarted(AudioCacheSaver.class);
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // A load asked for before any file is selected is dropped, and does not hold back the next.
        restarted.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat"), 0, 1);
        runStarted(AudioCacheLoader.class);
        // The map is cleared again so nothing from the earlier load counts; right after switchFile
        // the URL is not known yet, and it becomes known with state DOWNLOADED once the loader
        // that switchFile started has run.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        restarted.switchFile("audio_cache.dat");
        assertFalse(restarted.isCached(url));
        runStarted(AudioCacheLoader.class);
        assertTrue(restarted.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem(url).state);
    }
}
