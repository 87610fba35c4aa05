/*
 * Runnable for a failed track-info lookup on Audio137466. It removes dialog 3 and shows a long
 * toast, using the activity as the Context, so it must run on the UI thread.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio137466TrackInfoErrorRunnable implements Runnable {
    final Audio137466 activity;

    Audio137466TrackInfoErrorRunnable(Audio137466 audio137466) {
        this.activity = audio137466;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
