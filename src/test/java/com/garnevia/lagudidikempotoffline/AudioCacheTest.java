/*
 * Drives the audio cache through the long-press menus on the player screen's rows, then checks
 * files on disk, cache statuses and the saved audio_cache.dat. setUp fills a 20000-byte track,
 * starts a local HTTP server that sends it in two 10000-byte halves, launches the screen, takes
 * the AudioCacheService and points the third playlist row at the server. Menu entries are picked
 * with rowMenuItem and run with choose, which calls AppHost.run afterwards. A test can therefore
 * select an entry without running its work and act in between. DELETED broadcasts are collected by
 * a receiver on the local broadcast manager.
 */
package com.garnevia.lagudidikempotoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio cache through the row menu of the player screen, with the third row a track served
 * on 127.0.0.1: /page.mp3 is HTML, and /slow.mp3 runs midDownload halfway.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest extends AppHost {
    /**
     * Prefix of the intent extras; the receiver reads FROM_URI under it.
     */
    private static final String EXTRA = "com.garnevia.lagudidikempotoffline.extra.";
    /**
     * Static and refilled in setUp with (byte) i, which wraps every 256 bytes, so a download that
     * drops, repeats or reorders a chunk fails assertArrayEquals.
     */
    private static final byte[] TRACK = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Path of every request the server got, in order; the last test uses it to prove the offline
     * attempt sent nothing.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * FROM_URI of each DELETED broadcast received, in order.
     */
    private final List<String> deleted = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            deleted.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
    };
    private HttpServer server;
    /**
     * Accept header of the most recent request, overwritten by each one.
     */
    private String accept;
    /**
     * Only invoked for /slow.mp3, so tests that never request that path leave it null.
     */
    private Runnable midDownload;
    private Audio492979 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which uri() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                accept = exchange.getRequestHeaders().getFirst("Accept");
                // The HTML content type on /page.mp3 is what the page download in the cancelled
                // test must end in ERROR for, although the body is the same audio bytes.
                exchange.getResponseHeaders().set("Content-Type",
                        path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full 20000 length is declared up front, so a response cut off after the
                // first half is short of what the client expects.
                exchange.sendResponseHeaders(200, TRACK.length);
                OutputStream body = exchange.getResponseBody();
                body.write(TRACK, 0, 10000);
                // Flushing before the hook lets the client receive the first 10000 bytes before
                // the test cancels.
                body.flush();
                if (path.equals("/slow.mp3")) {
                    midDownload.run();
                }
                body.write(TRACK, 10000, 10000);
                exchange.close();
            }
        });
        server.start();
        activity = AppHost.<Audio492979>launch().get();
        cache = AppHost.service(AudioCacheService.class);
        // Row index 2 becomes a streamed item; rows 0 and 1 stay assets, which the menu does not
        // offer to download.
        setThirdTrack("/track.mp3");
        IntentFilter filter = new IntentFilter("com.garnevia.lagudidikempotoffline.AudioCache"
                + ".broadcast.DELETED");
        // An IntentFilter matches only if it holds each category the intent carries, so adding
        // DEFAULT lets a DELETED broadcast that carries it still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Replaces the service playlist's third item with a STREAM item titled Song at the given
     * server path.
     */
    private void setThirdTrack(String path) {
        AppHost.service(AudioService.class).getPlaylist().items.set(2,
                new AudioItem(uri(path), "Song", null, AudioItem.Source.STREAM));
    }

    /** The entry of the row's long-press menu with this title, or null when it isn't offered. */
    private MenuItem rowMenuItem(int row, int titleId) {
        // A long press opens the row's context menu as a dialog. Its list is read and the dialog
        // dismissed first, so the next call opens a fresh one. Entries are then matched by their
        // visible title.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView menuList = dialog.getListView();
        dialog.dismiss();
        for (int i = 0; i < menuList.getCount(); i++) {
            MenuItem item = (MenuItem) menuList.getItemAtPosition(i);
            if (activity.getString(titleId).equals(item.getTitle().toString())) {
                return item;
            }
        }
        return null;
    }

    private void choose(MenuItem item) {
        activity.onContextItemSelected(item);
        AppHost.run();
    }

    private void tap(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(row).performClick();
        AppHost.run();
    }

    /**
     * Parses a JSON file from the app's files directory and returns the object stored under key,
     * here a track URI.
     */
    private JSONObject savedItem(String filename, String key) throws Exception {
        String json = new String(Files.readAllBytes(app.getFileStreamPath(filename).toPath()), "UTF-8");
        return new JSONObject(json).getJSONObject(key);
    }

    @Test
    public void downloadIsCachedSavedAndLoadsBackOnTheNextStart() throws Exception {
        String uri = uri("/track.mp3");
        assertNull("An asset isn't downloaded", rowMenuItem(0, R.string.audio_context_menu_download));

        // Row 2 is the server track, so this is the only request that reaches /track.mp3.
        choose(rowMenuItem(2, R.string.audio_context_menu_download));

        File file = new File(cache.getCachePath(uri));
        assertEquals("audio/*", accept);
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // The file lands in the directory of the cache map that is current for this screen.
        assertEquals(new File(cache.currentCacheMap.getDirectory()), file.getParentFile());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(cache.getItem(uri).merged);
        assertEquals("DOWNLOADED", savedItem("audio_cache.dat", uri).getString("status"));
        assertNull(rowMenuItem(2, R.string.audio_context_menu_download));
        assertNotNull(rowMenuItem(2, R.string.audio_context_menu_play_offline));
        assertTrue("A cached track isn't downloaded again", cache.download(uri, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The connection's merge of the screen's own cache file, which was never saved.
        assertTrue(AudioCacheService.wasNotFound(app, "Audio492979_cache.dat"));

        // After a simulated restart the service must rebuild the entry from audio_cache.dat, with
        // the same status and file path.
        newProcess();
        AppHost.launch();
        AudioCacheService nextCache = AppHost.service(AudioCacheService.class);
        assertEquals(CacheItem.Status.DOWNLOADED, nextCache.getItem(uri).status);
        assertTrue(nextCache.isCached(uri));
        assertEquals(file.getPath(), nextCache.getCachePath(uri));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        String uri = uri("/track.mp3");
        // The shadow player plays only data sources it has media info for, so the cache path the
        // download will write gets a 3000 ms entry.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.currentCacheMap.createPath(uri)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));

        choose(rowMenuItem(2, R.string.audio_context_menu_download_and_play));

        AudioService player = AppHost.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Song", player.getCurrentItem().title);
        // Not streaming means the service opened the cached file, not the URL.
        assertFalse(player.isStreaming());
        assertNotNull(rowMenuItem(2, R.string.audio_context_menu_pause));
        // While the track plays, the row offers Pause in place of Play offline.
        assertNull(rowMenuItem(2, R.string.audio_context_menu_play_offline));
    }

    @Test
    public void cancelledFailedAndOfflineDownloadsCacheNothing() {
        setThirdTrack("/slow.mp3");
        // Selected without AppHost.run, so the download is only queued and the row offers Cancel
        // download.
        activity.onContextItemSelected(rowMenuItem(2, R.string.audio_context_menu_download));
        final MenuItem cancel = rowMenuItem(2, R.string.audio_context_menu_cancel_download);
        midDownload = new Runnable() {
            @Override
            public void run() {
                activity.onContextItemSelected(cancel);
                // The intent the cancel selection started is handed to FileDownloader by hand,
                // while the first half of the body has arrived and the second has not.
                Intent intent = shadowOf(app).getNextStartedService();
                AppHost.service(FileDownloader.class).onStartCommand(intent, 0, 0);
            }
        };
        // Runs the queued download; it reaches midDownload halfway through /slow.mp3.
        AppHost.run();
        String slow = uri("/slow.mp3");
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertFalse(new File(cache.currentCacheMap.createPath(slow)).exists());

        setThirdTrack("/page.mp3");
        choose(rowMenuItem(2, R.string.audio_context_menu_download));
        String page = uri("/page.mp3");
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.currentCacheMap.createPath(page)).exists());
        assertFalse(cache.isCached(page));

        // With no active network the app counts as offline; the download is not attempted and the
        // status stays NONE.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        setThirdTrack("/track.mp3");
        choose(rowMenuItem(2, R.string.audio_context_menu_download));
        assertEquals(CacheItem.Status.NONE, cache.currentCacheMap.getStatus(uri("/track.mp3")));
        assertTrue("No download shows", shadowOf(cache).isForegroundStopped());
        // Exactly two requests: the offline attempt added none and neither failure was retried.
        assertEquals(Arrays.asList("/slow.mp3", "/page.mp3"), requests);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = uri("/track.mp3");
        choose(rowMenuItem(2, R.string.audio_context_menu_download));
        File file = new File(cache.getCachePath(uri));

        // Delete removes the file, sends one DELETED broadcast with the URI and offers Download
        // again.
        choose(rowMenuItem(2, R.string.audio_context_menu_delete_download));

        assertFalse(file.exists());
        assertEquals(Arrays.asList(uri), deleted);
        assertFalse(cache.isCached(uri));
        assertNotNull(rowMenuItem(2, R.string.audio_context_menu_download));
    }

    @Test
    public void deleteEndingAfterTheServiceStopsIsKeptInTheMap() {
        String uri = uri("/track.mp3");
        choose(rowMenuItem(2, R.string.audio_context_menu_download));
        File file = new File(cache.getCachePath(uri));

        // Selected without running, so the delete only finishes after onDestroy has been called on
        // the service.
        activity.onContextItemSelected(rowMenuItem(2, R.string.audio_context_menu_delete_download));
        cache.onDestroy();
        AppHost.run();

        assertFalse(file.exists());
        assertEquals(Arrays.asList(uri), deleted);
        // The static map for audio_cache.dat must still lose the entry even though the service had
        // already stopped.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(uri));
    }

    @Test
    public void rewindOfAnotherTrackResetsItsStoredPosition() {
        // Playing row 0 for 800 ms and then tapping row 1 stores at least 800 ms as track1.wav's
        // progress.
        tap(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        tap(1);
        assertTrue(cache.getItem("track1.wav").progress >= 800);
        // Row 2 was never played, so it has no stored position and no Rewind entry.
        assertNull("Nothing stored to rewind", rowMenuItem(2, R.string.audio_context_menu_rewind));

        choose(rowMenuItem(0, R.string.audio_context_menu_rewind));

        // Rewinding row 0 clears its stored position while Middle Tone keeps playing.
        assertEquals(0, cache.getItem("track1.wav").progress);
        assertTrue(AppHost.service(AudioService.class).isPlaying());
        assertEquals("Middle Tone", AppHost.service(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void syncUnmergesAFileRemovedBehindTheAppsBack() {
        String uri = uri("/track.mp3");
        choose(rowMenuItem(2, R.string.audio_context_menu_download));
        // A tap while the file still exists must leave the entry cached.
        tap(0);
        assertTrue("A file still there stays cached", cache.isCached(uri));

        new File(cache.getCachePath(uri)).delete();
        // This tap comes after the file was deleted outside the cache, and the entry must be
        // unmerged by then.
        tap(1);

        assertFalse(cache.isCached(uri));
        assertNotNull(rowMenuItem(2, R.string.audio_context_menu_download));
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        String uri = uri("/track.mp3");
        // Queued only; AppHost.run below performs the download after the switch.
        cache.download(uri, false, false, null);
        // A switch to another file, as a cache connection makes it, before the download runs.
        AudioCacheService.putCacheMap("audio_cache.dat", cache.currentCacheMap);
        // Saving here means the later result is merged into a file that already exists on disk.
        cache.save("audio_cache.dat");
        cache.setCurrentFile("second.dat", false);

        AppHost.run();

        JSONObject item = savedItem("audio_cache.dat", uri);
        assertEquals("DOWNLOADED", item.getString("status"));
        assertTrue(item.getBoolean("merged"));
        // The new current file, second.dat, gets no entry for the track.
        assertFalse(cache.hasItem(uri));
    }
}
