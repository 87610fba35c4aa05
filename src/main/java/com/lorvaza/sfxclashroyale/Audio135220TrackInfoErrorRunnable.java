/*
 * Runnable run after a failed track-info lookup: it takes down the owner's dialog 3 and shows a
 * long toast instead of opening dialog 2.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio135220TrackInfoErrorRunnable implements Runnable {
    Audio135220TrackInfoErrorRunnable(Audio135220 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio135220 owner;
}
