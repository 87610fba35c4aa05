/*
 * Failure path for an Audio138993 track-info request: when run, it closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast, leaving every track-info field unchanged.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio138993TrackInfoErrorRunnable
        implements Runnable
{

    Audio138993TrackInfoErrorRunnable(Audio138993 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast is shown.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio138993 audio;
}
