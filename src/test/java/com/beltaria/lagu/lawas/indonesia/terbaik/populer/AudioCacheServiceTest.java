/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. Each test calls
 * onStartCommand directly, then runs the helper services the service starts (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater) by pulling their intents from the
 * shadow application. Results are judged from the gathered local broadcasts, the cached files and
 * the service's map. The slow.mp3 handler is held on latches so a test can act while a download is
 * in flight.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.";
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * slowHit opens when a request reaches slow.mp3, slowRelease lets that handler send its body,
     * and slowSent opens once it has sent it.
     */
    private final CountDownLatch slowHit = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final CountDownLatch slowSent = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> send(exchange));
        server.createContext("/slow.mp3", exchange -> {
            slowHit.countDown();
            try {
                slowRelease.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            send(exchange);
            slowSent.countDown();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // One receiver collects every AudioCache broadcast in arrival order, and broadcast() then
        // finds the first of a kind.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches only if the filter holds each of its categories, so broadcasts tagged
        // with the default category are still caught.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees a slow.mp3 handler that may still be waiting, so its thread does not sit out the
        // five-second wait after the test.
        slowRelease.countDown();
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        server.stop(0);
    }

    private static void send(HttpExchange exchange) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(AUDIO);
        }
    }

    private AudioCacheService newService() {
        // The service is only created here; each request reaches it later through command(), and
        // every controller is destroyed in tearDown.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private void command(AudioCacheService service, String action, String extra, String value) {
        // Calls onStartCommand directly with start id 1 instead of going through startService, so
        // no intent is queued for this service itself.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Runs the next intent the app starts for cls, as the system would; others are passed by. */
    private <T extends Service> ServiceController<T> run(Class<T> cls) throws InterruptedException {
        // A one-slot array lets the lambda hand the polled intent out; each poll removes an intent
        // from the queue, so any skipped intents are gone for good.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedService()) != null
                && next[0].getComponent().getClassName().equals(cls.getName()));
        // Builds the service with that intent and runs create and then onStartCommand, as the
        // system would.
        return Robolectric.buildService(cls, next[0]).create().startCommand(0, 1);
    }

    private Intent broadcast(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Each pass idles the main looper so posted work and broadcasts run, then sleeps 10 ms to
        // let worker threads advance; after five seconds the test fails with "timed out".
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void awaitBroadcast(String action) throws InterruptedException {
        waitFor(() -> broadcast(action) != null);
    }

    /** Downloads uri through the service and the downloader, and gives the cached file. */
    private File download(AudioCacheService service, String uri) throws InterruptedException {
        // The service starts a FileDownloader, which is run here; the DOWNLOADED awaited is the
        // AudioCache broadcast, not the downloader's own.
        command(service, "DOWNLOAD", "FROM_URI", uri);
        run(FileDownloader.class);
        awaitBroadcast("DOWNLOADED");
        return new File(service.getCachedPath(uri));
    }

    private AudioCacheMap readCacheFile(String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(fileName)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws Exception {
        AudioCacheService service = newService();
        String uri = base + "song.mp3";
        File file = download(service, uri);
        // The file is named after the URI's last path segment and placed inside the service's
        // cache directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
        assertEquals("ID3 audio bytes", new String(Files.readAllBytes(file.toPath())));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);

        command(service, "DOWNLOAD", "FROM_URI", uri);
        awaitBroadcast("ALREADY_IN_CACHE");
        // A second request for a cached URI starts no downloader and leaves the foreground at
        // once.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        command(service, "DELETE", "FROM_URI", uri);
        awaitBroadcast("DELETED");
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        AudioCacheService service = newService();
        String uri = base + "song.mp3";
        File file = download(service, uri);
        command(service, "DELETE", "FROM_URI", uri);
        // Destroying the service right after asking for the delete checks that the delete still
        // finishes and broadcasts DELETED.
        services.remove(0).destroy();
        awaitBroadcast("DELETED");
        assertFalse(file.exists());
    }

    @Test
    public void saveCacheThenLoadItInNewService() throws Exception {
        AudioCacheService first = newService();
        // Two kinds of entry, one with an index and ERROR status and one marked cached, must both
        // survive the round trip through the saved file.
        first.setEntryIndexStatus("http://a/1.mp3", 3, CacheItem.Status.ERROR);
        first.setCached("http://a/2.mp3", true);
        command(first, "SAVE_CACHE", "FILENAME", "saved");
        run(AudioCacheSaver.class);
        awaitBroadcast("SAVED");

        // Forget the registered map, as a new process would, so the file is read
        AudioCacheService.registerCacheMap("saved", null);
        AudioCacheService second = newService();
        // An entry gathered before any file was chosen is merged into the loaded one
        second.setStatus("http://a/3.mp3", CacheItem.Status.QUEUED);
        // Choosing the current file makes the service start an AudioCacheLoader for it.
        second.setCurrentFile("saved");
        run(AudioCacheLoader.class);
        awaitBroadcast("LOADED");
        assertEquals(CacheItem.Status.QUEUED, second.getCacheItem("http://a/3.mp3").status);
        assertEquals(3, second.getCacheItem("http://a/1.mp3").index);
        assertEquals(CacheItem.Status.ERROR, second.getCacheItem("http://a/1.mp3").status);
        assertTrue(second.isCached("http://a/2.mp3"));
    }

    @Test
    public void mergeCacheFileFoldsItInAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://a/other.mp3", CacheItem.Status.DOWNLOADED);
        try (OutputStream out = app.openFileOutput("other", 0)) {
            other.write(out);
        }
        AudioCacheService service = newService();
        service.setStatus("http://a/mine.mp3", CacheItem.Status.QUEUED);
        service.mergeCacheFile("other");
        run(AudioCacheLoader.class);
        waitFor(() -> !app.getFileStreamPath("other").exists());
        assertEquals("other", broadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("http://a/other.mp3").status);
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("http://a/mine.mp3").status);
        // The merged file is now known to be gone, so it is not asked for again
        service.mergeCacheFile("other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForOlderCacheFileIsWrittenThroughUpdater() throws Exception {
        AudioCacheService service = newService();
        String uri = base + "song.mp3";
        String missing = base + "missing.mp3";
        // Both downloads are asked for while old is current; switching to new before they run
        // means their results belong to a file the service no longer holds in memory.
        service.setCurrentFile("old");
        command(service, "DOWNLOAD", "FROM_URI", uri);
        command(service, "DOWNLOAD", "FROM_URI", missing);
        service.setCurrentFile("new");
        run(FileDownloader.class);
        // The server has no handler for missing.mp3, so this second download fails.
        run(FileDownloader.class);
        // The successful result is written into the old file by an AudioCacheUpdater rather than
        // into the service's map.
        run(AudioCacheUpdater.class);
        awaitBroadcast("DOWNLOADED");
        // The failed one ends too, so the service leaves the foreground
        waitFor(() -> !service.isPending(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The service's map now belongs to new, so the URI is absent there but present in old.
        assertFalse(service.hasEntry(uri));
        AudioCacheMap old = readCacheFile("old");
        assertTrue(old.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, old.getStatus(uri));
        assertEquals("song.mp3", old.getFileName(uri));
    }

    @Test
    public void cancelDownloadOfQueuedUriEndsCancelled() throws Exception {
        AudioCacheService service = newService();
        String uri = base + "slow.mp3";
        command(service, "DOWNLOAD", "FROM_URI", uri);
        // The downloader is now blocked inside the slow.mp3 handler, which holds back the body.
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        assertTrue(slowHit.await(5, TimeUnit.SECONDS));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(uri).status);
        service.cancelDownload(uri);
        // cancelDownload starts the downloader with a cancel intent; that intent is handed to the
        // running controller as a second start with id 2, instead of to a new instance.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Letting the body through afterwards checks that the entry still ends CANCELLED and is
        // not cached.
        slowRelease.countDown();
        waitFor(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isCached(uri));
        assertTrue(slowSent.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void loaderReportsMissingAndUnreadableFiles() throws Exception {
        AudioCacheService service = newService();
        // A merge source that is missing is remembered, so it is not asked for again
        service.mergeCacheFile("missing");
        run(AudioCacheLoader.class);
        // The loader records the missing file in the service's shared preferences under notfound_
        // plus the file name.
        waitFor(() -> app.getSharedPreferences("AudioCacheService", 0).contains("notfound_missing"));
        service.mergeCacheFile("missing");
        assertNull(shadowOf(app).getNextStartedService());
        // A missing merge source ends quietly, with no ERROR broadcast.
        assertNull(broadcast("ERROR"));

        try (OutputStream out = app.openFileOutput("bad", 0)) {
            // These bytes are not a cache file, so loading them must broadcast ERROR and never
            // LOADED.
            out.write("not a cache".getBytes());
        }
        service.setCurrentFile("bad");
        run(AudioCacheLoader.class);
        awaitBroadcast("ERROR");
        assertNull(broadcast("LOADED"));
    }
}
