/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Callers build intents (createLoadIntent
 * for loading), and onHandleIntent dispatches by action to loadPlaylist, the expansion block or
 * savePlaylist. The resulting playlist lives in the static currentPlaylist, so it outlives any
 * single service instance. Each phase is also persisted to shared preferences, so isLoading,
 * isExpanding and isSaving can be asked from any context. Cancel requests are acted on in
 * onStartCommand on the main thread, setting flags that the worker checks after each step.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvaza.sfxclashroyale.Playlist.PlaylistExpander;
import com.lorvaza.sfxclashroyale.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio135376_PlaylistManager extends IntentService {
    /**
     * All action strings share this prefix, which getActionPrefix exposes to other code.
     */
    private static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * each carries EXTRA_STATUS, EXTRA_FILENAME and/or EXTRA_PLAYLIST_ID as set by the helper that
     * sends it.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.Audio135376.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It applies only when a load
     * intent has no EXTRA_MAX_AGE_MILLISECS; createLoadIntent always puts 0 instead.
     */
    private static final long DEFAULT_MAX_STALE_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static, so it survives the service stopping between requests. EXPAND and SAVE read it;
     * broadcastLoaded, broadcastExpanded and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread replaces them.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory mirror of the persisted status; the broadcast helpers copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Never reset to false, so once a cancel arrives every later intent handled by this instance
     * is treated as cancelled; a new instance starts false.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file whatever its age.
     */
    static Intent createLoadIntent(Context context, String loadFilename) {
        long defaultMaxAgeMillisecs = 0;
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio135376_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, loadFilename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
        return serviceIntent;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusKey = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusKey);
        }
        return status;
    }

    /**
     * Updates the field and the preference together; commit writes synchronously, so a readStatus
     * that follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio135376_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio135376_PlaylistManager() {
        super("Audio135376_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper relies on this being set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // do not cancel the loader if currently saving files
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED; // cancel loading
        }
        // Unlike the loader, the expander is cancelled whatever the current status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread even while onHandleIntent is busy, so a cancel takes effect
        // at once rather than waiting its turn. The cancel intent is still handed to super and
        // queued, where onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED; // cancel loading
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default is used only if the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_STALE_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation outranks a returned playlist: any set flag reports
                    // CANCELLED_LOADING. The expander may remain from an earlier EXPAND in this
                    // instance.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || ( playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        // Reached when loading returned nothing without a cancel. EXTRA_STATUS
                        // then holds what loadPlaylist set: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING if the loader stopped without throwing.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist was last loaded or expanded; with none, it
                // ends below with ERROR_EXPANDING and a broadcast with no filename or id.
                Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;

                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each id must name a string-array resource; 0 or a wrong id makes
                    // getStringArray throw Resources.NotFoundException, which is not caught here.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save flag is read and savePlaylist
                    // later reports ERROR_SAVING; only an empty filename forces no save.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before building, so a cancel that arrived earlier skips the expander
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Metadata is copied from the source; the four arrays are passed
                                // to addTracks as parallel lists, one entry per track.
                                playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.version = sourcePlaylist.version;
                                    playlistExpander.folder = sourcePlaylist.folder;
                                    playlistExpander.artwork = sourcePlaylist.artwork;
                                    expandedPlaylist = playlistExpander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // A cancel during build wins even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order: status EXPANDED, AudioService notified, broadcast (which also
                        // replaces currentPlaylist), then the optional save. That save sets SAVING
                        // and then SAVED or ERROR_SAVING, so the persisted status ends as the save
                        // result.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it is now; savePlaylist reports ERROR_SAVING if it is
                // null.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist saveablePlaylist = currentPlaylist;
                savePlaylist(saveablePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * currentPlaylist is replaced before sending, so receivers calling getCurrentPlaylist get the
     * expanded playlist.
     */
    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;

            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    /**
     * Reads status when sending, so callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * As with expansion, currentPlaylist is replaced before receivers are told.
     */
    private void broadcastLoaded(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist != null) {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = loadedPlaylist;
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise a new
     * loader wraps the playlist and is stored in the field, where onDestroy, seeing status SAVING,
     * leaves it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            boolean saved = false;
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED and its broadcast follow only if save returned without an IOException.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(resultIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // An IOException leaves saved false, giving ERROR_SAVING and an error broadcast; other
            // exceptions propagate out of onHandleIntent.
            if (!saved) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns the loaded playlist, or null when cancelled, failed, stale or missing; in each null
     * case the reason is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        PlaylistStatus newStatus = null;
        long now = 0;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before load, so time spent loading does not count toward the
                // file's age.
                now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // cancelled or failed: nothing to return
                    if (playlistLoader.hasFailed()) {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                    }
                } else {
                    // Age of the saved data, assuming timestamp is in epoch milliseconds: now
                    // 1,000,000 with timestamp 400,000 gives 600,000 ms, within the 86,400,000
                    // default, so it is used. A negative age (timestamp ahead of now) is rejected
                    // unless maxAgeMillisecs <= 0.
                    final long lastModifiedMillisecs = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || (lastModifiedMillisecs >= 0 && lastModifiedMillisecs <= maxAgeMillisecs)) {
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        // hasFailed is checked again after getPlaylist; a failure then sets
                        // ERROR_LOADING, yet the playlist is still returned and passed to
                        // AudioService.
                        setStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        newStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught first because it is a subclass of IOException,
                // giving NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // FRESH is set inline, so newStatus covers only outcomes without a playlist. If the
            // loader is cancelled without throwing, the status stays LOADING
            // here.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return loadedPlaylist;
    }
}
