/*
 * Passes a downloaded track result for one item on to the owner's onTrackInfoReady. On error it
 * keeps the message in lastErrorHtml only for codes -3 and -1 and ignores every other code.
 */
package com.lorvaza.sfxclashroyale;

final class Audio133891TrackListener implements StreamInfoTask2.DownloadListener {
    final Audio133891 owner;
    final AudioItem item;

    Audio133891TrackListener(Audio133891 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 TrackInfo2) {
        this.owner.onTrackInfoReady(this.item, TrackInfo2);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) this.owner.lastErrorHtml = str;
    }
}
