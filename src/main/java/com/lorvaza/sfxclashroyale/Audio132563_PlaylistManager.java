/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step moves a PlaylistStatus that setStatus
 * keeps in a volatile field and also commits to private SharedPreferences, so the static helpers
 * can read it from other components. Loading and expanding both replace the static
 * currentPlaylist, which a save request, or a save after expanding, then writes to a file. Cancel
 * intents are caught in onStartCommand on the main thread, so they take effect while a queued job
 * is still running: they set a flag and cancel the active loader or expander.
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
public class Audio132563_PlaylistManager extends IntentService {

    // Actions this Service can respond to
    private static final String ACTION_LOAD_PLAYLIST
            = "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL_LOADING_PLAYLIST
            = "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE_PLAYLIST
            = "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST
            = "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.action.EXPAND";

    // Playlist state broadcast intent actions
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR
            = "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.broadcast.ERROR";

    // Playlist preferences
    private static final String PREFERENCES_FILENAME
            = "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    // Default maximum age of a saved playlist: 24 hours
    private static final long PLAYLIST_SAVE_MAX_AGE_DEFAULT = 1000 * 60 * 60 * 24;

    /**
     * Intent extra keys use a prefix without the Audio132563 segment, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast below can rely
     * on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * onHandleIntent checks it after a load and before an expand.
     */
    private volatile boolean cancelled;

    /**
     * The expander or loader of the job in progress, kept so onStartCommand and onDestroy can
     * cancel it from the main thread; loader is also replaced by the one used for saving.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it
     * to tell listeners why, while other components use readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared by every instance and by callers of get/setCurrentPlaylist; it is the source for
     * expand and save, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;

    public Audio132563_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio132563_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the playlist from the given file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio132563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets the 24-hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable. Stale, missing and read
     * errors set a status; a cancelled loader leaves it unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // Time is taken before the load, so the age is measured from when the request started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled loader returns null without touching the status, leaving LOADING for
            // onHandleIntent to replace with CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // Example: with the 24-hour default of 86,400,000 ms, a file stamped 25 hours earlier
            // gives 90,000,000 ms and is STALE; a timestamp later than now gives a negative age
            // and is STALE too. With maxAgeMillis 0 both tests are skipped.
            long ageMillis = now - loader.timestamp;
            // Check the age of the playlist to be loaded
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // hasFailed is checked again after getPlaylist; whichever status results, the returned
            // playlist goes to AudioService and back to the caller.
            playlist = loader.getPlaylist(this);
            setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent checks for
            // cancellation.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException ex) {
            // A missing file gets its own status so listeners of the not-loaded broadcast can tell
            // it from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context without a running
     * service; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Common prefix of every ACTION_ and BROADCAST_ string above, for callers that build or match
     * those names.
     */
    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio132563.PlaylistManager.";
    }

    /**
     * Lets other components set the playlist that the next expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio132563_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename; that case and an IOException both end
     * in ERROR_SAVING and an error broadcast carrying the filename. Success sets SAVED and
     * broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, so onDestroy sees it; onDestroy leaves the loader
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Tell anyone who cares that the save completed
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit persists the value before returning, so the status outlives the service and
     * readStatus in other components sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name, set by the caller just before, tells listeners which step failed; filename
     * and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        // Tell anyone who cares that the operation failed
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
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so callers need no service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio132563_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio132563_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled on destroy unless a save is in progress,
        // so a save is left to finish; a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports it while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0 here; only intents without the extra use
                // the 24-hour limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_SAVE_MAX_AGE_DEFAULT);
                // An absent or empty filename fails at once with ERROR_LOADING, before any loader
                // is made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation overrides whatever loadPlaylist set, even when a playlist did load,
                // and it is reported as an error broadcast rather than as not-loaded.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    // Tell anyone who cares that the load failed
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells listeners why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else if (playlist != null) {
                    // Tell anyone who cares that the load completed
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // A loaded playlist becomes the shared current playlist before listeners hear
                    // of it, so they can read it with getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources = null;

                Playlist playlist = null;

                // Expanding builds on the current playlist; with none set it fails before reading
                // any extras.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts after the expand can name the source playlist.
                final String defaultId = sourcePlaylist.id;

                // Each id must name a string-array resource; the files, titles, descriptions and
                // track types arrays go to addTracks in that order.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs the extra set to true and a non-empty filename; a
                // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received before this point stops the expand before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else if (sourcePlaylist == null) {
                    playlist = null;
                } else {
                    resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    }
                    else {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander == null) {
                            playlist = null;
                        }
                        else {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] itemDescriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            // The expander takes the source's id and title through its constructor
                            // and these four fields here, so the expanded playlist keeps the
                            // source's metadata.
                            expander.description = sourcePlaylist.description;
                            expander.category = sourcePlaylist.category;
                            expander.author = sourcePlaylist.author;
                            expander.version = sourcePlaylist.version;
                            playlist = expander.addTracks(files, titles, itemDescriptions, trackTypesArray).build();
                        }
                    }
                }

                // A cancel that arrives while addTracks or build runs is caught here even if a
                // playlist was built; that playlist is then neither stored nor broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, defaultId);
                    return;
                }

                if (playlist != null) {

                    // EXPANDED is set before AudioService and listeners are told; a following save
                    // then moves the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcastIntent = null;

                    if (playlist != null) {
                        // Tell anyone who cares that the expand completed
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source as current, so a later save
                        // request writes the expanded one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Was there a pending request to save the playlist after expanding?
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, defaultId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; with no current
                // playlist it reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {

                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the job now running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOADING_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed on and queued; onHandleIntent does
        // nothing for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
