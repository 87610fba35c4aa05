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

/*
 * PlaylistManager loads, expands and saves playlists in the background.
 *
 * Interactions are performed through intents with a number of actions
 * (see below).  Its status information is saved as a preference so it
 * can be read by other components.  A cancel action stops any loading
 * or expanding operation that is running.
 */
public class Audio138993_PlaylistManager extends IntentService {

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * onStartCommand run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    // The current playlist
    private static Playlist currentPlaylist;

    // Playlist loader and expander (kept so they can be cancelled)
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set on the main thread by onStartCommand and read by the worker. Nothing in this class
     * clears it once set, so later load and expand requests to the same instance report as
     * cancelled.
     */
    private volatile boolean cancelled;

    // Prefix of actions, broadcasts and the preferences name
    private static final String ACTION_PREFIX =
            "com.lorvaza.sfxclashroyale.Audio138993.PlaylistManager.";

    /**
     * Also the base of the preferences name, which is this prefix with its trailing dot removed.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Cancel running operations
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Load playlist
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    // Expand playlist
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Save playlist
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Preference key of the status
    private static final String PREF_STATUS = "STATUS";

    // Extras for loading and expanding intents
    private static final String EXTRA_PREFIX =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Maximum playlist age in milliseconds. Zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    // Broadcast categories defined for this class
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    // Channel to announce a working list has been successfully loaded
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    // Channel to announce an attempt has been made to load a playlist but
    // it failed (broadcast also contains a status explaining the exact result)
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    // Channel to announce a working list has been successfully expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // Channel to announce a playlist has been saved
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Channel to announce playlist actions had errors (or was cancelled)
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /*
     * Create a load playlist intent that can be dispatched to
     * start the PlaylistManager service. The maximum age is set
     * to 0, so the playlist is loaded regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The maximum age of 0 disables the STALE check in loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio138993_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Cancel and
     * failure without an exception set CANCELLED_LOADING or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel it from the main thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() &&
                        !playlistLoader.hasFailed()) {
                    // Reject a playlist older than the allowed maximum age
                    long ageMillis =
                            now - playlistLoader.timestamp;
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which
                    // is fresh under 86,400,000. A timestamp in the future gives a negative age,
                    // which is STALE.
                    if (maxAgeMilliseconds > 0L &&
                            (ageMillis < 0L ||
                                    ageMillis > maxAgeMilliseconds)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        updateStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    updateStatus(playlistLoader.isCancelled()
                            ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before IOException, because FileNotFoundException is its
                // subclass. A missing file gets its own NOT_FOUND status.
                newStatus = PlaylistStatus.NOT_FOUND;
                updateStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                updateStatus(newStatus);
            }
        }
        return playlist;
    }

    // Read the playlist status from preferences.
    // PlaylistManager updates the status at various stages of its
    // work and the status can be read by other components.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Must match the name in updateStatus. Example: "...PlaylistManager." becomes
        // "...PlaylistManager".
        final String PREFS_NAME = ACTION_PREFIX.replaceAll("\\.$", "");
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key reads as UNKNOWN.
            String statusString = (prefs.contains(PREF_STATUS)
                    ? prefs.getString(
                    PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name())
                    : PlaylistStatus.UNKNOWN.name());

            // Throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Static, so the playlist outlives each service instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input goes straight to ERROR_SAVING without passing through SAVING.
        if(playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // Replaces the loader field. While status is SAVING, onDestroy leaves this loader alone.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                // Write the playlist, then update status to saved
                playlistLoader.save(this, filename);
                // SAVED is set only after save returns without an exception.
                updateStatus(PlaylistStatus.SAVED);
                // Announce that the playlist has been saved
                Intent savedPlaylistIntent = new Intent();
                savedPlaylistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedPlaylistIntent);
            } catch (IOException e) {
                // Update status to error saving
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                // Announce the error
                broadcastError(filename, null);
            }
        }
    }

    // Update status and persist as preference
    private void updateStatus(PlaylistStatus newStatus) {
        // Set first, so broadcastError and the not-loaded broadcast read the new value.
        status = newStatus; // Update in-RAM status
        final String PREFS_NAME = ACTION_PREFIX.replaceAll("\\.$", "");
        SharedPreferences.Editor prefsEditor = null;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                // commit() writes synchronously, so readStatus in other components sees the value
                // once this returns.
                prefsEditor.commit();
            }
        }
    }

    // Announce an error (optionally with a filename or playlist ID)
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the error status before calling, so this carries the specific failure.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so this works without a running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        expanding = (currentStatus == PlaylistStatus.EXPANDING);
        return expanding;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean loading = false;
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        loading = ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
        return loading;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean saving = false;
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        // EXPANDING also counts as saving.
        saving = ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
        return saving;
    }

    public Audio138993_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio138993_PlaylistManager");
    }

    // Initialize the broadcast manager
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is cancelled only when status is not SAVING, so a loader used for saving is not
     * marked cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any loading or expanding operations (if any are running)
        if (((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null)) &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // These requests are serialized and run sequentially.
    @Override
    protected void onHandleIntent(Intent intent) {
        // Determine what operation was requested
        if (intent != null) {
            // Runs on the single worker thread, one queued intent at a time.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so an empty filename moves from LOADING to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                // Start loading the playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms (24 hours) when the extra is absent. createLoadIntent
                // always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // A cancel that arrived during loading is reported as CANCELLED_LOADING, even if a
                // playlist was produced.
                if (cancelled ||
                        ((playlistLoader != null) &&
                                playlistLoader.isCancelled())
                        || ((playlistExpander != null) &&
                        playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Announce the error
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    // Announce that a new playlist has been loaded
                    currentPlaylist = loadedPlaylist;
                    if (loadedPlaylist != null) {
                        Intent loadedPlaylistIntent = new Intent();
                        loadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Also pass the playlist ID
                        loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedPlaylistIntent);
                    }
                } else {
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent loadedPlaylistIntent = new Intent();
                    loadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Also pass along status code
                    loadedPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedPlaylistIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist from an earlier load. Without one, the error
                // broadcast carries no ID.
                updateStatus(PlaylistStatus.EXPANDING);
                // Extract playlist resource IDs needed for
                // expansion
                // and begin expanding.
                Playlist expandedPlaylist = null;

                if ((currentPlaylist != null)) {
                    String currentPlaylistID = currentPlaylist.id;
                    // Each resource ID defaults to 0 when absent. getStringArray(0) throws
                    // Resources.NotFoundException, so all four extras must be set.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING,
                                            false));
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if ((currentPlaylist != null)) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.name
                            );
                            if (playlistExpander != null) {
                                String[] newFiles =
                                        res.getStringArray(filesResId);
                                String[] newTitles =
                                        res.getStringArray(titlesResId);
                                String[] newDescriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] newTrackTypes =
                                        res.getStringArray(trackTypesResId);

                                // Copy the playlist's properties
                                // to the expander
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Copied onto the expander before the new tracks are added.
                                expander.description = currentPlaylist.description;
                                expander.version = currentPlaylist.version;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                // then add the new tracks and build
                                // the expanded playlist
                                expandedPlaylist =
                                        expander
                                                .addTracks(newFiles,
                                                        newTitles,
                                                        newDescriptions,
                                                        newTrackTypes
                                                )
                                                .build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion is reported even if
                    // it produced a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Operation was cancelled
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; currentPlaylist is only
                        // replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Announce that a new playlist has been expanded
                        if (expandedPlaylist != null) {
                            Intent expandedPlaylistIntent = new Intent();
                            expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Also pass the playlist ID
                            currentPlaylist = expandedPlaylist;
                            expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedPlaylistIntent);
                        }
                        // Save the expanded playlist (right away).
                        // Note that the current working list will
                        // be replaced by the expanded playlist.
                        if (saveAfterExpanding) {
                            // Saving then overwrites EXPANDED with SAVING and SAVED, or with
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
                // missing.
                updateStatus(PlaylistStatus.SAVING);
                // Save the current playlist
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    // Normal onStartCommand() method - handles ACTION_CANCEL
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, because a queued cancel would only reach
            // onHandleIntent after the running operation finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    // If necessary, an error will be flagged by
                    // the worker thread in onHandleIntent()
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                    // If necessary, an error will be flagged by
                    // the worker thread in onHandleIntent()
                }
                // stopSelf() without a start ID stops the service regardless of other pending
                // requests.
                stopSelf();
            }
        }
        // The cancel intent is still queued to onHandleIntent, which ignores its action.
        return super.onStartCommand(intent, flags, startId);
    }
}
