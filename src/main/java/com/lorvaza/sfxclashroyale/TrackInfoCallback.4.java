/*
 * Receives TrackInfo for one item and fills Audio150535's info fields: title and description come
 * from the item, artist, album and year come from the result, and the remaining fields are
 * blanked. It then refreshes the views and prepares dialog 2, after removing dialog 3.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio150535 outer;
    final AudioItem item;

    TrackInfoCallback(Audio150535 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetInfoFields();
        outer.infoTitle = this.item.title;
        // A null result leaves artist, album and year empty rather than null.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoDescription = this.item.description;
        outer.updateInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareInfoDialog();
        outer.showDialog(2);
    }
}
