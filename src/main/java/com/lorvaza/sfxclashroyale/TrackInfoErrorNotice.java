/*
 * When run, removes dialog 3 of an Audio132563 and shows a long toast saying that the track info
 * could not be obtained.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorNotice implements Runnable {

    final Audio132563 audio;
    
    TrackInfoErrorNotice(Audio132563 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
}
