/*
 * Callback for a stream-info lookup made for one item. A result goes straight to the owner's
 * showTrackInfo together with the item it was asked for, and an error either stores its text in
 * the owner or is dropped.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Listener for one item's track info: it forwards loaded info to the owner for display and keeps
 * the returned text for some error codes.
 */
final class Audio135220TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final AudioItem item;

    Audio135220TrackDownloadListener(Audio135220 audio, AudioItem audioitem) {
        this.owner = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        // The item captured at construction is passed on, so the result stays tied to its own
        // request.
        owner.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // only error codes -3 and -1 keep the returned text
        switch (errorCode) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            // Any other error code falls out of the switch and changes nothing on the owner.
            break;
        }
    }

    final Audio135220 owner;
}
