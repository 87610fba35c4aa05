/*
 * Closes the activity's dialog 3 and shows a toast with unable_to_get_track_info; no track fields
 * change.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements
        Runnable {

    final Audio230802 outer;

    TrackInfoErrorRunnable(Audio230802 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
