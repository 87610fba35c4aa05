package com.lorvaza.sfxclashroyale;

/**
 * Shows track details for one AudioItem once its track info arrives.
 */
final class Audio141683TrackInfoListener implements TrackInfoListener
{
    final /* synthetic */ Audio141683 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio141683TrackInfoListener(Audio141683 mc, AudioItem ai)
    {
        super();
        this$0 = mc;
        val$item = ai;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.trackTitle = val$item.title;
        if (info != null)
        {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        }
        else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog is built in track-info mode.
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
