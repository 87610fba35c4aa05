package com.lorvaza.sfxclashroyale;

/**
 * Track info goes to outer through showTrackInfo; errors only update outer.errorMessage.
 */
final class TrackDownloadListener implements StreamInfoTask2.DownloadListener
{
	final AudioItem item;
	final Audio137670 outer;
	
	TrackDownloadListener(Audio137670 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
		
	
	@Override
	public final void onTrackInfo(TrackInfo2 tInfo)
	{
		outer.showTrackInfo(item, tInfo);
	}

	
	/**
	 * Any other resId is dropped without storing the message.
	 */
	@Override
	public final void onError(String errorMessage, int resId)
	{
		// Only these two error codes keep their message
		switch (resId)
		{
		case -3: 
		case -1:
		{
			outer.errorMessage = errorMessage;
			return;
		}
		}
		
	}
	
}
