/*
 * Runs on the Audio132577 it holds, removing dialog 3 and showing a long toast that track info
 * could not be fetched.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
    implements Runnable
{
    
    final Audio132577 audio;

    UnableToGetTrackInfoRunnable(Audio132577 paramAudio132577)
    {
        audio = paramAudio132577;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
