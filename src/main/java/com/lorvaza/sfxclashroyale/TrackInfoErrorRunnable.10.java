/*
 * Runnable that closes dialog 3 and shows unable_to_get_track_info as a toast with duration 1
 * (Toast.LENGTH_LONG).
 */
package com.lorvaza.sfxclashroyale;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audio137664 audio;

  TrackInfoErrorRunnable(Audio137664 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
