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
        // Dialog 3 is removed before the toast is shown. A duration of 1 is Toast.LENGTH_LONG.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio138993 audio;
}
