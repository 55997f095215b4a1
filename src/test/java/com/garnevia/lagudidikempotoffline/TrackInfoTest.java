/*
 * Drives the row menu's Track info action through an Audio492979 activity and checks the text
 * sections of the dialog it ends in. Each test saves a playlist file, launches the screen, selects
 * the menu item for a row, then drains the paused AsyncTask executor and the main looper, so the
 * background read and its main-thread step run in a fixed order. Live rows fetch /7.html from a
 * local HttpServer; the test sets its reply through shared volatile fields, and a counter records
 * each request. Asset and remote rows read tags registered with Robolectric's metadata retriever
 * shadow, keyed by the same source string the activity opens.
 */
package com.garnevia.lagudidikempotoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The row menu's "Track info": the progress dialog, the task it starts and the info dialog the
 * result fills. A live stream's server is an HTTP server on 127.0.0.1; tags come from
 * ShadowMediaMetadataRetriever, the device's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends AppHost {

    /**
     * Expected dialog text joins lines with the platform separator, so the comparisons hold on any
     * host.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Tasks that AsyncTask submits wait here until finishTask runs them, so a test can act between
     * a task's start and its end, as the cancel and rotation tests do.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Incremented on the server's thread and read on the test thread, so it is atomic.
     */
    private final AtomicInteger statsRequests = new AtomicInteger();
    /**
     * The handler reads this on the server's thread, hence volatile; a test sets it before asking
     * about a live row.
     */
    private volatile int statsStatus = 200;
    /**
     * Must be set before any live row is asked about, since the handler calls getBytes on it for
     * every request.
     */
    private volatile String statsPage;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Must run before any task starts, so the activity's AsyncTask lands in the paused
        // executor rather than running on its own.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Rows use other paths on this host, yet the counter still rises, so the screen reaches
        // this path for a live row on the same host and port.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                statsRequests.incrementAndGet();
                byte[] body = statsPage.getBytes("UTF-8");
                // The length is the UTF-8 byte count, not the string length, so a non-ASCII body
                // would still be framed correctly.
                exchange.sendResponseHeaders(statsStatus, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Delay 0 stops at once; shutdownNow drops any task a failed test left queued.
        server.stop(0);
        executor.shutdownNow();
    }

    @Test
    public void liveStreamShowsTheServersStatistics() throws Exception {
        // Worked parse: 12 is listeners, 1 gives Online, 30 peak, 100 max, 9 unique, 128 kbps, and
        // everything after the sixth comma is the song, so the comma in "Song, Part 2" stays part
        // of the title.
        statsPage = "<html><body>12,1,30,100,9,128,Some Band - Song, Part 2</body></html>";
        savePlaylist(new AudioItem(base + "/live", "Radio", "All day long.", AudioItem.Source.LIVE));
        Audio492979 activity = AppHost.<Audio492979>launch().get();

        askTrackInfo(activity, 0);
        finishTask();

        assertEquals("Radio" + NL + NL + "Some Band - Song, Part 2", text(R.id.title_text));
        assertEquals("Online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
        assertEquals("All day long.", text(R.id.description_text));
        assertNull(text(R.id.artist_text));
        // A page that parses is not recorded as bad.
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void streamWithoutStatsPageIsRecordedAndNotAskedAgain() throws Exception {
        // A 404 reply with a body counts as a page that cannot be used.
        statsStatus = 404;
        statsPage = "Not found";
        String uri = base + "/live";
        savePlaylist(new AudioItem(uri, "Radio", "All day long.", AudioItem.Source.LIVE));
        Audio492979 activity = AppHost.<Audio492979>launch().get();

        askTrackInfo(activity, 0);
        finishTask();
        // The record holds the row's uri, not the address of the stats page.
        assertEquals(uri, activity.lastBadHtml);
        assertEquals("Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
        assertEquals("All day long.", text(R.id.description_text));

        closeInfo(activity);
        askTrackInfo(activity, 0);
        finishTask();
        // The second ask makes no new request: the recorded uri stops the fetch, yet the info
        // dialog still opens with just the title.
        assertEquals(1, statsRequests.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio", text(R.id.title_text));
    }

    /** An unreadable page is recorded like a missing one; a server not reached is not. */
    @Test
    public void unreadablePageIsRecordedButUnreachableServerIsNot() throws Exception {
        statsPage = "<html><body>Welcome to the radio</body></html>";
        String first = base + "/one";
        // Binding and then closing a socket leaves a local port with nothing listening, so
        // connecting there fails as an unreachable server would.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        savePlaylist(new AudioItem(first, "One", null, AudioItem.Source.LIVE),
                new AudioItem("http://127.0.0.1:" + closed.getLocalPort() + "/two", "Two", null, AudioItem.Source.LIVE));
        Audio492979 activity = AppHost.<Audio492979>launch().get();

        askTrackInfo(activity, 0);
        finishTask();
        // The welcome page lacks the comma fields, so the first row is recorded as bad.
        assertEquals(first, activity.lastBadHtml);
        assertEquals("One", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));

        closeInfo(activity);
        askTrackInfo(activity, 1);
        finishTask();
        // Still the first uri: the failed connection for row Two did not replace it.
        assertEquals(first, activity.lastBadHtml);
        assertEquals("Two", text(R.id.title_text));
    }

    @Test
    public void assetAndRemoteTracksShowTheirTags() throws Exception {
        String remote = base + "/song.mp3";
        savePlaylist(new AudioItem("track1.wav", "Low", "Plain.", AudioItem.Source.ASSET),
                new AudioItem("track2.wav", "Middle", "Tagged.", AudioItem.Source.ASSET),
                new AudioItem(remote, "Far", "Remote.", AudioItem.Source.STREAM));
        Audio492979 activity = AppHost.<Audio492979>launch().get();
        // Tags are added after launch because the asset key needs the activity's assets, and
        // before the task runs so the retriever finds them.
        tag(assetSource(activity, "track2.wav"), "Tone Band", "Sine Waves", "2020");
        // A remote row is looked up by its uri string as given; the null album leaves that key
        // without a value, so its section hides.
        tag(remote, "Far Band", null, "1999");

        askTrackInfo(activity, 1);
        finishTask();
        assertEquals("Middle", text(R.id.title_text));
        assertEquals("Tone Band", text(R.id.artist_text));
        assertEquals("Sine Waves", text(R.id.album_text));
        assertEquals("2020", text(R.id.year_text));
        assertEquals("Tagged.", text(R.id.description_text));

        closeInfo(activity);
        askTrackInfo(activity, 2);
        finishTask();
        assertEquals("Far", text(R.id.title_text));
        assertEquals("Far Band", text(R.id.artist_text));
        assertNull(text(R.id.album_text));
        assertEquals("1999", text(R.id.year_text));

        closeInfo(activity);
        // No tags were registered for track1.wav, so all three tag sections hide.
        askTrackInfo(activity, 0);
        finishTask();
        assertEquals("Low", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        assertNull(text(R.id.album_text));
        assertNull(text(R.id.year_text));
        assertEquals("Plain.", text(R.id.description_text));
    }

    @Test
    public void assetThatCantBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
        savePlaylist(new AudioItem("gone.wav", "Gone", "Not packaged.", AudioItem.Source.ASSET));
        Audio492979 activity = AppHost.<Audio492979>launch().get();

        askTrackInfo(activity, 0);
        finishTask();

        // The failed open leaves no task held by the activity.
        assertNull(activity.trackInfoTask);
        assertEquals("Gone", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        assertEquals("Not packaged.", text(R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        Audio492979 activity = AppHost.<Audio492979>launch().get();

        askTrackInfo(activity, 0);
        MetadataLoadTask task = activity.trackInfoTask;
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // cancel, not dismiss, so the dialog's cancel path runs, which is what stops the task.
        progress.cancel();
        // Running the queue after the cancel lets the cancelled task finish on the main thread,
        // which clears the activity's reference.
        finishTask();

        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    /**
     * Robolectric keeps no managed dialog across a re-creation, so the test shows the dialog that
     * Android would restore; what it shows comes from the saved state.
     */
    @Test
    public void trackInfoSurvivesRotation() {
        ActivityController<Audio492979> controller = AppHost.launch();
        tag(assetSource(controller.get(), "track2.wav"), "Tone Band", null, null);
        askTrackInfo(controller.get(), 1);
        MetadataLoadTask first = controller.get().trackInfoTask;

        // Rotated while the tags are read: the task is cancelled, and the progress dialog asks again.
        controller.recreate();
        AppHost.run();
        assertTrue(first.isCancelled());
        // Id 3 is the progress dialog; showing it again starts a fresh task, which finishTask then
        // runs.
        controller.get().showDialog(3);
        finishTask();
        assertEquals("Tone Band", text(R.id.artist_text));

        // Rotated while the info shows: it shows again, with nothing read anew.
        controller.recreate();
        AppHost.run();
        // Id 2 is the info dialog; with no task held, its text can only come from the state saved
        // before recreate.
        controller.get().showDialog(2);
        assertNull(controller.get().trackInfoTask);
        assertEquals("Middle Tone", text(R.id.title_text));
        assertEquals("Tone Band", text(R.id.artist_text));
        assertEquals("Two seconds at 440 Hz.", text(R.id.description_text));
    }

    /** The retriever's source for an asset: every descriptor is named by its offset. */
    private static String assetSource(Audio492979 activity, String asset) {
        // The transform is global to DataSource, so the key built here matches the one the shadow
        // builds when the activity hands it this asset's descriptor.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        try {
            // An asset that cannot be opened fails the test here rather than registering tags
            // under a wrong key.
            return "asset@" + activity.getAssets().openFd(asset).getStartOffset();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void tag(String source, String artist, String album, String year) {
        // Builds the same key form the retriever shadow uses for a string source.
        DataSource dataSource = DataSource.toDataSource(source);
        // A null value is passed as is, so that tag reads back empty and its section hides.
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Saves the playlist that the screen loads at launch, as the playlist manager saves one. */
    private static void savePlaylist(AudioItem... items) throws IOException {
        // Must run before launch, since the screen reads the file named SAVED_FILENAME when it
        // starts.
        Playlist.Builder builder = new Playlist.Builder("Audio492979/playlist_927742_636870_492979", "Songs");
        for (AudioItem item : items) {
            // Each item becomes one track from one-element arrays, with its source saved by enum
            // name.
            builder.addTracks(new String[] {item.uri}, new String[] {item.title},
                    new String[] {item.description}, new String[] {item.source.name()});
        }
        DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication()
                .openFileOutput(Playlist.SAVED_FILENAME, 0));
        new Playlist.Storage(builder.build()).write(out);
        out.close();
    }

    /**
     * Presses the info dialog's OK. Android prepares a dialog on each showDialog, Robolectric only
     * when it creates one, so the test then removes it.
     */
    private static void closeInfo(Audio492979 activity) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing id 2 makes the next showDialog create it anew, so it is filled with the newly
        // asked row.
        activity.removeDialog(2);
    }

    /** The row menu's "Track info" item for the track at index. */
    private static void askTrackInfo(Audio492979 activity, int index) {
        // The item id carries the row index; the group id is what the activity checks for this
        // action.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /** Runs the task's background part, then what it hands to the main thread. */
    private void finishTask() {
        // Order matters: the background part must run first so that its posted result is on the
        // looper when idle runs.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a section of the shown dialog; null when the section is hidden. */
    private static String text(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden sections read as null, so a test asserts a missing tag with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
