/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which keeps the volatile status field and also commits its name to private SharedPreferences, so
 * the static helpers such as isLoadingOrExpanding can read it without a service instance. A loaded
 * or expanded playlist goes into the static sCurrentPlaylist, which later expand and save requests
 * take as their input. Cancel requests arrive in onStartCommand on the main thread and reach the
 * worker through the volatile cancelled flag and the loader and expander states.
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
 * A {@link IntentService} subclass for handling asynchronous task requests in a service on a
 * separate handler thread.
 * <p/>
 */
public class Audio136467_PlaylistManager extends IntentService
{
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name as the reason, so the status must be set before they run.
     */
    private volatile PlaylistStatus status;

    /**
     * Assigned in onCreate; every broadcast in this class depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and save; volatile because onStartCommand and onDestroy set its state
     * to CANCELLED on the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created anew by each expand request and read from the main thread on cancel or destroy.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
     * instance sees it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives any one service instance; it is set by a successful load or expand or
     * by setCurrentPlaylist, and expand and save requests read it.
     */
    private static Playlist sCurrentPlaylist;

    /**
     * Prefix of every request and broadcast action; with its trailing dot removed, it also names
     * the SharedPreferences file that setStatus and readStatus share.
     */
    private static final String PFX =
            "com.lorvaza.sfxclashroyale.Audio136467.PlaylistManager.";
    private static final String ACTION_LOAD = PFX + "action.LOAD";
    private static final String ACTION_EXPAND = PFX + "action.EXPAND";
    private static final String ACTION_SAVE = PFX + "action.SAVE";
    private static final String ACTION_CANCEL = PFX + "action.CANCEL";
    /**
     * Extra keys use a shorter prefix than the actions, so a receiver must use these constants
     * rather than build keys from getActionPrefix.
     */
    private static final String EXTRA_PFX = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PFX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PFX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PFX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PFX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PFX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PFX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PFX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PFX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PFX + "PLAYLIST_ID";
    /**
     * All broadcasts carry CATEGORY_DEFAULT and are sent through LocalBroadcastManager, so only
     * receivers registered with it in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = PFX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PFX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = PFX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = PFX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = PFX + "broadcast.ERROR";
    /**
     * Preference key whose value is a PlaylistStatus constant name.
     */
    private static final String KEY_STATUS = "STATUS";

    public Audio136467_PlaylistManager()
    {
        super("Audio136467_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored preference keeps its earlier
        // value until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so this load accepts a
     * file of any age; without this extra, onHandleIntent would apply a one-day limit.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio136467_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. On cancel the
     * caller's LOADING stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the read, so the age is measured against the start of
                // the request even if loading is slow.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // A cancel leaves the status as it is; onHandleIntent sees the cancelled
                    // loader and records CANCELLED_LOADING.
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: now 10,000 and timestamp 4,000 give an age of 6,000, which is stale if
                // the maximum is 5,000; a timestamp later than now gives a negative age, which is
                // also treated as stale.
                long ageMillis = nowMillis - loader.timestamp;
                // A non-positive maximum age disables the staleness check.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                p = loader.getPlaylist(this);
                // getPlaylist can itself mark the loader failed, so the status is chosen after it
                // runs; the playlist is returned and handed to AudioService whichever status is
                // set.
                setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
            }
            catch (FileNotFoundException e)
            {
                // Caught before the general IOException because it is a subclass, so a missing
                // file gets its own NOT_FOUND status; both handlers leave p null.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads what setStatus last committed and returns UNKNOWN when nothing is stored; Enum.valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        // Same file name as setStatus: PFX without its trailing dot.
        SharedPreferences sp = ctx.getSharedPreferences(PFX.substring(0, PFX.length() - 1), Context.MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains(KEY_STATUS))
            {
                String statusStr = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                value = PlaylistStatus.valueOf(statusStr);
            }
        }
        return value;
    }

    /**
     * Every request and broadcast action begins with this string, trailing dot included.
     */
    public static String getActionPrefix()
    {
        return PFX;
    }

    /**
     * Sets the playlist that later expand and save requests will use.
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        sCurrentPlaylist = pl;
    }

    private void savePlaylist(Playlist pl, String toFilename)
    {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, and no file is touched.
        if (pl == null || toFilename == null || "".equals(toFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(toFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a new loader for writing; onDestroy does not cancel the loader
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader != null)
        {
            try
            {
                loader.save(this, toFilename);
                // SAVED is set only after save returns without an exception, and the success
                // broadcast then names the file that was written.
                setStatus(PlaylistStatus.SAVED);
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_FILENAME, toFilename);
                broadcastManager.sendBroadcast(bcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(toFilename, null);
            }
        }
    }

    /**
     * Updates the field first, then uses commit, which writes synchronously, so a readStatus call
     * from another component sees the new value once this method returns.
     */
    private void setStatus(PlaylistStatus statusCode)
    {
        status = statusCode;
        SharedPreferences sp =
                getSharedPreferences(PFX.substring(0, PFX.length() - 1), Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null)
            {
                edit.putString(KEY_STATUS, statusCode.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name as the reason, so callers set the status first; the filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(ACTION_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) bcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return sCurrentPlaylist;
    }

    /**
     * These checks read the persisted status, so any ContextWrapper, such as an Activity, can ask
     * without binding to the service; EXPANDING counts in both combined checks.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        return PlaylistStatus.EXPANDING == readStatus(ctx);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here, before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is marked cancelled unless a save is in progress, and a
        // pending or running expander is cancelled as well.
        if (PlaylistStatus.SAVING != status && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.Service#onStartCommand(Intent intent, int flags, int startId)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches the work
        // already running instead of waiting behind it in the queue.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats its own cancel checks on
                // the loader and expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent receives it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the limit is one day: 1000 × 60 × 60 × 24 = 86,400,000
                // ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading and takes priority over the result, so
                    // a playlist that did load is dropped and CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null)
                    {
                        if (p != null)
                        {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            sCurrentPlaylist = p;
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }
                    }
                    else
                    {
                        // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bcastIntent.putExtra(EXTRA_STATUS, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is stored first, so the status helpers report it while the resources
                // are read.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist is current; with none, the request ends
                // in ERROR_EXPANDING.
                Playlist p_2 = sCurrentPlaylist;
                String pid = (p_2 != null ? p_2.id : null);
                Playlist p_3 = null;
                if (p_2 != null)
                {
                    // Each of the four extras is a string-array resource id; the arrays are read
                    // and passed to addTracks in this order: files, titles, descriptions, track
                    // types.
                    int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename with the flag set still asks
                    // for a save, which savePlaylist then rejects with ERROR_SAVING.
                    boolean saveFlag = !"".equals(saveToFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before the expander exists ends the request here, without
                    // reading any resources.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p_2.id);
                        return;
                    }
                    else if (p_2 != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            // The new playlist keeps the current one's id and name, and the
                            // following lines copy its remaining metadata.
                            expander = new Playlist.PlaylistExpander(p_2.id, p_2.name);
                            if (expander != null)
                            {
                                files = res.getStringArray(files_id);
                                titles = res.getStringArray(titles_id);
                                descriptions = res.getStringArray(descriptions_id);
                                trackTypes = res.getStringArray(track_types_id);
                                expander.description = p_2.description;
                                expander.version = p_2.version;
                                expander.author = p_2.author;
                                expander.category = p_2.category;
                                p_3 = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion discards the built playlist, and
                    // CANCELLED_EXPANDING is reported instead.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    }
                    else
                    {
                        if (p_3 != null)
                        {
                            // The order is status EXPANDED, then AudioService is notified, the
                            // current playlist is replaced and the broadcast is sent; an optional
                            // save then moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(p_3);

                            if (p_3 != null)
                            {
                                Intent bcastIntent = new Intent();
                                bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sCurrentPlaylist = p_3;
                                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, p_3.id);
                                broadcastManager.sendBroadcast(bcastIntent);
                            }
                            if (saveFlag)
                            {
                                savePlaylist(p_3, saveToFilename);
                            }
                        }
                        else
                        {
                            // If build returns null, ERROR_EXPANDING is reported with the source
                            // playlist id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, pid);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist stores SAVING again after its checks pass; the playlist that is
                // current when this line runs is the one saved.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
