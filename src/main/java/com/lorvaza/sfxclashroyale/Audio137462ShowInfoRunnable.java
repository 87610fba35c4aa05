/*
 * Runnable bound to an Audio137462 and one AudioItem. It writes the activity's track fields
 * directly and opens dialog 2. Dialog 3 is removed first, and both the running task and the
 * pending item are cleared before any field is written.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Used when no details are available. It shows the same dialog as the details listener, with only
 * the item's title and description filled in.
 */
final class Audio137462ShowInfoRunnable implements Runnable
	{

	    Audio137462ShowInfoRunnable(final Audio137462 activity, final AudioItem audioItem)
	    {
	        this.activity = activity;
	        item = audioItem;
	    }



	    @Override
	    public final void run()
	    {
	        activity.removeDialog(3);
	        activity.trackInfoTask = null;
	        activity.pendingTrackInfoItem = null;
	        activity.trackTitle = item.title;
	        // Cleared so values from an earlier track are not shown.
	        activity.trackArtist = "";
	        activity.trackAlbum = "";
	        activity.trackYear = "";
	        activity.trackShoutcast = "";
	        activity.trackDescription = item.description;
	        // Scrolling is reset so dialog 2 opens at the top for this item.
	        activity.trackInfoScrollY = 0;
	        activity.showingTrackInfo = true;
	        activity.showDialog(2);
	    }



	    /**
	     * Both references are set once in the constructor, so each runnable serves exactly one
	     * activity and item.
	     */
	    final Audio137462 activity;
	    final AudioItem item;
	}
