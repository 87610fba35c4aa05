/*
 * Runs playlist work on the IntentService worker thread, one start intent at a time: loading a
 * saved playlist from a file, expanding the current playlist with tracks from string-array
 * resources, saving the current playlist, or cancelling. Each step writes a PlaylistStatus name to
 * private shared preferences, so the static isLoading, isSaving and isExpanding helpers can read
 * progress from any context. Each outcome is also sent as a local broadcast carrying filename,
 * playlist id or status extras. A loaded or expanded playlist becomes the static current playlist,
 * which later expand and save requests work on. Cancel intents are caught in onStartCommand on the
 * main thread, which flags the volatile fields the worker checks between steps.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio135368_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to setStatus; it is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save; onStartCommand and onDestroy may set its state to CANCELLED
     * from the main thread while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; onHandleIntent checks it after a load and
     * before an expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives the service instance; it is set by a successful load or expansion or
     * by setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    public Audio135368_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio135368_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted; without the extra, onHandleIntent uses 86400000 ms instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio135368_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when the playlist is missing, unreadable, stale or cancelled. When the loader
     * reports cancellation without throwing, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // The time is taken before reading the file, so age is measured from when the
                // request started, not from when the read finished.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAge = now - loader.timestamp;
                    // && binds tighter than ||, so a max age of 0 or less accepts any age;
                    // otherwise the age must be in 0..maxAge. For example, maxAge 86400000 with an
                    // age of 90000000 gives STALE, and a timestamp later than now also gives
                    // STALE.
                    if(maxAge <= 0 || playlistAge >= 0 && playlistAge <= maxAge) {
                        result = loader.getPlaylist(this);
                        // hasFailed is read again after getPlaylist; if it now reports failure the
                        // status becomes ERROR_LOADING, but the result is still returned and
                        // passed to AudioService.
                        setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Values are written by setStatus through
     * name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        // The preference file name plus a dot; every ACTION_ constant below begins with this
        // prefix, though the EXTRA_ constants do not.
        return PREF_FILE + ".";
    }

    /**
     * Lets other code set the playlist that the expand and save actions operate on without going
     * through a load.
     */
    static void setCurrentPlaylist(final Playlist value) {
        currentPlaylist = value;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename ends the save at once with ERROR_SAVING and
        // an error broadcast, without touching the loader.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy does not cancel the loader.
        setStatus(PlaylistStatus.SAVING);
        // The loader is rebuilt around the playlist to write, replacing any loader left by an
        // earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED and the saved broadcast are reached only when save returns without throwing an
            // IOException.
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus value) {
        status = value;
        // commit writes synchronously, so once setStatus returns, readStatus in any context sees
        // the new value.
        final SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(PREF_KEY_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field for its extra, so every caller calls setStatus first. The filename
     * and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the field, so it works without a reference to the
        // running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus statusValue = readStatus(contextWrapper);
        // True for both LOADING and EXPANDING.
        return statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus statusValue = readStatus(contextWrapper);
        // True for SAVING and also for EXPANDING, because an expansion can be followed by a save.
        return statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running when the status is SAVING; otherwise a loader that is running
        // or pending is marked CANCELLED. The expander is cancelled in either case.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread. The intent may be null; in that case nothing happens.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours; createLoadIntent passes 0, which
                // disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist result = loadPlaylist(filename, maxAge);
                // Any cancellation seen after the load wins: the cancel flag, a cancelled loader,
                // or an expander cancelled during an earlier expansion. Even a loaded playlist is
                // then discarded and CANCELLED_LOADING is broadcast.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(result != null) {
                    if(result != null) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so a
                        // receiver calling getCurrentPlaylist gets the new one.
                        currentPlaylist = result;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                    return;
                } else {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(resultIntent);
                    return;
                }
            } else if(ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first; with no current playlist the request falls through to
                // ERROR_EXPANDING below.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    final String id = playlist.id;
                    // Each id must name a string-array resource. The four arrays are passed to
                    // addTracks in this order: files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is true and the filename is not empty; a
                    // null filename still passes this test, and savePlaylist then ends with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if(playlist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // A new expander is created with the current playlist's id and title
                            // and stored in the field, so a cancel intent can reach it while
                            // addTracks and build run.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if(expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist inherits folder, category, description and
                                // source from the current one.
                                expander.folder = playlist.folder;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.source = playlist.source;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived during addTracks or build; the built result is
                    // then dropped.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if(result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the expanded broadcast and before any
                        // save.
                        AudioService.onPlaylistExpanded(result);
                        if(result != null) {
                            final Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before broadcasting, so a save
                            // request that follows operates on the expanded playlist.
                            currentPlaylist = result;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        if(saveAfterExpanding) {
                            // Runs in the same worker call, so the status goes from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                    return;
                }
                // Reached only when there was no current playlist to expand; the error broadcast
                // carries no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if(ACTION_SAVE.equals(action)) {
                // SAVING is stored before the checks; savePlaylist replaces it with ERROR_SAVING
                // if the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
        // effect even while an earlier intent is still in onHandleIntent.
        if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                // Sets the flag and cancels whatever loader or expander is current, then asks the
                // service to stop. The cancel intent is still passed on to super and queued, but
                // it has no work in onHandleIntent.
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
	 * Broadcast action for interested parties
	 */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /*
	 * Broadcast action for interested parties
	 */
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";


    /*
	 * Broadcast action for interested parties
	 */
    static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.PLAYLIST_SAVED";


    /*
	 * Broadcast action for interested parties
	 */
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


    /*
	 * Broadcast action for interested parties
	 */
    static final String ACTION_BROADCAST_ERROR =
            "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.ERROR";


    // Internal stuff

    /*
     * Action for starting the Playlist Loader service to load a playlist (from a file that was previously saved) on demand.
     */
    static final String ACTION_LOAD =
            "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.action.LOAD";

    /*
     * Action for starting the Playlist Loader service to expand the current playlist on demand.
     */
    static final String ACTION_EXPAND =
            "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.action.EXPAND";

    /*
     * Action for starting the Playlist Loader service to save the current playlist on demand.
     */
    static final String ACTION_SAVE =
            "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.action.SAVE";

    /*
     * Action for stopping the Playlist Loader service on demand.
     */
    static final String ACTION_CANCEL =
            "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.action.CANCEL";

    	/*
	 * Extra to pass a filename to the Playlist Loader service.
	 */
    static final String EXTRA_FILENAME =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";


    /*
	 * Extra to pass the maximum age in milliseconds of a playlist to load to the Playlist Loader service.
	 */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";


    /*
	 * Extra carrying the status in broadcasts of the Playlist Loader service.
	 */
    static final String EXTRA_STATUS =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";

    	/*
	 * Extra carrying a playlist ID in broadcasts of the Playlist Loader service.
	 */
    static final String EXTRA_PLAYLIST_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";


    /*
	 * Extra to pass a resource id indicating the sets of files to include when expanding playlist categories.
	 */
    static final String EXTRA_FILES_RES_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";

    /*
     * Extra to pass a resource id indicating the sets of titles of files to include when expanding playlist categories.
     */
    static final String EXTRA_TITLES_RES_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";

    /*
     * Extra to pass a resource id indicating the sets of descriptions of files to include when expanding playlist categories.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /*
     * Extra to pass a resource id indicating the sets of types of files to include when expanding playlist categories.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*
     * Extra to pass a boolean indicating whether to initiate save playlist service after expanding is complete.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private shared preferences file that holds the status; it is also the base of
     * getActionPrefix.
     */
    private static final String PREF_FILE = "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager";

    /**
     * Key under which setStatus stores the status name and readStatus reads it.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
}
