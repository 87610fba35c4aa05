/*
 * Error path for the track info lookup on Audio137673, where owner also serves as the Context that
 * Toast.makeText needs.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio137673TrackInfoErrorRunnable
		implements Runnable {
	final Audio137673 owner;

        Audio137673TrackInfoErrorRunnable(Audio137673 audio137673) {
        this.owner = audio137673;
    }

            @Override
            public final void run() {
                // Removes dialog 3 and shows a long toast in place of the track info dialog.
                // showingTrackInfo is left unchanged.
                owner.removeDialog(3);
                // Unlike the success paths, infoTask and pendingItem are not cleared here.
                Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
