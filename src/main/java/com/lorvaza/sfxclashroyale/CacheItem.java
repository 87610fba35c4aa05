/*
 * A plain record with public fields and no logic of its own: whoever holds an item changes its
 * state, progress and saved flag directly, and empty() gives a placeholder in state NONE.
 */
package com.lorvaza.sfxclashroyale;

/**
 * One entry of the audio cache: the remote file it stands for (fileName, the key), where its
 * download is kept (toPath), its state, its download progress and whether the file is saved.
 */
public class CacheItem {

    /**
     * Download states (NONE..ERROR) and the play states the screens set on an item.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STREAMING, STOPPED
    }

    public String fileName;
    public String toPath = "";
    public CacheState state = CacheState.NONE;
    /**
     * No range is enforced here; the code that sets progress decides its scale.
     */
    public int progress;
    public boolean saved;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * A fresh item with no key, in state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
