/*
 * Receives TrackInfo metadata for one AudioItem. It copies the metadata, together with the item's
 * own title and description, into the activity's track-info fields and then opens the info dialog.
 * It works like the no-metadata runnable, except that non-null metadata supplies artist, album and
 * year.
 */
package com.lorvaza.sfxclashroyale;

final class Audio135368TrackInfoListener implements TrackInfoListener {
	final Audio135368 outer;
	final AudioItem item;
	Audio135368TrackInfoListener(Audio135368 param1, AudioItem param2)
	{
		super();
		outer = param1;
		item = param2;
	}

	/**
	 * Clears and refills the track-info fields from item and s, then removes dialog 3 and shows
	 * dialog 2. A null s leaves artist, album and year empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo s) {
		int i = 0;
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (s != null) {
			i = 1;
		}
		if (i != 0) {
			outer.trackInfoArtist = s.artist;
			outer.trackInfoAlbum = s.album;
			outer.trackInfoYear = s.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
