/*
 * Implementers must handle a null argument as well as a TrackInfo whose fields may each be null.
 */
package com.lorvaza.sfxclashroyale;

/**
 * Receives the result of an AssetInfoTask or StreamInfoTask on the UI thread: the file's metadata,
 * or null when it could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
