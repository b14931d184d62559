package com.mivorio.dev842139.app1023827;

import android.os.AsyncTask;

/**
 * The common type of the track-info fetches a screen holds while its progress dialog shows, so
 * that it can cancel whichever one runs. Results are delivered on the main thread, and none after
 * cancel.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
