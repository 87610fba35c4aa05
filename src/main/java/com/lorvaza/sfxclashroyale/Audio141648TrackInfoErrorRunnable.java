/*
 * Runnable holding only the Audio141648 instance. When run, it closes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, leaving all track fields as they were.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Failure path: the wait dialog closes and a message is shown in its place.
 */
final class Audio141648TrackInfoErrorRunnable implements Runnable
{
    final Audio141648 outer;


    Audio141648TrackInfoErrorRunnable(final Audio141648 outer)
    {
        this.outer = outer;
    }


    @Override
    public final void run()
    {
        outer.removeDialog(3);                       // Remove wait dialog
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
