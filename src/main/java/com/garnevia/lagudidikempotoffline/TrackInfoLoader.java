package com.garnevia.lagudidikempotoffline;

/** SKELETON: issue 5 writes it. */
public class TrackInfoLoader extends MetadataLoadTask<String> {
    public TrackInfoLoader(MetadataLoadListener listener) { }
    @Override
    protected Object doInBackground(String... uris) { return null; }
}
