/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome with a local broadcast and stores the latest status string in shared
 * preferences. LOAD reads a file through Playlist.PlaylistLoader, rejects it if too old and puts
 * it in the static currentPlaylist. EXPAND adds tracks from four resource string arrays to
 * currentPlaylist, replaces it and can then save it. SAVE writes currentPlaylist to a file, so a
 * playlist must be loaded or set before EXPAND or SAVE. CANCEL is handled on the main thread in
 * onStartCommand, which flags the loader and expander that the worker thread checks.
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

/*
 * Handles Loading, Saving and Expanding playlists.  Intent Service.
 */
public class Audio141631_PlaylistManager extends IntentService
{
    /**
     * Used both as the shared preferences file name and as the prefix of every action and
     * broadcast name; the extras use a different prefix.
     */
    public static final String SHARED_PREF_ID = "com.lorvaza.sfxclashroyale.Audio141631.PlaylistManager";


    // Current Playlist
    private static  Playlist currentPlaylist;

    /**
     * These are sent through LocalBroadcastManager, so only receivers in the same process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED        = SHARED_PREF_ID + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = SHARED_PREF_ID + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = SHARED_PREF_ID + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED         = SHARED_PREF_ID + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                  = SHARED_PREF_ID + ".broadcast.ERROR";

    // Actions supported
    public static final String ACTION_LOAD          = SHARED_PREF_ID + ".action.LOAD";
    public static final String ACTION_EXPAND        = SHARED_PREF_ID + ".action.EXPAND";
    public static final String ACTION_SAVE          = SHARED_PREF_ID + ".action.SAVE";
    public static final String ACTION_CANCEL        = SHARED_PREF_ID + ".action.CANCEL";

    // Extras
    public static final String EXTRA_PLAYLIST_ID    =  "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILENAME       =  "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID   = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID  = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID    = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    /**
     * When this extra is absent, LOAD uses DEFAULT_MAX_AGE; a value of zero or less turns the age
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS     = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";


    // Default max age of playlist
    public static final long DEFAULT_MAX_AGE = 1000L * 60 * 60 * 24;    // 24 hours


    /**
     * In-memory copy of the last status passed to setStatus, which also persists it for the static
     * readers. It is volatile because onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    // Playlist Loader/Expander - make it easy to cancel from other threads
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy so
     * a running task can be cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Cancelled flag, allows worker thread to check if it should stop processing. Checked at specific places.
    private volatile boolean cancelled;


    public Audio141631_PlaylistManager()
    {
        // The name given to IntentService names its worker thread.
        super("Audio141631_PlaylistManager");
    }


    public static String getActionPrefix()
    {
        // Matches the start of every ACTION_ and BROADCAST_ constant, not of the EXTRA_ keys.
        return SHARED_PREF_ID + ".";
    }

    // Load Intent
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null, context, Audio141631_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a load started from here accepts the
        // file however old it is.
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return loadPlaylistIntent;
    }

    // Return last loaded/expanded playlist
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist inputPlaylist)
    {
        currentPlaylist = inputPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

        // Read from shared preferences
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws on a name that is not a PlaylistStatus constant; setStatus only ever
            // stores enum names.
            returnStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return returnStatus;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        boolean returnValue = false;
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here and also in isSaving, because an expand may end with a save.
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING )
            returnValue = true;
        return returnValue;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        boolean returnValue = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING )
            returnValue = true;
        return returnValue;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING )
            return true;
        else
            return false;
    }

    // Loads playlist from the device filesystem
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecsParam)
    {
        Playlist returnPlaylist = null;

        // Stored in the field rather than a local so onStartCommand can cancel it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so the time spent reading the file does not add to the
                // computed age.
                long currentTime = System.currentTimeMillis();

                // Load playlist
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    // A cancel without failure leaves the status at LOADING here; onHandleIntent
                    // then sees the cancelled loader and sets CANCELLED_LOADING.
                    return returnPlaylist;   // Thread cancelled, set NULL return value
                }

                // Check age (if not zero)
                long loadedTimeMilliSecs = loader.timestamp;
                long playlistAge = currentTime - loadedTimeMilliSecs;
                if (maxAgeMilliSecsParam > 0)
                {
                    // Example: max age 86,400,000 ms (24 h) and a timestamp 25 h old gives an age
                    // of 90,000,000, which is over the limit, so the result is STALE and null. A
                    // timestamp in the future gives a negative age and is also treated as stale.
                    if (playlistAge < 0 || playlistAge > maxAgeMilliSecsParam)
                    {
                        setStatus(PlaylistStatus.STALE);
                        return returnPlaylist;
                    }
                }

                returnPlaylist = loader.getPlaylist(this);
                // If getPlaylist fails, the status becomes ERROR_LOADING, but the playlist is
                // still returned and AudioService is still notified.
                setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                        : PlaylistStatus.FRESH);    // New playlist
                AudioService.onPlaylistLoaded(returnPlaylist);    // Notify AudioService that new playlist now exists
            }
            catch (IOException e)
            {
                // A missing file is told apart from other read errors, so receivers can tell them
                // apart through EXTRA_STATUS in the not-loaded broadcast.
                if (e instanceof FileNotFoundException)
                {
                    setStatus(PlaylistStatus.NOT_FOUND);
                }
                else
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }

        return returnPlaylist;
    }


    //  Saves playlist to the device filesystem
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        // A null playlist or a null or empty filename skips to the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused to wrap the playlist for writing; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;

                // Broadcast event that saving has finished
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME,  filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Every path that does not reach saved = true, including an IOException, ends here with
        // ERROR_SAVING and an error broadcast that carries the filename, which may be null.
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        // commit writes synchronously, so once setStatus returns, readStatus from another
        // component sees the new value.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }



    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so the error broadcast reports whatever setStatus
        // stored most recently.
        broadcast.putExtra (EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra  (EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra  (EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so broadcastManager is set before any broadcast
        // is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // Cancel unfinished loading, unless saving is in progress
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                // Only a loader that is still pending or running is marked cancelled; a finished
                // one is left as it is.
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel unfinished expanding
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Each action first sets a working status (LOADING, EXPANDING, SAVING), so isLoading,
            // isExpanding and isSaving report progress while the request runs.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                Playlist loadedPlaylist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents made by createLoadIntent carry 0 here, and others fall back to 24 hours.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (filename != null && !"".equals(filename))
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // A cancel wins over a result, so a playlist loaded just before the cancel is
                    // thrown away and currentPlaylist keeps its old value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        // Broadcast event that loading has finished
                        if (loadedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Broadcast playlist not loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells why the load gave no playlist, for example
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra (EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Get playlist to be expanded
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null)
                {
                    String inputPlaylistId = inputPlaylist.id;

                    // Get Tracks from Resources
                    int fileResId = intent.getIntExtra  (EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra  (EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra  (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra  (EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra (EXTRA_FILENAME);
                    // A save needs the boolean extra set to true and a filename that is not empty;
                    // a null filename passes this test and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // This only catches a cancel that came before expanding began; a cancel during
                    // expansion is found through expander.isCancelled after build returns.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else if (inputPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                            if (expander != null)
                            {
                                // Track files, titles, descriptions and types from resources
                                String[] urisAndroid = resources.getStringArray(fileResId);
                                String[] titlesAndroid = resources.getStringArray(titlesResId);
                                String[] descriptionsAndroid = resources.getStringArray(descResId);
                                String[] trackTypesAndroid = resources.getStringArray(trackTypeResId);

                                // Expand loaded playlist
                                expander.version = inputPlaylist.version;
                                expander.author = inputPlaylist.author;
                                expander.description = inputPlaylist.description;
                                expander.category = inputPlaylist.category;

                                expandedPlaylist = expander.addTracks(urisAndroid, titlesAndroid, descriptionsAndroid, trackTypesAndroid).build();
                            }
                        }
                    }


                    // Uses the id saved earlier, so the error broadcast names the playlist that
                    // was being expanded.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Order: status, AudioService notice, broadcast, then the optional save.
                        // The save moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify AudioService that the loaded playlist has been expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast event that expanding has finished
                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save to file
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, saveFileName);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Writes the current static playlist; if none has been loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running task at once instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf ends the service, and onDestroy then repeats the cancel checks on the
            // loader and expander.
            stopSelf();     // Stop service after task has been cancelled
        }

        // The CANCEL intent is still queued by the superclass; when it reaches onHandleIntent, it
        // has no effect there.
        return super.onStartCommand(intent, flags, startId);
    }

}
