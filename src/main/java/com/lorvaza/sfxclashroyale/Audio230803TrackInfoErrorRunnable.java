/*
 * Failure path of a track info lookup: it closes dialog 3 and shows a long toast, using the
 * activity as the Context.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio230803TrackInfoErrorRunnable implements Runnable {
    final Audio230803 audio;

    Audio230803TrackInfoErrorRunnable(Audio230803 audio230803) {
    	audio = audio230803; 
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
