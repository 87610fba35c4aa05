/*
 * Error path of a track info request on the Audio135370 screen. It closes dialog 3 and reports the
 * failure with a long toast.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio135370TrackInfoErrorRunnable
implements Runnable
{
  final Audio135370 activity;

  Audio135370TrackInfoErrorRunnable(Audio135370 paramAudio135370)
  {
    this.activity = paramAudio135370;
  }

  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
