/*
 * Ties an AudioItem to a StreamInfoTask2, so the status that comes back is shown for that item on
 * Audio132563.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoDownloadHandler implements StreamInfoTask2.DownloadListener {

    final Audio132563 audio;
    final AudioItem item;
    
    TrackInfoDownloadHandler(Audio132563 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String htmlData, int responseCode) {
        // Only response codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
        // ignored.
        switch (responseCode) {
        case -3:
        case -1:
            // StreamInfoTask2 passes the stream URL as this first argument and calls onError on
            // its background thread.
            audio.lastBadHtml = htmlData;
        }
    }
    
}
