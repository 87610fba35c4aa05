/*
 * Removes dialog 3 from the Audio133213 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio133213 audio;

    TrackInfoErrorTask(final Audio133213 audio) {
        this.audio = audio;
    }


    @Override
    public final void run() {
        this.audio.removeDialog(3);

        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
