package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be fetched.
 */
final class TrackInfoErrorRunnable
  implements Runnable
{
  final PlayerActivity activity;

  TrackInfoErrorRunnable(PlayerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. No track info dialog is shown on this path.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
