/*
 * Replaces the progress dialog with the track-info dialog for an item that has no fetched
 * metadata. It takes the title and description from the AudioItem and blanks the artist, album,
 * year and shoutcast fields, so values from a previous track do not show.
 */
package com.lorvaza.sfxclashroyale;

final class ShowTrackDialogTask implements Runnable {

  final Audio137675 owner;
  final AudioItem item;

  ShowTrackDialogTask(Audio137675 owner, AudioItem audioItem) {
    this.owner = owner;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3); // progress dialog
    owner.stopScanning();
    owner.prepareTrackInfoDialog();
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio137675.refreshTrackInfo(owner);
    // The flag is set before showDialog, so it is already true when the track-info dialog is
    // shown.
    owner.showingTrackInfo = true;
    owner.showDialog(2); // track info dialog
  }
}
