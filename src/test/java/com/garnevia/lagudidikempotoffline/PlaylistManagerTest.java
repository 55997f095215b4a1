/*
 * Drives the player screen and the playlist manager through launch, Refresh, stop and restart. It
 * checks the playlist shown, the JSON file saved in the app's files folder, and the manager's
 * local broadcasts. A receiver registered before each test records every broadcast in log, so each
 * test clears log after its setup and then compares the exact order of answers. Most tests first
 * call saveByRefresh so a saved file exists. They then alter that file, a preference, or the
 * current playlist to choose which path the manager takes.
 */
package com.garnevia.lagudidikempotoffline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist's jobs as the player screen and Audio492979_PlaylistManager do them together:
 * started by the screen, run by AppHost, answered with the manager's local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends AppHost {
    /**
     * Every manager intent action is PREFIX followed by "action." or "broadcast." and a name, for
     * example PREFIX + "action.LOAD".
     */
    private static final String PREFIX = "com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager.";
    /**
     * Extra keys, such as STATUS and the four *_RES_ID ones, are this text followed by the key's
     * name.
     */
    private static final String EXTRA = "com.garnevia.lagudidikempotoffline.PlaylistManager.extra.";
    /**
     * The titles of the three resource tracks, in list order, which every freshly expanded
     * playlist must show.
     */
    private static final List<String> TITLES = asList("Low Tone", "Middle Tone", "High Tone");

    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts: the action's last word, and ":STATUS" when one is given. */
    private final List<String> log = new ArrayList<>();

    /**
     * Registered before any launch, so the broadcasts sent while the screen starts are logged too.
     */
    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent that lists categories matches only a filter holding all of them, so the filter
        // also takes the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Drops PREFIX plus the 10 characters of "broadcast.", so the action PREFIX +
                // "broadcast.PLAYLIST_NOT_LOADED" with STATUS STALE is logged as
                // "PLAYLIST_NOT_LOADED:STALE".
                log.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void firstStartListsTheResourceTracksAndStopSavesNothing() {
        ActivityController<Audio492979> controller = AppHost.launch();

        assertEquals(TITLES, titles(shown(controller.get())));
        assertFalse(shown(controller.get()).expanded);
        // log stays empty through launch, stop and the queued work, and no file appears, so a
        // first start that is never refreshed neither reports nor saves.
        controller.pause().stop();
        AppHost.run();
        assertFalse(savedFile().exists());
        assertEquals(asList(), log);
    }

    @Test
    public void refreshRebuildsShowsAndSavesThePlaylist() {
        // Leaves a saved file from an earlier screen, so this launch loads that file rather than
        // the resource lists.
        saveByRefresh();
        Audio492979 activity = AppHost.<Audio492979>launch().get();
        Playlist loaded = shown(activity);
        MenuItem refresh = refreshItem(activity);

        // Refresh replaces the menu item's action view with a spinner until the manager answers.
        activity.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        // The file is deleted before the queued work runs, so a file found afterwards can only
        // come from this refresh's save.
        assertTrue(savedFile().delete());
        log.clear();
        AppHost.run();

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        assertNull(MenuItemCompat.getActionView(refresh));
        // Refresh builds a new Playlist object, and the adapter and the manager's current playlist
        // then hold that same object.
        assertNotSame(loaded, shown(activity));
        assertSame(Audio492979_PlaylistManager.getCurrentPlaylist(), shown(activity));
        AudioItem first = shown(activity).getItem(0);
        // The first item takes the first entry of each resource array: file name, title,
        // description and source type.
        assertEquals(asList("track1.wav", "Low Tone", "Two seconds at 220 Hz.", "ASSET"),
                asList(first.uri, first.title, first.description, first.source.name()));
        assertEquals(TITLES, titles(shown(activity)));
        assertTrue(savedFile().exists());
    }

    @Test
    public void savedFileIsLoadedWithTheStoredModes() {
        // The modes are stored in the screen's preferences before the save, and the loaded
        // playlist must come back with SHUFFLE and ALL_TRACKS.
        app.getSharedPreferences("com.garnevia.lagudidikempotoffline.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        saveByRefresh();
        log.clear();
        Audio492979 activity = AppHost.<Audio492979>launch().get();

        // A successful load is followed by a save of the loaded playlist.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), log);
        Playlist shown = shown(activity);
        assertSame(Audio492979_PlaylistManager.getCurrentPlaylist(), shown);
        assertEquals(TITLES, titles(shown));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
    }

    @Test
    public void staleOrUnreadableFileIsExpandedInstead() throws Exception {
        saveByRefresh();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        // Sets the timestamp two days back (2 × 86 400 000 ms), which the manager reports as STALE
        // instead of loading the file.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(savedFile().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        log.clear();
        ActivityController<Audio492979> controller = AppHost.launch();

        // After the NOT_LOADED answer, the manager falls back to expanding the resources and
        // saving the result.
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        assertSame(Audio492979_PlaylistManager.getCurrentPlaylist(), shown(controller.get()));

        // The screen is closed first, so the next launch starts a new LOAD that meets the broken
        // file.
        close(controller);
        // Truncated JSON cannot be parsed, so the answer is ERROR_LOADING, again followed by an
        // expand and a save.
        Files.write(savedFile().toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        log.clear();
        AppHost.launch();
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
    }

    @Test
    public void cancelDuringALoadAnswersCancelledLoading() throws Exception {
        saveByRefresh();
        ActivityController<Audio492979> controller = AppHost.launch();
        // Running the work from the stop settles every earlier job before the file is swapped.
        controller.pause().stop();
        AppHost.run();
        // A pipe in place of the file holds the worker's load in openFileInput until the test
        // opens the pipe's other end, so the CANCEL comes while the load runs.
        assertTrue(savedFile().delete());
        // mkfifo is a POSIX command, and exit code 0 means the named pipe now stands at the file's
        // path.
        assertEquals(0, new ProcessBuilder("mkfifo", savedFile().getPath()).start().waitFor());
        log.clear();
        // The restart queues a LOAD. The test takes that LOAD from the started services and
        // delivers it by hand, so it controls when the CANCEL arrives.
        controller.restart();

        Audio492979_PlaylistManager manager = AppHost.service(Audio492979_PlaylistManager.class);
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(PREFIX + "action.LOAD", load.getAction());
        // The start ids are 1 for the LOAD and 2 for the CANCEL.
        manager.onStartCommand(load, 0, 1);
        Thread worker = AppHost.workerLooper(manager).getThread();
        // Polls the worker thread's stack once a millisecond, failing after 5000 tries, until the
        // load is blocked inside openFileInput.
        for (int wait = 0; !Arrays.toString(worker.getStackTrace()).contains("openFileInput"); wait++) {
            assertTrue("The load never opened the file", wait < 5000);
            Thread.sleep(1);
        }
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio492979_PlaylistManager.class), 0, 2);
        // Opening the pipe's write end lets the blocked reader's open finish, and closing it gives
        // the reader end-of-file. The pipe is then deleted so no later step finds it.
        new FileOutputStream(savedFile()).close();
        assertTrue(savedFile().delete());
        // Runs the worker looper's queued work, then lets AppHost.run deliver whatever that work
        // posted.
        shadowOf(AppHost.workerLooper(manager)).idle();
        AppHost.run();

        // A cancelled load answers a single ERROR carrying CANCELLED_LOADING, with no NOT_LOADED
        // or EXPANDED, and getStatus reads that status back.
        assertEquals(asList("ERROR:CANCELLED_LOADING"), log);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio492979_PlaylistManager.getStatus(app));
    }

    @Test
    public void requestsWithoutFilenameOrPlaylistAnswerError() {
        saveByRefresh();
        Audio492979 activity = AppHost.<Audio492979>launch().get();
        MenuItem refresh = refreshItem(activity);
        activity.onOptionsItemSelected(refresh);
        // The refresh's EXPAND is still queued, so it runs with no current playlist.
        Audio492979_PlaylistManager.setCurrentPlaylist(null);
        log.clear();
        AppHost.run();
        assertEquals(asList("ERROR:ERROR_EXPANDING"), log);
        // The spinner is removed after a failed expand as well as after a successful one.
        assertNull(MenuItemCompat.getActionView(refresh));

        log.clear();
        Audio492979_PlaylistManager.setCurrentPlaylist(shown(activity));
        // With a playlist set again, an EXPAND carries all four array ids and asks to save
        // afterwards, but no request here carries a file name.
        activity.startService(request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio492979_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio492979_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio492979_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio492979_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        activity.startService(request("SAVE"));
        activity.startService(request("LOAD"));
        AppHost.run();
        // The expand succeeds, but its follow-up save has no file name and answers ERROR_SAVING.
        // The bare SAVE and LOAD answer ERROR_SAVING and ERROR_LOADING, in the order they were
        // sent.
        assertEquals(asList("PLAYLIST_EXPANDED", "ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING", "ERROR:ERROR_LOADING"), log);
    }

    @Test
    public void aPlayWaitingForThePlaylistPlaysTheExpandedTracks() {
        Audio492979 activity = AppHost.<Audio492979>launch().get();
        // A player without a playlist, as after its restart, gets a PLAY as download-and-play makes it.
        AudioService player = AppHost.service(AudioService.class);
        player.setPlaylist(null);
        // The PLAY carries this LOAD as a PendingIntent, together with track index 1 and the shown
        // playlist's id.
        Intent load = Audio492979_PlaylistManager.newLoadIntent(app, "Audio492979_playlist.json");
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.garnevia.lagudidikempotoffline.extra.TRACK_INDEX", 1)
                .putExtra("com.garnevia.lagudidikempotoffline.extra.PLAYLIST_ID", shown(activity).id)
                .putExtra("com.garnevia.lagudidikempotoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        AppHost.run();

        // No saved file exists, so the LOAD answers NOT_FOUND and expands instead. The waiting
        // PLAY then plays index 1, which is Middle Tone.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
        assertTrue(player.isPlaying());
        assertEquals("Middle Tone", player.getCurrentItem().title);
    }

    @Test
    public void storedStatusGatesTheScreensRequests() {
        saveByRefresh();
        // STATUS lives in the manager's own preferences, and EXPANDING there stands for an expand
        // still in progress.
        managerPreferences().edit().putString("STATUS", "EXPANDING").commit();
        log.clear();
        ActivityController<Audio492979> controller = AppHost.launch();

        // Expanding counts as loading: no LOAD starts, the spinner shows; and as saving: no SAVE.
        assertEquals(asList(), log);
        assertTrue(MenuItemCompat.getActionView(refreshItem(controller.get())) instanceof ProgressBar);
        controller.pause().stop();
        assertNull(shadowOf(app).peekNextStartedService());
        // Neither launch nor stop changes the stored status.
        assertEquals(PlaylistStatus.EXPANDING, Audio492979_PlaylistManager.getStatus(app));
    }

    @Test
    public void restartReloadsASavedPlaylistAndReexpandsAnExpandedOne() {
        saveByRefresh();
        ActivityController<Audio492979> controller = AppHost.launch();
        controller.pause().stop();
        AppHost.run();
        log.clear();
        controller.restart().resume();
        AppHost.run();
        // A restart after a stop that saved loads the file, then saves again.
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), log);

        controller.pause().stop();
        AppHost.run();
        // With EXPANDED stored, the next restart expands the resources again instead of loading
        // the saved file.
        managerPreferences().edit().putString("STATUS", "EXPANDED").commit();
        log.clear();
        controller.restart();
        AppHost.run();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), log);
    }

    /** A first start whose Refresh saves the playlist, then the screen is closed. */
    private static void saveByRefresh() {
        ActivityController<Audio492979> controller = AppHost.launch();
        // A bare RoboMenuItem with the refresh id is enough, because the screen acts on the item
        // id.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        AppHost.run();
        // The screen is destroyed, so the caller's next launch creates a fresh one.
        close(controller);
    }

    private static void close(ActivityController<Audio492979> controller) {
        // Running the queued work after destroy lets any save started by the stop finish before
        // the caller continues.
        controller.pause().stop().destroy();
        AppHost.run();
    }

    private Intent request(String action) {
        // An explicit intent to the manager with no data and no extras, to which callers add the
        // extras they need.
        return new Intent(PREFIX + "action." + action, null, app, Audio492979_PlaylistManager.class);
    }

    private File savedFile() {
        // Uses the same name that the play test passes to newLoadIntent.
        return new File(app.getFilesDir(), "Audio492979_playlist.json");
    }

    private SharedPreferences managerPreferences() {
        // These preferences are separate from the screen's preferences and hold the manager's
        // STATUS.
        return app.getSharedPreferences("com.garnevia.lagudidikempotoffline.Audio492979.PlaylistManager", 0);
    }

    private static MenuItem refreshItem(Audio492979 activity) {
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    private static Playlist shown(Audio492979 activity) {
        // Reads the playlist held by the list's adapter, which is exactly what the screen shows.
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }
}
