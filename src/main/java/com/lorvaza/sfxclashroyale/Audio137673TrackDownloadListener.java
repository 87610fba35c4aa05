/*
 * Listener that ties one AudioItem to a StreamInfoTask2 callback for Audio137673: a successful
 * result goes to owner.showTrackInfo with that item, and selected failures only record their HTML
 * on the owner.
 */
package com.lorvaza.sfxclashroyale;

final class Audio137673TrackDownloadListener
		implements StreamInfoTask2.DownloadListener {
	final Audio137673 owner;
	final AudioItem item;

        Audio137673TrackDownloadListener(Audio137673 audio137673, AudioItem audioitem) {
        this.owner = audio137673;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
                // Passes on the track info together with the item this listener was created for.
                owner.showTrackInfo(item, trackinfo2);
            }

    @Override
    public final void onError(String html, int code) {
                // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Every other code is
                // ignored.
                if (code == -3 || code == -1) {
                    // Each stored value replaces the previous one; nothing here displays it.
                    owner.lastBadHtml = html;
                    return;
                }
    }
}
