package com.lorvaza.sfxclashroyale;

/**
 * Shows the item's own title and description with the other fields blank, replacing dialog 3 with
 * dialog 2.
 */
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
        Audio150541.access$4600(this.owner);
        Audio150541.access$4800(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio150541.access$4400(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
