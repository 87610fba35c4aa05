/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast carrying filename, playlist id or status
 * extras. The loaded playlist sits in a static field, so expand and save work on whatever an
 * earlier load or setCurrentPlaylist left there. Each status change is written to
 * SharedPreferences, which lets the static isLoading, isExpanding and isSaving checks read it from
 * any ContextWrapper. ACTION_CANCEL is acted on in onStartCommand on the main thread, where it
 * flips flags that the worker checks after loading or expanding.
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

public class Audio135379_PlaylistManager extends IntentService {
    /**
     * Base of the action and broadcast names, and the value getActionPrefix returns; extra keys
     * use a separate prefix, so receivers should use the EXTRA constants rather than build keys
     * from this one.
     */
    private static final String PREFIX = "com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager.";

    private static final String ACTION_PREFIX = PREFIX + "action.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String STATUS_PREFERENCE_NAME = "com.lorvaza.sfxclashroyale.Audio135379.PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * Static so the playlist outlives each service instance and is shared with the static getters;
     * it is replaced after each successful load or expand that is not cancelled.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by ACTION_CANCEL and never cleared here, so later load and expand intents handled
     * by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save so that a cancel or onDestroy can set its state
     * to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expansionTask;

    /**
     * Returns UNKNOWN when nothing has been stored; otherwise the stored name is turned back into
     * the constant, e.g. "SAVED" written by setStatus gives SAVED, and a name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio135379_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved file of any age; without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio135379_PlaylistManager.class);
        intent.putExtra(Audio135379_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio135379_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Are we expanding a playlist?
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it reflects the last value written, even by a service
        // instance that has since been destroyed.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Are we loading a playlist?
     */
    static boolean isLoading(final ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Are we saving a playlist?
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio135379_PlaylistManager() {
        super(Audio135379_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent by onHandleIntent and its helpers goes through this manager, so it
        // must exist before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Gently cancel any async tasks in progress
        if (status != PlaylistStatus.SAVING && storage != null
                && (storage.isPending() || storage.isRunning())) {
            // A loader is left alone while the status is SAVING, so a save in progress is not cut
            // short when the service is destroyed.
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expansionTask != null && (expansionTask.isRunning()
                || expansionTask.isRunning())) {
            expansionTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;
                // Without the extra, the max age is one day, 1000 × 60 × 60 × 24 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                // A null or empty filename ends the request with ERROR_LOADING; a null filename
                // means the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading and takes priority over a returned
                // playlist, which is then not made current.
                if (cancelled || (storage != null && storage.isCancelled())
                        || (expansionTask != null && expansionTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before sending, so receivers calling
                        // getCurrentPlaylist see the new one.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                // Expanding needs a playlist left by an earlier load or setCurrentPlaylist;
                // without one the request ends with ERROR_EXPANDING.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String fileId = currentPlaylist.id;
                // Callers must supply all four array ids; 0 is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename also passes this test ("".equals(null) is false), in which case
                // a requested save ends in savePlaylist with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title, then takes
                        // its author, genre, description and artwork; build() returns the new
                        // playlist.
                        expansionTask = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.title);
                        if (expansionTask != null) {
                            final String[] paths = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(typesResId);
                            expansionTask.author = currentPlaylist.author;
                            expansionTask.genre = currentPlaylist.genre;
                            expansionTask.description = currentPlaylist.description;
                            expansionTask.artwork = currentPlaylist.artwork;
                            expandedPlaylist = expansionTask
                                    .addTracks(paths, titles, descriptions, types).build();
                        }
                    }
                }
                // Checked after build, so a cancel that arrives during addTracks leaves the result
                // unused and sets CANCELLED_EXPANDING.
                if (expansionTask != null && expansionTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fileId);
                } else if (expandedPlaylist != null) {
                    // When a save follows, this status is soon replaced by SAVING and then SAVED
                    // or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Called with the expanded playlist, before the static
                    // loaded playlist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save runs on the same worker thread, so handling of this intent ends
                        // only after the file is written or fails.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, fileId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none exists, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running
        // loader or expander at once instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expansionTask != null) {
                expansionTask.cancel();
            }
            // Asks the service to stop; onDestroy then cancels any expansion still running.
            stopSelf();
        }
        // The cancel intent is still queued to the worker, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist saved in the specified file, provided it is no older
     * than the specified maximum age (a maximum age of zero or less accepts a
     * saved playlist of any age)
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so that onStartCommand and onDestroy can cancel this load.
        storage = new Playlist.PlaylistLoader();

        if (storage == null) {
            return playlist;
        }
        try {
            // Taken before the read, so age is measured from when loading began.
            final long now = System.currentTimeMillis();
            storage.load(this, filename);
            // If the header read was cancelled, this returns null without changing the status.
            if (!storage.isCancelled() && !storage.hasFailed()) {
                // Example: with a max age of 5,000 ms, a timestamp 10,000 ms before now is stale,
                // and so is one in the future (negative age); a max age of 0 or less skips the
                // check.
                final long ageMillisecs = (now - storage.timestamp);
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    // ignore stale playlist
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = storage.getPlaylist(this);
                    // getPlaylist can fail after the first read succeeded, so the failure flag is
                    // checked again; the playlist it returned is still passed on.
                    setStatus(storage.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (!storage.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // A missing playlist or a null or empty filename is reported as ERROR_SAVING without
        // touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wrapping the playlist goes into the field; onDestroy leaves it alone because
        // the status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            // SAVED is set only once save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            final Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(savedIntent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the EXTRA_STATUS of later broadcasts from this instance; commit() writes
     * synchronously, so a readStatus that follows sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final android.content.SharedPreferences preferences = getSharedPreferences(
                STATUS_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final android.content.SharedPreferences.Editor prefsEditor = preferences
                    .edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_PREFERENCE_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the error status before calling
     * this; filename and id extras are added only when non-null.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }
}
