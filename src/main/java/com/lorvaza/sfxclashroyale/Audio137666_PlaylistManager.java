/*
 * An IntentService that loads, expands and saves one playlist in the background, handling one
 * intent at a time on its worker thread and reporting each outcome as a local broadcast. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static query methods can read progress without a service instance. A load sets the static
 * current playlist. An expand builds a new playlist from that current one plus four string-array
 * resources, replaces it and can then save it. Cancel requests are acted on in onStartCommand on
 * the main thread, and onHandleIntent checks the resulting flags after each long step.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio137666_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below is built from this prefix, so callers can use it to
	 * build or match those names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager.";

    /**
     * Name of the private preferences file that holds the persisted status under the key "STATUS";
     * readStatus and setStatus must use the same name and key.
     */
    private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.Audio137666.PlaylistManager";

	private static final String INTENTS_ACTION_PREFIX = ACTION_PREFIX + "action.";
    private static final String INTENT_ACTION_LOAD = INTENTS_ACTION_PREFIX + "LOAD";
    private static final String INTENT_ACTION_EXPAND = INTENTS_ACTION_PREFIX + "EXPAND";
    private static final String INTENT_ACTION_SAVE = INTENTS_ACTION_PREFIX + "SAVE";
    private static final String INTENT_ACTION_CANCEL = INTENTS_ACTION_PREFIX + "CANCEL";

    /**
     * The same extra keys are put on the outgoing broadcasts, so receivers must read extras with
     * exactly these names.
     */
    private static final String INTENT_EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
    private static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    private static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Broadcasts go only through LocalBroadcastManager, so receivers must register with it in the
     * same process; each one carries the default category.
     */
    public static final String INTENTS_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String INTENTS_BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
    public static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENTS_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENTS_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENTS_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENTS_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String INTENT_BROADCAST_ERROR = INTENTS_BROADCAST_PREFIX + "ERROR";

    /**
     * Equals 86,400,000; used as the max age when a LOAD intent lacks the max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 1000L * 24L * 60L * 60L;	// 1000 millisecs/sec * 24 hours * 60 minutes * 60 secs

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * callers outside the instance use readStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never reset in this class, so once set it cancels every
     * later load or expand handled by this instance.
     */
    private volatile boolean cancelled;

    /**
     * Held in fields so the main-thread cancel path in onStartCommand and onDestroy can reach the
     * loader or expander running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Assigned in onCreate; every broadcast below depends on it, so none can be sent before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance and is shared with other callers in the
     * process; a successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio137666_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio137666_PlaylistManager.class.getSimpleName());
    }

    /**
	 * Creates an Intent with the action to load a playlist.
	 * 
	 * @param context
	 *            The context in which to load the intent.
	 * @param filename
	 *            The filename of the playlist to load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio137666_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, because loadPlaylist compares ages only
		// when maxAgeMillis > 0; a LOAD intent without this extra gets the 24-hour limit instead.
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reported as an error
     * by the loader. If the loader is cancelled without throwing, status stays LOADING. The
     * loader is stored in the field before reading so a cancel can reach it mid-read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before reading, so the time spent in load does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    // Example: now = 10,000 and timestamp = 4,000 give an age of 6,000, which is
                    // stale when maxAgeMillis is 5,000; a negative age, from a timestamp later
                    // than now, also counts as stale.
                    long loaderAge = now - this.playlistLoader.timestamp;
                    if (maxAgeMillis > 0
                            && ((loaderAge < 0) || (loaderAge > maxAgeMillis))
                            ) {
                        // Playlist is too old.  Cancel loading.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // hasFailed is checked again after getPlaylist, so a failure inside it
                        // reports ERROR_LOADING rather than FRESH; AudioService is notified in
                        // both cases.
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(this.playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!this.playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE
        );
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // setStatus stores enum names, which valueOf maps back to the same constant.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; a successful save returns early, so that tail runs only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets a CANCEL intent mark this saver CANCELLED, while onDestroy
            // leaves it alone because status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Notify listeners that the playlist was saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(INTENTS_BROADCAST_CATEGORY);
                    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, then commit() writes synchronously on the calling thread, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers must call setStatus before this; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_BROADCAST_ERROR);
        broadcastIntent.addCategory(INTENTS_BROADCAST_CATEGORY);
        broadcastIntent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
        if (filename != null) broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted value on each call, so they reflect the last setStatus made
     * by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any currently pending operation
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored; IntentService can deliver one when the system restarts the
        // service.
        if (intent != null) {
            final String action = intent.getAction();

            if (INTENT_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always puts 0.
                long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);	// Playlists older than this are not loaded.  The default is 24 hours.
                // LOADING was already persisted above, so the status briefly reads LOADING before
                // turning into ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Broadcast that there was an error
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of the three flags wins over the result, so even a loaded playlist is
                // dropped and reported as CANCELLED_LOADING. An expander left cancelled by an
                // earlier expand in this instance also triggers this.
                if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // Broadcast that there was an error
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Broadcast that the playlist was loaded
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(INTENTS_BROADCAST_CATEGORY);
                        // Set before the broadcast is sent, so a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Playlist could not be loaded.  Notify listeners.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(INTENTS_BROADCAST_CATEGORY);
                    // The status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the static current playlist; with none set, it ends in
                // ERROR_EXPANDING with no playlist id in the broadcast.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Resources resources;
                    // Each id is expected to name a string-array resource; the arrays are passed
                    // to addTracks in the order files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // With the boolean extra true, filename "list1" saves and "" skips saving; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast that there was an error
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null
                            || (resources = getResources()) == null
                            || ((this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) == null)
                            )
                    {
                        // Do nothing - an error status will be set later
                    } else {
                        // The expander's constructor takes only the id and title, so the other
                        // metadata is copied over before the tracks are added.
                        playlistExpander.description = playlist.description;
                        playlistExpander.category = playlist.category;
                        playlistExpander.author = playlist.author;
                        playlistExpander.artwork = playlist.artwork;
                        expandedPlaylist = playlistExpander.addTracks(resources.getStringArray(filesResId),
                                resources.getStringArray(titlesResId),
                                resources.getStringArray(descriptionsResId),
                                resources.getStringArray(trackTypesResId)).build();
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING and its playlist is dropped, even if build
                    // returned one.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Broadcast that there was an error
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast that the playlist was expanded
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(INTENTS_BROADCAST_CATEGORY);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // the status then moves on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Broadcast that there was an error
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast that there was an error
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so the cancel
            // takes effect while the worker thread is still busy instead of waiting behind the
            // running intent. stopSelf then ends the service, and the super call still queues the
            // intent.
            if (INTENT_ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
