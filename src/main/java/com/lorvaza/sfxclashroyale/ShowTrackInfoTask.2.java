/*
 * Runnable that, when run, removes dialog 3 and calls two access$ helpers on its owner. It then
 * fills the owner's track-info fields from the item, blanking the other fields, calls access$4400
 * and shows dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class ShowTrackInfoTask implements Runnable {
    final Audio137678 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio137678 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio137678.access$4600(owner);
        Audio137678.access$4800(owner);
        owner.trackInfoTitle = item.title;
        // Blanked so that values left from an earlier track do not appear alongside this item's
        // title and description.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio137678.access$4400(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
