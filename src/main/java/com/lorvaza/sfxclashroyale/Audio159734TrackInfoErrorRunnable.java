/*
 * Unlike the listener and show-info runnables, it leaves trackInfoTask, trackInfoItem and every
 * track field of Audio159734 untouched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Failure path that removes dialog 3 and shows a toast instead of the track info dialog.
 */
final class Audio159734TrackInfoErrorRunnable implements Runnable {
    final Audio159734 owner;

    Audio159734TrackInfoErrorRunnable(Audio159734 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        // The toast is long and uses the unable_to_get_track_info string.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
