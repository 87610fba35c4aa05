/*
 * Receives a TrackInfoListener result and shows the track-info dialog. The title and description
 * come from the AudioItem. Artist, album and year come from the TrackInfo, or are blanked when
 * none arrives. Unlike ShowTrackDialogTask, prepareTrackInfoDialog runs after the fields are
 * filled in.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoCallback implements TrackInfoListener {
  final Audio137675 owner;
  final AudioItem item;

  TrackInfoCallback(final Audio137675 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo ti) {
    owner.removeDialog(3); // progress dialog
    owner.stopScanning();
    owner.trackTitle = item.title;
    // A null result still opens the dialog, with blank fields instead of values left over from a
    // previous track.
    if (ti != null) {
      owner.trackArtist = ti.artist;
      owner.trackAlbum = ti.album;
      owner.trackYear = ti.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio137675.refreshTrackInfo(owner);
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2); // track info dialog
  }
}
