/*
 * Background task that turns one packaged sound into a TrackInfo: doInBackground points a
 * MediaMetadataRetriever at the descriptor's bytes and builds the result with TrackInfo.from, and
 * onPostExecute hands it to the listener on the main thread.
 */
package com.lorvaza.sfxclashroyale;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, artist, album and year of a packaged sound from its AssetFileDescriptor, which it
 * closes. The listener gets null when the data can't be read. A cancelled task reports nothing.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is read; any further arguments are neither read nor closed.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick out the sound's bytes inside the package file rather than the
            // whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
