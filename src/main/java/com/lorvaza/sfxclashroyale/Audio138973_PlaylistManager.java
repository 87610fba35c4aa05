/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static readStatus, isLoading, isSaving and isExpanding helpers. A successful load or expand
 * replaces the static currentPlaylist, which later expand and save requests read, so one of those,
 * or setCurrentPlaylist, must have set it first. Cancel requests are caught in onStartCommand on
 * the main thread, ahead of the queue, and flag whichever loader or expander is in use.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio138973_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and by callers through the static getter and setter;
     * replaced on each successful, uncancelled load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written by setStatus on the worker thread and read by broadcastError and onDestroy; volatile
     * because onDestroy runs on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the expander or loader currently in use so onStartCommand and onDestroy, on the main
     * thread, can cancel work that onHandleIntent is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileLoader;

    private LocalBroadcastManager broadcastManager;

    private static final String PACKAGE_NAME =
            "com.lorvaza.sfxclashroyale.Audio138973.PlaylistManager.";

    private static final String ACTION_BROADCAST_PREFIX =
            PACKAGE_NAME + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED
            = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED
            = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR
            = ACTION_BROADCAST_PREFIX + "ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String ACTION_ACTION_PREFIX =
            PACKAGE_NAME + "action.";

    public static final String ACTION_LOAD_PLAYLIST
            = ACTION_ACTION_PREFIX + "LOAD";

    public static final String ACTION_SAVE_PLAYLIST
            = ACTION_ACTION_PREFIX + "SAVE";

    public static final String ACTION_EXPAND_PLAYLIST
            = ACTION_ACTION_PREFIX + "EXPAND";

    public static final String ACTION_CANCEL_LAST
            = ACTION_ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_PREFIX =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_STATUS
            = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The package prefix without its trailing dot, used as the name of the preferences file that
     * holds the status.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES
            = PACKAGE_NAME.substring(0, PACKAGE_NAME.length() - 1);

    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() {
        return PACKAGE_NAME;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the last status any request stored, or UNKNOWN when none has been stored yet;
     * setStatus only writes enum names, so valueOf can parse the value back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Counts EXPANDING as well as SAVING, so during an expand both this and isLoading return true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Audio138973_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFileName);
        // a max age of 0 disables the age check, so the file is always loaded
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    public Audio138973_PlaylistManager() {
        super(Audio138973_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL request can
     * reach the load or expand that onHandleIntent is busy with instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_LAST.equals(action)) {
                cancelled = true;
                // Only a loader or expander already created can be flagged here; the cancelled
                // flag covers a request that has not created one yet.
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only while the status is not SAVING, so a save already underway is
        // not flagged; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING
                && fileLoader != null
                && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles one queued request at a time on the worker thread; the LOAD, EXPAND and SAVE
     * branches each set an in-progress status first and end with a final status and a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent != null)) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, files older than 86400000 ms, one day, count as stale;
                // createLoadIntent passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist newPlaylist;
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    newPlaylist = loadPlaylist(playlistFileName, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // mid-load discards any loaded result and reports CANCELLED_LOADING.
                    if (cancelled
                            || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful, uncancelled load replaces the shared playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is what loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion builds on the playlist from the last load or expand; with none, the
                // request fails at once with ERROR_EXPANDING.
                Playlist basePlaylist = currentPlaylist;
                String playlistId = "";
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                //Note that cancelled is set by onStartCommand.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null name also passes this check; savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Catches a cancel that arrived before the expander existed; a later cancel is
                // seen through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        // The expander copies the base playlist's id, name and metadata, then the
                        // four arrays are added as tracks and built into a new playlist.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                basePlaylist.name);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = basePlaylist.description;
                            expander.category = basePlaylist.category;
                            expander.version
                                    = basePlaylist.version;
                            expander.language = basePlaylist.language;

                            expandedPlaylist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // AudioService is told first, then the expanded broadcast goes out, and any
                    // save follows it, so receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist is when this request is handled, not when it
                // was sent.
                Playlist basePlaylist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(basePlaylist, fileName);
            } else if (ACTION_CANCEL_LAST.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING; otherwise writes through
     * a new loader wrapping the playlist, which also becomes fileLoader, and onDestroy leaves it
     * alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, final String fileName) {
        if (playlistToSave == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // Set again because the expand branch reaches here with the status at EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Updates the field and commits the preferences synchronously, so the static readers see the
     * new status as soon as this returns; callers set the status before broadcastError, which
     * reads the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs
                = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor
                    = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name; the file name and playlist id extras are
     * added only when non-null, so receivers may find either missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the loaded playlist or null; on null the status tells why: ERROR_LOADING, STALE,
     * NOT_FOUND, or still LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist result = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before loading, so the time spent reading the file is not counted in its
                // age.
                long nowMillisecs = System.currentTimeMillis();
                fileLoader.load(this, playlistFileName);
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    result = null;
                    if (!fileLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long ageMillisecs = nowMillisecs - fileLoader.timestamp;
                    // Example: with the default max age of 86400000 ms and a file stamped 90000000
                    // ms ago, the age exceeds the limit and the status is STALE; a negative age,
                    // from a timestamp in the future, is also STALE, and a max age of 0 skips the
                    // check.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = fileLoader.getPlaylist(this);
                        // getPlaylist can itself fail, so hasFailed is checked again; AudioService
                        // is notified either way, with whatever getPlaylist returned.
                        setStatus(fileLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, of which it is a subclass, so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
}
