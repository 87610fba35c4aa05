/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action: loading goes through a
 * Playlist.PlaylistLoader, expanding builds a new playlist from the current one plus string-array
 * resources through a Playlist.PlaylistExpander, and saving goes through a loader wrapped around a
 * playlist. Load and expand replace the static currentPlaylist, and save reads it. AudioService
 * receives each playlist read by a load that passes the age check, and each expanded playlist.
 * Each step records a PlaylistStatus both in a volatile field and in SharedPreferences, so
 * readStatus-based checks work from other components, and every broadcast that carries a status
 * sends the one set just before it. A cancel request is handled in onStartCommand, which marks the
 * active loader and expander cancelled so the running job ends with a CANCELLED_* status.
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
 * IntentService handles queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread and touch the same fields, which is why
 * those fields are volatile.
 */
public class Audio135220_PlaylistManager extends IntentService {

    /**
     * Holds the last value written by setStatus; broadcastError and the not-loaded broadcast read
     * it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    // Allow the playlist loader and expander to be cancelled
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request; the load and expand branches check it so they report a cancelled
     * status instead of a result.
     */
    private volatile boolean cancelled;
    private static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio135220"
            + ".PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.";
    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for an empty filename, a cancel, a failed expand or a failed save, with EXTRA_STATUS
     * set to the status at that moment.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Intent extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * An intent without this extra gets a limit of 86400000 ms (24 hours), while createLoadIntent
     * sets 0, which turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    // Preferences for storing status
    private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.Audio135220.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    // Current playlist
    private static Playlist currentPlaylist;

    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, not the service field, so the answer is the last status written,
     * even if that job has since ended without writing another.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context); 
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context); 
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context); 
        return (status == PlaylistStatus.EXPANDING); 
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistManagerIntent = new Intent(ACTION_LOAD, null, context, 
                Audio135220_PlaylistManager.class);
        playlistManagerIntent.putExtra(EXTRA_FILENAME, filename);
        playlistManagerIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistManagerIntent;        
    }
    
    public Audio135220_PlaylistManager() {
        super("Audio135220_PlaylistManager");        
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent below uses this manager, so it must exist before onHandleIntent
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for a save in progress is left alone; otherwise a pending or running load
        // is stopped by setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expanding job then sees isCancelled() after build and ends with CANCELLED_EXPANDING.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set operation status
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: with the default limit, a file saved 90000000 ms before the load starts is
            // past 86400000 and comes back as STALE.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    86400000L);            
            // Rejected before any loader is created, so the error broadcast carries ERROR_LOADING
            // and no filename extra for null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loadPlaylist returns, so a cancel arriving mid-load overrides whatever
            // status loadPlaylist set, even if a playlist was read.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the base for later expand and save actions
                    // before receivers are told.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. If
                // the loader failed without throwing, this is ERROR_LOADING.
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist left by the last load or expand; with none, the
            // job fails with ERROR_EXPANDING and no playlist id.
            final Playlist basePlaylist = currentPlaylist;
            Playlist playlist = null;
            String baseId = null;
            if (basePlaylist != null) {
                baseId = basePlaylist.id;
                // All four resource ids must be supplied, because 0 is not a valid resource id and
                // getStringArray throws Resources.NotFoundException for an unknown id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test when the flag is set, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                // Cancel the operation if requested
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    // Load resource arrays
                    final Resources res = getResources();
                    if (res != null) {
                        // The new expander reuses the base playlist's id and title and gets its
                        // other metadata copied below; storing it in the field lets a cancel reach
                        // it while it builds.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, 
                                basePlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Set playlist metadata
                            expander.author = basePlaylist.author;
                            expander.description = basePlaylist.description;
                            expander.category = basePlaylist.category;
                            expander.artwork = basePlaylist.artwork;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancel the operation if cancelled during processing
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, before currentPlaylist is replaced
                    // with it.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // The save runs after the expanded broadcast, so receivers see that first and
                    // then SAVED or an error; savePlaylist also moves status off EXPANDED.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, baseId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, baseId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if no load or expand has set one, savePlaylist
            // reports ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }
    
    @Override
    // Accept cancellation request and call stopSelf()
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs as the cancel intent arrives, before IntentService queues it, so it can reach a job
        // already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Every intent, the cancel one included, is still handed to IntentService, which queues it
        // for onHandleIntent; the cancel action does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel or onDestroy can mark it cancelled while
        // load runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Current time in milliseconds
                long now = System.currentTimeMillis();
                // now is taken before the read, so the age is measured from the start of the load.
                playlistFile.load(this, filename);
                // Stop if loading was cancelled or failed
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Returns null; a failure without an exception is recorded as ERROR_LOADING.
                    if (!playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Check file age
                long ageMillis = now - playlistFile.timestamp;
                // A limit of zero or less skips the check; a timestamp later than now gives a
                // negative age, e.g. 1000 ms ahead gives -1000, which is also STALE.
                if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Load items into a playlist from a saved playlist file
                playlist = playlistFile.getPlaylist(this);
                // getPlaylist can also fail without throwing; that is recorded as ERROR_LOADING,
                // otherwise FRESH.
                setStatus(playlistFile.hasFailed() ? PlaylistStatus.ERROR_LOADING
                        : PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent stores it as
                // currentPlaylist or broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Checked before the status moves to SAVING, so a missing playlist or name goes straight
        // to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save reuses the playlistFile field, which is why onDestroy checks for SAVING before
        // cancelling it.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            // SAVED is set only after save returns without an exception; an IOException leads to
            // ERROR_SAVING and an error broadcast instead.
            setStatus(PlaylistStatus.SAVED);
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);            
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }    
    
    private void setStatus(PlaylistStatus status) {
        // The field is written first so broadcasts on this thread see the new value without
        // reading preferences.
        this.status = status;
        // Add to shared preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String baseId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever setStatus last stored, so each caller sets the failure
        // status before calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (baseId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, baseId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    // Reads the stored status name and converts it back to a PlaylistStatus
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Return UNKNOWN if nothing exists in the SharedPreferences for some reason
        PlaylistStatus status = PlaylistStatus.UNKNOWN; 
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Only a stored key is parsed; until setStatus has first run, UNKNOWN is returned.
        if (settings != null && settings.contains(PREF_STATUS)) {
            String statusString = settings.getString(PREF_STATUS, 
                    PlaylistStatus.UNKNOWN.name());
            // valueOf needs an exact constant name, which setStatus writes with name(), so stored
            // values map back to the same status.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }
    
}
