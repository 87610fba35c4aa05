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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
