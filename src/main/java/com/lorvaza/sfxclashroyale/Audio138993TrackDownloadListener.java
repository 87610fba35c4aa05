/*
 * Routes the result of a StreamInfoTask2 download for one AudioItem back to the bound Audio138993.
 * A TrackInfo2 result goes to showTrackInfo with the captured item, while a failure may record the
 * returned text in the activity's lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

final class Audio138993TrackDownloadListener
        implements StreamInfoTask2.DownloadListener
{

    /**
     * Listener bound to one activity and the item whose track info was requested.
     */
    Audio138993TrackDownloadListener(Audio138993 audio, AudioItem audioitem)
    {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        // Passes the item captured at construction, so the result is shown against the item that
        // was requested.
        audio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the returned text in lastBadHtml. All other failure codes are
        // ignored.
        switch(i)
        {
        default:
            return;

        case -3:
        case -1: 
            audio.lastBadHtml = s;
            return;
        }
    }

    private final Audio138993 audio;
    private final AudioItem item;
}
