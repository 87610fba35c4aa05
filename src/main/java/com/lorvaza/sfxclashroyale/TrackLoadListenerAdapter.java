/*
 * Forwards loaded track info for its item to audio.onTrackInfoLoaded; on error, only the HTML from
 * status -3 or -1 is kept in audio.lastBadHtml, and other statuses are dropped.
 */
package com.lorvaza.sfxclashroyale;

final class TrackLoadListenerAdapter implements StreamInfoTask2.DownloadListener {

    final Audio138974 audio;
    final AudioItem item;

    TrackLoadListenerAdapter(Audio138974 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        audio.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void onError(String bad_html, int status) {
        switch (status) {
            case -3:
            case -1:
                audio.lastBadHtml = bad_html;
                break;
            default:
                break;
        }
    }
}
