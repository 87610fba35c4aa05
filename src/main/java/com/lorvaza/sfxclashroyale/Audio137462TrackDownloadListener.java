/*
 * Implements StreamInfoTask2.DownloadListener for Audio137462. Each instance carries the AudioItem
 * it was created for, so a result arriving later is paired with the right item in showTrackInfo().
 */
package com.lorvaza.sfxclashroyale;

/**
 * Routes track info results for one item back to the activity.
 */
final class Audio137462TrackDownloadListener implements StreamInfoTask2.DownloadListener
	{
	    Audio137462TrackDownloadListener(final Audio137462 activity, final AudioItem item)
	    {
	        this.activity = activity;
	        this.item = item;
	    }



	    @Override
	    public final void onTrackInfo(final TrackInfo2 trackInfo)
	    {
	        activity.showTrackInfo(item, trackInfo);
	    }



	    @Override
	    public final void onError(final String badHtml, final int error)
	    {
	        // Only error codes -3 and -1 keep the bad HTML on the activity; other errors are
	        // dropped.
	        if (error == -3 || error == -1)
	        {
	            activity.lastBadHtml = badHtml;
	        }
	    }



	    /**
	     * Fixed at construction, so one listener serves exactly one item.
	     */
	    final Audio137462 activity;
	    final AudioItem item;
	}
