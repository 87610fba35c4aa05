/*
 * Listener for one item's stream info download on Audio137668. A successful result goes with the
 * item to onTrackInfoLoaded. An error stores its HTML in lastErrorHtml only for path types -1 and
 * -3, so for any other type the earlier value stays.
 */
package com.lorvaza.sfxclashroyale;

// Referenced classes of package com.lorvaza.sfxclashroyale:
//            Audio137668, StreamInfoTask2, AudioItem, TrackInfo2

final class Audio137668TrackDownloadListener
    implements StreamInfoTask2.DownloadListener
{

    /**
     * Listener for one item that forwards results to the owning screen.
     */
    final Audio137668 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        audio.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onError(String errorHtml, int pathType)
    {
        // Only path types -1 and -3 keep the error HTML. -2 and all other values are ignored.
        switch (pathType)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            audio.lastErrorHtml = errorHtml;
            break;
        }
    }

    /**
     * The item given here is the one reported back with every successful result.
     */
    Audio137668TrackDownloadListener(Audio137668 audio, AudioItem audioitem)
    {
        this.audio = audio;
        item = audioitem;
    }
}
