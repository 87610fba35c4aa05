/*
 * Loads an in-memory AudioCacheMap from a private app file on the IntentService worker thread and
 * reports the outcome by local broadcast. The map is shared through AudioCacheService's static
 * registry, so it is found or registered before loading. Callers learn the result only from the
 * broadcast action.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;

/**
 * Reads the app's cache file FILENAME into the cache map registered under that name, registering
 * a new map when there is none, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name
 * and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // The name passed to super names the worker thread.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FILENAME");
        // FILE_NOT_FOUND is the default, sent when the name is null, empty or names no existing
        // file.
        String result = "com.lorvaza.sfxclashroyale.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (fileName != null && fileName.length() > 0 && getFileStreamPath(fileName).exists()) {
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                // A new map is registered before the load, so it stays registered even when
                // loading throws.
                AudioCacheService.registerCacheMap(fileName, cacheMap);
            }
            try {
                FileInputStream in = openFileInput(fileName);
                try {
                    cacheMap.load(in);
                } finally {
                    in.close();
                }
                result = "com.lorvaza.sfxclashroyale.AudioCacheLoader.broadcast.LOADED";
            } catch (Exception e) {
                // Any exception from opening, loading or closing the file yields ERROR.
                result = "com.lorvaza.sfxclashroyale.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed even when it is null, and MERGE_AND_DELETE is passed through
        // unchanged, defaulting to false.
        broadcast.putExtra("com.lorvaza.sfxclashroyale.extra.FILENAME", fileName);
        broadcast.putExtra("com.lorvaza.sfxclashroyale.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lorvaza.sfxclashroyale.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
