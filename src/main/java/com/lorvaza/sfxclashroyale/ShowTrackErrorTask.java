/*
 * Runnable that removes dialog 3 on audio and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class ShowTrackErrorTask implements Runnable {

    final Audio138974 audio;

    ShowTrackErrorTask(Audio138974 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
