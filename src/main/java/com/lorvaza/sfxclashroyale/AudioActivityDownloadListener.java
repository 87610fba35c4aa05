/*
 * Passes a StreamInfoTask2 download's results for one AudioItem to the owning Audio137452: track
 * info goes to showTrackInfo, and error HTML is kept in lastErrorHtml only for task types -3 and
 * -1.
 */
package com.lorvaza.sfxclashroyale;

final class AudioActivityDownloadListener implements StreamInfoTask2.DownloadListener {
    
    private final Audio137452 outer;
    
    private final AudioItem item;
    
    AudioActivityDownloadListener(Audio137452 outer,
                                  AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo2 trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public void onError(String htmlMessage, int taskType) {
        if (taskType == -3 ||
            taskType == -1) {
            outer.lastErrorHtml = htmlMessage;
        }
    }
}
