/*
 * Removes dialog 3 and shows the unable-to-get-track-info message as a toast with duration 1,
 * which is Toast.LENGTH_LONG.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio150541 owner;

    TrackInfoErrorRunnable(Audio150541 owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
