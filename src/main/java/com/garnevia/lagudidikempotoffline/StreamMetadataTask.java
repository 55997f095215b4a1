package com.garnevia.lagudidikempotoffline;

/** SKELETON: issue 5 writes it. */
public class StreamMetadataTask extends MetadataLoadTask<String> {
    public interface Callback {
        void onMetadata(StreamMetadata metadata);
        void onResult(String uri, int resultCode);
    }
    public StreamMetadataTask(MetadataLoadListener listener) { }
    @Override
    protected Object doInBackground(String... uris) { return null; }
}
