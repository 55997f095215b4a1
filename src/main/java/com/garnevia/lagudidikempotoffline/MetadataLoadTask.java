package com.garnevia.lagudidikempotoffline;

import android.os.AsyncTask;

/** SKELETON: issue 5 writes it. */
public abstract class MetadataLoadTask<P> extends AsyncTask<P, Void, Object> {
}
