package com.garnevia.lagudidikempotoffline;

/**
 * What a live stream's SHOUTcast server tells on its statistics page.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** 1 while the server has a source broadcasting, 0 while not. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String name;

    StreamMetadata(String name) {
        this.name = name;
    }

    /**
     * Stands for a stream with no statistics; the screen tells it apart by reference and then
     * shows only the track's title and description.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title of the song on air, empty when the server gives none. */
    public String getName() {
        return name;
    }
}
