/*
 * Ends a failed track-info lookup by dropping progress dialog 3, so the next showDialog(3) builds
 * a fresh one, and reports the failure with a long toast.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio136466TrackInfoErrorRunnable
  implements Runnable
{
  final Audio136466 activity;

  Audio136466TrackInfoErrorRunnable(Audio136466 paramAudio136463)
  {
    this.activity = paramAudio136463;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
