/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and keeps the result in a static current playlist. An
 * expand rebuilds that playlist with tracks taken from four string-array resources and can then
 * save it, while a save writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so static helpers can report progress to
 * other components. Cancel requests skip the queue in onStartCommand() and flag the loader and
 * expander in use.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio159732_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names share the prefix returned by getActionPrefix(). The extra
     * keys below do not, because they lack the "Audio159732." part.
     */
    public static final String ACTION_LOAD =
            "com.lorvaza.sfxclashroyale.Audio159732.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.lorvaza.sfxclashroyale.Audio159732.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.lorvaza.sfxclashroyale.Audio159732.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.lorvaza.sfxclashroyale.Audio159732.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.lorvaza.sfxclashroyale.Audio159732.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.lorvaza.sfxclashroyale.Audio159732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.lorvaza.sfxclashroyale.Audio159732.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.lorvaza.sfxclashroyale.Audio159732.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.lorvaza.sfxclashroyale.Audio159732.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    /**
     * Obtained in onCreate(), so it is set before any intent reaches onHandleIntent().
     */
    private LocalBroadcastManager broadcastManager;
    private static final String SHARED_PREFS_FILE =
            "com.lorvaza.sfxclashroyale.Audio159732.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    /**
     * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
     * while onHandleIntent() runs on the worker thread. Each holds the loader or expander of the
     * most recent request, so a cancel can reach it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This class only ever sets the flag to true. Once a cancel arrives, every later load or
     * expand handled by the same instance ends as cancelled, while a save does not check it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance. Load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Creates the service with a named worker thread.
     */
    public Audio159732_PlaylistManager() {
        super("Audio159732_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this service explicitly as its component, so it is delivered to
        // onHandleIntent() with ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio159732_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);// No maximum age: a saved playlist is never stale

        return intent;
    }

    /**
     * Attempt to load the playlist from the specified file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only when the load completes without failure or cancellation and the
        // file is recent enough. Every other outcome returns null and is reported through the
        // status instead.
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // Taken before load() so the time spent opening does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                storage.load(this, filename);

                // A storage that is already cancelled yields no playlist and leaves the status
                // unchanged.
                if ((! storage.isCancelled()) && (! storage.hasFailed())) {
                    long age = now - storage.timestamp;

                    // A maxAgeMillis of zero or less accepts any age. With maxAgeMillis 86400000
                    // and a timestamp one hour before now, age is 3600000 and the playlist is
                    // accepted. A timestamp later than now gives a negative age, which counts as
                    // stale.
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        playlist = storage.getPlaylist(this);

                        // getPlaylist() can itself mark the loader failed, so hasFailed() is
                        // checked again. In that case the playlist is still returned and passed to
                        // AudioService, but the status becomes ERROR_LOADING.
                        setStatus(storage.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {// Playlist is stale:
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (! storage.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnfe) {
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
     * Reads the status last committed by setStatus() from any component that holds a context, and
     * returns UNKNOWN when nothing has been stored. valueOf() throws IllegalArgumentException if
     * the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
                String status =
                        prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());

                readStatus = PlaylistStatus.valueOf(status);
            }
        }

        return readStatus;
    }

    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio159732.PlaylistManager.";
    }

    /**
     * Replaces the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips saving and goes straight to
        // the ERROR_SAVING path at the end.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Returning here limits the error status and broadcast below to invalid
                    // arguments and failed writes.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        // The status must be set first, because broadcastError() copies the status field into the
        // intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field used by this instance and commits the status name to shared preferences.
     * commit() writes synchronously, so a readStatus() call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences prefs = null;
        this.status = status;
        prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * This check and the two below read the persisted status rather than the instance field. They
     * therefore work from code that has no reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // DON'T set state to CANCELLED when the status is SAVING.
        if ((status != PlaylistStatus.SAVING) &&
                (storage != null) &&
                (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Unlike the loader above, a running or pending expander is cancelled whatever the current
        // status is.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio159732_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding() reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to 86400000 ms, which is one day.
                // createLoadIntent() passes 0 to turn the age check off.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel may arrive while loadPlaylist() runs, so cancellation is checked
                    // through the flag and through both helper objects. loadPlaylist() leaves the
                    // status at LOADING when the loader was cancelled, and the else branch
                    // replaces it with CANCELLED_LOADING.
                    if ((! cancelled) &&
                            (storage == null || (! storage.isCancelled())) &&
                            (expander == null || (! expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                //Broadcast success, include playlistId
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Set before broadcasting so receivers can fetch it through
                                // getCurrentPlaylist().
                                sharedPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // Broadcast failure, supply filename and status
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status is whatever loadPlaylist() left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell why no playlist came back.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            }
            else if (Audio159732_PlaylistManager.ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                playlist = sharedPlaylist;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // A missing resource id extra defaults to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The empty-string test passes for a null filename, so a save is still
                    // attempted and savePlaylist() then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)  {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander starts from the current playlist's id and title. The
                            // four metadata fields are copied below before the resource tracks are
                            // added and the new playlist is built.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.source = playlist.source;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This catches a cancel that arrives during addTracks() or build(). Any
                    // expandedPlaylist already built is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            // The order is: set the status, notify AudioService, replace
                            // sharedPlaylist and send the broadcast. The optional save comes last
                            // and writes the expanded playlist to filename.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                //Broadcast success, include playlistId:
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                sharedPlaylist = expandedPlaylist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // Expanding needs a playlist in sharedPlaylist. Without one, the error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Audio159732_PlaylistManager.ACTION_SAVE.equals(action)) {
                // The playlist is saved as it is held in sharedPlaylist, whether it came from a
                // load, an expansion or setCurrentPlaylist().
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(sharedPlaylist, filename);
            }
            else if (Audio159732_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Handled up in onStartCommand()
            }
        }
    }

    /**
    * Handles cancel requests immediately, before the intent is queued for
    * onHandleIntent().
    */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (Audio159732_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // This runs on the main thread, so the flag and the loader and expander states can
                // change while the worker thread is still inside onHandleIntent().
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // After stopSelf(), onDestroy() runs its own cancellation checks on whatever is
                // still running or pending.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
