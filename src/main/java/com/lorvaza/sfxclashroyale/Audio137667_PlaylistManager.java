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

/**
 * A background {@link android.app.IntentService} that can load, expand, or save the current playlist.
 * This service broadcasts a local message to indicate success or failure, and which playlist
 * is the current one.
 */

public class Audio137667_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate(), so it is set before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    // Last status set by this service; it is also persisted to shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Track the playlist currently being processed by this service so it can be expanded and then saved
    private static Playlist currentPlaylist;

    // Running loader and expander, kept so they can be cancelled
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    // Set to true if cancellation indicated via intent
    private volatile boolean cancelled;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio137667_PlaylistManager() {
        // The name is given to the single worker thread, which handles queued intents one at a
        // time.
        super("Audio137667_PlaylistManager");
    }

    /**
     * Construct and return an intent to load a playlist file with no age limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {

        Intent intent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.action.LOAD",
                null,
                context,
                Audio137667_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);     // A max age of 0 skips the age check
        return intent;
    }

    /**
     * Loads the playlist from a file unless it is older than the given maximum age.
     * The resulting status is persisted with setStatus().
     *
     * @param fileName - name of the playlist file
     * @param maxAge   - maximum age in milliseconds, 0 or less for no limit
     * @return - the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        Playlist playlist = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // A new loader is made on each call and kept in the field so onDestroy() and a CANCEL
        // intent can mark it cancelled.
        loadTask = new Playlist.PlaylistLoader();

        if (loadTask != null) {
            try {
                long now = System.currentTimeMillis();
                loadTask.load(this, fileName);
                // The age is measured from a time taken before load(). A file timestamp in the
                // future gives a negative age.
                long age = now - loadTask.timestamp;
                // Persists CANCELLED_LOADING or ERROR_LOADING when the loader stops early.
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    setStatus(loadTask.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // With the default maxAge of 86400000 (one day), a file 90000000 ms old, or with a
                // negative age, is reported STALE and not loaded.
                if (maxAge > 0l) {
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;        // Always call setStatus() whether returning or not
                    }
                }
                // FRESH is persisted only after load() returns without an exception.
                playlist = loadTask.getPlaylist(this);
                setStatus(loadTask.hasFailed() ? PlaylistStatus.ERROR_LOADING
                        : PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after an exception, because the try block returns on every other path.
            setStatus(status);
        }
        return playlist;
    }

    /*
    *   Reads the last status persisted by this service, or UNKNOWN if none was persisted.
    */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE. The file name and key must match those in setStatus().
        SharedPreferences prefs = context.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf() throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This prefix is shared by the action and broadcast names used here.
     */
    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String intentsFileName) {
        // A null playlist or a null or empty file name skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && intentsFileName != null && !"".equals(intentsFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces loadTask. While the status is SAVING, onDestroy() leaves this loader
            // running so the save can complete.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, intentsFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", intentsFileName);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or after an IOException from save().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(intentsFileName, null);
    }

    /**
     * Write the PlaylistStatus value to a simple SharedPreferences file
     * This will persist the value in a file even if this service is killed and restarted later
     *
     * @param status - Enum indicating the last operation requested or completed by this service
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so the static readers see
                // the new status before the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status from the last setStatus(), so callers set the error status before
        // calling this.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * @return the playlist currently held by this service
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status rather than the field, so they work without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Create local broadcaster so intent results do not leave this app's package
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If a loader is currently active, then cancel the task
        if (status != PlaylistStatus.SAVING && loadTask != null) {
            if (loadTask.isRunning() || loadTask.isPending()) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // If an expander is currently executing, then cancel it
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The service can be restarted with a null intent, which is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            /**
             * LOAD intent to call loadPlaylist() and load a playlist file
             *
             * If it loads OK, then update the static shared current playlist in the service
             * If it fails, then set the status to the last operation to fail
             */
            if ("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // A missing extra means a one day limit. createLoadIntent() passes 0 to skip the
                // age check.
                long maxAge = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (fileName == null || "".equals(fileName)) {
                    // Bad request, so bail and let receiver know what happened
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Checked after loading. Once set, the cancelled flag stays true for the rest of
                // this service instance.
                if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null && playlist != null) {
                    // Notify any interested Activity that this playlist is fresh and ready to use
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static current playlist is replaced only on a successful load.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    // Notify Activity that playlist is not ready
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist(): STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            }

            /**
             * EXPAND intent to expand the current playlist with tracks from string array resources,
             * optionally saving it to a file afterwards
             *
             * Broadcast PLAYLIST_EXPANDED with the playlist id when done
             */
            if ("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                }

                // No current playlist to expand
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The intent names the string array resources that hold the tracks
                int files = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int types = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                boolean save = false;
                // A null file name passes this check. savePlaylist() then rejects it with
                // ERROR_SAVING.
                if (!"".equals(fileName)) {
                    save = intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander takes the id, name and metadata of the current playlist,
                        // and the result gets the tracks from the resources.
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expandTask != null) {
                            String[] trackFiles = resources.getStringArray(files);
                            String[] trackTitles = resources.getStringArray(titles);
                            String[] trackDescriptions = resources.getStringArray(descriptions);
                            String[] trackTypes = resources.getStringArray(types);
                            expandTask.description = playlist.description;
                            expandTask.version = playlist.version;
                            expandTask.author = playlist.author;
                            expandTask.category = playlist.category;

                            expandedPlaylist = expandTask.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                }

                // In case user requested cancellation after this task was successfully created
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener receives the expanded playlist. currentPlaylist is
                    // replaced only below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Notify any interested Activity that this playlist is fresh and ready to use
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, and the status then moves on to
                    // SAVING, followed by SAVED or ERROR_SAVING.
                    if (save) {
                        // Save the expanded playlist to the requested file
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            /**
             * SAVE intent to save the current playlist to a file
             */
            if ("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist() sets SAVING again when its input is valid.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
                return;
            }

            /**
             * CANCEL intent is handled in onStartCommand()
             */
            if ("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.action.CANCEL".equals(action)) {
                // The work for CANCEL was already done in onStartCommand(). This branch only
                // consumes the queued intent.
                return;
            }
        }
    }

    /**
     * Handles CANCEL right away, before queued intents run, then passes the intent on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.lorvaza.sfxclashroyale.Audio137667.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // onStartCommand() runs on the main thread while onHandleIntent() runs on the
                // worker thread, which is why these fields are volatile.
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stopping leads to onDestroy(), which checks the loader and expander again.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent(), including CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
