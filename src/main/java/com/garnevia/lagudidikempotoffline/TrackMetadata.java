package com.garnevia.lagudidikempotoffline;

/** SKELETON: issue 5 writes it. */
public class TrackMetadata {
    public String artist, album, year;
}
