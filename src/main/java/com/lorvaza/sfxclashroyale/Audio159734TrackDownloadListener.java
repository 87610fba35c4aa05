/*
 * Listener for one item's StreamInfoTask2 download: a track info result is forwarded to the
 * owner's showTrackInfo together with that item.
 */
package com.lorvaza.sfxclashroyale;

final class Audio159734TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio159734 owner;
    final AudioItem item;

    Audio159734TrackDownloadListener(Audio159734 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        // The info is passed on as received, with no null check here.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String text, int i) {
        // Only response codes -3 and -1 keep the text, in owner.lastHtml. All other codes drop it.
        switch (i) {
            case -3:
            case -1:
                // This overwrites any text kept from an earlier error.
                owner.lastHtml = text;
                break;
            default:
                break;
        }
    }
}
