/*
 * Receives the TrackInfo for one item; title and description always come from the item, and
 * artist, album and year from the result when there is one.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Fills the editor's track info fields for one item and opens dialog 2.
 */
final class Audio132574TrackInfoListener implements TrackInfoListener {
    final Audio132574 audio;
    final AudioItem item;

    Audio132574TrackInfoListener(Audio132574 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		// Clearing trackInfoTask here and gettingTrackInfoItem below marks the lookup as finished.
		audio.trackInfoTask = null;
		audio.trackTitle = item.title;

        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
		    audio.trackArtist = trackInfo.artist;
		    audio.trackAlbum = trackInfo.album;
		    audio.trackYear = trackInfo.year;
        } else {
		    audio.trackArtist = "";
		    audio.trackAlbum = "";
		    audio.trackYear = "";
        }

		// Shoutcast is blank on this path whatever the result holds.
		audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // Each item opens scrolled to the top.
        audio.trackInfoScrollY = 0;

		// The flag is set before showDialog(2), so the dialog opens with it already true.
		audio.showingTrackInfo = true;
		audio.gettingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
