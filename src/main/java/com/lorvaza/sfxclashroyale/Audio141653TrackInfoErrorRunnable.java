/*
 * Failure path for an Audio141653 track-info request. It holds only the activity and, when run,
 * closes dialog 3 and shows a long toast with no track field changed.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final 
class Audio141653TrackInfoErrorRunnable implements Runnable
{

    Audio141653TrackInfoErrorRunnable(Audio141653 Audio141653)
    {
        audio = Audio141653;
    }

    /**
     * Closes dialog 3 and shows a toast.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    private final Audio141653 audio;
}
