/*
 * Passes a StreamInfoTask2 result for one AudioItem to the outer object's onTrackInfoReady.
 */
package com.lorvaza.sfxclashroyale;

final class ShowInfoDownloadListener implements StreamInfoTask2.DownloadListener {
    private final Audio135374 outer;
    private final AudioItem item;

    ShowInfoDownloadListener(Audio135374 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo2 trackInfo2) {
        this.outer.onTrackInfoReady(item, trackInfo2);
    }

    @Override
    public void onError(String htmlError, int errorCode) {
        // Only error codes -3 and -1 keep the error HTML in lastBadHtml; any other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.outer.lastBadHtml = htmlError;
        }
    }
}
