/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a long toast over the given
 * activity.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable
{
    TrackInfoErrorRunnable(Audio135231 activity)
    {
        this.activity = activity;
    }

    final Audio135231 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
