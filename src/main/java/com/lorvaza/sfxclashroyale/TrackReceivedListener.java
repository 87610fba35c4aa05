/*
 * Bound to one AudioItem: a track-info result is passed with that item to showTrackInfo on the
 * Audio133213, and some error codes record the failing url in lastErrorHtml.
 */
package com.lorvaza.sfxclashroyale;

final class TrackReceivedListener implements StreamInfoTask2.DownloadListener {
    final Audio133213 audio;
    final AudioItem item;

    TrackReceivedListener(final Audio133213 audio,
                          final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onError(final String trackUrl,
                                   final int errorNo) {
        // only these error codes keep the failing url
        switch (errorNo) {
            // Case -1 has no break, so it falls through to the assignment under -3; other codes do
            // nothing.
            case -1:

            case -3:
                this.audio.lastErrorHtml = trackUrl;
                break;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }
}
