/*
 * Failure path for a track info request: run removes dialog 3 from the owner and shows a long
 * toast, leaving the track info fields unchanged and dialog 2 unopened.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the track info dialog.
 */
final class Audio137674TrackInfoErrorRunnable implements Runnable {
    final Audio137674 activity;

    Audio137674TrackInfoErrorRunnable(Audio137674 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
