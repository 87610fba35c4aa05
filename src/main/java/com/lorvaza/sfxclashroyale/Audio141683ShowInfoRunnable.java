package com.lorvaza.sfxclashroyale;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class Audio141683ShowInfoRunnable implements Runnable
{
    final /* synthetic */ Audio141683 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio141683ShowInfoRunnable(Audio141683 mc, AudioItem ai)
    {
        super();
        this$0 = mc;
        val$item = ai;
    }
    
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackTitle = val$item.title;
        // Blanked so details of a previous track are not shown.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
