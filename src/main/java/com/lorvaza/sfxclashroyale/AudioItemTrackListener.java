/*
 * A StreamInfoTask2 download listener that passes a found track to owner.showTrackInfo. On error
 * it keeps the returned HTML only for result types -3 and -1, and ignores other errors.
 */
package com.lorvaza.sfxclashroyale;

final class AudioItemTrackListener implements StreamInfoTask2.DownloadListener {

    final Audio296144 owner;
    final AudioItem item;

    AudioItemTrackListener(final Audio296144 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(final String html, final int resultType) {
        if ((resultType == -3) || (resultType == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
