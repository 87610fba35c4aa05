/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread. It records each step's outcome as a PlaylistStatus name in private SharedPreferences and
 * reports results through local broadcasts. The static currentPlaylist links the actions: a
 * successful LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes
 * it to a file. CANCEL is handled in onStartCommand on the main thread, so it can flag and stop
 * the loader or expander while another intent is still running. The static status queries read the
 * persisted value, so callers need no service instance.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio137672_PlaylistManager extends IntentService {
    /**
     * Every action, every broadcast and the preferences file name start with this prefix; the
     * extra keys use their own prefix instead.
     */
    private static final String BASE = "com.lorvaza.sfxclashroyale.Audio137672.";
    private static final String ACTION_LOAD = BASE + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = BASE + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = BASE + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = BASE + "PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions
     */
    private static final String BROADCAST_LOADED = BASE + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = BASE + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BASE + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_NOT_LOADED = BASE + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Every error broadcast carries EXTRA_STATUS, and may also carry the filename and the playlist
     * id when known.
     */
    private static final String BROADCAST_ERROR = BASE + "PlaylistManager.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand sets it on the main thread while the worker thread reads it.
     * Nothing in this class clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each operation and read from the main thread to cancel it. The expander can
     * remain from an earlier EXPAND in the same instance.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so it outlives a single service instance and is shared with other code through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to writeStatus; broadcasts read this field rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is. A LOAD intent without
     * this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(BASE + "PlaylistManager.action.LOAD", null, context, Audio137672_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null when the file is stale, missing, unreadable or the load was cancelled, and the
     * written status tells which. The time is sampled before loading. For example, with
     * maxAgeMillis 86400000 and a timestamp two hours earlier, the age is 7200000, so the playlist
     * is FRESH. A timestamp in the future gives a negative age, so the playlist is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAgeMillis = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        // hasFailed is checked again after getPlaylist. If it is now true, the
                        // status becomes ERROR_LOADING, but the playlist is still returned and
                        // passed to AudioService.
                        writeStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Returns UNKNOWN when no status was ever written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(BASE + "PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio137672_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audio137672_PlaylistManager");
    }

    /**
     * Receivers can match every action and broadcast of this service by this prefix.
     */
    public static String getActionPrefix() {
        return BASE + "PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching the loader. Success gives SAVED and a SAVED broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        // onDestroy skips cancelling this loader while the status is SAVING, so a save in progress
        // is not stopped.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * The field is set first, then commit writes synchronously, so a static reader sees the new
     * status once this returns.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(BASE + "PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    /**
     * The status extra comes from the field, so each caller writes the matching status before
     * calling this.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last write even from outside the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus existingStatus = readStatus(context);
        return existingStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus existingStatus = readStatus(context);
        return existingStatus == PlaylistStatus.LOADING || existingStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus existingStatus = readStatus(context);
        return existingStatus == PlaylistStatus.SAVING || existingStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless it is saving. A running or pending
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms (24 hours).
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancel signals counts: the service flag, the loader, or an
                    // expander left from an earlier expand.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent success = new Intent();
                                success.setAction(BROADCAST_LOADED);
                                success.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only when a load succeeds;
                                // failures leave the previous one in place.
                                currentPlaylist = playlist;
                                success.putExtra(EXTRA_FILENAME, filename);
                                success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(success);
                            }
                        } else {
                            Intent failure = new Intent();
                            failure.setAction(BROADCAST_NOT_LOADED);
                            failure.addCategory(Intent.CATEGORY_DEFAULT);
                            // This status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            failure.putExtra(EXTRA_STATUS, status.name());
                            failure.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(failure);
                        }
                    } else {
                        // Cancellation overrides any status loadPlaylist wrote.
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails without any load attempt.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs currentPlaylist from an earlier LOAD or setCurrentPlaylist.
                // Without it the result is ERROR_EXPANDING with no id.
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                    // The four arrays are read by these ids, so the caller must pass valid
                    // string-array resource ids. A missing extra gives 0, for which getStringArray
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check. With the flag set, savePlaylist then
                    // receives null and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started returns before any resources
                    // are read.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The playback modes, description and author are copied across to
                                // the expanded playlist.
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // If cancelled, the expanded playlist is discarded even when build produced
                    // one.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast is sent and
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners may get both
                        // EXPANDED and then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again, or ERROR_SAVING for bad input, so this early
                // write only marks the request as started.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while
     * onHandleIntent is busy. stopSelf requests shutdown, and onDestroy then cancels any remaining
     * work. The CANCEL intent is still passed to super and later reaches onHandleIntent, which
     * does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


}
