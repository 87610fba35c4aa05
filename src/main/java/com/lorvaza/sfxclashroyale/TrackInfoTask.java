package com.lorvaza.sfxclashroyale;

import android.os.AsyncTask;

/**
 * The track-info lookups a screen runs behind its progress dialog (AssetInfoTask, StreamInfoTask,
 * StreamInfoTask2). Screens hold the running one under this type to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
