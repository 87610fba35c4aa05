/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    Audio138986 activity;

    TrackInfoErrorTask(Audio138986 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
