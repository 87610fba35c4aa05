/*
 * Receives StreamInfoTask2 download results for one item. A track info result is handed to the
 * activity's showTrackInfo with that item, and an error's response text is kept only for reasons
 * -1 and -3.
 */
package com.lorvaza.sfxclashroyale;

final class Audio159732TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio159732 outer;
    final AudioItem item;

    Audio159732TrackDownloadListener(Audio159732 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String response, int reason) {
        // Only reasons -1 and -3 keep the response in lastBadHtml; every other error is dropped.
        switch (reason) {
            default:
                return;
            case -1:
            case -3:
                break;
        }
        // This replaces any response kept from an earlier error.
        outer.lastBadHtml = response;
    }
}
