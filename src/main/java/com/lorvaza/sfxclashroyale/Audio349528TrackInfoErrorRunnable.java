/*
 * Used when a track info lookup for an Audio349528 fails. trackInfoTask and gettingTrackInfoItem
 * are not touched here, and the activity serves as the toast's Context.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
final class Audio349528TrackInfoErrorRunnable implements Runnable {
    final Audio349528 audio;

    Audio349528TrackInfoErrorRunnable(Audio349528 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
