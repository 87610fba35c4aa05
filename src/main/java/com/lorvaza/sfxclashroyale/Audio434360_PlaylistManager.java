/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The loaded or expanded playlist is kept in the
 * static currentPlaylist, so it outlives a service instance and is shared with other classes
 * through the static accessors. A LOAD, or a call to setCurrentPlaylist, must come before EXPAND
 * or SAVE, since both read that field. Every step is recorded by writeStatus in SharedPreferences,
 * which lets readStatus and the isLoading/isSaving/isExpanding helpers query progress without
 * binding to the service. A CANCEL intent is handled on the main thread in onStartCommand, where
 * it flags the running loader or expander while the worker thread is busy.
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

/**
 * An {@link android.app.IntentService} subclass for handling playlist management tasks (e.g., loading
 * and expanding a playlist) in a background thread. It takes in an intent specifying the task to execute,
 * and concludes by broadcasting a message to indicate that the task is either completed or has failed.
 * <p>
 * Often used in conjunction with the {@link AudioService} service.
 */
public class Audio434360_PlaylistManager extends IntentService {
    /**
     * Replaced by each load and each save, so cancellation and onDestroy act only on the latest
     * one; volatile because it is read on the main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only after a successful load or expand, or through setCurrentPlaylist; an error or
     * cancel leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist;
    /**
     * Last value passed to writeStatus; the error and not-loaded broadcasts report its name, and
     * onDestroy reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true here, so any later LOAD or EXPAND handled by the same instance also
     * ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio434360_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio434360_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All results go through this local broadcaster, so only receivers registered with
        // LocalBroadcastManager in this process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader is the save loader, and it is left unmarked so the write can
        // finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancel takes
            // effect while an earlier task is still running instead of waiting behind it.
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
        // The CANCEL intent is still queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The IntentService class method performed in a background thread to execute the specified intent.
     * The invoking intent contains an action string specifying which of the PlaylistManager's
     * supported methods (e.g., load, save, expand) to perform.
     * In addition to the intent action string, the intent object also contains an extras bundle
     * that packs in input parameters (e.g., a filename identifying the file from which to
     * load a playlist).
     * When execution finishes, a final broadcast message is sent to signal to registered
     * clients whether the task succeeded or failed.
     *
     * @param intent The invoking intent identifying an action to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (24 × 60 × 60 × 1000, one day) applies only when the
                // extra is absent; createLoadIntent passes 0, which accepts any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING; broadcastError then
                // omits the filename extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel wins even if a
                    // playlist came back, and currentPlaylist is left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced only on this success path.
                            currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                    } else {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds whatever loadPlaylist last wrote: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // Read once, so the expansion builds on whatever playlist the last load, expand or
                // setCurrentPlaylist left.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    final String playlistId = playlist.id;
                    // The four ids default to 0, and each is passed straight to getStringArray, so
                    // callers must supply all four as string-array resources.
                    final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false)) {
                        saveAfterExpanding = true;
                    }
                    // This catches a cancel that arrived before the expansion started.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander copies the current playlist's metadata, receives
                            // the four resource arrays in one addTracks call and builds a new
                            // playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filenamesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build takes precedence over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is replaced and EXPANDED broadcast before saving, so
                            // listeners get EXPANDED before the SAVED or error broadcast.
                            currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist writes SAVING and then SAVED or ERROR_SAVING, which
                            // overwrites the stored EXPANDED status.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                // This saves whatever currentPlaylist holds; a null playlist or a missing filename
                // ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This method loads a playlist file from disk.
     *
     * @param filePathAndName     The filename of the playlist to be loaded.
     * @param loadIfAgeExceededMs The maximum age, in milliseconds, that the stored playlist may have.
     *                            A value of 0 or less accepts a playlist of any age.
     * @return A playlist object on success, null otherwise.
     */
    private Playlist loadPlaylist(String filePathAndName, long loadIfAgeExceededMs) {
        // Returns null for a cancel, a failure, a stale file or a missing file, and loadPlaylist
        // writes the matching status first, except on cancel; only a full load reaches
        // AudioService.onPlaylistLoaded.
        Playlist loadedPlaylist = null;
        // Stored in the field before loading so that onStartCommand and onDestroy can mark it
        // cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from the start of the
                // request; for example, with a limit of 86400000 and a timestamp 90000000 ms
                // earlier, the age exceeds the limit and the result is STALE.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filePathAndName);
                // A cancel returns null with status left as LOADING, for the caller to tell apart
                // by the flags; a failed load is marked ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }
                long actualAgeMs = currentTimeMillis - loader.timestamp;
                if (loadIfAgeExceededMs > 0 &&
                        (actualAgeMs < 0 || actualAgeMs > loadIfAgeExceededMs)) {
                    writeStatus(PlaylistStatus.STALE);
                    return null;
                }
                loadedPlaylist = loader.getPlaylist(this);
                writeStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                        : PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a general load error, so
                // callers can tell the two apart.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as an error, so a null playlist or a null or empty filename falls through to
        // ERROR_SAVING without an attempt.
        boolean error = true;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                writeStatus(PlaylistStatus.SAVING);
                // Replacing the loader field here is what onDestroy's SAVING check relies on to
                // leave the write alone.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        error = false;
                    } catch (IOException e) {
                        error = true;
                        e.printStackTrace();
                    }
                }
            }
        }
        if (error) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            writeStatus(PlaylistStatus.SAVED);
            Intent resultIntent = new Intent();
            resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(resultIntent);
        }
    }

    /**
     * The status name is always included; the filename and playlist id are added only when
     * non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(String filePathAndName, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filePathAndName != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filePathAndName);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(resultIntent);
    }

    private void writeStatus(PlaylistStatus status) {
        // The field is set first so that the broadcasts sent after this call report the new
        // status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PL_MGR_STATUS, status.name());
                // commit writes synchronously, so a readStatus from another component right
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * This preference file is opened in private mode and holds the one status key.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager";
    private static final String PL_MGR_STATUS = "STATUS";
    /**
     * Actions use this prefix, while extras use the shorter IDENTITY_PREFIX-based prefix, so
     * action and extra names never collide.
     */
    protected static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio434360.PlaylistManager.";
    protected static final String ACTION_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    protected static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    protected static final String ACTION_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    protected static final String ACTION_BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX +
            "broadcast.ERROR";
    protected static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX +
            "action.LOAD";
    protected static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX +
            "action.EXPAND";
    protected static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX +
            "action.SAVE";
    protected static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX +
            "action.CANCEL";
    protected static final String IDENTITY_PREFIX = "com.lorvaza.sfxclashroyale";
    protected static final String PLAYLIST_MANAGER_EXTRA_PREFIX = IDENTITY_PREFIX +
            ".PlaylistManager.extra.";
    protected static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    protected static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "MAX_AGE_MILLISECS";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX +
            "TRACK_TYPES_RES_ID";

    static Intent createLoadIntent(Context context, String filePathAndName) {
        // A max age of 0 overrides the one-day default in onHandleIntent, so this load accepts a
        // stored playlist of any age.
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audio434360_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filePathAndName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * These accessors share the static playlist with the rest of the package without any locking.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper app) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = app.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PL_MGR_STATUS)) {
            // Only names written by writeStatus are expected here, since valueOf throws
            // IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf(prefs.getString(PL_MGR_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        // EXPANDING counts as loading, so callers treat an expansion in progress like a load.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        // EXPANDING also counts as saving, because an expansion may end in a save when its flag is
        // set.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper app) {
        return (readStatus(app) == PlaylistStatus.EXPANDING);
    }
}
