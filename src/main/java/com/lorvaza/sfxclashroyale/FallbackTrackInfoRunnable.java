/*
 * Fills the owner's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast left blank, then replaces dialog 3 with dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class FallbackTrackInfoRunnable implements Runnable
{
    final Audio150541 owner;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audio150541 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    public final void run()
    {
        this.owner.removeDialog(3);
        // The owner's pending task and item are cleared before the new fields are written.
        this.owner.pendingTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position goes back to the top for the new text.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
