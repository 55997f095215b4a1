package com.garnevia.lagudidikempotoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track, and the order and repeat rules they play in.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** Who made the playlist: AUTOMATIC ones are built from the app's resources. */
    public enum Origin {
        AUTOMATIC
    }

    /** Why the playlist moves on: the user asked, or the current track came to its end. */
    public enum Trigger {
        MANUAL,
        COMPLETION
    }

    /** The file the player screen saves its playlist in. */
    static final String SAVED_FILENAME = "Audio492979_playlist.json";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String folder;
    public String className;
    public Origin origin;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int sortOrder;
    /** True for a playlist built by Audio492979_PlaylistManager, false for the static one. */
    public boolean expanded;
    public List<AudioItem> items = new ArrayList<>();
    /** Track indexes in shuffled order; null until shuffle() runs. */
    public List<Integer> shuffledItems;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /** Builds the playlist that storage has loaded. */
    public Playlist(Storage storage, Context context) throws IOException {
        try {
            JSONObject json = storage.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            description = json.optString("description", null);
            author = json.optString("author", null);
            category = json.optString("category", null);
            artwork = json.optString("artwork", null);
            folder = json.optString("folder", null);
            className = json.optString("className", null);
            origin = json.has("origin") ? Origin.valueOf(json.getString("origin")) : null;
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            expanded = json.optBoolean("expanded");
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable playlist: " + e.getMessage(), e);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /** Whether the player screen has saved its playlist. */
    static boolean hasSavedPlaylist(Context context) {
        return context.getFileStreamPath(SAVED_FILENAME).exists();
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** Null for an index outside the playlist. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** -1 while no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Two playlists match when they have the same id, whatever their tracks. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Draws a new shuffled order of all tracks. */
    public void shuffle() {
        List<Integer> order = sequentialOrder();
        Collections.shuffle(order);
        shuffledItems = order;
    }

    /**
     * Makes the next track in play order current. At a track's end ONE_TRACK keeps the same track.
     * After the last track the order starts again, except at a track's end under OFF: then
     * nothing changes and false is returned.
     */
    public boolean advance(Trigger trigger) {
        if (size() == 0) {
            return false;
        }
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Makes the track before the current one in play order current; the first goes to the last. */
    public void previous() {
        if (size() == 0) {
            return;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position >= 0 ? position : order.size() - 1);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledItems == null || shuffledItems.size() != size()) {
                shuffle();
            }
            return shuffledItems;
        }
        return sequentialOrder();
    }

    private List<Integer> sequentialOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Makes a playlist from the track arrays of the resources: the file, title, description and
     * track type of each track.
     */
    public static class Builder {

        public enum Kind {
            /** Built on the screen itself, not by Audio492979_PlaylistManager. */
            STATIC
        }

        public enum State {
            PENDING,
            RUNNING,
            COMPLETED,
            CANCELLED
        }

        public String id;
        public String name;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String folder;
        public String className;
        public Kind kind;
        public Origin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Replaces the tracks with those of the arrays. */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            items.clear();
            return addTracks(files, titles, descriptions, trackTypes);
        }

        /** Adds a track for each file; a shorter array leaves that field empty. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Source.fromType(at(trackTypes, i))));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return (values != null && index < values.length) ? values[index] : null;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.folder = folder;
            playlist.className = className;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expanded = kind != Kind.STATIC;
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (!isCancelled()) {
                state = State.COMPLETED;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in an app-private file. A load or save can be cancelled
     * from another thread by setting state to CANCELLED.
     */
    public static class Storage {

        public enum State {
            PENDING,
            LOADING,
            SAVING,
            COMPLETED,
            FAILED,
            CANCELLED
        }

        public volatile State state = State.PENDING;
        /** When the loaded playlist was saved, in milliseconds since 1970. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public Storage() {
            this(null);
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads filename from the app's files. Throws FileNotFoundException when there is no such
         * file, and IOException when it can't be read as a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            state = State.COMPLETED;
        }

        /** Writes the playlist, stamped with the time now. */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("artwork", playlist.artwork);
                json.put("folder", playlist.folder);
                json.put("className", playlist.className);
                if (playlist.origin != null) {
                    json.put("origin", playlist.origin.name());
                }
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("expanded", playlist.expanded);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("source", item.source.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(UTF_8));
            } catch (JSONException e) {
                throw new IOException("Playlist can't be written", e);
            }
        }
    }
}
