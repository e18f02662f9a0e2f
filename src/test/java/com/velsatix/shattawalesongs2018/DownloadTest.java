/*
 * Runs downloads end to end against a local HTTP server. The cache service queues each request,
 * the test runs the downloader it started, and then the broadcasts and the song's final state are
 * checked. The server counts requests, so a test can prove that no network call was made.
 */
package com.velsatix.shattawalesongs2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends ServiceTestBase {

    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("song at " + path).getBytes(StandardCharsets.UTF_8);
            // Paths ending in '.html' are served as 'text/html; charset=utf-8', and paths starting
            // with '/missing' get 404. Everything else is a 200 'audio/mpeg' reply whose body is
            // 'song at ' followed by the path.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void download(AudioCacheService service, String uri) {
        // Every download asks for AUTOPLAY, so the test can check that the DOWNLOADED broadcast
        // passes it on.
        send(service, action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri).putExtra(PREFIX + "extra.AUTOPLAY", true));
    }

    @Test
    public void downloadsSongsAndReportsASecondRequestAsAlreadyInCache() throws Exception {
        AudioCacheService service = startCacheService(action("START"));
        for (String uri : new String[] {base + "/songs/one.mp3", base + "/songs/two.mp3"}) {
            download(service, uri);
            // The service only queues the work; running the next started service performs the
            // actual download.
            runNextStartedService();
            // The downloader writes to the path that the cache service chose for the song.
            assertEquals(service.getLocalPath(uri), awaitBroadcast("DOWNLOADING", "FROM_URI", uri).getStringExtra(PREFIX + "extra.TO_PATH"));
            assertTrue(awaitBroadcast("DOWNLOADED", "FROM_URI", uri).getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            assertTrue(service.isDownloaded(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(uri));
            // For '/songs/one.mp3', the file must hold exactly 'song at /songs/one.mp3'.
            assertArrayEquals(("song at " + uri.substring(base.length())).getBytes(StandardCharsets.UTF_8),
                    Files.readAllBytes(new File(service.getLocalPath(uri)).toPath()));
        }
        assertEquals(2, requests.get());

        download(service, base + "/songs/one.mp3");
        // A second request for a downloaded song is answered from the cache: no service starts,
        // and the server's count stays at 2.
        awaitBroadcast("ALREADY_IN_CACHE", "FROM_URI", base + "/songs/one.mp3");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, requests.get());
    }

    @Test
    public void htmlPageAndMissingSongEndInErrorWithTheMessageAndUri() throws Exception {
        AudioCacheService service = startCacheService(action("START"));
        // The page is refused for its content type after a 200, and the missing song for its 404.
        // Both must end in ERROR, with the URI in the message and no file left behind.
        for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
            download(service, uri);
            runNextStartedService();
            Intent error = awaitBroadcast("ERROR", "FILE", uri);
            assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains(uri));
            assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
            assertFalse(service.isDownloaded(uri));
            assertFalse(new File(service.getLocalPath(uri)).exists());
        }
    }

    @Test
    public void fileThatAppearsAtThePathCancelsTheDownload() throws Exception {
        String uri = base + "/songs/one.mp3";
        AudioCacheService service = startCacheService(action("START"));
        download(service, uri);
        // The file appears after the request is queued but before the downloader runs, so the
        // downloader cancels before connecting, as the zero request count shows.
        assertTrue(new File(service.getLocalPath(uri)).createNewFile());
        runNextStartedService();
        assertEquals(uri, awaitBroadcast("STATUS_CHANGE", "STATUS", "CANCELLED").getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(uri));
        assertEquals(0, requests.get());
    }

    @Test
    public void withoutNetworkNothingIsQueued() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        AudioCacheService service = startCacheService(action("START"));
        // Without a network the request is refused up front: nothing is added to the cache and no
        // service starts.
        assertFalse(service.startDownload(base + "/songs/one.mp3", false, false));
        assertFalse(service.hasItem(base + "/songs/one.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
