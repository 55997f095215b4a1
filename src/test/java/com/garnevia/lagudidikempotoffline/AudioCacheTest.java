package com.garnevia.lagudidikempotoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache service with its loader, saver, updater and downloader, against tracks served
 * on 127.0.0.1: /page.mp3 is HTML, /gone.mp3 is missing, and /slow.mp3 gets a CANCEL halfway.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest extends AppHost {
    private static final String EXTRA = "com.garnevia.lagudidikempotoffline.extra.";
    private static final byte[] TRACK = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> downloaded = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            downloaded.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
    };
    private HttpServer server;
    private String accept;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                accept = exchange.getRequestHeaders().getFirst("Accept");
                exchange.getResponseHeaders().set("Content-Type",
                        path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                boolean found = !path.equals("/gone.mp3");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
                OutputStream body = exchange.getResponseBody();
                if (found) {
                    body.write(TRACK, 0, 10000);
                    body.flush();
                    if (path.equals("/slow.mp3")) {
                        // The CANCEL of the row menu, as it reaches the downloader mid-download.
                        Intent cancel = new Intent("com.garnevia.lagudidikempotoffline.FileDownloader"
                                + ".action.CANCEL", null, app, FileDownloader.class);
                        cancel.putExtra(EXTRA + "FROM_URI", uri("/slow.mp3"));
                        AppHost.service(FileDownloader.class).onStartCommand(cancel, 0, 0);
                    }
                    body.write(TRACK, 10000, 10000);
                }
                exchange.close();
            }
        });
        server.start();
        // The screen never binds the cache service, so it runs as a started service.
        AppHost.launch();
        cache = AppHost.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter("com.garnevia.lagudidikempotoffline.AudioCache"
                + ".broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        cache.onDestroy();
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void startCache(String action, String fromUri) {
        Intent intent = new Intent("com.garnevia.lagudidikempotoffline.AudioCache.action." + action,
                null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        app.startService(intent);
        AppHost.run();
    }

    private JSONObject savedItem(String filename, String key) throws Exception {
        String json = new String(Files.readAllBytes(app.getFileStreamPath(filename).toPath()), "UTF-8");
        return new JSONObject(json).getJSONObject(key);
    }

    @Test
    public void downloadWritesTheTrackAndSavesTheCacheFile() throws Exception {
        // As the cache connection opens its file.
        cache.setCurrentFile("audio_cache.dat", false);
        String uri = uri("/track.mp3");

        startCache("DOWNLOAD", uri);

        assertEquals("audio/*", accept);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getCachePath(uri)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(cache.getItem(uri).merged);
        assertEquals(1, downloaded.size());
        assertEquals("DOWNLOADED", savedItem("audio_cache.dat", uri).getString("status"));
    }

    @Test
    public void savedCacheFileLoadsBack() throws Exception {
        cache.setCurrentFile("load.dat", false);
        AppHost.run();
        String uri = uri("/track.mp3");
        cache.currentCacheMap.setPath(uri, "/sdcard/AudioCache/song.mp3");
        cache.setItemMerged(uri, true);
        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
        cache.setProgress2(uri, 4321);
        startCache("SAVE_CACHE", null);
        cache.setStatus(uri, CacheItem.Status.PAUSED);
        cache.setProgress2(uri, 0);

        startCache("LOAD_CACHE", null);

        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals("song.mp3", item.filename);
        assertTrue(item.merged);
        assertEquals(4321, item.progress);
        assertSame(AudioCacheService.getCacheMap("load.dat"), cache.currentCacheMap);
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        cache.setCurrentFile("first.dat", false);
        AppHost.run();
        String uri = uri("/track.mp3");
        cache.download(uri, false, false, null);
        // The cache connection's switch to another file, before the download runs.
        AudioCacheService.putCacheMap("first.dat", cache.currentCacheMap);
        cache.save("first.dat");
        cache.setCurrentFile("second.dat", false);

        AppHost.run();

        JSONObject item = savedItem("first.dat", uri);
        assertEquals("DOWNLOADED", item.getString("status"));
        assertTrue(item.getBoolean("merged"));
        assertFalse(cache.hasItem(uri));
        assertEquals(1, downloaded.size());
    }

    @Test
    public void failedCancelledAndMissingEndWithoutAFile() throws Exception {
        cache.setCurrentFile("errors.dat", false);
        AppHost.run();
        for (String path : new String[] {"/page.mp3", "/gone.mp3", "/slow.mp3"}) {
            startCache("DOWNLOAD", uri(path));
            assertFalse(path, new File(cache.getCachePath(uri(path))).exists());
        }
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri("/page.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(uri("/gone.mp3")).status);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri("/slow.mp3")).status);
        assertTrue(downloaded.isEmpty());

        // The cache connection's merge of the screen's own cache file, which was never saved.
        Intent merge = new Intent(app, AudioCacheLoader.class);
        merge.putExtra(EXTRA + "FILENAME", "Audio492979_cache.dat");
        merge.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        cache.startService(merge);
        AppHost.run();
        assertTrue(AudioCacheService.wasNotFound(app, "Audio492979_cache.dat"));
    }
}
