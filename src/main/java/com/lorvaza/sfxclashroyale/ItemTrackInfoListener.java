package com.lorvaza.sfxclashroyale;

/**
 * Shows the track info dialog for one item. The title and description always come from the item. A
 * null TrackInfo blanks the artist, album and year, so values from an earlier track are not shown.
 */
final class ItemTrackInfoListener implements TrackInfoListener {

    ItemTrackInfoListener(final Audio136467 activity, final AudioItem audioItem) {
        this.audioItem = audioItem;
        this.audioActivity = activity;        
    }
    
    @Override
    public final void onTrackInfo(TrackInfo ti) {

        audioActivity.removeDialog(3);
        audioActivity.uncheckTrackInfoMenus();
        audioActivity.trackTitle = audioItem.title;

        if (ti != null) {

            audioActivity.trackArtist = ti.artist;
            audioActivity.trackAlbum = ti.album;
            audioActivity.trackYear = ti.year;
        }
        else {
            audioActivity.trackArtist = "";
            audioActivity.trackAlbum = "";
            audioActivity.trackYear = "";
        }

        audioActivity.trackShoutcast = "";
        audioActivity.trackDescription = audioItem.description;

        audioActivity.deleteStringsProperty();

        audioActivity.showingTrackInfo = true;

        audioActivity.checkShowingTrackInfoMenu();
        audioActivity.showDialog(2);
    }

    final Audio136467 audioActivity;
    final AudioItem audioItem;
}
