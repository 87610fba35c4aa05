/*
 * Reports a failed track-info lookup on an Audio133888: it removes progress dialog 3 and shows a
 * long toast instead of opening the info dialog.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio133888TrackInfoErrorRunnable implements Runnable
{

    Audio133888TrackInfoErrorRunnable(Audio133888 audio133888)
    {
        activity = audio133888;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed and no track info is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio133888 activity;
}
