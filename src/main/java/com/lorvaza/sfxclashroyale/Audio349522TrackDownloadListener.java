/*
 * Both references are fixed at construction, so every result and error from the download is
 * attributed to the same activity and item. Results are forwarded to showTrackInfo, and errors are
 * filtered by code.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Listener for StreamInfoTask2 results on behalf of an Audio349522 and one AudioItem.
 */
final class Audio349522TrackDownloadListener implements StreamInfoTask2.DownloadListener {

    final Audio349522 owner;
    final AudioItem audioItem;

    Audio349522TrackDownloadListener(final Audio349522 owner, final AudioItem audioItem1)
    {
        this.owner = owner;
        this.audioItem = audioItem1;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo2)
    {
        // Passes the item with the result so the activity shows it for the item that started the
        // download.
        this.owner.showTrackInfo(this.audioItem, trackInfo2);
    }

    @Override
    public final void onError(final String message, final int errorcode)
    {
        // Only codes -3 and -1 keep the message, in owner.lastHtml; -2, 0 and any other code drop
        // it.
        switch(errorcode)
        {
            case -3:
            case -1:
                this.owner.lastHtml = message;
                break;

            case -2:
            case 0:
            default:
                return;
        }
    }
}
