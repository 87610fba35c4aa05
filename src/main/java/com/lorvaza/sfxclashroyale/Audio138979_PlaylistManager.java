/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Before and after each step, the worker stores a
 * PlaylistStatus in private shared preferences. The static is* helpers read that stored status, so
 * other components can check progress without a service instance. A successful load or expansion
 * becomes the static loadedPlaylist; expansion uses it as its template, and a save writes it to a
 * file. Cancel requests are handled in onStartCommand on the main thread, which flags the volatile
 * helpers that the worker checks.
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
 * <p>An {@link IntentService} subclass for handling asynchronous load, expand, and save
 * requests in a service on a separate handler thread.</p>
 * <p class="note">IntentService is made to perform one intent at a time on a worker thread.</p>
 */
public class Audio138979_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.";

    // PlaylistManager actions
    private static final String ACTION_LOAD = "com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio138979.PlaylistManager.action.CANCEL";

    // PlaylistManager extras
    private static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";

    // Shared playlist
    private static Playlist loadedPlaylist;

    // Helpers
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Like playlistLoader above, volatile because onStartCommand and onDestroy cancel these
     * helpers on the main thread while the worker thread may be using them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last value passed to saveStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request in onStartCommand and checked by the LOAD and EXPAND handlers on the
     * worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

	/**
	 * The status lives in this private preferences file so the static is* helpers can read it from
	 * any ContextWrapper, not only from this service.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX + "Audio138979.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";


	public Audio138979_PlaylistManager() {
        super("Audio138979_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform action LOAD for the given file,
     * without an age limit on the stored playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio138979_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist. An intent without this extra falls back to
        // the 24-hour default in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

 	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// saveStatus stores status.name(), so valueOf maps the stored string back to the same
		// constant. With no entry stored, the result stays UNKNOWN.
		if (prefs != null && prefs.contains(PREFS_STATUS))
		    status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
    }

    /**
     * Broadcast actions are this prefix plus a suffix, for example getActionPrefix() +
     * "broadcast.PLAYLIST_LOADED", so receivers can build matching filters.
     */
    public static String getActionPrefix() {
		 return ACTION_PREFIX + "Audio138979.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that later EXPAND requests use as a template and SAVE requests
		// write out.
		loadedPlaylist = playlist;
    }

    /**
     * Returns null unless the file was read and is fresh. Stale, missing and unreadable files set
     * STALE, NOT_FOUND or ERROR_LOADING. A cancelled read leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before loading, so the time spent reading the file does not count
                // toward its age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        // Example: maxAgeMillis 86,400,000 (24 h) and a timestamp written 25 h
                        // earlier give ageMillis 90,000,000, which exceeds the limit and yields
                        // STALE. A timestamp later than now gives a negative age, which is also
                        // STALE.
                        long ageMillis = now - playlistLoader.timestamp;
                        if (
                            maxAgeMillis > 0 && // zero or negative means no age limit
                            (ageMillis < 0 || ageMillis > maxAgeMillis)
                        ) {
                            saveStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = playlistLoader.getPlaylist(this);
                            // hasFailed is read again after getPlaylist, so a failure there stores
                            // ERROR_LOADING. The playlist is still returned and still passed to
                            // AudioService.
                            saveStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                    : PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last request handled, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write is not cut short. A pending or
        // running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcastIntent;
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // Stored first so isLoadingOrExpanding reports true while the file is read.
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 h default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 /* hours */ * 60 * 60 * 1000 /* milliseconds */);
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancellation from the flag or from either helper overrides whatever status
                // loadPlaylist stored, and reports CANCELLED_LOADING.
                if (
                    cancelled ||
                    playlistLoader != null && playlistLoader.isCancelled() ||
                    playlistExpander != null && playlistExpander.isCancelled()
                ) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "Audio138979.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "Audio138979.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver calling getCurrentPlaylist sees
                        // the new playlist. The field is static and shared by all instances.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                // Stored first so isExpanding and isSavingOrExpanding report true during
                // expansion.
                saveStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the template stays the same for the whole expansion,
                // even if loadedPlaylist is replaced meanwhile.
                final Playlist templatePlaylist = loadedPlaylist;
                if (templatePlaylist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = templatePlaylist.id;
                // Missing extras default to 0. Each ID must name a string-array resource, because
                // getStringArray throws Resources.NotFoundException otherwise.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null one does not. Example: "" with the
                // flag true gives false, while null with the flag true gives true, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylist.id);
                    return;
                } else if (templatePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expanded playlist takes the template's id and title here, and its
                        // description, category, author and folder below.
                        playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            playlistExpander.description = templatePlaylist.description;
                            playlistExpander.category = templatePlaylist.category;
                            playlistExpander.author = templatePlaylist.author;
                            playlistExpander.folder = templatePlaylist.folder;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives while tracks are being added or built takes priority over
                // a finished playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // Status, AudioService and loadedPlaylist are all updated before the
                    // broadcast. The broadcast goes out before any save, which then moves the
                    // status on to SAVING.
                    saveStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "Audio138979.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                // Writes whatever loadedPlaylist holds at this moment, which is the last playlist
                // loaded, expanded or set.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // don't need to do anything here, onStartCommand does all the work
            }
        }
    }

    private void savePlaylist(Playlist savePlaylist, String filename) {
        Intent broadcastIntent;
        boolean failed = false;
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // plus an error broadcast.
        if (savePlaylist == null || filename == null || "".equals(filename)) {
            failed = true;
        } else {
            saveStatus(PlaylistStatus.SAVING);
            // Replacing the shared field lets a CANCEL or onDestroy reach this loader; onDestroy
            // skips it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(savePlaylist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // Reached only if save returns without an IOException; other exceptions are
                    // not caught here.
                    saveStatus(PlaylistStatus.SAVED);
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "Audio138979.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    failed = true;
                    e.printStackTrace();
                }
            }
        }
        if (failed) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void saveStatus(PlaylistStatus status) {
        this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so the stored status is current before the next
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // EXTRA_STATUS comes from the status field, so callers must call saveStatus first. The
        // filename and playlist id are added only when they are non-null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "Audio138979.PlaylistManager.broadcast.ERROR");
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as each intent arrives, before it is queued, so a cancel
            // takes effect immediately instead of waiting behind the request that is running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still passed on and queued; onHandleIntent then ignores ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Null until a load or expansion succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

}
