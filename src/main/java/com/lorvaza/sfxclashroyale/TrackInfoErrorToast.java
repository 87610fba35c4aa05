package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable
{

    final Audio137460 audio;

    TrackInfoErrorToast(Audio137460 audio)
    {

        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
