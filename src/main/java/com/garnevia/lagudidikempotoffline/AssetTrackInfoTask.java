package com.garnevia.lagudidikempotoffline;

import android.content.res.AssetFileDescriptor;

/** SKELETON: issue 5 writes it. */
public class AssetTrackInfoTask extends MetadataLoadTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(MetadataLoadListener listener) { }
    @Override
    protected Object doInBackground(AssetFileDescriptor... files) { return null; }
}
