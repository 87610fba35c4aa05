/*
 * Runnable that closes dialog 3 on the owning Audio137678 and shows the unable_to_get_track_info
 * string as a toast.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio137678 owner;

    TrackInfoErrorTask(Audio137678 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
