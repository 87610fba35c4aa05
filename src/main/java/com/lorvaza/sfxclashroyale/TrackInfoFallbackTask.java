/*
 * Runnable that drops the pending track-info lookup on the activity and opens dialog 2. The dialog
 * is filled only from the item's own title and description.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoFallbackTask implements Runnable {
    final Audio230800 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Audio230800 audio,
                           AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        //  Show the dialog with only the item's own title and description
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
