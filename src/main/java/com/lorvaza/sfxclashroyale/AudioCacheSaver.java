/*
 * Runs on the IntentService worker thread, so the write stays off the main thread. The map is
 * looked up by the FILENAME extra and written to a private app file of the same name, and the
 * outcome goes out as a local broadcast carrying that name. No registered map and any failure
 * while writing both end as ERROR.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to the
 * app's file of that name, and broadcasts SAVED or ERROR with the file name. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is put in the foreground before super queues the intent; a service started
        // as a foreground service has to do this promptly after it starts.
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
        // Starts as ERROR and becomes SAVED only after both save and close succeed.
        String result = "com.lorvaza.sfxclashroyale.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
                try {
                    cacheMap.save(out);
                } finally {
                    // Closed in finally so the file is released even when save throws; a failing
                    // close also ends as ERROR.
                    out.close();
                }
                result = "com.lorvaza.sfxclashroyale.AudioCacheSaver.broadcast.SAVED";
            } catch (Exception e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(result);
        // Receivers must list CATEGORY_DEFAULT in their filters to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorvaza.sfxclashroyale.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
