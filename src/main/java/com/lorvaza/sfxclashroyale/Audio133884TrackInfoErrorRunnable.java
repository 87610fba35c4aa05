/*
 * Runnable for a failed track info lookup: it closes dialog 3 and shows a long toast, leaving the
 * activity's fields unchanged.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio133884TrackInfoErrorRunnable
  implements Runnable
{
  
	final Audio133884 audio;

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio133884TrackInfoErrorRunnable(Audio133884 a)
  {
   audio = a;
  }
}
