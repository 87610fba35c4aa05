/*
 * Failure path for an Audio159731 track-info request. It holds only the activity, closes dialog 3
 * and shows the unable_to_get_track_info string as a long toast, leaving the track fields
 * unchanged.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio159731TrackInfoErrorRunnable
    implements Runnable
{
    final Audio159731 activity;

    Audio159731TrackInfoErrorRunnable(Audio159731 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed, and a toast is shown in place of dialog 2.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
