package com.lorvaza.sfxclashroyale;

import static com.lorvaza.sfxclashroyale.PlaylistStatus.*;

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

/**
 * IntentService that loads, expands and saves a playlist on a background
 * thread. The last status is kept in shared preferences so that other
 * components can read it with readStatus().
 */
public class Audio159734_PlaylistManager extends IntentService {


    /*
    The playlist should be refreshed roughly once every day/24 hours
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = (long) (24 * 60 * 60 * 1000);

    // Set to true when a cancel request arrives, so that a running
    // load/expand is abandoned.
    private volatile boolean cancelled = false;

    /**
     * Broadcast actions are built on this prefix as well, and getActionPrefix() exposes it. Extras
     * use a different prefix, so keep both unchanged unless every sender and receiver changes with
     * them.
     */
    private static final String ACTION_PREFIX =
            "com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager" + ".";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // Keys of the extras carried by the intents
    private static final String EXTRA_PREFIX =
            "com.lorvaza.sfxclashroyale.PlaylistManager" + ".";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // The name of the shared preferences we want to use
    private static final String EXTRA_PLAYLIST_MANAGER =
            "com.lorvaza.sfxclashroyale.Audio159734.PlaylistManager";

    /**
     * Key for the status name in the preferences; setStatus() and readStatus() must use the same
     * key.
     */
    private static final String EXTRA_SAVED_STATUS = "STATUS";

    // Actions of the broadcasts sent by this service
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast" + ".";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /*
    Construct a playlist manager.
     */
    public Audio159734_PlaylistManager() {
        //  The name is used for the worker thread
        super("Audio159734_PlaylistManager");
    }

    /*
    Create a load intent to load a file
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio159734_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in load(), so a load started by this intent never
        // ends as STALE. Intents without this extra get DEFAULT_MAX_AGE_MILLISECS.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an I/O error. A
     * cancelled loader leaves the status as the caller set it; a failed one sets ERROR_LOADING.
     */
    private Playlist load(String filename, long maxAge) {
        //  Prepare a loader for the file
        loadTask = new PlaylistLoader();
        if (loadTask != null) {
            try {
                //  Let the helper load the playlist in
                long loadTime = System.currentTimeMillis();
                // loadTime is taken before the file is read, so the age is measured from the start
                // of the load.
                loadTask.load(this, filename);

                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    //  Nothing to hand back if the loader was cancelled or failed
                    if (!loadTask.isCancelled()) {
                        setStatus(ERROR_LOADING);
                    }
                    return null;
                } else {
                    //  Work out the age of the playlist; if it is too old the
                    //  status of the manager changes to STALE
                    long age = loadTime - loadTask.timestamp;

                    // Example: maxAge 86,400,000 (24 hours) and a timestamp 25 hours before
                    // loadTime give age 90,000,000, so the playlist is STALE. A negative age (a
                    // timestamp after loadTime) is stale too. A maxAge of 0 or less skips the
                    // check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(STALE);
                        return null;
                    }

                    //  Pull out the playlist, mark it as fresh and return it
                    Playlist playlist = loadTask.getPlaylist(this);
                    setStatus(loadTask.hasFailed() ? ERROR_LOADING : FRESH);
                    AudioService.onPlaylistLoaded(
                            playlist);
                    return playlist;
                }
            } catch (FileNotFoundException fnfEx) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(NOT_FOUND);
            } catch (IOException ioEx) {
                //  Any other I/O problem while reading the file
                ioEx.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when no status has been saved. The stored string must be the name of a
     * PlaylistStatus constant; valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        //  Setup what we would return if there is a problem
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        //  The status is stored by setStatus() in the shared preferences
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                EXTRA_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(EXTRA_SAVED_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(EXTRA_SAVED_STATUS,
                    UNKNOWN.name()));
        }

        return status;
    }

    /**
     * All broadcasts from this service start with this prefix, so receivers can match on it.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    //  The playlist that was last loaded or expanded, shared with the rest
    //  of the app
    private static Playlist sharedPlaylist = null;

    /**
     * Supplies the playlist that the EXPAND and SAVE actions work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio159734_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Without them, or on an IOException, it
     * sets ERROR_SAVING and broadcasts an error.
     */
    private void save(Playlist playlist, String filename) {
        //  If there isn't a playlist or we don't have an output filename
        //  then we can't do anything
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);

            // save() puts its loader in loadTask, the same field that onDestroy leaves alone while
            // the status is SAVING.
            loadTask = new PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(SAVED);

                //  The playlist was saved, broadcast the news
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                // Returning here keeps a successful save from reaching the error reporting below.
                return;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step. commit() writes synchronously, so readStatus()
     * in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(EXTRA_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                //  Write the status using its name so readStatus() can turn
                //  it back into the enum
                editor.putString(EXTRA_SAVED_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus() first.
     */
    private void broadcastError(String filename, String playlistId) {
        //  Tell listeners about the problem together with the current status
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        //  Add the filename and playlist id when they are known
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    /**
     * These helpers read the stored status, not the field, so they can be used without a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == SAVING || status == EXPANDING);
    }

    /**
     * volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them.
     */
    private volatile PlaylistLoader loadTask;
    private volatile PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        //  The broadcast manager is used to announce the results
        super.onCreate();
        // onCreate runs before any intent is delivered, so the manager is set before any
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //  Cancel unfinished work, but leave a save running
        if (status != SAVING) {
            // A running save also uses loadTask, which is why this cancel is skipped while SAVING.
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    //  Runs on the worker thread for each intent that was started
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            //  Is this a load playlist action?
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation so readers see it at once; every exit below
                // replaces it.
                setStatus(LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                //  Validate that the filename is not null
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = load(filename, maxAge);
                // A cancel arrives on the main thread while load() runs, so it is only noticed
                // once load() returns.
                if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                    //  Looks like we were cancelled, abandon the load
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                //  No playlist came back, e.g. it was stale or could not be read
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason, for example STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    //  Make the loaded playlist available statically
                    sharedPlaylist = playlist;

                    //  Put the filename of the playlist and its ID into
                    //  the broadcast message
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on sharedPlaylist, so a load or setCurrentPlaylist() must come
                // first; otherwise the result is ERROR_EXPANDING with no id.
                setStatus(EXPANDING);

                //  The playlist that is going to be expanded
                Playlist unexpandedPlaylist = sharedPlaylist;
                Playlist playlist = null;
                if (unexpandedPlaylist != null) {
                    final String unexpandedId = unexpandedPlaylist.id;

                    //  Ids of the string array resources used for the expansion
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    //  Get the save filename information if we have it
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    //  Save after expanding only if asked to and the filename
                    //  is not empty
                    boolean saveAfterExpanded = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    //  Check to make sure that the work hasn't been cancelled
                    if (cancelled) {
                        // Checked before any resources are read, so a cancel that was already
                        // received skips the expansion completely.
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            //  Create the PlaylistExpander and ask it to get
                            //  on with it
                            expandTask = new PlaylistExpander(unexpandedPlaylist.id,
                                    unexpandedPlaylist.name);
                            if (expandTask != null) {
                                // Each of the four ids must name a string array. A missing extra
                                // gives 0, for which getStringArray throws
                                // Resources.NotFoundException.
                                String[] filesList = resources.getStringArray(filesResId);
                                String[] titlesList = resources.getStringArray(titlesResId);
                                String[] descriptionsList = resources.getStringArray(descriptionsResId);
                                String[] trackTypesList = resources.getStringArray(trackTypesResId);

                                //  Carry the details of the playlist being
                                //  expanded over to the expanded one
                                expandTask.title = unexpandedPlaylist.title;
                                expandTask.description = unexpandedPlaylist.description;
                                expandTask.subtitle = unexpandedPlaylist.subtitle;
                                expandTask.author = unexpandedPlaylist.author;

                                playlist = expandTask.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
                            }
                        }
                    }

                    //  Stop here if the expander was cancelled
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }

                    //  No playlist back means the expansion failed
                    if (playlist != null) {
                        // AudioService receives the expanded playlist.
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(
                                playlist);

                        //  Share the expanded playlist and announce its ID
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // From here on, SAVE and EXPAND act on the expanded playlist.
                            sharedPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // A null filename also passes the check above; save() then reports
                        // ERROR_SAVING. A save replaces EXPANDED with SAVING, then SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanded) {
                            save(playlist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, unexpandedId);
                    }
                } else {
                    //  There is no playlist to expand
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // save() sets SAVING again. A null sharedPlaylist or a missing filename ends in
                // ERROR_SAVING.
                setStatus(SAVING);

                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //  Cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //  Cancel requests are handled here so that they take effect while
        //  another intent is still being handled on the worker thread
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so every later load or expand handled by this instance ends as
                // cancelled.
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stops the whole service: onDestroy runs, and intents still queued behind the
                // current one are not handled.
                stopSelf();
            }
        }
        // The cancel intent is queued too; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
