/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread.
 * Progress is kept as a status in a volatile field and mirrored to private SharedPreferences, so
 * other components can query it through readStatus and the is... helpers without a service
 * instance. A load reads a file through a Playlist.PlaylistLoader, rejects stale headers and
 * publishes the result in a static field and a local broadcast. An expand rebuilds that static
 * playlist with tracks from four string-array resources and can then save it, and a save writes
 * the static playlist to a file. Cancel intents are caught in onStartCommand before they are
 * queued: they set a flag, cancel the active loader or expander and stop the service.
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

public class Audio132523_PlaylistManager extends IntentService {
    
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile so a cancel from the main thread reaches whichever loader or expander the worker
     * thread created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    

    /**
     * Static so the playlist outlives this service instance; expand and save intents both take
     * their input from here.
     */
    private static Playlist loadedPlaylist;
    

    public Audio132523_PlaylistManager() {
        super("Audio132523_PlaylistManager");
    }
    
    /**
     * Max age 0 turns off the staleness check in loadPlaylist, because that check needs maxAge >
     * 0; an intent without this extra gets 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio132523_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null on a stale header, a missing file, an I/O error or a cancelled or failed header
     * read; all but a cancel set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so age is measured from when loading started and not from
                // when it finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with a header timestamp 1000 ms before now and maxAge 86400000, age is
                // 1000 and the playlist counts as fresh. A timestamp in the future gives a
                // negative age, which also counts as stale.
                long age = now - loader.timestamp;
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The header has already been read by load; getPlaylist reads the rest, so
                // hasFailed is checked again to choose the status.
                playlist = loader.getPlaylist(this);
                setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted copy rather than the field, so callers only need a context. With no
     * stored key the result is UNKNOWN; a stored name that is not a constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    /**
     * Lets receivers build filters for the broadcast actions, which are all this prefix plus
     * "broadcast.".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    
    static void setCurrentPlaylist(Playlist loadedPlaylist) {   
        Audio132523_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
     * and an error broadcast. Only a successful save returns early, after broadcasting
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the new status is already stored before the next step
        // runs and readStatus sees it at once.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name, so callers set the failure status first and receivers can
     * tell which step failed.
     */
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction(ACTION_PREFIX + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(i);
    }
    
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();     
        // Every broadcast depends on this manager, which exists before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left alone so the file is not cut off mid-write, while an active
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With the extra absent, the maximum age is 86400000 ms, which is 24 hours.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // A cancel that came in while loadPlaylist ran overrides its result, so a playlist
            // read just before the cancel is discarded and not published.
            if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist gets the new playlist.
                    loadedPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);                
                }
            } else {
                // The status sent here is the reason loadPlaylist recorded, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                Intent i = new Intent();
                i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // This local shadows the static field; the expansion works on this snapshot.
            Playlist loadedPlaylist = Audio132523_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = loadedPlaylist.id;
            // All four resource ids must be supplied, because a missing extra gives id 0 and
            // getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A null filename still leaves save true, because "".equals(null) is false;
            // savePlaylist then rejects it and reports ERROR_SAVING.
            save = save && !"".equals(filename);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] types = resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the loaded one's id, name, category, genre,
                        // version and description; only the tracks come from the resource arrays.
                        expander.category = loadedPlaylist.category;
                        expander.genre = loadedPlaylist.genre;
                        expander.version = loadedPlaylist.version;
                        expander.description = loadedPlaylist.description;
                        playlist = expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }
            // A cancel that arrives during addTracks or build is seen here, and the built playlist
            // is thrown away.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the new playlist before the static field and the
                // broadcast are updated.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the static playlist means a later save intent writes the expanded
                    // version.
                    Audio132523_PlaylistManager.loadedPlaylist = playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                }
                // A save moves the status on from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING.
                if (save)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Set here as well as in savePlaylist, so invalid input still moves through SAVING
            // before ending at ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Audio132523_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can act while the
        // worker thread is busy. The cancel intent still goes to super, where it is queued and
        // does nothing in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping leads to onDestroy, which cancels again any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager.";
    private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.Audio132523.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Extras use their own prefix without the Audio132523 part, so senders and receivers must use
     * these constants rather than the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Public so broadcast receivers can read the playlist id from loaded and expanded broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
}
