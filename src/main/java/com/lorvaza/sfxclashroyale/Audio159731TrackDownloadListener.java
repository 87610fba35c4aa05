/*
 * Listener holding an Audio159731 and the AudioItem whose stream info was requested. A TrackInfo2
 * result goes to showTrackInfo with that item, and some failures keep their text in lastErrorHtml.
 */
package com.lorvaza.sfxclashroyale;

final class Audio159731TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
    final Audio159731 activity;
    final AudioItem item;

    Audio159731TrackDownloadListener(Audio159731 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        // The item comes from the constructor, not from the result.
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String errorText, int errorCode)
    {
        // Only error codes -3 and -1 keep errorText in lastErrorHtml; other failures are ignored
        // here.
        if ((errorCode == -3) || (errorCode == -1))
            this.activity.lastErrorHtml = errorText;
    }
}
