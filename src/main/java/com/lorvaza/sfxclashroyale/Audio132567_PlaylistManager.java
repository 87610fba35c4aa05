/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL intents.
 * onHandleIntent dispatches on the action: loadPlaylist and savePlaylist do the file work through
 * Playlist.PlaylistLoader, and EXPAND builds a new playlist from four string-array resources
 * through Playlist.PlaylistExpander. EXPAND and SAVE act on the static current playlist, so a
 * successful LOAD or a setCurrentPlaylist call must come first. Each state change goes through
 * setStatus, which also writes it to private SharedPreferences for readStatus. CANCEL is handled
 * in onStartCommand, so it can reach a job that is already running.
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
* Manages loading, expanding, and saving {@link Playlist} objects in the
* background. This Service runs in its own Thread (an IntentService). This
* manager broadcasts the results of load, expand and save events locally.
* Actions are handled sequentially. A CANCEL action stops any current
* activity. The PlaylistStatus provides the state of the PlaylistManager,
* preferably checked before submitting a new action.
* **/
public class Audio132567_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the last status, so the status outlives this
     * service instance and can be read from any context.
     */
    static private final String PREFS = "com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager";

    static private final String KEY_STATUS = "STATUS";

    static private final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.";

    static private final String ACTION_BROADCAST_PREFIX = "com.lorvaza.sfxclashroyale.Audio132567.PlaylistManager.broadcast.";

    /**
     * Actions that start work share ACTION_PREFIX. The outcome broadcasts below use
     * ACTION_BROADCAST_PREFIX, so a receiver can filter them apart.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent only through the local broadcast manager, so only receivers registered in this process
     * get these outcomes.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every service instance and by callers through the accessors
     * below, and it lasts within the process after the service is destroyed. EXPAND and SAVE read
     * it, and successful LOAD and EXPAND replace it.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader worker = null;

    /**
     * Set by CANCEL and never reset, so any later LOAD or EXPAND handled by the same instance ends
     * as cancelled.
     */
    private volatile boolean cancelled = false;

    private volatile Playlist.PlaylistExpander expander = null;

    public Audio132567_PlaylistManager() {
        super("Audio132567_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio132567_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
        // only when maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // The stored string always comes from setStatus as status.name(), so valueOf maps
                // it back to the same constant.
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // During a save, worker holds the saving loader, which is not cancelled here, so a save in
        // progress is left running. A pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {

            if (worker != null) {
                if (worker.isPending()
                        || worker.isRunning()) {

                    worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending()
                    || expander.isRunning()) {

                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename is checked, so readers see LOADING for as long
                // as the job runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loadPlaylist returns, because a CANCEL may arrive while the
                    // loader runs. loadPlaylist leaves the status at LOADING on cancel, and it is
                    // replaced here.
                    if (cancelled || (worker != null && worker.isCancelled())
                            || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        if (playlist != null) {

                            if (playlist != null) {

                                Intent loadedIntent = new Intent();

                                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);

                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The loaded playlist becomes the source for later EXPAND and SAVE
                                // actions before receivers are told it is ready.
                                currentPlaylist = playlist;

                                loadedIntent.putExtra(EXTRA_FILENAME, filename);

                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }

                        } else {
                            // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);

                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(notLoadedIntent);

                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // A snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot
                // change the source partway through.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    String playlistId = sourcePlaylist.id;

                    boolean saveAfter = false;

                    // Each of the four ids must name a string-array resource. The default 0 is not
                    // a valid resource id, and getStringArray throws Resources.NotFoundException
                    // for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);

                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);

                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);

                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename is null, which is not equal to "", so the save flag is
                    // still read. The later savePlaylist then ends with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    Playlist expandedPlaylist = null;

                    // A CANCEL received before this job started ends it here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;

                    } else {
                        if (sourcePlaylist != null) {

                            final Resources resources = getResources();

                            if (resources != null) {

                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                        sourcePlaylist.name);

                                if (expander != null) {

                                    String[] files = resources.getStringArray(filesResId);

                                    String[] titles = resources.getStringArray(titlesResId);

                                    String[] descriptions = resources.getStringArray(descriptionResId);

                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = sourcePlaylist.author;

                                    expander.genre = sourcePlaylist.genre;

                                    expander.description = sourcePlaylist.description;

                                    expander.artwork = sourcePlaylist.artwork;

                                    expandedPlaylist = expander
                                            .addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The expander can be cancelled while addTracks or build runs. Then the job
                    // ends as cancelled even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {

                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, before currentPlaylist is
                            // replaced by it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {

                                Intent expandedIntent = new Intent();

                                expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);

                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expandedPlaylist;

                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(expandedIntent);

                            }

                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED is not the final status when saving
                            // follows.
                            if (saveAfter) {

                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist was last loaded, expanded or set. A null playlist or
                // filename makes savePlaylist report ERROR_SAVING.
                Playlist playlist_to_save = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist_to_save, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread before the intent is queued. CANCEL therefore sets the
        // flags at once, while onHandleIntent may still be busy with an earlier job.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (worker != null) {

                    worker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {

                    expander.cancel();
                }

                // stopSelf ends the service, which calls onDestroy and cancels any expander that
                // is still pending.
                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent, CANCEL included, where it does
        // nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, reader failure, missing file, I/O error or stale data. On cancel the
     * status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field so onStartCommand and onDestroy can reach the running loader and
        // cancel it.
        worker = new Playlist.PlaylistLoader();

        if (worker != null) {
            try {
                // The time is read before load, so the age compares the file's timestamp with when
                // loading began.
                final long now = System.currentTimeMillis();
                worker.load(this, filename);
                if (worker.isCancelled() || worker.hasFailed()) {
                    if (!worker.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with a max age of 86400000 and a timestamp 25 hours old, age is
                // 90000000 and the playlist is STALE. A timestamp in the future gives a negative
                // age, which also counts as stale.
                long age = now - worker.timestamp;

                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

                    setStatus(PlaylistStatus.STALE);

                } else {
                    playlist = worker.getPlaylist(this);
                    // getPlaylist can itself fail, so the status can be ERROR_LOADING while a
                    // non-null playlist is still returned and then broadcast as loaded.
                    setStatus(worker.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);

                }

            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, String filename) {

        String playlist_name = filename;

        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(playlist_name, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            // worker now holds the saving loader. A CANCEL during the save marks it cancelled, but
            // the result of save is not checked for that.
            worker = new Playlist.PlaylistLoader(playlist);

            if (worker == null) {

                return;
            }
            try {

                worker.save(this, filename);

                // Reached only if save returned without throwing.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();

                intent.setAction(ACTION_PLAYLIST_SAVED);

                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlist_name, null);
            }

        }

    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance. The preference copy serves readStatus callers in other
        // components.
        this.status = status;

        SharedPreferences.Editor editor = null;

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
        }
        if (editor != null) {
            editor.putString(KEY_STATUS, status.name());
            // commit writes synchronously, so a readStatus call right after setStatus returns sees
            // the new value, unlike the asynchronous apply.
            editor.commit();
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // This sends the current status field, so each caller sets the error status before calling
        // here. Either filename or playlist id may be absent from the intent.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
