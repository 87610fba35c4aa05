/*
 * Runnable for a failed track info lookup: it shows a long toast and changes no trackInfo fields
 * or pending lookup state.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio133882TrackInfoErrorRunnable
        implements Runnable {
    final Audio133882 owner;

    Audio133882TrackInfoErrorRunnable(Audio133882 audio133882) {
        owner = audio133882;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
