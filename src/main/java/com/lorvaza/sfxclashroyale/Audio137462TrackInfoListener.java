/*
 * Completion handler for a TrackInfo lookup on Audio137462, bound to the AudioItem it was created
 * for. The result may be null, and dialog 2 then still opens with the item's title and description
 * and blank artist, album and year. The activity's task reference is cleared first. Its
 * pending-item reference is cleared only after every field is written, just before showDialog(2).
 */
package com.lorvaza.sfxclashroyale;

/**
 * Fills the activity's track fields from fetched details and shows dialog 2 after removing dialog
 * 3.
 */
final class Audio137462TrackInfoListener implements TrackInfoListener
	{
	    Audio137462TrackInfoListener(final Audio137462 activity, final AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }



	    @Override
	    public final void onTrackInfo(final TrackInfo trackInfo)
	    {
	        activity.removeDialog(3);
	        activity.trackInfoTask = null;
	        // Title and description always come from the item, never from the fetched details.
	        activity.trackTitle = item.title;

	        if (trackInfo != null)
	        {
	            activity.trackArtist = trackInfo.artist;

	            activity.trackAlbum = trackInfo.album;
	            activity.trackYear = trackInfo.year;
	        }
	        else
			{
	        	// Empty strings replace any artist, album and year left over from a previously
	        	// shown track.
	        	activity.trackArtist = "";
	            activity.trackAlbum = "";
	            activity.trackYear = "";
			}

	        // Shoutcast is always blank here, whatever the result holds.
	        activity.trackShoutcast = "";
	        activity.trackDescription = item.description;
	        // Scroll position returns to zero so the new track is shown from the top.
	        activity.trackInfoScrollY = 0;
	        activity.showingTrackInfo = true;
	        activity.pendingTrackInfoItem = null;
	        activity.showDialog(2);
	    }



	    final Audio137462 activity;
	    final AudioItem item;
	}
