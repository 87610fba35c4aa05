/*
 * Runnable bound to one outer activity. It ends a track-info request with the
 * unable_to_get_track_info message instead of a result, and keeps no other state.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio518802TrackInfoErrorRunnable implements Runnable {
    final Audio518802 outer;

    Audio518802TrackInfoErrorRunnable(Audio518802 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and reports the failure with a long toast; no info dialog is shown.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
