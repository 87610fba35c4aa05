/*
 * Failure counterpart to Audio159733TrackInfoListener: it never fills the track fields or opens
 * dialog 2, and it leaves pendingTask and pendingItem as they were.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio159733TrackInfoErrorRunnable implements Runnable {
    Audio159733TrackInfoErrorRunnable(Audio159733 audio159733) {
        this.owner = audio159733;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 first, then tells the user the track info could not be fetched.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio159733 owner;
}
