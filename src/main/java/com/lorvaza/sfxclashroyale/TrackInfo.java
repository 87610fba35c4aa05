/*
 * An immutable holder, built either directly or through from() with a prepared
 * MediaMetadataRetriever.
 */
package com.lorvaza.sfxclashroyale;

import android.media.MediaMetadataRetriever;

/**
 * A file's own metadata, as read by AssetInfoTask and StreamInfoTask for the track-info dialog. A
 * field the file doesn't have is null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the four fields from a retriever whose data source is set. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        // Each key is read separately, so any mix of the four may be present. The year stays the
        // raw string the retriever returns, not a number.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
