/*
 * Runnable that closes dialog 3 and tells the user the track info could not be fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio230800 activity;

    TrackInfoErrorTask(Audio230800 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1)
                .show();
    }
}
