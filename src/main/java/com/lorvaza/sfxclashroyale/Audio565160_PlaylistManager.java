/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome goes out as a local broadcast and as a status string stored in shared preferences.
 * onHandleIntent records the status through updateStatus, does the work and then broadcasts.
 * Static readers such as readStatus and isExpanding can query that stored status without a service
 * instance. The static currentPlaylist links the steps: a load or setCurrentPlaylist must fill it
 * before an expand or save can use it. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the running loader or expander while the worker is busy.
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

public class Audio565160_PlaylistManager extends IntentService {
    /**
     * Shared start of the four action strings, handed out through getActionPrefix; the extras
     * below use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio565160.PlaylistManager.";
    static final String ACTION_LOAD = "com.lorvaza.sfxclashroyale.Audio565160.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.lorvaza.sfxclashroyale.Audio565160.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.lorvaza.sfxclashroyale.Audio565160.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio565160.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lorvaza.sfxclashroyale.Audio565160.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvaza.sfxclashroyale.Audio565160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvaza.sfxclashroyale.Audio565160.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lorvaza.sfxclashroyale.Audio565160.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.lorvaza.sfxclashroyale.Audio565160.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms, one day. It is used only when a load intent has no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    /**
     * Default that getIntExtra returns when the caller left out a resource-id extra for an expand.
     */
    private static final int NO_RESOURCE_ID = 0;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist survives after IntentService stops itself at the end of its queue
     * and is still there for the next instance's expand or save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel in onStartCommand and never reset, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    public Audio565160_PlaylistManager() {
        super("Audio565160_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a file with any timestamp is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio565160_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, and also when the loader reports
     * cancel or failure. The stored status separates all but a cancel, which leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1000 ms before timeNow gives fileAge 1000, fresh under
                    // the one-day default. A timestamp in the future gives a negative age and is
                    // treated as stale.
                    long fileAge = timeNow - loader.timestamp;

                    // A maxAgeMillis of zero or less skips the age test entirely.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // getPlaylist can itself fail, so hasFailed is checked again before
                        // choosing between FRESH and ERROR_LOADING.
                        playlist = loader.getPlaylist(this);
                        updateStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gives UNKNOWN when no status has ever been stored. Stored values come only from
     * status.name(), so valueOf gets an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.lorvaza.sfxclashroyale.Audio565160.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
     * storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel or onDestroy during the save targets this saving
        // loader rather than an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            // On success the broadcast carries only the filename; failures go through
            // broadcastError with the ERROR_SAVING status.
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the stored preference in step; the worker thread writes every
     * status through here.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.Audio565160.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, unlike apply. So a readStatus from another
                // component sees the new state before the worker goes on to its next step.
                editor.commit();   // Update preferences immediately
            }
        }
    }

    /**
     * Sends whatever status is current, so callers must call updateStatus first. Receivers then
     * tell the cause, for example CANCELLED_LOADING versus ERROR_LOADING, from EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the stored status rather than the field, so they work from any
     * ContextWrapper, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast below depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {      // Saving is not interrupted
            // A loader that is pending or running is cancelled by setting its state field
            // directly, the same way onStartCommand does.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the current status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Recorded first, so isLoadingOrExpanding reports true for the whole load.
            updateStatus(PlaylistStatus.LOADING);

            // Load playlist
            // Maximum age defaults to one day
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                             DEFAULT_MAX_AGE_MILLISECS);
            // A missing filename is reported as ERROR_LOADING before any loader is created.
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // The cancelled flag or the loader state may have been set by onStartCommand on the
            // main thread while loadPlaylist ran. Any of these discards a playlist that did load.
            // An expander cancelled during an earlier expand in this instance also counts.
            if (cancelled == true ||
               (loader != null && loader.isCancelled()) ||
               (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells listeners why the load gave no playlist: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else
        if (ACTION_EXPAND.equals(action)) {
            // Needs a playlist already in currentPlaylist from a load or setCurrentPlaylist;
            // otherwise the expand ends as ERROR_EXPANDING.
            updateStatus(PlaylistStatus.EXPANDING);

            // Expand playlist
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;
            Playlist newPlaylist = null;

            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                                                NO_RESOURCE_ID);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                                NO_RESOURCE_ID);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                NO_RESOURCE_ID);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                NO_RESOURCE_ID);
            final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename forces the flag off. A missing filename (null) leaves it to the
            // boolean extra, and then savePlaylist reports ERROR_SAVING for the null name.
            final boolean saveAfterExpanding = ("".equals(saveAfterExpandingFilename)) ? false : (intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, false ));

            if (cancelled == true) {
                newPlaylist = null;
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null /* filename */, playlist.id);
                return;
            } else
            if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The constructor takes the id and title; author, description, category and
                    // artwork are copied field by field before the four resource arrays are added
                    // as tracks.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.artwork = playlist.artwork;
                        newPlaylist = expander.addTracks(
                                        filenames, titles, descriptions, trackTypes ).build();
                    }
                }
            }

            // Catches a cancel that arrived from the main thread while tracks were being added or
            // built.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null /* filename */, playlistId);
                return;
            }

            if (newPlaylist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService hears of the expanded playlist before the broadcast goes out.
                AudioService.onPlaylistExpanded(newPlaylist);
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null /* filename */, playlistId);
                return;
            }

            if (newPlaylist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaces the stored playlist, so a later ACTION_SAVE writes the expanded
                // version.
                currentPlaylist = newPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Optionally save playlist to file.
            if (saveAfterExpanding) {
                // Runs in the same intent after the EXPANDED broadcast, so listeners get EXPANDED
                // first and then SAVED or an error.
                savePlaylist(newPlaylist, saveAfterExpandingFilename);
            }
        } else
        if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);

            // Save playlist
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else
        if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. If it waited in the queue, it would be handled only after the work it
     * was meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop service immediately
                stopSelf();
            }
        }
        // Every intent, cancels included, is still handed to IntentService and queued; a cancel
        // then reaches an empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
