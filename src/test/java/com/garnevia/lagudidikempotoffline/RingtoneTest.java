/*
 * Picks entries from the player screen's row menu to set a track as ringtone, notification or
 * alarm sound. It checks the answers SetRingtoneService broadcasts, the defaults RingtoneManager
 * then reports, and the MediaStore rows and files behind them. setUp mounts external storage,
 * grants write-storage permission and records each answer's action name, so each test starts on
 * the allowed path and removes one condition at a time. select runs one menu pick and its queued
 * work. answerStorageRequest, click and setCanWrite play the user's side of the permission steps,
 * and assertSound follows a default URI to its row and file.
 */
package com.garnevia.lagudidikempotoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setting a track as ringtone, notification or alarm sound from the row menu: the permission
 * checks on the way, SetRingtoneService's copy, MediaStore entry and default, and the refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest extends AppHost {
    private static final String PREFIX = "com.garnevia.lagudidikempotoffline.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Context-menu group ids for the three kinds of sound; select sets one of them as the item's
     * group.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Answer names, RINGTONE_SET or ERROR, in the order they arrive.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Storage starts mounted; one test later removes it to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after PREFIX, such as "RINGTONE_SET".
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @Test
    public void notificationAndAlarmAreCopiedRegisteredAndMadeDefault() throws Exception {
        Audio492979 activity = AppHost.<Audio492979>launch().get();

        // Rows 0 and 1 are the first two resource tracks, Low Tone and Middle Tone.
        select(activity, NOTIFICATION, 0);
        select(activity, ALARM, 1);

        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), answers);
        // The copied file must hold exactly the bytes of the asset the row plays.
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Low Tone", asset("track1.wav"));
        assertSound(RingtoneManager.TYPE_ALARM, "Middle Tone", asset("track2.wav"));
    }

    @Test
    public void storagePermissionIsAskedForAndItsAnswerDecides() throws Exception {
        // With the permission denied, the pick asks for it before doing anything else.
        shadowOf(app).denyPermissions(STORAGE);
        Audio492979 activity = AppHost.<Audio492979>launch().get();

        select(activity, NOTIFICATION, 0);
        // A denied answer drops the request, so nothing is broadcast and no default is set.
        answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(answers.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // A second pick asks again, and a granted answer continues with that pick's row 2.
        select(activity, NOTIFICATION, 2);
        answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList("RINGTONE_SET"), answers);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "High Tone", asset("track3.wav"));
    }

    @Test
    public void writeSettingsConfirmOpensTheSettingsScreenAndCancelDropsTheRequest() throws Exception {
        // Without write-settings access, the pick first shows a confirm dialog.
        setCanWrite(false);
        Audio492979 activity = AppHost.<Audio492979>launch().get();

        select(activity, ALARM, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        // Access granted later in the settings screen finds no pending request.
        setCanWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        AppHost.run();
        // The cancelled pick never reached the service.
        assertTrue(answers.isEmpty());

        setCanWrite(false);
        select(activity, ALARM, 0);
        // Confirming starts the system's write-settings screen for a result.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.intent.getAction());
        setCanWrite(true);
        // Granting access and then returning OK resumes the kept request for row 0 as an alarm.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        AppHost.run();
        assertEquals(Arrays.asList("RINGTONE_SET"), answers);
        assertSound(RingtoneManager.TYPE_ALARM, "Low Tone", asset("track1.wav"));
    }

    @Test
    public void liveStreamsPhonelessRingtonesAndMissingStorageAreRefused() throws Exception {
        // Row 0 is a live stream and row 1 is an asset.
        Audio492979 activity = launchWith(
                new AudioItem("http://127.0.0.1:1/live", "Radio", null, AudioItem.Source.LIVE),
                new AudioItem("track1.wav", "Low Tone", null, AudioItem.Source.ASSET));

        select(activity, NOTIFICATION, 0);
        // A live stream is refused with a toast naming the kind of sound requested.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        // A device with a phone takes the ringtone; one without is refused.
        select(activity, RINGTONE, 1);
        assertSound(RingtoneManager.TYPE_RINGTONE, "Low Tone", asset("track1.wav"));
        // Setting the phone type to NONE makes the next ringtone pick refuse with the wifi toast.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(activity, RINGTONE, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm pick is refused before any copy, and the toast names the
        // alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(activity, ALARM, 1);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // Of all the picks, only the first ringtone reached the service.
        assertEquals(Arrays.asList("RINGTONE_SET"), answers);
    }

    @Test
    public void localFilesAndCachedStreamsAreCopiedUncachedStreamsFail() throws Exception {
        File local = new File(app.getFilesDir(), "local.wav");
        write(local, "local sound");
        // The audio cache holds a download of one stream, as if its cache file had been loaded.
        AudioCacheMap map = new AudioCacheMap(null);
        String cachedUri = "http://127.0.0.1:1/cached.wav";
        File cached = new File(map.createPath(cachedUri));
        write(cached, "cached sound");
        // The path and the merged flag are stored under the key AudioItem.keyOf makes from the
        // stream's URI.
        map.setPath(AudioItem.keyOf(cachedUri), cached.getPath());
        map.setMerged(AudioItem.keyOf(cachedUri), true);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        Audio492979 activity = launchWith(
                new AudioItem(Uri.fromFile(local).toString(), "Local", null, AudioItem.Source.FILE),
                new AudioItem(cachedUri, "Cached", null, AudioItem.Source.STREAM),
                new AudioItem("http://127.0.0.1:1/other.wav", "Other", null, AudioItem.Source.STREAM));
        select(activity, NOTIFICATION, 0);
        select(activity, ALARM, 1);
        // The third stream has no cache entry, so its copy fails with ERROR and the ringtone
        // default stays unset.
        select(activity, RINGTONE, 2);

        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "ERROR"), answers);
        // A local file and a cached stream are copied byte for byte from their files on disk.
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Local", "local sound".getBytes());
        assertSound(RingtoneManager.TYPE_ALARM, "Cached", "cached sound".getBytes());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Picks the row menu entry of a group for a track, as the context menu would, and runs what it starts. */
    private static void select(Audio492979 activity, int group, int index) {
        // The item id is the row index and the group is the kind of sound.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        AppHost.run();
    }

    /** Answers the storage permission request as Android's permission screen does. */
    private static void answerStorageRequest(Audio492979 activity, int result) {
        // Robolectric records requestPermissions as an activity started for a result with this
        // action.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{STORAGE}, names);
        // The reply holds the requested names and one result per name, as the system's permission
        // screen returns them.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        AppHost.run();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work the button started before the caller checks anything.
        AppHost.run();
    }

    /** Write-settings access is the WRITE_SETTINGS app op, which Settings.System.canWrite reads. */
    private void setCanWrite(boolean allowed) {
        // MODE_ERRORED makes canWrite return false, and MODE_ALLOWED makes it return true.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Launches the screen with a saved playlist of the items, which the playlist manager loads. */
    private Audio492979 launchWith(AudioItem... items) throws IOException {
        Playlist playlist = new Playlist();
        playlist.id = "saved";
        playlist.items.addAll(Arrays.asList(items));
        // Mode 0 is private. The screen's manager loads this file at launch, so the list shows
        // these items instead of the resource tracks.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(Playlist.SAVED_FILENAME, 0))) {
            new Playlist.Storage(playlist).write(out);
        }
        return AppHost.<Audio492979>launch().get();
    }

    /**
     * The type's default is a MediaStore entry of that kind of sound only, with the title, whose
     * file in the type's public folder holds the bytes.
     */
    private void assertSound(int type, String title, byte[] bytes) throws IOException {
        // Chooses the public folder by type, and any type other than ringtone or alarm counts as
        // notification.
        String folder = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_NOTIFICATIONS;
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        try (Cursor cursor = app.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(0));
            // The copy must sit directly in that folder under the external storage root.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            assertArrayEquals(bytes, read(new FileInputStream(file)));
            assertEquals(title, cursor.getString(1));
            // Only the flag for the given type may be 1, so a notification is neither a ringtone
            // nor an alarm.
            assertEquals(type == RingtoneManager.TYPE_RINGTONE, cursor.getInt(2) == 1);
            assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, cursor.getInt(3) == 1);
            assertEquals(type == RingtoneManager.TYPE_ALARM, cursor.getInt(4) == 1);
        }
    }

    private byte[] asset(String name) throws IOException {
        return read(app.getAssets().open(name));
    }

    private static byte[] read(InputStream in) throws IOException {
        // try-with-resources closes the given stream even when a read throws.
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Reads up to 8192 bytes at a time until read returns -1 at the end of the stream.
            while ((count = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        }
    }

    private static void write(File file, String text) throws IOException {
        // Creates the parent folders first, which a path such as the cache path may need.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes());
        }
    }
}
