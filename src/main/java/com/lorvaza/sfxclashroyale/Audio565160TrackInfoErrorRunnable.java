/*
 * Runnable that closes dialog 3 on the Audio565160 owner and shows a long toast saying the track
 * info could not be fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio565160TrackInfoErrorRunnable implements Runnable {
         Audio565160 owner;

        Audio565160TrackInfoErrorRunnable(Audio565160 audio565160) {
            this.owner = audio565160;
        }

        @Override
        public void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
