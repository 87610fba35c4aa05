/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a playlist from a file, an expand
 * rebuilds the current playlist with tracks from four string-array resources, and a save writes
 * the current playlist to a file. All three share the static currentPlaylist, so a load or
 * setCurrentPlaylist must come before an expand or save. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, which the static readStatus helpers read from
 * other components. Cancel intents are handled as they arrive, outside the queue.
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

public class Audio137210_PlaylistManager extends IntentService {

    private static final String actionPrefix = "com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager.";
    
    /**
     * Builds a load request whose max age is 0, which turns off the staleness check in
     * loadPlaylist, so a saved playlist is accepted however long ago it was written.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(actionPrefix + "action.LOAD", null,
                                    context, Audio137210_PlaylistManager.class);
        i.putExtra(filenameExtra, filename);
        i.putExtra(maxAgeMillisecsExtra, 0L);
        return i;
    }
    
    /**
     * Action strings that onHandleIntent dispatches on; actionCancel is acted on in
     * onStartCommand, and its queued copy matches no branch in onHandleIntent.
     */
    public static final String actionLoad = actionPrefix + "action.LOAD",
                               actionExpand = actionPrefix + "action.EXPAND",
                               actionSave = actionPrefix + "action.SAVE",
                               actionCancel = actionPrefix + "action.CANCEL";
    
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Every result broadcast carries Intent.CATEGORY_DEFAULT, so a receiver's IntentFilter must
     * list that category for LocalBroadcastManager to deliver it.
     */
    public static final String broadcastPrefix = actionPrefix + "broadcast.";
    
    public static final String broadcastPlaylistLoaded = broadcastPrefix +
                                                          "PLAYLIST_LOADED",
                               broadcastPlaylistExpanded = broadcastPrefix +
                                                            "PLAYLIST_EXPANDED",
                               broadcastPlaylistSaved = broadcastPrefix +
                                                         "PLAYLIST_SAVED",
                               broadcastPlaylistNotLoaded = broadcastPrefix +
                                                             "PLAYLIST_NOT_LOADED",
                               broadcastError = broadcastPrefix + "ERROR";
    
    /**
     * Key under which setStatus stores the status enum name and readStatus reads it back.
     */
    public static final String statusPrefKey = "STATUS";
        
    private static final String extrasPrefix = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
    
    /**
     * Resource IDs of four parallel string arrays used by an expand; each must be supplied, since
     * the default 0 names no resource and getStringArray throws for an unknown ID.
     */
    public static final String filesResIdExtra = extrasPrefix + "FILES_RES_ID",
                               titlesResIdExtra = extrasPrefix + "TITLES_RES_ID",
                               descriptionsResIdExtra = extrasPrefix +
                                                         "DESCRIPTIONS_RES_ID",
                               trackTypesResIdExtra = extrasPrefix +
                                                       "TRACK_TYPES_RES_ID";
    
    /**
     * Only honoured when the expand request also carries a non-empty filename, which becomes the
     * save target.
     */
    public static final String saveAfterExpandingExtra = extrasPrefix +
                                                          "SAVE_AFTER_EXPANDING";
    
    public static final String filenameExtra = extrasPrefix + "FILENAME",
                               playlistIdExtra = extrasPrefix + "PLAYLIST_ID",
                               statusExtra = extrasPrefix + "STATUS";

    /**
     * Milliseconds a saved playlist may age before a load reports STALE; 0 or less disables the
     * check, and a request without this extra uses 86400000, which is one day.
     */
    public static final String maxAgeMillisecsExtra = extrasPrefix +
                                                       "MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives each service instance and is shared with callers through the get and
     * set helpers.
     */
    private static Playlist currentPlaylist;  //  stores the most recently loaded or expanded playlist
    
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    
    //  the below fields allow the loading/expanding service to be cancelled
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    //  The current status of this service, also persisted to shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Created in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * helper can use it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the stored enum name,
     * so the stored string must match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences sharedPrefs = cw.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager",
                                                                      Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(statusPrefKey)) {
                result = PlaylistStatus.valueOf(sharedPrefs.getString(statusPrefKey,
                                                                      PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding counts as loading here and as saving in isSaving, because an expand can end by
     * saving the playlist.
     */
    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    public Audio137210_PlaylistManager() {
        super("Audio137210_PlaylistManager");
    }
    
    /**
     * Lets callers supply the playlist that a later expand or save will use, without running a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //  ------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued; cancellation only sets flags, setting
     * the loader state and calling expander.cancel, which the worker thread checks once its
     * current call returns.
     */
    @Override
    public int onStartCommand(Intent startIntent,
                              int flags,
                              int startID) {
        if (startIntent != null) {
            final String action = startIntent.getAction();
           
            //  A cancel request is acted on here at once instead of waiting
            //  in the queue behind the running operation.
            
            if (actionCancel.equals(action)) {
                //  Cancel any load/expand/save in progress.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent still goes on to super.onStartCommand below, so it is queued, but
                // onHandleIntent ignores it because no action branch matches.
                stopSelf();
            }
        }
        
        // Handing each intent to the superclass is what puts it in the queue that onHandleIntent
        // drains.
        return super.onStartCommand(startIntent, flags, startID);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (actionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(filenameExtra);
                // Example with the default of one day: a playlist saved 2 hours ago has an age of
                // 7,200,000 ms and loads as FRESH, while one saved 25 hours ago has an age of
                // 90,000,000 ms and is STALE.
                final long maxAgeMillisecs = intent.getLongExtra(maxAgeMillisecsExtra,
                                                                 86400000L);
                // A missing or empty filename fails before any loader is created, so the error
                // broadcast carries ERROR_LOADING.
                if (filename == null ||
                    "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                
                //  The load was cancelled.
                
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is reported as cancelled and never becomes
                    // currentPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (loaded != null) {
                    if (loaded != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(broadcastPlaylistLoaded);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes currentPlaylist only here, after the cancel
                        // check, and later expand and save requests use it.
                        currentPlaylist = loaded;
                        broadcast.putExtra(filenameExtra, filename);
                        broadcast.putExtra(playlistIdExtra, loaded.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {                        
                    // The status tells receivers why nothing was loaded. It is STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(broadcastPlaylistNotLoaded);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // This status was set inside loadPlaylist by whichever path returned null.
                    broadcast.putExtra(statusExtra, status.name());
                    broadcast.putExtra(filenameExtra, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Read once into a local so that every later step of this expand uses the same
                // playlist object.
                final Playlist compact = currentPlaylist;
                if (compact == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String id = compact.id;
                final int filesResId = intent.getIntExtra(filesResIdExtra, 0);
                final int titlesResId = intent.getIntExtra(titlesResIdExtra, 0);
                final int descriptionsResId = intent.getIntExtra(descriptionsResIdExtra, 0);
                final int trackTypesResId = intent.getIntExtra(trackTypesResIdExtra, 0);
                final String filename = intent.getStringExtra(filenameExtra);
                // An empty filename forces saveAfterExpand to false, whatever the extra says.
                final boolean saveAfterExpand = !"".equals(filename) ? intent.getBooleanExtra(saveAfterExpandingExtra,
                                                                                              false)
                                                                     : false;
                
                Playlist expanded = null;
                
                // Catches a cancel that arrived while earlier queued intents ran, before any
                // resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compact.id);
                    return;
                }
                else if (compact != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the arrays are read, so onStartCommand and
                        // onDestroy can cancel it while addTracks runs.
                        expander = new Playlist.PlaylistExpander(compact.id,
                                                                 compact.name);
                        if (expander != null) {
                            // The four arrays are passed to addTracks in the same order as the
                            // four extras.
                            final String[] files = resources.getStringArray(filesResId),
                                           titles = resources.getStringArray(titlesResId),
                                           descriptions = resources.getStringArray(descriptionsResId),
                                           trackTypes = resources.getStringArray(trackTypesResId);
                            
                            // Copies the compact playlist's metadata so the expanded copy differs
                            // only in its tracks.
                            expander.folder = compact.folder;
                            expander.version = compact.version;
                            expander.description = compact.description;
                            expander.language = compact.language;
                            expanded = expander.addTracks(files,
                                                       titles,
                                                       descriptions,
                                                       trackTypes).build();
                        }
                    }
                }
                
                // Checked before the result, so a cancelled expander gives CANCELLED_EXPANDING
                // even when build returned a playlist.
                if (expander != null &&
                    expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is told before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    
                    if (expanded != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(broadcastPlaylistExpanded);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra(playlistIdExtra, expanded.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    
                    // Runs after the broadcast, so receivers see PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED, and the status moves on from EXPANDED to SAVING and then
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(filenameExtra);
                // Saves whatever currentPlaylist holds; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }
    
    /**
     * Runs on the main thread and does not wait for the worker; it only marks the loader and
     * expander cancelled.
     */
    @Override
    public void onDestroy() {
        //  When this service is destroyed, I shall cancel any hanging loading
        //  or expanding operations to avoid any further communications with
        //  the controlling context.
        //
        //  The loader is left alone if I'm currently in the process of saving
        //  a playlist.
        
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() ||
                    loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, even during a save.
        if (expander != null) {
            if (expander.isRunning() ||
                expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * The field is set first because broadcastError and the not-loaded broadcast read it; commit
     * writes synchronously, so readStatus in another component sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;
        
        final SharedPreferences sharedPrefs = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager",
                                                                   Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(statusPrefKey, theStatus.name());
                prefsEditor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist,
                              String filename) {
        if (playlist == null ||
            filename == null ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename is included when it is empty but left out when it is null.
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader field; because status is SAVING from here on, onDestroy
        // leaves this loader alone during the write.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(broadcastPlaylistSaved);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(filenameExtra, filename);
            broadcaster.sendBroadcast(broadcast);
        }
        catch (IOException ioe) {
            // Any IO failure ends in ERROR_SAVING and the error broadcast, and PLAYLIST_SAVED is
            // not sent.
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Returns the playlist only when the load completes without cancellation or failure and is
     * young enough. Every other path returns null after setting a status, except cancellation,
     * which leaves the status at LOADING for the caller to change.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillisecs) {
        Playlist loaded = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time the load itself takes does not count toward
                // the age.
                final long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() ||
                    loader.hasFailed()) {
                    // A cancelled load keeps its status unchanged; the caller's cancel check then
                    // sets CANCELLED_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loaded;
                }
                // Example: with a max age of 86,400,000 and a saved stamp 100,000,000 ms old, the
                // age exceeds the limit and the result is STALE. A negative age means the stamp is
                // later than now, and it is treated as stale too.
                final long age = timestamp - loader.timestamp;
                if (maxAgeMillisecs > 0 &&
                    (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else {
                    loaded = loader.getPlaylist(this);
                    // getPlaylist can itself fail, so the status is chosen after it runs;
                    // AudioService is notified whichever status was set.
                    setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(loaded);
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }
    
    /**
     * Always carries the current status name; filename and playlist ID are added only when
     * non-null, so load and save errors carry the filename and expand errors the playlist ID.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(broadcastError);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(statusExtra, status.name());
        if (filename != null) {
            broadcast.putExtra(filenameExtra, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(playlistIdExtra, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
