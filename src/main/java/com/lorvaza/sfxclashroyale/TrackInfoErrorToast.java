/*
 * A Runnable that, when run, removes dialog 3 from the Audio137460 object and shows a long toast
 * with that object as the context.
 */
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
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
