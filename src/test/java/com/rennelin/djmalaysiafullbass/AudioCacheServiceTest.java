/*
 * Drives the audio cache service through the Start host against a local HTTP server, and checks
 * the broadcasts, cache entries, files and notifications each request leaves. setUp starts the
 * server on a free loopback port and then the service with a START intent. Each test sends intents
 * with host.start, lets host.run drain every thread and started service, and reads the collected
 * broadcasts back through broadcasts(). The server's reply depends only on the path's suffix, so a
 * test picks success, a 404 or a wrong content type by the name it downloads.
 */
package com.rennelin.djmalaysiafullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions and extras are built by appending a name to these prefixes; BROADCAST matches the
     * AudioCache sender in Start's filter, so only broadcasts registered there can be found.
     */
    private static final String ACTION = "com.rennelin.djmalaysiafullbass.AudioCache.action.";
    private static final String BROADCAST = "com.rennelin.djmalaysiafullbass.AudioCache.broadcast.";
    private static final String EXTRA = "com.rennelin.djmalaysiafullbass.extra.";

    private HttpServer server;
    private String base;
    /**
     * All intents go through this host, which keeps one instance per service class, so later
     * starts reach the same object as service.
     */
    private Start host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Serves "audio of NAME" as audio/mpeg for *.mp3, an HTML page for *.html, and 404 otherwise.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body names the path, so "/one.mp3" gives "audio of /one.mp3", 17 bytes; tests
            // compare files and notification progress against this text.
            byte[] body = ("audio of " + path).getBytes("UTF-8");
            // A .ogg name gets a 404, and a .html name gets a 200 with an HTML content type: the
            // two failures that failedDownloadsEndInError expects.
            int code = path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is passed even for a 404, so every reply carries a body and a
            // Content-Length.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Download URIs are base plus a file name such as one.mp3.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new Start();
        service = host.start(intent("START"));
    }

    @After
    public void tearDown() throws Exception {
        // The host is stopped first, so services destroyed there, and any they start, still run
        // while the server is up.
        host.stop();
        server.stop(0);
    }

    private Intent intent(String action) {
        // An explicit component lets Start look the service class up by name; the action carries
        // the command.
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class);
    }

    private Intent download(String name) {
        return intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + name);
    }

    private List<String> broadcasts(String action) {
        List<String> extras = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                // The first extra present of FROM_URI, FILE and FILENAME is kept, so each entry
                // holds whichever extra the broadcast carries, in arrival order.
                String key = intent.hasExtra(EXTRA + "FROM_URI") ? "FROM_URI" : intent.hasExtra(EXTRA + "FILE") ? "FILE" : "FILENAME";
                extras.add(intent.getStringExtra(EXTRA + key));
            }
        }
        return extras;
    }

    private String content(String filePath) throws Exception {
        // Reads the whole cached file as UTF-8 so that it can be compared with the server's body.
        return new String(Files.readAllBytes(new File(filePath).toPath()), "UTF-8");
    }

    @Test
    public void bindingHandsTheServiceToTheCaller() throws Exception {
        // Start calls onBind directly, so no connection callback is involved; the SET_ITEM action
        // only names the component.
        ServiceBinder<?> binder = (ServiceBinder<?>) host.bind(intent("SET_ITEM"));
        AudioCacheService bound = (AudioCacheService) binder.getService();
        assertSame(service, bound);
        bound.setProgressStatus("uri", 40, CacheItem.CacheStatus.DOWNLOADING);
        bound.setProgress("uri", 50);
        // Draining first lets any posted work finish; the later setProgress leaves 50 in place of
        // 40.
        host.run();
        assertTrue(bound.hasItem("uri"));
        assertFalse(bound.isCached("uri"));
        assertEquals(50, bound.getItem("uri").progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, bound.getItem("uri").status);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(), bound.getDirectory());
        // Two calls on the same key leave a single STATUS_CHANGE broadcast for it.
        assertEquals(List.of("uri"), broadcasts("STATUS_CHANGE"));
        assertFalse(bound.hasItem("other"));
        // An unknown key still yields an item, whose status is READY, while hasItem stays false.
        assertEquals(CacheItem.CacheStatus.READY, bound.getItem("other").status);
    }

    @Test
    public void downloadFetchesIntoTheCacheDirectory() throws Exception {
        // Both downloads are queued before run, and the broadcasts are expected in the order they
        // were started.
        host.start(download("one.mp3"));
        host.start(download("two.mp3"));
        host.run();
        assertEquals(List.of(base + "one.mp3", base + "two.mp3"), broadcasts("DOWNLOADED"));
        assertEquals(List.of(base + "one.mp3", base + "two.mp3"), broadcasts("DOWNLOADING"));
        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            String filePath = service.getFilePath(base + name);
            // The file takes the last path segment of the URI and sits in the service's directory.
            assertEquals(new File(service.getDirectory(), name).getAbsolutePath(), filePath);
            assertEquals(name, service.getFileName(base + name));
            assertEquals("audio of /" + name, content(filePath));
            assertTrue(service.isCached(base + name));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(base + name).status);
        }
        // A progress notification while downloading, and the foreground left once done.
        boolean progressShown = false;
        for (Notification notification : host.notifications) {
            // Progress is checked against the body length: "audio of /two.mp3" is 17 characters,
            // so the notification for two.mp3 must show 17.
            progressShown |= "two.mp3".equals(notification.extras.getString(Notification.EXTRA_TEXT))
                    && notification.extras.getInt(Notification.EXTRA_PROGRESS) == "audio of /two.mp3".length();
        }
        assertTrue(progressShown);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a cached URI must give ALREADY_IN_CACHE and no new DOWNLOADED.
        host.start(download("one.mp3"));
        host.run();
        assertEquals(List.of(base + "one.mp3"), broadcasts("ALREADY_IN_CACHE"));
        assertEquals(2, broadcasts("DOWNLOADED").size());
        // Nothing is fetched, so nothing keeps the service in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        host.start(download("missing.ogg"));
        host.start(download("page.html"));
        host.run();
        List<String> errors = broadcasts("ERROR");
        assertEquals(2, errors.size());
        // Errors come in start order; the first message must name the 404 status and the second
        // the HTML content type.
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        assertTrue(errors.get(1), errors.get(1).contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(base + "missing.ogg").status);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(base + "page.html").status);
        // The file rejected for its content type must not be left in the cache directory.
        assertFalse(new File(service.getDirectory(), "page.html").exists());
        assertTrue(broadcasts("DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        host.start(download("one.mp3"));
        host.run();
        String filePath = service.getFilePath(base + "one.mp3");
        host.start(intent("DELETE").putExtra(EXTRA + "FROM_URI", base + "one.mp3"));
        host.run();
        assertFalse(new File(filePath).exists());
        assertEquals(List.of(base + "one.mp3"), broadcasts("DELETED"));
        assertFalse(service.isCached(base + "one.mp3"));
        // After deletion the entry reports READY again and is no longer cached.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(base + "one.mp3").status);
    }

    @Test
    public void savedCacheIsLoadedBackBySwitchingToIt() throws Exception {
        host.start(download("one.mp3"));
        host.run();
        String filePath = service.getFilePath(base + "one.mp3");
        // SAVE_CACHE writes the map to a file in the app's private files, found through
        // getFileStreamPath.
        host.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        host.run();
        assertEquals(List.of("saved"), broadcasts("SAVED"));
        assertTrue(host.app.getFileStreamPath("saved").exists());

        // Nothing has changed since: no second save.
        host.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        // With ONLY_IF_CHANGED set and nothing changed since the first save, no second SAVED is
        // broadcast.
        host.run();
        assertEquals(1, broadcasts("SAVED").size());

        AudioCacheService.registerMap("saved", null);
        // The switch leaves the map empty until run lets the saved file load, which the next two
        // checks show.
        service.switchCache("saved", false);
        assertFalse(service.isCached(base + "one.mp3"));
        host.run();
        assertEquals(List.of("saved"), broadcasts("LOADED"));
        assertTrue(service.isCached(base + "one.mp3"));
        // The reloaded entry points at the same file as before the save.
        assertEquals(filePath, service.getFilePath(base + "one.mp3"));

        // Loading the current name again still broadcasts LOADED a second time and keeps the
        // entry.
        host.start(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        host.run();
        assertEquals(List.of("saved", "saved"), broadcasts("LOADED"));
        assertTrue(service.isCached(base + "one.mp3"));
    }

    @Test
    public void loadingAnotherCacheMakesItCurrent() throws Exception {
        // A map built and saved directly gives LOAD_CACHE a file it did not write itself.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("stored", "/music/stored.mp3");
        other.setCompleted("stored", true);
        other.save(host.app.getFileStreamPath("another"));
        for (int i = 0; i < 2; i++) {
            host.start(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "another"));
            host.run();
        }
        assertEquals(List.of("another", "another"), broadcasts("LOADED"));
        assertEquals("/music/stored.mp3", service.getFilePath("stored"));
    }

    @Test
    public void switchingToACacheWithoutFileIsAnError() throws Exception {
        // With true as the second argument, a name with no saved file ends in one ERROR whose
        // chosen extra is empty, and no LOADED.
        service.switchCache("never-saved", true);
        host.run();
        assertEquals(List.of(""), broadcasts("ERROR"));
        assertTrue(broadcasts("LOADED").isEmpty());
    }

    @Test
    public void downloadFinishingAfterASwitchIsRecordedInItsOwnCache() throws Exception {
        // The download starts under "first" and completes after the switch to "second", so its
        // result must be written to first's file and not to the current map.
        service.switchCache("first", false);
        host.start(download("one.mp3"));
        service.switchCache("second", false);
        host.run();
        assertEquals(List.of(base + "one.mp3"), broadcasts("DOWNLOADED"));
        assertFalse(service.hasItem(base + "one.mp3"));
        AudioCacheMap first = new AudioCacheMap(8, null);
        // The first cache is read back from its own file to see where the finished download was
        // recorded.
        first.load(host.app.getFileStreamPath("first"));
        assertTrue(first.isCached(base + "one.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(base + "one.mp3").status);
        assertEquals("audio of /one.mp3", content(first.getFilePath(base + "one.mp3")));
    }

    @Test
    public void loaderMergesAnotherCacheFileAndDeletesIt() throws Exception {
        service.switchCache("current", false);
        // "kept" is DOWNLOADED here but ERROR in the other file, which shows which side wins in a
        // merge.
        service.setStatus("kept", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("kept", CacheItem.CacheStatus.ERROR);
        other.setPath("merged", "/music/merged.mp3");
        other.setCompleted("merged", true);
        File otherFile = host.app.getFileStreamPath("other");
        other.save(otherFile);
        // Draining before the loader starts lets the switch to "current" finish first.
        host.run();

        // The loader service is started directly with MERGE_AND_DELETE, not through the cache
        // service.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        assertEquals(List.of("other"), broadcasts("LOADED"));
        assertTrue(service.isCached("merged"));
        assertEquals("/music/merged.mp3", service.getFilePath("merged"));
        // The existing DOWNLOADED status survives the merge over the other file's ERROR.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("kept").status);
        assertFalse(otherFile.exists());
        assertNull(AudioCacheService.getMap("other"));
        // After the merge the file is gone, its map is unregistered, and a "notfound_other" flag
        // is set in the service's preferences.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
    }

    @Test
    public void mapPastItsCapacityDeletesTheOldestFile() throws Exception {
        host.start(download("one.mp3"));
        host.run();
        String filePath = service.getFilePath(base + "one.mp3");
        // Adding defaultCapacity new entries after one.mp3 makes capacity plus one items, so the
        // oldest, one.mp3, must be evicted with its file and a DELETED broadcast.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++) {
            service.setStatus("track" + i, CacheItem.CacheStatus.READY);
        }
        host.run();
        assertFalse(service.hasItem(base + "one.mp3"));
        assertFalse(new File(filePath).exists());
        assertEquals(List.of(base + "one.mp3"), broadcasts("DELETED"));
    }
}
