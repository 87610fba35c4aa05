/*
 * Listener for a StreamInfoTask2 lookup made for Audio136471. Track info goes to showTrackInfo
 * together with the item fixed at construction, and the text of some failures is stored on the
 * activity.
 */
package com.lorvaza.sfxclashroyale;

final class Audio136471TrackDownloadListener implements StreamInfoTask2.DownloadListener {

    final Audio136471 owner;

    final AudioItem item;

    Audio136471TrackDownloadListener(Audio136471 audio136471, AudioItem audioitem) {
        owner = audio136471;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        owner.showTrackInfo(item, trackinfo2);
    }

    /**
     * Only error codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
     */
    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
