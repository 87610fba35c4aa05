/*
 * Failure path for an Audio434361 track info lookup. trackInfoTask, pendingTrackInfoItem and the
 * track fields are not changed, and the activity is the toast's Context.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio434361TrackInfoErrorRunnable implements Runnable {
    final Audio434361 audio;

    Audio434361TrackInfoErrorRunnable(Audio434361 audio434361) {
        audio = audio434361;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
