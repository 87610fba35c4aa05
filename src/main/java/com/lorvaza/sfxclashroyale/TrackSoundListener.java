/*
 * Connects a StreamInfoTask2 to Audio137678 and keeps the item, so the status is shown for it.
 */
package com.lorvaza.sfxclashroyale;

final class TrackSoundListener implements StreamInfoTask2.DownloadListener {
    final Audio137678 owner;
    final AudioItem item;

    TrackSoundListener(Audio137678 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        // After an error the empty() status also arrives here, so showTrackInfo sees failures too.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML on the owner; other failures are ignored.
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
