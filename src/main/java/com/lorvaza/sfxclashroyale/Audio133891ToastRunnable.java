/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio133891ToastRunnable implements Runnable {
    final Audio133891 owner;

    Audio133891ToastRunnable(Audio133891 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
