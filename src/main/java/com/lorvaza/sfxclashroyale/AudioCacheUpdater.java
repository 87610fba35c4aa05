/*
 * Records one finished download in a cache file on the IntentService worker thread. It prefers the
 * map registered with AudioCacheService, so the live in-memory state is updated and then written
 * out; with none registered it reads the file into a fresh map, or starts empty when there is no
 * file. The path, the saved flag and DOWNLOADED are set on the key, the whole map is written back
 * under the same name, and the result is broadcast with the request's extras.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvaza.sfxclashroyale.CacheItem.CacheState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file's own contents) and saves that file. It broadcasts
 * SAVED or ERROR carrying the extras it was given. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and no broadcast is sent.
        if (!"com.lorvaza.sfxclashroyale.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String cacheFileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.KEY");
        String path = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.PATH");
        // Starts as SAVED; any exception while loading, updating or writing turns it into ERROR.
        String result = "com.lorvaza.sfxclashroyale.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(cacheFileName);
            if (cacheMap == null) {
                // A fresh map has no listener or delete callback, so the changes below are only
                // written, not announced.
                cacheMap = new AudioCacheMap(null);
                File f = getFileStreamPath(cacheFileName);
                // A missing file is not an error: the map starts empty and the write below creates
                // the file.
                if (f.exists()) {
                    FileInputStream in = new FileInputStream(f);
                    try {
                        cacheMap.load(in);
                    } finally {
                        in.close();
                    }
                }
            }
            // With a null key every setter does nothing, so the file is rewritten unchanged and
            // SAVED is still broadcast.
            cacheMap.setFilePath(key, path);
            cacheMap.setSaved(key, true);
            // Status comes last, so a listener on a registered map hears DOWNLOADED with the path
            // and saved flag already in place.
            cacheMap.setStatus(key, CacheState.DOWNLOADED);
            // MODE_PRIVATE replaces the file's old contents with the whole map.
            FileOutputStream out = openFileOutput(cacheFileName, MODE_PRIVATE);
            try {
                cacheMap.save(out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            result = "com.lorvaza.sfxclashroyale.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can tell which key, path and cache file
        // the result belongs to.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
