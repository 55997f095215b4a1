package com.garnevia.lagudidikempotoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and reports it to
 * AudioCacheService by local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. CANCEL is acted on in
 * onStartCommand, because a queued CANCEL would only run after the download it cancels.
 */
public class FileDownloader extends IntentService {

    /** The least time between two PROGRESS broadcasts, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 500;

    /** The uris whose running or queued download is cancelled, until their CANCEL is handled. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.garnevia.lagudidikempotoffline.FileDownloader.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra" +
                    ".FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.FROM_URI");
        if ("com.garnevia.lagudidikempotoffline.FileDownloader.action.CANCEL".equals(
                intent.getAction())) {
            // Every download of the uri queued before this CANCEL has been handled by now.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra.TO_PATH");
        File file = new File(toPath);
        if (cancelled.contains(fromUri)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        if (file.exists() && !intent.getBooleanExtra(
                "com.garnevia.lagudidikempotoffline.extra.OVERWRITE", false)) {
            // Without OVERWRITE the file already there is kept as the download.
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.garnevia.lagudidikempotoffline.extra" +
                    ".ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // The media type alone, e.g. "text/html; charset=utf-8" gives "text/html".
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.garnevia.lagudidikempotoffline.extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType.toLowerCase())) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            long total = Math.max(connection.getContentLength(), 0);
            long current = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while (((count = in.read(buffer)) != -1) && !cancelled.contains(fromUri)) {
                out.write(buffer, 0, count);
                current += count;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                    lastProgressTime = now;
                    Intent progress = newBroadcast("PROGRESS", intent);
                    progress.putExtra("com.garnevia.lagudidikempotoffline.extra.PROGRESS_BYTES",
                            current);
                    progress.putExtra("com.garnevia.lagudidikempotoffline.extra.TOTAL_BYTES",
                            total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            out.close();
            if (cancelled.contains(fromUri)) {
                file.delete();
                broadcast("CANCELLED", intent, null);
            } else {
                broadcast("DOWNLOADED", intent, null);
            }
        } catch (IOException e) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException closeError) {
                    // The file is deleted all the same.
                }
                file.delete();
            }
            broadcast("ERROR", intent, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast of the FileDownloader action ("DOWNLOADED", ...) with the download's FROM_URI,
     * TO_PATH and AUDIO_CACHE_FILENAME, and its AUTOPLAY and AUTOPLAY_INTENT.
     */
    private Intent newBroadcast(String action, Intent download) {
        Intent broadcast = new Intent("com.garnevia.lagudidikempotoffline.FileDownloader.broadcast."
                + action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            broadcast.putExtra("com.garnevia.lagudidikempotoffline.extra." + extra,
                    download.getStringExtra("com.garnevia.lagudidikempotoffline.extra." + extra));
        }
        broadcast.putExtra("com.garnevia.lagudidikempotoffline.extra.AUTOPLAY",
                download.getBooleanExtra("com.garnevia.lagudidikempotoffline.extra.AUTOPLAY",
                        false));
        broadcast.putExtra("com.garnevia.lagudidikempotoffline.extra.AUTOPLAY_INTENT",
                (Parcelable) download.getParcelableExtra("com.garnevia.lagudidikempotoffline" +
                        ".extra.AUTOPLAY_INTENT"));
        return broadcast;
    }

    /** Sends newBroadcast(action, download), with ERROR_MESSAGE when message is not null. */
    private void broadcast(String action, Intent download, String message) {
        Intent broadcast = newBroadcast(action, download);
        if (message != null) {
            broadcast.putExtra("com.garnevia.lagudidikempotoffline.extra.ERROR_MESSAGE", message);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
