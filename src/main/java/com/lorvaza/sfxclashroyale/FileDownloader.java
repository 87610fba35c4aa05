/*
 * IntentService hands each request to its single worker thread, so downloads run one after another
 * in the order they arrive. A CANCEL intent is recorded in cancelTimes on the main thread before
 * it is queued. The worker checks that map before starting and after every buffer read, so one
 * cancel stops both a running download and queued ones of that URI. Every outcome is a local
 * broadcast that carries the request's own extras, so receivers can match it back to their
 * request.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on a worker thread, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR; each broadcast carries the extras of the
 * request. The file is written beside TO_PATH and moved there only when complete. CANCEL is
 * intercepted in onStartCommand so it reaches a download already running: it cancels the URI's
 * downloads requested (TIMESTAMP) before it.
 */
public class FileDownloader extends IntentService {

    /**
     * Written on the main thread in onStartCommand, read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    /**
     * Set in onCreate, which the service lifecycle runs before any onStartCommand or
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Since Android 11 only the system makes the app's own folder on external storage, where
        // the cache keeps its downloads (AudioCacheMap.getDirectory()).
        getExternalFilesDir(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent still goes to super, so it is queued and ignored by onHandleIntent.
        if (intent != null && "com.lorvaza.sfxclashroyale.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI");
            if (fromUri != null) {
                // Without TIMESTAMP, the cancel time is the moment it arrives, so it covers every
                // request of that URI stamped up to now. A later cancel overwrites the earlier
                // time for the URI, and entries are never removed from the map.
                cancelTimes.put(fromUri, intent.getLongExtra("com.lorvaza.sfxclashroyale.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A request stamped at or before the cancel is cancelled; for a cancel at 1000, a request
        // at 1000 stops and one at 1001 runs. A request without TIMESTAMP reads 0, so any cancel
        // of its URI stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, so receivers get FROM_URI, TO_PATH and
        // TIMESTAMP back with every broadcast.
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String errorMessage) {
        broadcast("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.ERROR",
                new Intent(request).putExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE", errorMessage));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent with an action is skipped, which drops the CANCEL intents that onStartCommand
        // passed on; only intents without an action are downloads.
        if (intent == null || intent.getAction() != null) return;
        String fromUri = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.lorvaza.sfxclashroyale.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        broadcast("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.DOWNLOADING", intent);

        // Bytes go to toPath plus .part, so a partial or failed download never sits at toPath
        // itself.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Any status but 200 is an error, 204 and 206 included; the message is the code and
            // its reason phrase, such as 404 Not Found.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lorvaza.sfxclashroyale.extra.UNACCEPTABLE_MIME_TYPES");
            String contentType = connection.getContentType();
            // Only the media type before any parameters is compared, so text/html; charset=utf-8
            // is checked as text/html; the error message is the full content type.
            if (unacceptable != null && contentType != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                broadcastError(intent, contentType);
                return;
            }
            // The result of mkdirs is not read; if the folder is missing, FileOutputStream throws
            // and the catch below reports it.
            partFile.getParentFile().mkdirs();
            // getContentLength gives -1 when the server sends no length, and that -1 is what
            // TOTAL_BYTES carries.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 lets the first buffer that is read broadcast its progress at once.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel takes effect within one buffer of at
                    // most 8192 bytes. The part file is closed before it is deleted, and the
                    // finally block then closes both streams.
                    if (isCancelled(fromUri, timestamp)) {
                        out.close();
                        partFile.delete();
                        broadcast("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // at most two progress broadcasts a second
                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        broadcast("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.PROGRESS", new Intent(intent)
                                .putExtra("com.lorvaza.sfxclashroyale.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.lorvaza.sfxclashroyale.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // When the move fails, the part file is removed and the error message is toPath.
            if (!partFile.renameTo(new File(toPath))) {
                partFile.delete();
                broadcastError(intent, toPath);
                return;
            }
            broadcast("com.lorvaza.sfxclashroyale.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            partFile.delete();
            broadcastError(intent, e.getMessage());
        } finally {
            // This runs on every return path, early errors and cancels included.
            if (connection != null) connection.disconnect();
        }
    }
}
