/*
 * Passes a loaded track, together with its item, to Audio133881.showTrackInfo. On an error it
 * shows nothing and only stores the HTML, and only for some error codes.
 */
package com.lorvaza.sfxclashroyale;

final class TrackLoadListener implements StreamInfoTask.DownloadListener
{
    final Audio133881 owner;
    final AudioItem item;

    TrackLoadListener( Audio133881 m, AudioItem i )
    {
        this.owner = m;
        this.item = i;
    }

    @Override
    public final void onTrackLoaded( TrackInfo2 track )
    {
        this.owner.showTrackInfo( this.item, track );
    }

    @Override
    public final void onTrackError( String html, int error )
    {
        switch( error )
        {
        // Only codes -3 and -1 store the HTML in lastErrorHtml; all other codes are ignored.
        case -3:
        case -1:
        {
            this.owner.lastErrorHtml = html;
            break;
        }
        default:
            break;
        }
    }
}
