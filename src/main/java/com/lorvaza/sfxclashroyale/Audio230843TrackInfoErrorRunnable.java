/*
 * Failure path of an Audio230843 track info lookup. The activity serves as the toast's Context,
 * and pendingTask and the track fields are not changed.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a failure toast without opening dialog 2.
 */
final class Audio230843TrackInfoErrorRunnable
        implements Runnable {
    final Audio230843 outer;

    Audio230843TrackInfoErrorRunnable(Audio230843 audio230843) {
        outer = audio230843;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
