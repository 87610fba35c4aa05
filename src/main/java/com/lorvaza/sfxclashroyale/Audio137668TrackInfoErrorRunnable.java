/*
 * Handles a failed track info lookup on Audio137668: it removes progress dialog 3 and shows a long
 * toast, without opening dialog 2.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

// Referenced classes of package com.lorvaza.sfxclashroyale:
//            Audio137668

final class Audio137668TrackInfoErrorRunnable
    implements Runnable
{

    final Audio137668 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The progress dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio137668TrackInfoErrorRunnable(Audio137668 audio)
    {
        this.audio = audio;
    }
}
