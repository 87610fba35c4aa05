/*
 * Runnable that holds one activity and one item; run closes dialog 3, clears the activity's
 * trackInfoTask and gettingTrackInfoItem, and sets its trackInfo fields before showing dialog 2.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133218ShowInfoRunnable implements Runnable {
    final Audio133218   activity;
    final AudioItem      item;
    
    Audio133218ShowInfoRunnable(final Audio133218 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows the track info dialog with no fetched details: only the item's title and
        // description are filled and the rest are left blank.
        this.activity.removeDialog(3);
        // Nulling both the task and the item marks that no lookup is pending any more.
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scroll offset reset so the dialog opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
