package com.garnevia.lagudidikempotoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: the track is copied into
 * the matching public folder of external storage, registered with MediaStore as that kind of
 * sound and set as the default. The answer is a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.garnevia.lagudidikempotoffline.SetRingtoneService.";

    /** The cache file whose map holds the downloaded copies of STREAM tracks. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);

        String action = "ERROR";
        String directory = getDirectoryName(type);
        String path = getSourcePath(audioItem, folder);
        if (directory != null && path != null) {
            try {
                InputStream in = audioItem.isAsset() ? getAssets().open(path) : new FileInputStream(path);
                try {
                    Uri uri = store(in, new File(path).getName(), directory, audioItem.title, type);
                    if (uri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                        action = "RINGTONE_SET";
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(PREFIX + action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Where the track's sound is read from: an asset path in the playlist's folder, a file path,
     * or a stream's file in the audio cache. Null for a live stream and for a stream that is not
     * cached.
     */
    private static String getSourcePath(AudioItem audioItem, String folder) {
        switch (audioItem.source) {
            case ASSET:
                return (folder != null) ? folder + "/" + audioItem.uri : audioItem.uri;
            case FILE: {
                // The uri is a plain path or a file: uri.
                Uri uri = Uri.parse(audioItem.uri);
                return "file".equals(uri.getScheme()) ? uri.getPath() : audioItem.uri;
            }
            case STREAM: {
                AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
                String key = AudioItem.keyOf(audioItem.uri);
                return (map != null && map.isCached(key)) ? map.getCachePath(key) : null;
            }
            default:
                return null;
        }
    }

    /** The public folder of external storage for a sound type; null for an unknown type. */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies the sound into the public folder and adds it to MediaStore as a sound of the type
     * only. From Android 10 MediaStore takes no file path: it makes the file in the folder named
     * by RELATIVE_PATH and the sound is written through the new entry. Null when the insert fails.
     */
    private Uri store(InputStream in, String name, String directory, String title, int type)
            throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                copy(in, getContentResolver().openOutputStream(uri));
            }
            return uri;
        }

        File folder = Environment.getExternalStoragePublicDirectory(directory);
        folder.mkdirs();
        File file = new File(folder, name);
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Copies everything from in to out, then closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
