/*
 * Forwards StreamInfoTask2 download results for one AudioItem to Audio137466. A result goes to
 * showTrackInfoAsync() with the item given at construction, and errors are filtered by status.
 */
package com.lorvaza.sfxclashroyale;

final class Audio137466TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Audio137466 activity;
    final  AudioItem item;

    Audio137466TrackDownloadListener(Audio137466 audio137466,  AudioItem audioItem) {
        this.activity = audio137466;
        this.item =audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.activity.showTrackInfoAsync(item, trackInfo);
    }

    /**
     * Statuses -3 and -1 both store the message in lastBad7Html; any other status leaves it
     * unchanged.
     */
    @Override
    public final void onError(String result, int status) {
        switch (status) {
            case -3:
            case -1:
                // Falls through into the empty default, so nothing else happens for these
                // statuses.
                this.activity.lastBad7Html = result;
            default:
        }
    }
}
