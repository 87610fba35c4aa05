/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by intent actions that start with getActionPrefix(). Each job records its progress
 * through setStatus, which writes both the volatile field and a private SharedPreferences entry
 * that the static readStatus helpers read from other components. A successful LOAD or EXPAND
 * result becomes the static currentPlaylist, which later EXPAND and SAVE jobs work on, so a LOAD
 * must succeed before either of them. Results go out as local broadcasts, and a CANCEL is caught
 * in onStartCommand on the main thread, where it sets flags that the running job checks.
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

public class Audio135226_PlaylistManager extends IntentService
{
    /**
     * The trailing dot lets callers append "action.LOAD" or "broadcast.ERROR" directly; the
     * preferences file name is this string with the dot removed.
     */
    public static String getActionPrefix()
    {
        return "com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager.";
    }

    public Audio135226_PlaylistManager()
    {
        super("Audio135226_PlaylistManager");
    }

    /**
     * Static, so it outlives a service instance and other classes can read it through
     * getCurrentPlaylist; within this class only LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it;
     * broadcasts report this value, and setStatus mirrors it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Starts false and is only ever set to true, in onStartCommand on the main thread, and the
     * worker thread checks it.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so onStartCommand and onDestroy can cancel the job running on the worker
     * thread; savePlaylist reuses this field for its save loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the field, so callers with no service instance still
     * see the last value any job wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Opens the preferences named after the action prefix without its dot,
     * "com.lorvaza.sfxclashroyale.Audio135226.PlaylistManager", the same file setStatus writes.
     * With no STATUS entry yet it returns UNKNOWN; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        Audio135226_PlaylistManager.getActionPrefix().substring(0, Audio135226_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Store playlist status in preferences.
        final SharedPreferences prefs = this.getSharedPreferences(
                Audio135226_PlaylistManager.getActionPrefix().substring(0, Audio135226_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);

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

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast sent from onHandleIntent uses this manager, and IntentService delivers
        // intents only after onCreate has run.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Builds an explicit intent for this service that starts a LOAD of the given file.
     */
    static android.content.Intent createLoadIntent(Context context, String filename)
    {
        final android.content.Intent intent = new android.content.Intent(
                Audio135226_PlaylistManager.getActionPrefix() + "action.LOAD", null, context,
                Audio135226_PlaylistManager.class);

        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip the age check, so this intent accepts a saved
        // file of any age.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ((Audio135226_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
            {
                // LOADING is set first so isLoadingOrExpanding reports it while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // An intent without the extra falls back to one day, 86400000 ms.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist playlist = null;

                // A null or empty name fails at once with ERROR_LOADING, and playlist stays null,
                // so the loaded broadcast below is skipped.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation can show up in the service flag, the loader or an expander left
                    // from an earlier job, all set from onStartCommand; any one of them drops the
                    // result.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled()))
                    {
                        // Not cancelled but no playlist means the file was missing, stale or
                        // failed, so listeners get PLAYLIST_NOT_LOADED rather than the ERROR
                        // broadcast.
                        if (playlist == null)
                        {
                            // The status sent here is whatever loadPlaylist left: NOT_FOUND, STALE
                            // or ERROR_LOADING.
                            final android.content.Intent intent2 = new
                                    android.content.Intent();
                            intent2.setAction(Audio135226_PlaylistManager.getActionPrefix()
                                    + "broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS",
                                    this.status.name());
                            intent2.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                                    filename);
                            localBroadcastManager.sendBroadcast(intent2);

                            return;
                        }
                    }
                    else
                    {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }

                if (playlist != null)
                {
                    // Broadcast that the playlist has finished loading.
                    final android.content.Intent intent2 = new android.content.Intent();
                    intent2.setAction(Audio135226_PlaylistManager.getActionPrefix()
                            + "broadcast.PLAYLIST_LOADED");
                    intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                    // Set before the broadcast so receivers that call getCurrentPlaylist already
                    // see the new playlist.
                    Audio135226_PlaylistManager.setCurrentPlaylist(playlist);

                    intent2.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                            filename);
                    intent2.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);

                    localBroadcastManager.sendBroadcast(intent2);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by an earlier LOAD or EXPAND; with none, the job ends
                // with ERROR_EXPANDING and an ERROR broadcast carrying no PLAYLIST_ID.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;

                if (playlist != null)
                {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for an id that does not exist, so callers
                    // must supply all four.
                    final int filesArrayResId = intent.getIntExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId = intent.getIntExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId =
                            intent.getIntExtra(
                                    "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty name; a null name passes this test
                    // because !"".equals(null) is true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    // The service flag is checked before the expander exists; after that, the
                    // expander's own cancel state decides.
                    if (cancelled)
                    {
                        // Broadcast that the playlist expansion has been
                        // cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources res = this.getResources();

                        if (res != null)
                        {
                            // Stored in the field before addTracks runs so onStartCommand or
                            // onDestroy can cancel it while the tracks are being added.
                            expander = new
                                    Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);

                            if (expander != null)
                            {
                                // Copy the source playlist's details to the
                                // expander.
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.version = playlist.version;

                                newPlaylist = expander.addTracks(
                                        res.getStringArray(filesArrayResId),
                                        res.getStringArray(titlesArrayResId),
                                        res.getStringArray(descriptionsArrayResId),
                                        res.getStringArray(trackTypesArrayResId)).build();
                            }
                        }
                    }

                    // The expander may be cancelled from onStartCommand while addTracks() runs. This
                    // check catches that after the result is built.
                    if (expander != null && expander.isCancelled())
                    {
                        // Broadcast that the playlist expansion has been
                        // cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (newPlaylist != null)
                    {
                        // EXPANDED is stored before AudioService is told, so a status read during
                        // that call already shows the finished expansion.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; playlist is replaced with it only
                        // below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null)
                        {
                            playlist = newPlaylist;

                            // Broadcast that the playlist expansion has
                            // finished.
                            final android.content.Intent intent2 = new
                                    android.content.Intent();
                            intent2.setAction(Audio135226_PlaylistManager.
                                    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers reading getCurrentPlaylist see
                            // the expanded playlist.
                            Audio135226_PlaylistManager.setCurrentPlaylist(playlist);
                            intent2.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            localBroadcastManager.sendBroadcast(intent2);
                        }

                        // The save runs within this same job, so the status moves on from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Broadcast that the playlist expansion has failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // Broadcast that the playlist expansion has failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(
                    action))
            {
                // currentPlaylist is null if no LOAD has succeeded; savePlaylist then reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(
                    action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // takes queued jobs one by one, so only here can a CANCEL reach the job already running.
        if (intent != null && (Audio135226_PlaylistManager.getActionPrefix() +
                "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                // The loader's state is set directly; loadPlaylist and onHandleIntent see it
                // through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Stop everything immediately.
            stopSelf();
        }

        // The CANCEL intent still goes to the superclass and is queued, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader belongs to savePlaylist, so it is not marked
        // cancelled; a running or pending load is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() ||
                loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. Status is set
     * for all but a cancel, where it stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Stored in the field before load starts so a CANCEL arriving meanwhile can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The start time is taken before load so time spent reading the file does not
                // count toward its age.
                final long startTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    // With startTime 100,000 and timestamp 40,000 the age is 60,000 ms, fresh
                    // under a one-day limit; a timestamp later than startTime gives a negative age
                    // and STALE unless maxAgeMillis is 0 or less.
                    final long ageMillis = startTime - loader.timestamp;

                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <=
                            maxAgeMillis))
                    {
                        playlist = loader.getPlaylist(this);
                        // hasFailed is read again after getPlaylist, so a failure there gives
                        // ERROR_LOADING; AudioService.onPlaylistLoaded is called in both cases
                        // with whatever getPlaylist returned.
                        setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException io)
            {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;

        // A missing playlist or name skips SAVING and goes straight to ERROR_SAVING with an ERROR
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            error = true;
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader in the field; onDestroy relies on the SAVING status to
            // leave this one alone.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    // The SAVED status and broadcast follow only if save returns without an
                    // IOException.
                    loader.save(this, filename);

                    // Broadcast that the playlist has finished saving.
                    setStatus(PlaylistStatus.SAVED);
                    final android.content.Intent intent = new
                            android.content.Intent();
                    intent.setAction(Audio135226_PlaylistManager
                            .getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                            filename);

                    localBroadcastManager.sendBroadcast(intent);
                }
                catch (IOException io)
                {
                    io.printStackTrace();
                    error = true;
                }
            }
            else
            {
                return;
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status field, so every caller sets its error or cancel status first; the
     * FILENAME and PLAYLIST_ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Notify listeners of the failure.
        final android.content.Intent intent = new
                android.content.Intent();
        intent.setAction(Audio135226_PlaylistManager.getActionPrefix()
                + "broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null)
        {
            intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null)
        {
            intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }
}
