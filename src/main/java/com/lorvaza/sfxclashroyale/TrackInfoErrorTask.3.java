/*
 * Runnable that closes dialog 3 on its owner and shows a long toast saying track info could not be
 * fetched, using the owner as the Context.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    private final Audio135381 owner;

    TrackInfoErrorTask(final Audio135381 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
