/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * with onHandleIntent choosing the work by action string. LOAD reads a file through
 * Playlist.PlaylistLoader. EXPAND builds a new playlist from lastPlaylist plus four string-array
 * resources through Playlist.PlaylistExpander, and SAVE writes lastPlaylist out. Each step records
 * a PlaylistStatus both in a field and in shared preferences, so other components can poll it
 * through readStatus and the is… helpers, while outcomes go out as local broadcasts. CANCEL is
 * acted on in onStartCommand on the main thread, so it can flag a loader or expander that the
 * worker thread is still running.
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
 * Loads, saves, and expands playlists in a background thread.
 * 
 */
public class Audio137677_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance in the process; replaced by
     * setCurrentPlaylist and by each successful LOAD or EXPAND, and read by EXPAND and SAVE.
     */
    private static Playlist     lastPlaylist = null;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader    loader;
    private volatile Playlist.PlaylistExpander  expander;
    
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast report it.
     */
    private volatile PlaylistStatus             status;
    /**
     * Set only by a CANCEL request in onStartCommand; LOAD and EXPAND check it before deciding
     * what to report.
     */
    private volatile boolean                    cancelled;
    
    /**
     * Assigned in onCreate, so every broadcast in this class depends on onCreate having run first.
     */
    private LocalBroadcastManager   broadcaster;

    /**
     * Creates a new Audio137677_PlaylistManager instance.
     */
    public Audio137677_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio137677_PlaylistManager");
        // Sets only the field, not the preferences, so readStatus keeps returning the last
        // persisted status until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds an explicit LOAD intent aimed at this service for the caller to start. An intent
     * without the max-age extra would get a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent  i = new Intent(
            "com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.action.LOAD", null,
            context, 
            Audio137677_PlaylistManager.class);

        i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check.
        i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
        return i;
    }
    
    /**
     * Returns null when the read is cancelled or fails, or when the file is stale, missing or
     * unreadable. A cancelled read leaves LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        // Stays null on every path except a successful read.
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        
        try {
            // Captured before the read, so the file's age is measured from when loading began.
            long    now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled read returns here without a status change; onHandleIntent then sees the
            // cancelled loader and reports CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {  /** Canceled or error. */
                if (!loader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Example: maxAge 86,400,000 (one day) and a file stamped 25 hours ago gives fileAge
            // 90,000,000, which exceeds maxAge, so the result is STALE. A negative age, from a
            // timestamp later than now, is treated as stale too.
            long    fileAge = now - loader.timestamp;
            if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            
            playlist = loader.getPlaylist(this);
            // hasFailed is checked again because getPlaylist can fail on its own. In that case the
            // status is ERROR_LOADING, but whatever getPlaylist returned is still passed on and
            // returned.
            setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
            // Runs on the worker thread, before onHandleIntent sends its PLAYLIST_LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (errorStatus != null)
            setStatus(errorStatus);
        return playlist;
    }
    
    /**
     * Does a quick check of the status of playlist processing, for
     * callers that need to know whether playlist processing requests
     * that they may have made are in process.
     * @param classContext the context whose preferences hold the status
     */
    static PlaylistStatus readStatus(ContextWrapper    classContext) {
        // Stays UNKNOWN when the preferences have no STATUS key.
        PlaylistStatus         statusResult = PlaylistStatus.UNKNOWN;
        // The file name must match the one in setStatus; mode 0 is Context.MODE_PRIVATE.
        SharedPreferences   prefs = classContext.getSharedPreferences(
                "com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager",
                0);

        if (null != prefs && prefs.contains("STATUS")) {
            String  statusName = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant.
            statusResult = PlaylistStatus.valueOf(statusName);
        }
        return statusResult;
    }
    
    /**
     * Every action and broadcast name used in this class begins with this string.
     */
    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.";
    }
    
    /**
     * Lets other components supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    
    /**
     * Shared by the SAVE action and by save-after-expand. A null playlist or a null or empty
     * filename ends in ERROR_SAVING and an error broadcast, with the loader left untouched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a later cancel or onDestroy sees this save loader;
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent    i = new Intent();
            i.setAction("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so any receiver that reads the status through readStatus after
     * a broadcast already sees the new value.
     */
    private void setStatus(PlaylistStatus statusArg) {
        status = statusArg;
        SharedPreferences   prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager",
                0);
        if (null != prefs) {
            SharedPreferences.Editor    editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", statusArg.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the field, so callers must call setStatus first. The FILENAME
     * and PLAYLIST_ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent    i = new Intent();
        i.setAction("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
        if (null != filename)
            i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        if (null != playlistID)
            i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcaster.sendBroadcast(i);
    }
    
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }
    
    /**
     * These helpers read the persisted status rather than the field, so any context can call them
     * without holding a service instance.
     */
    static boolean isExpanding(ContextWrapper    classContext) {
        return (readStatus(classContext) == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper    classContext) {
        PlaylistStatus    status = readStatus(classContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper    classContext) {
        PlaylistStatus    status = readStatus(classContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcaster= LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is never cancelled on destroy. A pending or running load is flagged
        // by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning())
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Carry out the requested service, as described by the Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent    i;
        
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                    "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
            final long maxAge = intent.getLongExtra(
                    "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
            Playlist result = null;
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            result = loadPlaylist(filename, maxAge);
            // Cancellation wins over any result. Even a playlist that was read in full is reported
            // as CANCELLED_LOADING, and lastPlaylist is not replaced.
            if (cancelled || (loader != null && loader.isCancelled())
                 || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (result == null) {
                i = new Intent();
                i.setAction("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(i);
            }
            else if (result != null) {
                i = new Intent();
                i.setAction("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.PLAYLIST_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // lastPlaylist is updated before the broadcast, so a receiver calling
                // getCurrentPlaylist gets the new playlist.
                lastPlaylist = result;
                i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
                        result.id);
                broadcaster.sendBroadcast(i);
            }
        } else if ("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND needs lastPlaylist to be set. Without it the request ends in ERROR_EXPANDING
            // with an error broadcast that carries neither filename nor ID.
            setStatus(PlaylistStatus.EXPANDING);
            // Copied into a local so that a setCurrentPlaylist call during expansion does not
            // change which playlist is expanded.
            Playlist    playlistToExpand = lastPlaylist;
            Playlist    result = null;
            String      playlistID = null;
            String      playlistFilename = null;
            if (playlistToExpand != null) {
                playlistID = playlistToExpand.id;
                Resources   resources = null;
                // Each resource ID defaults to 0, which is not a valid resource ID, so callers
                // must supply all four or getStringArray throws Resources.NotFoundException.
                final int        filesResID = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);              
                final int        titlesResID = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int        descrsResID = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int        trackTypesResID = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                playlistFilename = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so with the flag set, savePlaylist
                // still runs and then rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(playlistFilename)
                        && intent.getBooleanExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null && (resources = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(
                            playlistToExpand.id,
                            playlistToExpand.name);
                    if (expander != null) {
                        String[]    filenames = resources.getStringArray(filesResID);
                        String[]    titles = resources.getStringArray(titlesResID);
                        String[]    descriptions = resources.getStringArray(descrsResID);
                        String[]    trackTypes = resources.getStringArray(trackTypesResID);

                        // The ID and name go to the constructor, and the remaining metadata is
                        // copied here so the built playlist keeps it.
                        expander.version = playlistToExpand.version;
                        expander.description = playlistToExpand.description;
                        expander.category = playlistToExpand.category;
                        expander.author = playlistToExpand.author;
                        result = expander.addTracks(
                                filenames,
                                titles,
                                descriptions,
                                trackTypes)
                                    .build();
                    }
                }
                // An expander cancelled during the build overrides any result it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                else if (result != null) {
                    // EXPANDED is set before AudioService is told and before lastPlaylist is
                    // replaced by the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent subIntent = new Intent();
                        subIntent.setAction("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        subIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = result;
                        subIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcaster.sendBroadcast(subIntent);
                    }
                    // Saving moves the persisted status on to SAVING, then SAVED or ERROR_SAVING,
                    // so after this path readStatus no longer reports EXPANDED.
                    if (saveAfterExpanding)
                        savePlaylist(result, playlistFilename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.action.SAVE".equals(action)) {
            // Saves lastPlaylist as it is when this request is handled, not as it was when the
            // request was queued.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(
                    "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
            savePlaylist(lastPlaylist, filename);
        } else if ("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.action.CANCEL".equals(action)) {
            // Do nothing -- this case is handled in onStartCommand
            ;
        }
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel can act on
     * work that is already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All start commands funnel through this routine, whether a new
        // request or not. Requests designed to set the cancellation
        // flag are indicated by the cancel action.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio137677.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != loader)
                    loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (null != expander)
                    expander.cancel();
                // stopSelf leads to onDestroy, which cancels the loader and expander again unless
                // a save is running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
