/*
 * Runs playlist loading, expanding and saving as queued requests, handled one intent at a time on
 * the service's worker thread. Each LOAD, EXPAND or SAVE request first records a PlaylistStatus.
 * setStatus also writes that status to private shared preferences, so the static helpers can read
 * it from any component. Each request then reports its outcome as a local broadcast carrying the
 * filename, playlist id or status. The static currentPlaylist links the steps: LOAD sets it,
 * EXPAND reads it and replaces it with the expanded playlist, and SAVE writes it out. CANCEL is
 * acted on in onStartCommand on the main thread, and onDestroy also cancels any live loader or
 * expander.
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

public class Audio159733_PlaylistManager extends IntentService {

    /**
     * Replaced by each load or save; onStartCommand and onDestroy touch it from the main thread
     * while the worker uses it, and volatile lets them see the latest instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND handlers test it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single service instance and is shared through the static
     * accessors below.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy that broadcastError and onDestroy read; setStatus keeps the persisted copy in
     * step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio159733_PlaylistManager() {
        super("Audio159733_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness
     * check; an intent without that extra falls back to one day (86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio159733_PlaylistManager.getActionPrefix() +
                "action.LOAD", null, context, Audio159733_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails or is stale, or when the file is missing or
     * unreadable. The status then tells which, except on cancel, where it stays as the caller set
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age below compares the stored
                // timestamp with the moment the request began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms
                // old is STALE, and a timestamp in the future gives a negative age and is STALE
                // too; a max age of 0 or less accepts any age.
                long ageMilliseconds = (now -
                        loader.timestamp);
                if (maxAgeMilliseconds > 0) {
                    if (ageMilliseconds < 0L ||
                            ageMilliseconds > maxAgeMilliseconds) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = loader.getPlaylist(this);
                // getPlaylist can still mark the loader failed, so the status is chosen after it
                // rather than assumed FRESH.
                setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O errors, so PLAYLIST_NOT_LOADED
                // receivers can tell the two cases apart by the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus from the same preferences file, so any
     * component can check progress without binding. It returns UNKNOWN when nothing is stored yet;
     * valueOf throws IllegalArgumentException for a stored string that names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy both here and in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename at once. On success it broadcasts
     * PLAYLIST_SAVED and returns early. A rejected argument or an IOException falls through to
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces any loading one, and the SAVING status set above keeps
            // onDestroy from marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(getActionPrefix() +
                        "broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the volatile field and the persisted copy together; commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.Audio159733.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as an extra, so callers set the status before calling this; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() +
                "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every outcome is sent through this manager, and onCreate runs before onHandleIntent, so
        // it is ready before any request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, and only a pending or running load is marked
        // CANCELLED; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() +
                    "action.LOAD").equals(action)) {
                // Set before the filename check, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent sends 0 instead.
                long maxAgeMilliseconds = intent.getLongExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Checked after loadPlaylist returns, so a CANCEL that arrived during the load
                // overrides any result the load produced.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        intent2.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                        intent2.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(getActionPrefix() +
                            "broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // The status tells receivers why nothing was loaded, for example NOT_FOUND or
                    // STALE.
                    intent2.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", this.status.name());
                    intent2.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent2);
                }
            } else if ((getActionPrefix() +
                    "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works on whatever currentPlaylist holds, so it needs a prior LOAD or
                // setCurrentPlaylist; with neither it fails at once.
                Playlist rawPlaylist = currentPlaylist;
                if (rawPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String rawPlaylistId = rawPlaylist.id;
                // Each of the four ids defaults to 0, which is never a valid resource id, so a
                // caller must pass all four or getStringArray throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // A missing filename is not equal to the empty string, so with the flag set it
                // still enables saving, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(
                                "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                // Only a CANCEL that arrived before this point is seen here; one that arrives
                // during the build is caught by the expander check below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the source's id, name and metadata; only
                            // the tracks come from the resource arrays.
                            expander.author = rawPlaylist.author;
                            expander.category = rawPlaylist.category;
                            expander.description = rawPlaylist.description;
                            expander.artwork = rawPlaylist.artwork;
                            playlist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before currentPlaylist is replaced by
                    // it.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(getActionPrefix() +
                                "broadcast.PLAYLIST_EXPANDED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        intent2.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    // Saving changes the status again, from EXPANDED to SAVING and then to SAVED
                    // or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, rawPlaylistId);
                }
            } else if ((getActionPrefix() +
                    "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING if currentPlaylist is
                // still null.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() +
                    "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach the loader or
     * expander that a worker request is using right now instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() +
                    "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation checks; the CANCEL
                // intent is still passed to super and queued, where onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
