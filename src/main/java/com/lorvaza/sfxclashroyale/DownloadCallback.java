/*
 * Download listener tied to one Audio137460 and one AudioItem: track info goes to showTrackInfo
 * for that item, and error HTML is kept in lastBadHtml only for codes -1 and -3.
 */
package com.lorvaza.sfxclashroyale;

final class DownloadCallback implements StreamInfoTask2.DownloadListener
{

    final Audio137460 audio;
    final AudioItem item;

    DownloadCallback(Audio137460 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 streamInfo)
    {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String errorHtml, int errorCode)
    {
        switch (errorCode)
        {
        // Any other code leaves lastBadHtml unchanged.
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        // Each matching error overwrites the HTML stored by the previous one.
        audio.lastBadHtml = errorHtml;
    }
}
