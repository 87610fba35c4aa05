/*
 * Runnable for a failed track info lookup; it changes no track fields and leaves the activity's
 * trackInfoTask and gettingTrackInfoItem exactly as they were.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio133218TrackInfoErrorRunnable implements Runnable {
    final Audio133218 activity;
    
    Audio133218TrackInfoErrorRunnable(final Audio133218 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast in place of the track info dialog.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
