package com.garnevia.lagudidikempotoffline;

/** SKELETON: issue 5 writes it. */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    public static StreamMetadata empty() { return EMPTY; }
    public String getName() { return ""; }
}
