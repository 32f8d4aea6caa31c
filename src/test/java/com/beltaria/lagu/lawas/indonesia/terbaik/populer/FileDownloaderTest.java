/*
 * Tests FileDownloader as a started service under Robolectric against a local HTTP server with
 * three paths: a small audio file, an HTML page and a slow stream held on a latch. Each request is
 * an intent carrying the source URI, the target path, an Accept header and a list of refused MIME
 * types. The test collects the downloader's local broadcasts and checks their order and extras,
 * the written bytes and the header the server saw.
 */
package com.beltaria.lagu.lawas.indonesia.terbaik.populer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.beltaria.lagu.lawas.indonesia.terbaik.populer.";
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private final List<Intent> broadcasts = new ArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private File target;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            reply(exchange, "audio/mpeg", SONG);
        });
        // A text/html answer with a charset parameter, used to see it refused by the text/html
        // entry.
        server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow", exchange -> {
            // Sends a first part, then waits for the test before sending the rest.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 20 bytes but sends only 10 until released, so the download is mid-stream
            // once a progress report has gone out.
            exchange.sendResponseHeaders(200, 20);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[10]);
            body.flush();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            body.write(new byte[10]);
            exchange.close();
        });
        server.start();
        // The target sits in the app cache directory, and only its path is handed to the service.
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + event);
        }
        // Lets broadcasts that carry the default category match; one without categories would
        // match anyway.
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
        release.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Intent download(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        intent.putExtra(PREFIX + "extra.TO_PATH", target.getPath());
        // The downloader is expected to send this as the request's Accept header, which the
        // song.mp3 handler captures.
        intent.putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*");
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        // These are the content types the downloader must refuse; text/html is listed, so the
        // /page answer ends in ERROR.
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        // Runs create and then onStartCommand with start id 1, as the system would; the controller
        // is kept so later intents reach the same instance.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /** Waits for the worker thread until count broadcasts of the event have arrived. */
    private List<Intent> await(String event, int count) throws InterruptedException {
        List<Intent> found = new ArrayList<>();
        // Makes up to 500 passes of 10 ms, about five seconds; each pass idles the main looper so
        // queued broadcasts are delivered, then recounts the matches from scratch.
        for (int i = 0; i < 500 && found.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            found.clear();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(PREFIX + "FileDownloader.broadcast." + event)) {
                    found.add(intent);
                }
            }
        }
        // Fails with the event name if the count was not reached in time; more than count also
        // fails.
        assertEquals(event, count, found.size());
        return found;
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps just the part after the last dot, e.g. DOWNLOADED.
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return events;
    }

    @Test
    public void downloadsTheServersBytesToToPath() throws Exception {
        start(download("/song.mp3"));
        Intent downloaded = await("DOWNLOADED", 1).get(0);
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(target.toPath()));
        assertEquals("audio/*", acceptHeader);
        // The body is small enough that exactly one PROGRESS is expected, with bytes read equal to
        // the total.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), events());
        Intent progress = broadcasts.get(1);
        assertEquals(SONG.length, progress.getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals(SONG.length, progress.getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void htmlAnswerEndsInErrorWithAMessage() throws Exception {
        start(download("/page"));
        String message = await("ERROR", 1).get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
        // The error message names the refused type, and no PROGRESS comes before the ERROR.
        assertTrue(message, message.contains("text/html"));
        assertEquals(List.of("DOWNLOADING", "ERROR"), events());
    }

    @Test
    public void missingToPathEndsInError() throws Exception {
        Intent intent = download("/song.mp3");
        // Without TO_PATH the service reports the app's invalid-parameters string as the error.
        intent.removeExtra(PREFIX + "extra.TO_PATH");
        start(intent);
        String message = await("ERROR", 1).get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters), message);
    }

    @Test
    public void cancelForTheRunningUriEndsCancelled() throws Exception {
        Intent intent = download("/slow");
        ServiceController<FileDownloader> controller = start(intent);
        // After the first progress report, the worker is waiting on the held-back half of the
        // body.
        await("PROGRESS", 1);
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL");
        cancel.putExtra(PREFIX + "extra.FROM_URI", intent.getStringExtra(PREFIX + "extra.FROM_URI"));
        // The cancel goes to the same running instance as a second start, id 2, with the URI that
        // is downloading.
        controller.withIntent(cancel).startCommand(0, 2);
        // The first CANCELLED comes from handling the cancel intent itself.
        await("CANCELLED", 1);
        release.countDown();
        // The worker stops at its next progress report and reports CANCELLED, not DOWNLOADED.
        await("CANCELLED", 2);
        // Passing the event list as the message shows the full order if this fails.
        assertTrue(events().toString(), !events().contains("DOWNLOADED"));
    }
}
