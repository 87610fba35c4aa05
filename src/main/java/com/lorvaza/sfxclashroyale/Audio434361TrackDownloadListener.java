/*
 * Binds a StreamInfoTask2 download to one Audio434361 and AudioItem. Results are passed to
 * showStreamTrackInfo, and error text is stored only for certain codes.
 */
package com.lorvaza.sfxclashroyale;

// Receives the fetched track info for the given item.
final class Audio434361TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio434361 audio;
    final AudioItem item;

    Audio434361TrackDownloadListener(Audio434361 audio434361, AudioItem item) {
        audio = audio434361;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        // Forwards the result together with the item it was requested for.
        audio.showStreamTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml; all other codes are dropped.
        if (i != -3 && i != -1) return;
        // Each stored message replaces the previous lastBadHtml.
        audio.lastBadHtml = s;
    }
}
