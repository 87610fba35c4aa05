/*
 * Receives the result of a TrackInfoDownloader request for one AudioItem and passes it to the
 * activity.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoDownloadListener
implements TrackInfoDownloader.DownloadListener {
    final Audio141655 activity;
    final AudioItem item;

    TrackInfoDownloadListener(Audio141655 audio141655, AudioItem audioItem) {
        this.activity = audio141655;
        this.item = audioItem;
    }

    @Override
    public final void onSuccess(TrackInfo2 trackInfo) {
        // Pairs the downloaded info with the item it was requested for.
        activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String string, int n) {
        // only these error codes keep the returned text
        switch (n) {
            case -1:
            case -3: {
                // Any other code falls through the switch and is ignored, and nothing is shown.
                activity.lastBadHtml = string;
                break;
            }
        }
    }
}
