package com.garnevia.lagudidikempotoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast statistics page: the stream's scheme, host and port +
 * "/7.html", whose text is the comma list current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate, song title.
 */
public class StreamMetadataTask extends MetadataLoadTask<String, StreamMetadata> {

    /** The statistics page was read. */
    public static final int RESULT_OK = 0;
    /** The stream has no statistics page: it isn't served over HTTP, or the page isn't there. */
    public static final int RESULT_NO_STATS_PAGE = -1;
    /** The server could not be reached; a later request may reach it. */
    public static final int RESULT_NOT_REACHED = -2;
    /** The page is not the comma list a SHOUTcast server writes. */
    public static final int RESULT_UNREADABLE = -3;

    /** Told on the main thread, onResult first, unless the task was cancelled. */
    public interface Callback {

        /** metadata is StreamMetadata.empty() when the page could not be had or read. */
        void onMetadata(StreamMetadata metadata);

        /** uri is the stream's, as the task was given it; resultCode is one of the RESULT_ codes. */
        void onResult(String uri, int resultCode);
    }

    private final Callback callback;
    private String uri;
    private int resultCode;

    public StreamMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // A SHOUTcast server sends its pages only to browsers, and the stream to anyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return result(RESULT_NO_STATS_PAGE, StreamMetadata.empty());
            }
            StreamMetadata metadata = parse(read(connection.getInputStream()));
            return (metadata != null) ? result(RESULT_OK, metadata) : result(RESULT_UNREADABLE, StreamMetadata.empty());
        } catch (MalformedURLException e) {
            return result(RESULT_NO_STATS_PAGE, StreamMetadata.empty());
        } catch (IOException e) {
            return result(RESULT_NOT_REACHED, StreamMetadata.empty());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private StreamMetadata result(int code, StreamMetadata metadata) {
        resultCode = code;
        return metadata;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onResult(uri, resultCode);
        callback.onMetadata(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The page's text without its HTML tags, as metadata; null when it isn't the comma list. */
    private static StreamMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamMetadata metadata = new StreamMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
