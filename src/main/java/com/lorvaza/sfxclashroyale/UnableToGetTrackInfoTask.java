/*
 * Runnable that closes the progress dialog (id 3) and then shows a long toast saying the track
 * info could not be obtained.
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {

  final Audio137675 owner;

  UnableToGetTrackInfoTask(final Audio137675 activity) {
    owner = activity;
  }

  @Override
  public final void run() {
    owner.removeDialog(3); // progress dialog
    // Closes the progress dialog first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
