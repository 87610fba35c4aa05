/*
 * Failure path for an Audio141687 track-info request: it closes dialog 3 and shows a long
 * unable_to_get_track_info toast, with no track field changed.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio141687TrackInfoErrorRunnable implements Runnable {
    final Audio141687 owner;

    Audio141687TrackInfoErrorRunnable(Audio141687 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
