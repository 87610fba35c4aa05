/*
 * Listener holding an Audio141653 and the AudioItem whose stream info was requested. A TrackInfo2
 * result goes to showTrackInfo with that captured item, and some failures store their response
 * text in the activity's lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Passes loaded stream info for the item to the activity. Of the errors, only those with the codes
 * below are recorded.
 */
final 
class Audio141653TrackDownloadListener implements StreamInfoTask2.DownloadListener
{

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        audio.showTrackInfo(item, trackinfo);
    }

    Audio141653TrackDownloadListener(Audio141653 Audio141653, AudioItem audioitem)
    {
        audio = Audio141653;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // only the error codes -3 and -1 keep the response text
        if(i != -3 && i != -1)
        {
            return;
        }
        audio.lastBadHtml = s;
    }

    private final Audio141653 audio;
    private final AudioItem item;
}
