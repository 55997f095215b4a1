/*
 * Launches the screen as a user start would and checks an idle first view: the action-bar title,
 * every resource title listed, no track, zero times and a disabled seek bar. Before the checks it
 * prints what the screen shows and writes a PNG of the window to target/screen.png. NATIVE
 * graphics mode makes drawing into the bitmap give real pixels.
 */
package com.garnevia.lagudidikempotoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would and shows what its screen holds. The README's start command
 * runs this test: it prints the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppHost {

    @Test
    public void startShowsTheTrackListAndAnIdlePlayer() throws Exception {
        Audio492979 activity = AppHost.<Audio492979>launch().get();

        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Counts the rows the RecyclerView has laid out as its children, each of them a TextView.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        String title = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        String current = ((TextView) activity.findViewById(R.id.time_current)).getText().toString();
        String total = ((TextView) activity.findViewById(R.id.time_total)).getText().toString();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Now playing: " + title);
        System.out.println("Time: " + current + " / " + total);
        for (String row : rows) {
            System.out.println("Track: " + row);
        }
        // Written before the asserts, so the picture exists even when a check fails.
        writeScreen(activity.getWindow().getDecorView(), new File("target/screen.png"));

        assertEquals("Songs", activity.getSupportActionBar().getTitle().toString());
        assertEquals(activity.getResources().getStringArray(R.array.Audio492979_track_titles).length, rows.size());
        assertEquals("Low Tone", rows.get(0));
        assertEquals(activity.getString(R.string.no_track), title);
        assertEquals("0:00", current);
        assertEquals("0:00", total);
        assertFalse(seekBar.isEnabled());
        assertTrue(new File("target/screen.png").length() > 0);
    }

    private static void writeScreen(View decorView, File file) throws Exception {
        // The bitmap takes the laid-out window's size, and drawing the decor view includes the
        // action bar.
        Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
        decorView.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
