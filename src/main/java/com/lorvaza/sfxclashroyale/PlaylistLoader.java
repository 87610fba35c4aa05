/*
 * Declares the cache operations the screens call, all keyed by the same remote file-name string,
 * with ItemStatusListener as the hook for status changes. The progress, status and saved setters
 * write an item's record directly, while the other calls start or undo work on it.
 */
package com.lorvaza.sfxclashroyale;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache (AudioCacheService): each item's state, saved flag and
 * progress, its download, cancel and delete, and merging an old cache file into the selected one.
 * Items are keyed by their remote file name (URI).
 */
public interface PlaylistLoader {

    /**
     * Told of every status set on an item.
     */
    interface ItemStatusListener {
        void onItemStatusChanged(String fileName, CacheItem.CacheState newState);
    }

    void setItemProgress(String fileName, int progress);

    void setItemStatus(String fileName, CacheItem.CacheState newState);

    void setItemSaved(String fileName, boolean isSaved);

    boolean download(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fileName);

    void cancelDownload(String fileName);

    boolean deleteCachedFile(String fileName);

    void mergeAndDelete(String fileName);

    /**
     * The key here is the same file name that the other methods take.
     */
    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}
