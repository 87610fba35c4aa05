/*
 * Runnable that removes dialog 3 from Audio132567 and shows a long toast saying track info could
 * not be fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {

    final Audio132567 owner;

    UnableToGetInfoTask(Audio132567 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
