/*
 * doInBackground reads the URL on the worker thread, and onPostExecute hands the result, or null,
 * to the listener on the UI thread.
 */
package com.lorvaza.sfxclashroyale;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads title, artist, album and year of a remote sound file from its URL. The listener gets null
 * when the file can't be read. A cancelled task reports nothing.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read, and any further arguments are ignored.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // release runs on success and on failure alike, so the retriever is freed either
                // way.
                retriever.release();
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
