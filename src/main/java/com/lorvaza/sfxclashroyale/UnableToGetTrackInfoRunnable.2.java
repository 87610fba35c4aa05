package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Track info could not be obtained, so let the user know
 */
final class UnableToGetTrackInfoRunnable implements Runnable {

    /**
     * Shows a Toast, so this must run on a thread with a Looper, such as the main thread.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio135217 outer;

    UnableToGetTrackInfoRunnable(Audio135217 outer) {
        this.outer = outer;
    }
}
