/*
 * Passes track info from a download to the Audio132575 screen for its item, and on error codes -3
 * or -1 stores the returned HTML there.
 */
package com.lorvaza.sfxclashroyale;

final class AudioItemCallback implements StreamInfoTask2.DownloadListener {

	final Audio132575 audio;
	final AudioItem item;
	
	AudioItemCallback(Audio132575 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 md)
	{
		audio.showTrackInfo(item, md);
	}

	@Override
	public final void onError(String html, int code) {
		if ( (-3 == code) || (-1 == code) )
		{
			audio.lastBadHtml = html;
		}
	}		
}
