/*
 * Passes a finished track-info download to Audio132577 along with the item; on the error statuses
 * -3 and -1 it keeps the returned text in audio.lastBadHtml.
 */
package com.lorvaza.sfxclashroyale;

import com.lorvaza.sfxclashroyale.TrackInfoDownloader.DownloadListener;

final class TrackDownloadListener implements DownloadListener
{
	final Audio132577 audio;
	final AudioItem item;
	TrackDownloadListener(Audio132577 paramAudio132577, AudioItem paramAudioItem)
	{
		audio = paramAudio132577;
		item = paramAudioItem;
	}
	@Override
	public final void onDownloadComplete(TrackInfo2 trackinfo2) {
		Audio132577.access$2700(audio, item, trackinfo2);
	}	
	@Override
 	public final void onDownloadError(String text, int status)
	{
		switch(status)
		{
		// -3 falls through to -1 and both fall through to default, which only returns; other
		// statuses are ignored.
		case -3: 
		case -1:
			audio.lastBadHtml = text;
		default:
			return;
		}		
	}
}
