package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * File loading, expanding & saving is done asynchronously with this class in an IntentService.
 * 
 * Results are sent as local broadcasts, which can be received by registering an appropriate
 * Broadcast receiver.
 */
public class Audio320850_PlaylistManager extends IntentService {

    /**
     * The last status is stored here under the key "STATUS", so readStatus can report it from any
     * component without binding to the service.
     */
    private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager";

    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // used to help stop the work in progress when the Service is being destroyed or cancelled
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    // holds the loaded playlist
    private static Playlist currentPlaylist;

    //used to send the result broadcasts
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    //stores the current state of the Playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Used to name the worker thread.
     */
    public Audio320850_PlaylistManager() {
        super("Audio320850_PlaylistManager");
    }
    
    /**
     * Every action and broadcast name is this prefix plus a suffix, e.g. prefix + "action.LOAD";
     * senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio320850.PlaylistManager.";
    }

    /**
     * Static Intent creator for the Action LOAD. 
     * 
     * @param context The Context in which the Intent should run.
     * @param filename The file to be loaded; will be passed to the requested Service method. 
     * @return Intent to be used in {@link android.content.Context#startService} and the like.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Audio320850_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Overrides the onHandleIntent default of one day; loadPlaylist checks age only when
        // maxAge is greater than 0.
        intent.putExtra(EXTRA_MAX_AGE, 0L); // 0 disables the age check
        return intent;
    }
    
    /**
     * Gets the currently loaded Playlist. If no playlist has been loaded yet, the return value may be null.
     * 
     * @return The loaded Playlist, or null if no Playlist has been loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Sets the current Playlist.
     * 
     * @param pl The new Playlist to set.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
    
    /**
     * Gets information about the current status of the Playlist Manager. Since this
     * is checking stored state, it does not need to be bound to the Service to obtain this information.
     * 
     * @param ctx The context in which we are working.
     * 
     * @return The PlaylistStatus of the most recent Playlist operation, or PlaylistStatus.UNKNOWN
     * if no operation has been initiated.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Before the first setStatus call the key is absent, so UNKNOWN is returned.
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string must be a PlaylistStatus constant name, as written by setStatus,
            // or valueOf throws IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Returns true if a Playlist is being expanded; otherwise false. If no Playlist Manager operations
     * have occurred, returns false. Wrapper around {@link #readStatus(ContextWrapper)}.
     * 
     * @param ctx The context in which we are working.
     * 
     * @return true if a Playlist is being expanded; otherwise false.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if a Playlist is being loaded or expanded; otherwise false. If no Playlist Manager operations
     * have occurred, returns false. Wrapper around {@link #readStatus(ContextWrapper)}.
     * 
     * @param ctx The context in which we are working.
     * 
     * @return true if a Playlist is being loaded or expanded; otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if a Playlist is being saved or expanded; otherwise false. If no Playlist Manager operations
     * have occurred, returns false. Wrapper around {@link #readStatus(ContextWrapper)}.
     * 
     * @param ctx The context in which we are working.
     * 
     * @return true if a Playlist is being saved or expanded; otherwise false.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as saving here, since an expand request with the save extra ends in
        // savePlaylist.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override 
    public void onDestroy() {
        // don't interrupt a save in progress
        if (status != PlaylistStatus.SAVING) {
            // it's OK to interrupt if file is being read or is waiting
            if(fileLoader != null && (fileLoader.isPending() || fileLoader.isPending() == true)){
                // This is the same cancellation onStartCommand applies for ACTION_CANCEL.
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; //stop the loader
            }
        }

        // The expander is cancelled whatever the status, even while a save is running.
        if(expander != null && (expander.isRunning() || expander.isPending() == true)){
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one Intent at a time in arrival order; cancel requests
     * reach running work through the volatile fields set in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent action) {
        Playlist pl = null;
        String filename = "";
        boolean doSave = false;
        if (action != null) {
            final String act = action.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(act)) {
                setStatus(PlaylistStatus.LOADING);
                
                filename = action.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAge = action.getLongExtra(EXTRA_MAX_AGE, 24L * 60L * 60L * 1000L);
                
                // check on status: cancelled, loaded or not loaded
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled load is
                    // reported as CANCELLED_LOADING through the error broadcast, not as
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (pl == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else if (pl != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success; a failed load keeps the
                        // previous playlist.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + ACTION_EXPAND).equals(act)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the last loaded or set playlist; with none, ERROR_EXPANDING
                // is broadcast with no ID.
                Playlist original = currentPlaylist;

                if (original != null) {
                    String playlistId = original.id;

                    // All four array resource IDs must be supplied; getStringArray with the
                    // default 0 throws Resources.NotFoundException.
                    int filesResId = action.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = action.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = action.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = action.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = action.getStringExtra(EXTRA_FILENAME);
                    // An empty filename leaves doSave false, so no save follows the expansion.
                    if (!"".equals(filename)) {
                        doSave = action.getBooleanExtra(EXTRA_SAVE, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        pl = null;
                        return;
                    }
                    else if (original != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // A new expander for each request; onDestroy and onStartCommand cancel
                            // it through this field.
                            expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the original; only the tracks come from
                                // the resource arrays.
                                expander.description = original.description;
                                expander.genre = original.genre;
                                expander.author = original.author;
                                expander.artwork = original.artwork;
                                pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (pl != null) {
                        // broadcast success
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, before currentPlaylist is replaced by
                        // it.
                        AudioService.onPlaylistExpanded(pl);
                        
                        if (pl != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs on the same worker thread after the EXPANDED broadcast, so the
                        // status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(pl, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + ACTION_SAVE).equals(act)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; with none, savePlaylist reports ERROR_SAVING.
                pl = currentPlaylist;
                filename = action.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            }
            else if ((getActionPrefix() + ACTION_CANCEL).equals(act)) {
                // handled in onStartCommand()
            }
        }
    }
    
    /**
     * Asynchronously handle cancel commands.
     * 
     * @param action The sent Intent
     * @param flags Any flags associated with the Intent.
     * @param startId An ID for the particular Intent represented by the arguments.
     * @return The result of the superclass implementation.
     */
    @Override
    public int onStartCommand(Intent action, int flags, int startId) {
        if (action != null) {
            String act = action.getAction();
            // onStartCommand runs before the Intent is queued, so a cancel takes effect while the
            // worker is busy; the queued cancel Intent itself does nothing in onHandleIntent.
            if ((getActionPrefix() + ACTION_CANCEL).equals(act)) {
                cancelled = true;
                if (fileLoader != null) {
                    // Unlike onDestroy, this stops the loader even while a save is in progress.
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(action, flags, startId);
    }

    /**
     * Loads a Playlist file. Blocks until loading is complete.
     * 
     * @param filename The file to load.
     * @param maxAge The maximum age of the file in milliseconds; 0 or less accepts any age.
     * @return The loaded Playlist, or null if the file is stale, was not loaded or is not accessible.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before open, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // A loader failed or cancelled right after open yields null and sets the status to
                // ERROR_LOADING; onHandleIntent reports a cancelled load as CANCELLED_LOADING.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    pl = null;
                }
                else {
                    long age = now - fileLoader.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale.
                    // With maxAge 86,400,000 and a file written 25 hours ago, age is 90,000,000,
                    // giving STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // criteria for max stale threshold not met
                        setStatus(PlaylistStatus.STALE);
                        pl = null;
                    }
                    else {
                        pl = fileLoader.getPlaylist(this);
                        // AudioService is told of the load before the PLAYLIST_LOADED broadcast is
                        // sent.
                        setStatus(fileLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            }
            catch( FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }
    
    /**
     * Saves the contents of a Playlist to disk storage. Assumes it is being run in its own thread.
     * 
     * @param pl The Playlist whose contents should be saved.
     * @param filename The filename to save to.
     */
    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist or a null or empty filename reports ERROR_SAVING without touching any
        // file.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field, so cancel requests target the saving loader; onDestroy
            // leaves it alone while the status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(pl);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Set the internal state of the PlaylistManager. Also, write the value to a SharedPreferences file,
     * so that {@link #readStatus(ContextWrapper)} can determine what the PlaylistManager is currently
     * doing.
     * 
     * @param status The PlaylistStatus to be set.
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory copy is read by onDestroy and the broadcasts; the preferences copy serves
        // readStatus.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Creates and sends an error Intent to any listeners.
     * 
     * @param filename The filename being read when the error occurred; may be empty or null if none.
     * @param playlistId The Playlist ID of the Playlist being expanded; may be empty or null if none.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which operation failed from the status set just before this call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
