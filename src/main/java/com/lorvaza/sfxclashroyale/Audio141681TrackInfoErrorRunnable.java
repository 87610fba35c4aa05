/*
 * Failure path for an Audio141681 track-info request: it closes dialog 3, then shows a long
 * unable_to_get_track_info toast without changing any track field.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class Audio141681TrackInfoErrorRunnable
  implements Runnable
{
  final Audio141681 owner;

  Audio141681TrackInfoErrorRunnable(Audio141681 activity)
  {
    owner = activity;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
