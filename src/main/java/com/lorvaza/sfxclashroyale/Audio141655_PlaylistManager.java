/*
 * Runs playlist work on a background worker thread: it loads a playlist file, expands the current
 * playlist with track metadata taken from string-array resources, and saves it back to a file.
 * onHandleIntent picks the branch from the intent action. LOAD stores its result in the static
 * currentPlaylist, and EXPAND and SAVE then work on that shared playlist, so they depend on an
 * earlier load or on setCurrentPlaylist. Each step writes a status name to SharedPreferences,
 * where the static helpers read it, and reports its outcome through LocalBroadcastManager. CANCEL
 * is handled on the main thread in onStartCommand, which reaches the running loader or expander
 * through the volatile fields it shares with the worker thread.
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

public class Audio141655_PlaylistManager extends IntentService
{
    /**
     * Action strings that onHandleIntent and onStartCommand match against; each begins with the
     * value getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.action.CANCEL";

    /**
     * Local broadcasts sent to receivers in this process. ERROR always carries EXTRA_STATUS, and
     * sometimes the filename or playlist id.
     */
    private static final String BROADCAST_ERROR = "com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The extra keys use a prefix without the Audio141655 segment, so getActionPrefix does not
     * match them.
     */
    private static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of the preferences file; the only key written to it is "STATUS".
     */
    private static final String PREFS = "com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager";

    /**
     * Static so that the playlist outlives one service instance and is shared between LOAD, EXPAND
     * and SAVE requests in the same process.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL request and read by the worker thread. It stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it,
     * so setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel work that the worker thread
     * is running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    static
    {
        currentPlaylist = null;
    }

    public Audio141655_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio141655_PlaylistManager");
    }

    /**
     * Builds an intent that asks this service to load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent, so it is delivered only to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio141655_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maxAge of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
        // that applies when this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, a stale file, a missing file or an
     * IOException, each time with a matching status (cancellation leaves the caller's LOADING in
     * place). On success it also passes the playlist to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        // Stored in the field before loading starts, so a CANCEL that arrives during load can set
        // this loader's state.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before load, so the file's age is measured from the start of
                // the request.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    // A cancelled load sets no error status; onHandleIntent then reports it as
                    // CANCELLED_LOADING.
                    if (!playlistLoader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // A positive maxAge rejects files older than it
                long age = currentTime - playlistLoader.timestamp;
                // With maxAge 86400000, a timestamp two days old gives age 172800000, which is
                // more than maxAge, so the result is STALE. A timestamp 1000 ms in the future
                // gives age -1000, which is also STALE. With maxAge 0 every file is accepted.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // hasFailed is read again after getPlaylist, so that a failure while building the
                // playlist is shown as ERROR_LOADING.
                playlist = playlistLoader.getPlaylist(this);
                setStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                        : PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so it has to be caught first to get
                // its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Helper method to get current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Reads the value that setStatus persisted, so callers need no service instance. It
        // returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if
        // the stored text is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS,
            Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        // Shared leading part of every ACTION_ and BROADCAST_ constant, which lets receivers
        // recognise this service's actions.
        return "com.lorvaza.sfxclashroyale.Audio141655.PlaylistManager.";
    }

    /**
     * Helper method to set current playlist
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Replaces the playlist that later EXPAND and SAVE requests work on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename, or a missing playlist, is reported as ERROR_SAVING without
        // touching the loader.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write. onDestroy checks it so that it does not cancel the
        // loader in the middle of a save.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a previous LOAD, so a later CANCEL targets this save.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
        {
            return;
        }
        try
        {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent savebroadcastIntent = new Intent();
            savebroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savebroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savebroadcastIntent.putExtra(EXTRA_FILENAME, filename);
            // SAVED is broadcast only after save returns without an IOException, and it carries
            // the filename that was written.
            broadcastManager.sendBroadcast(savebroadcastIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The volatile field is updated first for this instance's own broadcasts. commit() then
        // writes synchronously, so once it returns, readStatus in other components sees the new
        // value.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Send error status broadcast
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errbroadcastIntent = new Intent();
        errbroadcastIntent.setAction(BROADCAST_ERROR);
        errbroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status already set by the caller, so receivers can tell which step failed.
        errbroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errbroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            errbroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errbroadcastIntent);
    }

    /**
     * Test if currently loading or expanding playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // True while LOAD or EXPAND work is marked as running in the persisted status.
        PlaylistStatus status = Audio141655_PlaylistManager.readStatus(context);
        if ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING))
        {
            return true;
        }
        return false;
    }

    /**
     * Test if playlist currently expanding
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio141655_PlaylistManager.readStatus(context);
        if (status == PlaylistStatus.EXPANDING)
        {
            return true;
        }
        return false;
    }

    /**
     * Get current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        // Same check as isLoadingOrExpanding, but for SAVING instead of LOADING.
        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING))
        {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, and every
        // branch there may broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is cancelled only when no save is under way, so a pending file write is not
        // abandoned. An expander is cancelled either way.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should
     * not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}. This may be null if the
     *               service is being restarted after its process has gone away;
     *               see {@link android.app.Service#onStartCommand} for details.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            Playlist playlist = null;
            // LOADING is persisted before any file access, so isLoadingOrExpanding returns true
            // for the whole load.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A filename is required
                if ((filename != null) && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is detected either from a loader state set by onStartCommand or
                    // onDestroy, or from a cancelled expander on this instance.
                    boolean waitingSaveOrExpand =
                        ((playlistLoader != null) &&
                         playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) &&
                         playlistExpander.isCancelled());
                    // Don't display if request cancelled or deferred.
                    if (!cancelled && !waitingSaveOrExpand)
                    {
                        if (playlist != null)
                        {
                            // Loaded ok
                            if (playlist != null)
                            {
                                Intent loadbroadcastIntent = new Intent();
                                loadbroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadbroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on this success path. A failed or
                                // cancelled load leaves the earlier playlist in place for EXPAND
                                // and SAVE.
                                Audio141655_PlaylistManager.currentPlaylist = playlist;
                                loadbroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                loadbroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadbroadcastIntent);
                            }
                        }
                        else
                        {
                            Intent loadbroadcastIntent = new Intent();
                            loadbroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadbroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            loadbroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            loadbroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadbroadcastIntent);
                        }
                    }
                    else
                    {
                        // Overwrites whatever status loadPlaylist set, so receivers of ERROR see
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A missing or empty filename is an error before any loading happens.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is persisted first, so isLoadingOrExpanding and isSavingOrExpanding
                // report it during the expansion.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    // The ids default to 0, which is not a valid resource id, so the later
                    // getStringArray calls need all four extras.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns off saving. A null filename passes this check,
                    // and savePlaylist then ends with ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checks for a cancel that arrived before the expansion started, so no
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before the tracks are added, so onStartCommand
                            // can cancel it while it runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The constructor takes only the id and name, so the remaining
                                // descriptive fields are copied across to keep them in the rebuilt
                                // playlist.
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.language = playlist.language;
                                // Expand by adding metadata from resources
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    // Catches a cancel that arrived during addTracks or build. playlistId was
                    // captured earlier because playlist may have been replaced by then.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null)
                    {
                        // EXPANDED is set before the optional save; savePlaylist then moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which also becomes
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent loadbroadcastIntent = new Intent();
                            loadbroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadbroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the version with tracks.
                            Audio141655_PlaylistManager.currentPlaylist = playlist;
                            loadbroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadbroadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs on the same worker thread, so the next queued request
                            // waits until it finishes.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // EXPAND with no playlist loaded fails without reading the intent extras.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here and again in savePlaylist. If currentPlaylist is null,
                // savePlaylist switches it to ERROR_SAVING and broadcasts the error.
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before any queued work
     * is processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the request arrives, while the worker thread may
        // still be busy in onHandleIntent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Every field written here is volatile, so the worker thread sees the change on
                // its next check.
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Ending the service makes IntentService quit its worker looper in onDestroy, so
                // requests still queued are dropped.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and so queued, but onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
