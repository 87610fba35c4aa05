/*
 * Failure counterpart to the track info listeners: instead of filling fields and opening dialog 2,
 * it only dismisses dialog 3 and notifies the user.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio159732TrackInfoErrorRunnable implements Runnable {
    final Audio159732 outer;

    Audio159732TrackInfoErrorRunnable(Audio159732 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Removes dialog 3 first, then reports the failure with a long toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
