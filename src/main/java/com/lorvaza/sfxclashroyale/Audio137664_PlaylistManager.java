/*
 * Runs playlist load, expand and save requests one Intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so static helpers such as readStatus() can
 * check progress from other components without a service instance. Loading uses a
 * Playlist.PlaylistLoader and compares the file's timestamp to a max age. Expansion builds a new
 * playlist from the static current playlist plus four string-array resources through a
 * Playlist.PlaylistExpander, and saving writes the current playlist through a loader. The static
 * currentPlaylist links the requests: a successful load or expansion replaces it, while expand and
 * save read it, so it must be set before they do anything useful. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after each step.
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
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio137664_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name and by the preferences file name, so all of them
     * start with this string.
     */
    private static final String CUSTOM_PLAYLIST_ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio137664.";

    // Extra names use a prefix without the "Audio137664." part.
    private static final String EXTRA_NAME_PREFIX = "com.lorvaza.sfxclashroyale.";

    /**
     * Private preferences file whose only entry here is STATUS_KEY.
     */
    private static final String PREFS_TAG = CUSTOM_PLAYLIST_ACTION_PREFIX + "PlaylistManager";

    private static final String ACTION_LOAD = CUSTOM_PLAYLIST_ACTION_PREFIX
                                                    + "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = CUSTOM_PLAYLIST_ACTION_PREFIX
                                                    + "PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = CUSTOM_PLAYLIST_ACTION_PREFIX
                                                    + "PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = CUSTOM_PLAYLIST_ACTION_PREFIX
                                                    + "PlaylistManager.action.CANCEL";

    /**
     * Public broadcast actions; they are all sent through LocalBroadcastManager, so only receivers
     * in this process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = CUSTOM_PLAYLIST_ACTION_PREFIX
                                                    + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = CUSTOM_PLAYLIST_ACTION_PREFIX
                                                    + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = CUSTOM_PLAYLIST_ACTION_PREFIX
                                                    + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = CUSTOM_PLAYLIST_ACTION_PREFIX
                                                    + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = CUSTOM_PLAYLIST_ACTION_PREFIX
                                                    + "PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX
                                                    + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX
                                                    + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX
                                                    + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME_PREFIX
                                                    + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME_PREFIX
                                                    + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX
                                                    + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX
                                                    + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAME_PREFIX
                                                    + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_NAME_PREFIX
                                                    + "PlaylistManager.extra.STATUS";

    /**
     * Preferences key holding the PlaylistStatus enum name written by setStatus().
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy() on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared by load, expand and save
     * requests and by the static accessors.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;

    /**
     * Set on the main thread in onStartCommand() and read by the worker; nothing here resets it,
     * so every later load or expand this instance handles reports cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Replaced at the start of each load or save and read from the main thread by the cancel and
     * destroy paths, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    // An intent for loading a playlist file. A max age of 0 disables the staleness check.
    static Intent createLoadIntent(Context context, String overrideResourceName) {

        // Explicit intent, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio137664_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, overrideResourceName);
        // Without this extra the load handler would use its 24-hour default, so callers of this
        // factory never get STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio137664_PlaylistManager() {
        // Name of the worker thread the IntentService creates.
        super("Audio137664_PlaylistManager");
    }

    /**
     * Returns the loaded playlist, or null when it is stale, not found, cancelled or failed; the
     * reason is left in status for the caller.
     */
    private Playlist loadPlaylist(String resourceName, long maxAgeMillisecs) {
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // Taken before load() so the age is measured from the request start, not from when
                // reading finished.
                long startTimeMillisecs = System.currentTimeMillis();

                fileLoader.load(this, resourceName);

                if (! fileLoader.isCancelled() && ! fileLoader.hasFailed()) {
                    // Example: start 1,000,000 and file timestamp 900,000 give an age of 100,000
                    // ms, fresh under a 86,400,000 max; a timestamp of 1,100,000 gives -100,000
                    // and is stale.
                    long playlistAgeMillisecs = startTimeMillisecs - fileLoader.timestamp;

                        // A saved playlist older than the max age (or from the future) is stale.
                        if ((maxAgeMillisecs > 0) && ((playlistAgeMillisecs < 0) ||
                                                    (playlistAgeMillisecs > maxAgeMillisecs))) {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        }
                        else {
                            // getPlaylist() can itself fail, so hasFailed() is checked again after
                            // it; on failure the status is ERROR_LOADING, but whatever it returned
                            // is still passed on and returned.
                            playlist = fileLoader.getPlaylist(this);
                            setStatus(fileLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                    : PlaylistStatus.FRESH);

                            // AudioService is told on the worker thread, before onHandleIntent
                            // sends the loaded broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * This and the two helpers below read the stored status, so they reflect the last setStatus()
     * call from any service instance.
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gives UNKNOWN when no status has ever been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // The stored value always comes from status.name() in setStatus(), so it maps back to
            // a constant.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Every ACTION_ constant in this class begins with this string.
     */
    public static String getActionPrefix() {
        return CUSTOM_PLAYLIST_ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * Installs the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
     * with an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {

        boolean error = (pl == null || filename == null || "".equals(filename));

        if (! error) {
            setStatus(PlaylistStatus.SAVING);

            fileLoader = new Playlist.PlaylistLoader(pl);

            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    // The status becomes SAVED only after save() returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Falls through to the shared error branch below.
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError() reads the status just set, so the broadcast carries ERROR_SAVING.
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so a readStatus() call made right after
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        // The field is set before the preferences write, so broadcastError() and onDestroy() see
        // the new value at once.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name; the filename and playlist id are added only when non-null,
     * so receivers can tell which request failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent() call, which uses it for every reply.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Halt IO immediately for the destroy/kill case.
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
                    (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread, one Intent at a time.
     * Cancel requests are handled in onStartCommand().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Written before the extras are checked, so isLoadingOrExpanding() is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                String resourceName = intent.getStringExtra(EXTRA_FILENAME);

                // Default max age is 24 hours.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                            86400000L);

                // A missing or empty name sets ERROR_LOADING without creating a loader.
                boolean error = (resourceName == null || "".equals(resourceName));
                Playlist pl = null;

                if (! error) {
                    pl = loadPlaylist(resourceName, maxAgeMillisecs);
                    // A cancel request may have arrived while the file was loading.
                    boolean loadCancelled = (cancelled ||
                                            (fileLoader != null && fileLoader.isCancelled()) ||
                                            (expander != null && expander.isCancelled()));

                    if (loadCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(resourceName, null);
                    }
                    else if (pl != null) {
                        Intent reply = new Intent();
                        reply.setAction(ACTION_PLAYLIST_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success; a stale or failed load keeps the previous
                        // playlist.
                        currentPlaylist = pl;
                        reply.putExtra(EXTRA_FILENAME, resourceName);
                        reply.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(reply);
                    }
                    else {
                        Intent reply = new Intent();
                        reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status left by loadPlaylist() says why: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, resourceName);

                        broadcaster.sendBroadcast(reply);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(resourceName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local copy, so a setCurrentPlaylist() call on another thread cannot change the
                // playlist partway through.
                Playlist loadedPlaylist = currentPlaylist;

                if (loadedPlaylist != null) {
                    Playlist pl = null;
                    String loadedPlaylistId = loadedPlaylist.id;
                    boolean saveAfterExpanding = false;
                    int filesResourceId = 0;
                    int titlesResourceId = 0;
                    int descriptionsResourceId = 0;
                    int trackTypesResourceId = 0;
                    String filename = null;

                    // Each resource id defaults to 0 when the extra is absent.
                    filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs both the flag and a filename other than ""; a null filename passes
                    // this test, but savePlaylist() then rejects it with ERROR_SAVING.
                    saveAfterExpanding = ! "".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any work, so a cancel that arrived earlier aborts before
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources resources = this.getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                                                        loadedPlaylist.name);

                            if (expander != null) {
                                // The four arrays are read by resource id and handed to
                                // addTracks() together.
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descs = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // The expanded playlist keeps the loaded playlist's category, repeat mode,
                                // shuffle mode and description.
                                expander.category = loadedPlaylist.category;
                                expander.repeatMode = loadedPlaylist.repeatMode;
                                expander.shuffleMode = loadedPlaylist.shuffleMode;
                                expander.description = loadedPlaylist.description;

                                // addTracks() returns the expander, so build() chains straight
                                // onto it.
                                pl = expander.addTracks(files, titles,
                                        descs, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel request may have arrived while the playlist was expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                    else if (pl != null) {
                        // EXPANDED is set before AudioService is told and before the optional
                        // save, which then moves the status to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(pl);

                        if (pl != null) {
                            Intent reply = new Intent();
                            reply.setAction(ACTION_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a later save request
                            // writes it.
                            currentPlaylist = pl;
                            reply.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                            broadcaster.sendBroadcast(reply);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(pl, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
                else {
                    // No playlist has been loaded, so the error carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist(); an invalid filename there
                // moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now, from the last load, expansion or
                // setCurrentPlaylist() call.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Flag the fileLoader to break an ongoing loading, and stop any expansion.
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even when requests are still
                // queued, and onDestroy() then runs its own cancel checks.
                stopSelf();
            }
        }

        // The super call still queues the cancel intent, which onHandleIntent() ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
