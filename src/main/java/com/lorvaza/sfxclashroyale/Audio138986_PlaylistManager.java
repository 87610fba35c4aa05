/*
 * Runs playlist work on an IntentService worker thread, one request at a time: it loads a playlist
 * file, expands the in-memory playlist with tracks read from string-array resources, and saves a
 * playlist to a file. Each step writes a PlaylistStatus to a volatile field and to
 * SharedPreferences, so the static helpers can report progress from any ContextWrapper without
 * binding to the service. Results go out as local broadcasts that carry a filename, a playlist id
 * or a status name. The static currentPlaylist links the actions: load and expand replace it,
 * while expand and save read it. Cancel requests arrive through onStartCommand on the main thread
 * and set flags that the worker checks after loading or expanding.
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

public class Audio138986_PlaylistManager extends IntentService {
    /**
     * Each action and broadcast string begins with the value returned by getActionPrefix. The
     * EXTRA_* keys use a shorter prefix without the Audio138986 segment.
     */
    private static final String ACTION_LOAD = "com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    /**
     * The status is stored under this preferences file and key, so readStatus can see it from
     * outside the service instance.
     */
    private static final String PREFERENCES_NAME = "com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * This is the default max age when a LOAD intent has no max-age extra.
     */
    static final long MILLISECS_PER_DAY = 86400000L;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * The field is static, so the playlist outlives any single service instance and is shared with
     * callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Only the in-memory status starts at UNKNOWN. The preferences keep whatever value was last
     * written until setStatus runs.
     */
    public Audio138986_PlaylistManager() {
        super("Audio138986_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio138986_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file from this intent is
        // accepted whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and the file is fresh enough; otherwise it
     * returns null. Every path except cancellation leaves a status that explains the outcome.
     * Example: with a max age of 86400000 and a file stamped 90000000 ms ago, j is 90000000, which
     * exceeds the max age, so the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The new loader is kept in a field so that onStartCommand and onDestroy can mark it
        // CANCELLED while load is still running.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so the age is measured from when the load
                // started.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // Cancelled loads return without a new status, so it stays LOADING. The caller
                // then decides between CANCELLED_LOADING and NOT_LOADED.
                if ((playlistStore.isCancelled()) || (playlistStore.hasFailed())) {
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long j = currentTimeMillis - playlistStore.timestamp;
                // A positive max age rejects files older than it or dated in the future
                if ((maxAgeMillis <= 0L) || ((j >= 0L) && (j <= maxAgeMillis))) {
                    // hasFailed is checked again because getPlaylist can fail. The playlist is
                    // still returned and passed to AudioService even when the status becomes
                    // ERROR_LOADING.
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(playlistStore.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException ex) {
                ex.printStackTrace();
                // Execution falls through to the final return, where playlist is still null.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREFERENCE_STATUS))
                playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() { return "com.lorvaza.sfxclashroyale.Audio138986.PlaylistManager."; }

    /**
     * Sets the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write because onDestroy skips cancelling the loader while a
        // save is in progress.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null)
            return;
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, so broadcastError, which reads this.status, sends the value just
     * set. commit writes synchronously, so a readStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers must call setStatus before this method, because the status extra comes from the
     * field. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING also counts as loading here, so during an expand both isLoading and
        // isSavingOrExpanding return true.
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is obtained in onCreate because it needs the service context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread. A save is left alone, but a pending or running load is marked
        // CANCELLED so that loadPlaylist's isCancelled check takes the cancelled path.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null)) {
            if ((this.playlistStore.isPending()) || (this.playlistStore.isRunning()))
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isRunning())))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even an empty name briefly
                // shows as loading.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over the result. Any of three things turns the
                    // outcome into CANCELLED_LOADING, even if loadPlaylist returned a playlist:
                    // the cancel flag, a cancelled loader, or an expander left cancelled by an
                    // earlier expand.
                    if ((cancelled) || ((this.playlistStore != null) && (this.playlistStore.isCancelled()))
                            || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before sending, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        intent2.putExtra(EXTRA_STATUS, this.status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once, so a setCurrentPlaylist call during expansion
                // does not change which playlist is expanded.
                Playlist expanderCurrentPlaylist = currentPlaylist;
                if (expanderCurrentPlaylist != null) {
                    String playlistId = expanderCurrentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // All four IDs must name string-array resources, because getStringArray throws
                    // Resources.NotFoundException for an ID with no such array.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING after the expanded broadcast.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion starts skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expanderCurrentPlaylist.id);
                        return;
                    } else if (expanderCurrentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the current playlist's id, title and metadata.
                            // The four resource arrays are then added as tracks and built into a
                            // new Playlist.
                            playlistExpander = new Playlist.PlaylistExpander(expanderCurrentPlaylist.id, expanderCurrentPlaylist.title);
                            if (playlistExpander != null) {
                                playlistExpander.description = expanderCurrentPlaylist.description;
                                playlistExpander.category = expanderCurrentPlaylist.category;
                                playlistExpander.author = expanderCurrentPlaylist.author;
                                playlistExpander.artwork = expanderCurrentPlaylist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }
                    // This check comes after build, so a cancel during addTracks gives
                    // CANCELLED_EXPANDING and the built playlist is discarded.
                    if ((playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // The save comes after the broadcast, so the status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, for example before any load, expanding fails with
                    // an error broadcast that carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else {
                if (ACTION_SAVE.equals(action)) {
                    // The status is set here and set again to SAVING inside savePlaylist when the
                    // inputs are valid.
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(currentPlaylist, filename);
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation was already handled in onStartCommand, so the queued copy of
                    // the cancel intent does nothing here.
                    return;
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker's load and expand checks read this flag. The cancel path in this
                // class never clears it.
                this.cancelled = true;
                if (this.playlistStore != null)
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf asks the service to stop, and onDestroy then repeats the cancellation
                // of the loader and expander.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, including cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }
}
