/*
 * Runnable that removes dialog 3 from Audio136471 and reports with a long toast that track info
 * could not be fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio136471TrackInfoErrorRunnable implements Runnable {

    final Audio136471 owner;

    Audio136471TrackInfoErrorRunnable(Audio136471 audio136471) {
        owner = audio136471;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
