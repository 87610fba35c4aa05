/*
 * Ends a failed track-info lookup on an Audio135379 screen with the unable_to_get_track_info
 * message. It touches none of outer's track fields, so whatever dialog 2 showed last stays stored
 * there.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Removes dialog 3 before showing the failure toast, so the dialog does not remain open.
 */
final class Audio135379TrackInfoErrorRunnable implements Runnable {
    final Audio135379 outer;

    Audio135379TrackInfoErrorRunnable(Audio135379 audio135379) {
        super();
        outer = audio135379;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
