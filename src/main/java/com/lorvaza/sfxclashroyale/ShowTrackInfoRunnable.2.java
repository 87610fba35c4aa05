/*
 * Opens dialog 2 for one AudioItem without looked-up details: it removes dialog 3, calls
 * cancelShowProgress and updateTrackInfoText, fills the activity's track fields from the item's
 * title and description with artist, album, year and shoutcast left empty, then sets
 * showingTrackInfo before showDialog.
 */
package com.lorvaza.sfxclashroyale;

final class ShowTrackInfoRunnable
        implements Runnable
{
    ShowTrackInfoRunnable(Audio135231 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio135231 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelShowProgress();

        activity.updateTrackInfoText();

        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.adjustTrackInfoDisplay();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
