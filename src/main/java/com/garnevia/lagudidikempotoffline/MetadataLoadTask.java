package com.garnevia.lagudidikempotoffline;

import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's information for the player screen's track info dialog.
 * The screen keeps the running one in trackInfoTask and cancels it when the progress dialog is
 * cancelled or the screen is destroyed; a cancelled task reports nothing.
 *
 * @param <P> what the task reads from: a uri or an asset's file descriptor
 * @param <R> what it reads
 */
public abstract class MetadataLoadTask<P, R> extends AsyncTask<P, Void, R> {
}
