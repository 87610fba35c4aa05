/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action shares one prefix. Progress moves
 * through PlaylistStatus values. Each value is kept in a volatile field and committed to shared
 * preferences, so other components can poll it through the static isX helpers. The last loaded or
 * expanded playlist lives in a static field that outlives any one service instance. Expand reads
 * that field, so a load or setCurrentPlaylist must come first. Save writes whatever it holds.
 * Cancel intents are caught in onStartCommand on the main thread, which flags the running loader
 * or expander that the worker then checks.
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

public class Audio141683_PlaylistManager extends IntentService {
    /**
     * Both the request actions and the broadcast actions are built from this prefix, and receivers
     * can fetch it through getActionPrefix to match them.
     */
    private static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    /**
     * Static, so it is shared by every instance and survives the service stopping. It is replaced
     * only by a successful load, a successful expand or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker. fileLoader is reused by both load and save.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true. A new service instance starts again with false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, so it is non-null by the time any intent is handled. Its broadcasts
     * reach only receivers registered with LocalBroadcastManager in this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age. A load intent
     * built elsewhere without this extra falls back to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio141683_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public Audio141683_PlaylistManager() {
        super("Audio141683_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. A stored string that is not an
     * enum name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager", Context.MODE_PRIVATE
        );
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(
                        PREF_STATUS, PlaylistStatus.UNKNOWN.name()
                ));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus in another component sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.Audio141683.PlaylistManager", Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so a receiver can tell which stage failed, for example
     * CANCELLED_LOADING versus ERROR_SAVING. The filename and playlist id extras are added only
     * when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            error.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value rather than the field, so they report the last
     * committed status even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING)? true : false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING)? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING)? true : false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, because savePlaylist then uses
        // fileLoader to write. An active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING &&
                fileLoader != null &&
                (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename falls through to ERROR_LOADING and an error
                // broadcast without trying to load.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // A cancel that arrives during the load wins even if a playlist came back, so
                    // currentPlaylist keeps its old value. The expander check also picks up an
                    // expander cancelled earlier in this same instance.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedBroadcast = new Intent();
                            loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            loadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
                            loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedBroadcast);
                        }
                    } else {
                        Intent notLoadedBroadcast = new Intent();
                        notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        notLoadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedBroadcast);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshots the static field, so a setCurrentPlaylist call made during expansion
                // does not change the source partway through.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String id = source.id;
                    // All four IDs must name string-array resources. A missing extra defaults to
                    // 0, which getStringArray rejects with Resources.NotFoundException.
                    final int audioFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int audioItemTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int audioItemDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int audioItemTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes this check:
                    // with the flag true, savePlaylist(playlist, null) runs, saves nothing and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before building so
                            // onStartCommand can cancel it. It starts from the source id and name
                            // and copies the source metadata before the resource tracks are added.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(audioFilesResId);
                                String[] titles = resources.getStringArray(audioItemTitlesResId);
                                String[] descriptions = resources.getStringArray(audioItemDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(audioItemTrackTypesResId);
                                expander.title = source.title;
                                expander.category = source.category;
                                expander.description = source.description;
                                expander.version = source.version;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel made during build takes precedence over a built playlist, which is
                    // then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        // The save runs only after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when this intent is handled. If none is
                // loaded, savePlaylist reports ERROR_SAVING.
                final Playlist currentPlaylist = Audio141683_PlaylistManager.currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running on the worker. stopSelf then leads to onDestroy. The cancel intent itself is
        // still passed to super.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates a fresh loader for each call and stores it in the field so a cancel can reach it.
     * The clock is read before loading, so the time spent loading is not counted in the age.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result1;
        Playlist result = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                long nowMillis = System.currentTimeMillis();
                fileLoader.load(this, fileName);
                // A cancelled loader returns null without changing the status.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // With maxAge 86400000 and a timestamp 90000000 ms old, the age exceeds the
                    // limit, so the result is null with STALE. A timestamp in the future gives a
                    // negative age, which is also STALE unless the maximum age is non-positive.
                    long ageMillisecs = nowMillis - fileLoader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        result1 = fileLoader.getPlaylist(this);
                        // getPlaylist can mark the loader failed, in which case the status becomes
                        // ERROR_LOADING. result1 is still passed on and returned either way.
                        setStatus(fileLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result1);
                        result = result1;
                    } else {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!fileLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * The playlist is wrapped in a new loader held in fileLoader, so onDestroy's SAVING check
     * leaves it alone. A null playlist, a null or empty name, or an IOException all end in
     * ERROR_SAVING with an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedBroadcast = new Intent();
                    savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    savedBroadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(savedBroadcast);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
}
