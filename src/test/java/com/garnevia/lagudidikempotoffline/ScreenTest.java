/*
 * Checks the player screen's own controls: the shuffle and repeat indicator buttons, the
 * options-menu items that set the same modes, and the share and go-to-track entries. Results are
 * read from the modes stored in the screen's preferences, the latest toast, the indicator drawable
 * and the intents the screen starts. optionsMenu builds a fresh menu from the resource and lets
 * the screen prepare it, so its checked items follow the stored modes.
 */
package com.garnevia.lagudidikempotoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The player screen's own controls: shuffle and repeat, their menu, and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends AppHost {

    private static Menu optionsMenu(Audio492979 activity) {
        // The PopupMenu only supplies an empty Menu to inflate into, and onPrepareOptionsMenu then
        // sets the checked items.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String modes(Audio492979 activity) {
        SharedPreferences preferences = activity.getSharedPreferences("com.garnevia.lagudidikempotoffline.AudioActivity", 0);
        // Gives "-" for a mode never stored; after one shuffle press the result is "SHUFFLE -".
        return preferences.getString("PLAYLIST_MODE", "-") + " " + preferences.getString("REPEAT_MODE", "-");
    }

    private static int indicatorImage(Audio492979 activity, int id) {
        // Returns the resource id the button's current drawable was created from.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatButtonsCycleTheModes() {
        Audio492979 activity = AppHost.<Audio492979>launch().get();

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Shuffle on stores SHUFFLE, and the next press turns it off again.
        assertEquals("SHUFFLE -", modes(activity));
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The second shuffle press stored SEQUENTIAL, and the first repeat press sets ONE_TRACK.
        assertEquals("SEQUENTIAL ONE_TRACK", modes(activity));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, indicatorImage(activity, R.id.indicator_repeat));
        activity.findViewById(R.id.indicator_repeat).performClick();
        // Repeat cycles from one track to all tracks to off, and the image changes at each step.
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, indicatorImage(activity, R.id.indicator_repeat));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL OFF", modes(activity));
    }

    @Test
    public void menuModesShowAndSetTheSameAndSurviveRecreation() {
        ActivityController<Audio492979> controller = AppHost.launch();
        Audio492979 activity = controller.get();
        Menu menu = optionsMenu(activity);
        // At a fresh start, both off items are checked.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals("SHUFFLE ALL_TRACKS", modes(activity));

        // The modes live in preferences, so the recreated screen's menu shows them checked.
        controller.recreate();
        menu = optionsMenu(controller.get());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheListeningToText() {
        Audio492979 activity = AppHost.<Audio492979>launch().get();

        activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The options menu's Share shares the list title Songs.
        assertEquals("Listening to Songs", sent.getStringExtra(Intent.EXTRA_TEXT));

        // A long press on a row opens its menu; its Share item shares that track.
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Row 1 holds Middle Tone, and its long press shows the row menu as an AlertDialog list.
        list.getChildAt(1).performLongClick();
        ListView menuList = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menuList.getCount(); i++) {
            // Clicks the entry whose text equals the share label.
            if (activity.getString(R.string.audio_context_menu_share).equals(menuList.getItemAtPosition(i).toString())) {
                shadowOf(menuList).performItemClick(i);
            }
        }
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Middle Tone", sent.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.goto_current_track));
        // Nothing has been played, so go-to-current-track only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
