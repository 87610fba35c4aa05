/*
 * Receives the downloader's callbacks for one AudioItem: track info is passed with the item to
 * Audio150541.access$2700, and error text is kept only for codes -3 and -1.
 */
package com.lorvaza.sfxclashroyale;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio150541 owner;
    final AudioItem    item;

    TrackInfoDownloadListener(final Audio150541 owner,
                              final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo2 info) {
        Audio150541.access$2700(this.owner, this.item, info);
    }


    @Override
    public final void onError(final String errorText,
                              final int errorCode) {
        // Any other code is ignored, leaving lastErrorHtml as it was.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastErrorHtml = errorText;
        }
    }
}
