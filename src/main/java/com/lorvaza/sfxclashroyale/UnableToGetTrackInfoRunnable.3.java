package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Runs when track info could not be obtained. Shows an explanatory Toast.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio320854 m;

    UnableToGetTrackInfoRunnable(Audio320854 m) {
        this.m =  m;
    }

    @Override
    public final void run() {
        // Removes the same dialog the other track info handlers remove before the Toast appears.
        m.removeDialog(3);
        Toast.makeText(m, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
