/*
 * Exercises AudioService through the player screen: row taps, control clicks and options menu
 * items are each followed by AppHost.run, and idle() advances the main looper clock so playback
 * time passes. Results are read back from the service, the screen's text views and seek bar, and
 * the cache map for AudioService.CACHE_FILENAME, where each track's position is kept. The three
 * rows play Low Tone, Middle Tone and High Tone, with Middle Tone lasting 2000 ms. Failures are
 * injected through ShadowMediaPlayer exceptions and scheduled errors on the assets' data sources.
 */
package com.garnevia.lagudidikempotoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Playback through the player screen: AudioService plays the tapped row, follows the controls
 * and the seek bar, moves on at a track's end, keeps each track's position in the audio cache,
 * and reports a track it can't play.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppHost {
    private Audio492979 activity;

    @Before
    public void launchApp() {
        activity = AppHost.<Audio492979>launch().get();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        tap(1);

        assertTrue(service().isPlaying());
        assertEquals("Middle Tone", service().getCurrentItem().title);
        assertEquals("Listening to Middle Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The seek bar's range is the track duration in milliseconds, and 2000 ms shows as 0:02.
        assertEquals(2000, seekBar().getMax());
        assertEquals("0:02", text(R.id.time_total));

        idle(1000);
        assertTrue(seekBar().getProgress() >= 1000);
        // Times show whole seconds, so 1000 ms or a little more reads 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeStopAndMoveTheServicesTrack() {
        tap(0);
        idle(500);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        int pausedAt = service().getPosition();
        idle(500);
        // While paused, 500 ms of clock time must not move the position.
        assertEquals(pausedAt, service().getPosition());

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Low Tone", service().getCurrentItem().title);
        assertTrue(service().getPosition() >= pausedAt);

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Next after Stop moves from the stopped Low Tone at index 0 to Middle Tone.
        click(R.id.next);
        assertTrue(service().isPlaying());
        assertEquals("Middle Tone", service().getCurrentItem().title);
        click(R.id.prev);
        // The first Prev goes back to index 0 and the second wraps to the last row, High Tone.
        click(R.id.prev);
        assertEquals("High Tone", service().getCurrentItem().title);

        // With the service on another playlist, Prev and Next move only the screen's track.
        Playlist screenPlaylist = service().getPlaylist();
        // A new empty playlist, whose current index stays at -1.
        Playlist other = new Playlist.Builder("other", "Other").build();
        service().setPlaylist(other);
        click(R.id.next);
        // The screen's playlist wraps from index 2 to 0, while the service keeps playing High
        // Tone.
        assertEquals(0, screenPlaylist.getCurrentIndex());
        assertEquals(-1, other.getCurrentIndex());
        assertEquals("High Tone", service().getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        tap(0);
        SeekBar seekBar = seekBar();
        // fromUser true makes this count as a drag; 1500 ms shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service().getPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));

        // The row menu's Rewind seeks to 0, and the service's POSITION_CHANGED moves the times.
        RoboMenuItem rewind = new RoboMenuItem(0);
        rewind.setGroupId(18);
        activity.onContextItemSelected(rewind);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service().getPosition() < 100);
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aTracksEndMovesOnUnderTheRepeatAndShuffleModes() {
        // Repeat off: Middle Tone ends after 2000 ms, High Tone plays next, and after its end
        // playback stops on index 2.
        menu(R.id.repeat_mode_off);
        tap(1);
        idle(2000);
        assertEquals("High Tone", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
        idle(2000);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(2, service().getPlaylist().getCurrentIndex());

        // Repeat single restarts Middle Tone, so within 2000 ms its position is back under 1000.
        menu(R.id.repeat_mode_single);
        tap(1);
        idle(2000);
        assertEquals("Middle Tone", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
        assertTrue(service().getPosition() < 1000);

        // Repeat all wraps from the last row, High Tone, to Low Tone.
        menu(R.id.repeat_mode_all);
        tap(2);
        idle(2000);
        assertEquals("Low Tone", service().getCurrentItem().title);

        click(R.id.indicator_shuffle);
        Playlist playlist = service().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // Tapping the last position of the shuffle order makes the next end wrap to
        // shuffledItems[0] and the one after that go to shuffledItems[1].
        tap(playlist.shuffledItems.get(2));
        idle(2000);
        assertEquals(playlist.shuffledItems.get(0).intValue(), playlist.getCurrentIndex());
        assertTrue(service().isPlaying());
        idle(2000);
        assertEquals(playlist.shuffledItems.get(1).intValue(), playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCantBePlayedIsReported() throws IOException {
        // The exception is keyed on the asset's data source as AppHost.assetSource builds it from
        // the descriptor, so only Middle Tone fails to start.
        try (AssetFileDescriptor afd = activity.getAssets().openFd("track2.wav")) {
            ShadowMediaPlayer.addException(AppHost.assetSource(afd), new IOException("Unreadable"));
        }
        tap(1);
        assertEquals("Unable to play Middle Tone", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // An error while playing ends the track the same way.
        try (AssetFileDescriptor afd = activity.getAssets().openFd("track1.wav")) {
            // The error comes 500 ms into Low Tone, so the track still plays right after the tap
            // and fails during the 1000 ms idle.
            ShadowMediaPlayer.getMediaInfo(AppHost.assetSource(afd)).scheduleErrorAtOffset(500, 1, 0);
        }
        tap(0);
        assertTrue(service().isPlaying());
        idle(1000);
        assertEquals("Unable to play Low Tone", text(R.id.track_title));
        assertFalse(service().hasTrack());
    }

    @Test
    public void aTrackStartsWhereItWasLeft() {
        tap(0);
        idle(800);
        tap(1);
        // Positions are read from the shared cache map for the service's cache file.
        AudioCacheMap map = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
        int leftAt = map.getItem("track1.wav").progress;
        assertTrue(leftAt >= 800);
        tap(0);
        // Coming back to Low Tone resumes within 100 ms of the stored position.
        assertTrue(service().getPosition() >= leftAt && service().getPosition() < leftAt + 100);

        idle(500);
        click(R.id.pause);
        // Pause stores the exact position the service reports.
        assertEquals(service().getPosition(), map.getItem("track1.wav").progress);
        menu(R.id.stop);
        idle(100);
        tap(1);
        idle(2000);
        // A track that plays to its end has its stored position reset to 0.
        assertEquals("Middle Tone played to its end", 0, map.getItem("track2.wav").progress);
    }

    @Test
    public void aStreamedTrackPlaysFromTheCacheWhenItsFileIsThere() throws IOException {
        // No server runs here; the stream plays only through the shadow media info registered for
        // the URI below.
        String uri = "http://127.0.0.1:9/song.mp3";
        Playlist playlist = service().getPlaylist();
        playlist.items.set(2, new AudioItem(uri, "Song", null, AudioItem.Source.STREAM));
        tap(0);
        AudioCacheMap map = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
        // An empty file at the path the cache map would use stands in as the cached download once
        // the map is given its path and marked merged.
        File file = new File(map.createPath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setPath(uri, file.getPath());
        map.setMerged(uri, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

        // The 3000 ms duration shows the service opened the cached file, not the stream.
        tap(2);
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
        assertEquals(3000, service().getDuration());

        file.delete();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Moving away and back makes the service pick the source again, after the cached file was
        // deleted, so it streams with the URI's 4000 ms duration.
        tap(1);
        tap(2);
        assertTrue(service().isStreaming());
        assertEquals(4000, service().getDuration());
    }

    @Test
    public void aPlayWithoutPlaylistLoadsItFirst() throws IOException {
        Playlist saved = service().getPlaylist();
        // Writes the current playlist to the saved file that the load intent reads.
        try (DataOutputStream out = new DataOutputStream(activity.openFileOutput(Playlist.SAVED_FILENAME, 0))) {
            new Playlist.Storage(saved).write(out);
        }
        service().setPlaylist(null);
        Intent loadIntent = Audio492979_PlaylistManager.newLoadIntent(activity, Playlist.SAVED_FILENAME);
        // The play request names track 1 and the playlist id, and carries a pending intent for
        // loading the playlist, because the service has no playlist at this point.
        Intent play = new Intent(service().getPlayAction(), null, activity, AudioService.class);
        play.putExtra("com.garnevia.lagudidikempotoffline.extra.TRACK_INDEX", 1);
        play.putExtra("com.garnevia.lagudidikempotoffline.extra.PLAYLIST_ID", saved.id);
        play.putExtra("com.garnevia.lagudidikempotoffline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(activity, 1, loadIntent, 0));
        activity.startService(play);
        AppHost.run();

        assertTrue(service().isPlaying());
        assertEquals("Middle Tone", service().getCurrentItem().title);
        assertEquals(saved.id, service().getPlaylist().id);
    }

    private AudioService service() {
        return AppHost.service(AudioService.class);
    }

    private void tap(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(row).performClick();
        AppHost.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.run();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        AppHost.run();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs whatever is due, so playback time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }
}
