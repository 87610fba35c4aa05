/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * retrieved. Toast needs a Looper thread, so this is meant to run on the UI thread.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio296144 owner;

    TrackInfoErrorRunnable(final Audio296144 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        final Toast t = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }
}
