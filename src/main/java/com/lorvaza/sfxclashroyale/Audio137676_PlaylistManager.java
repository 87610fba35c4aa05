/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts whose action names share the prefix from
 * getActionPrefix. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so static helpers such as readStatus and isLoadingOrExpanding can answer from any
 * context without a reference to the service. A successful load or expand replaces the static
 * current playlist, which later EXPAND and SAVE requests work on, so those need a prior load or a
 * call to setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread rather than
 * waiting behind queued work.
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

public class Audio137676_PlaylistManager extends IntentService {
    /**
     * Static, so every instance shares it and it outlives a stopped service for as long as the
     * process lives; EXPAND and SAVE read it, while a successful LOAD or EXPAND overwrites it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value written by saveStatus; broadcastError and the NOT_LOADED response
     * copy its name into the STATUS extra, and onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save so that CANCEL and onDestroy can mark it
     * cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistTask;
    private volatile Playlist.PlaylistExpander expandTask;

    public Audio137676_PlaylistManager() {
        super("Audio137676_PlaylistManager");
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as no age limit; an intent without that
     * extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio137676_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on every failure or cancel path and sets the status itself on all but the
     * cancel path; the caller combines the null result with the cancel flags to pick its
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistTask = new Playlist.PlaylistLoader();
        if (playlistTask == null)
            return loadedPlaylist;
        try {
            // The clock is read before loading, so time spent loading does not count toward the
            // age.
            long now = System.currentTimeMillis();
            playlistTask.load(this, filename);
            // A cancel return leaves the status as the caller set it, usually LOADING.
            if (playlistTask.isCancelled())
                return loadedPlaylist;
            if (playlistTask.hasFailed()) {
                saveStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }
            // Example: with a limit of 86400000 ms and a timestamp 25 hours before now, age is
            // 90000000 ms, above the limit, so the result is STALE; a timestamp later than now
            // gives a negative age and is STALE too.
            long age = now - playlistTask.timestamp;
            if (maxAgeMillis > 0L &&
                    (age < 0 || age > maxAgeMillis)) {
                saveStatus(PlaylistStatus.STALE);
                return loadedPlaylist;
            }

            // hasFailed is checked again after getPlaylist, so a failure recorded during that call
            // yields ERROR_LOADING; AudioService is notified in either case.
            loadedPlaylist = playlistTask.getPlaylist(this);
            saveStatus(playlistTask.hasFailed() ? PlaylistStatus.ERROR_LOADING
                    : PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
        } catch (FileNotFoundException e) {
            saveStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Static so callers without a service instance can query it; returns UNKNOWN when nothing has
     * been stored yet. A stored string matching no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE; the file name and key must match those used in
        // saveStatus.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast name here is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, not live state, so they report the last status written,
     * including one left by an instance that has since ended.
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
        // All responses go through this local broadcaster, so only receivers registered in the
        // same process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so destroying the service does not cut a save
        // short; an expander is cancelled in any case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistTask != null && (playlistTask.isRunning() || playlistTask.isPending())) {
                playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Playlist playlist;
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is written before the filename is checked, so observers see work start even
            // for a request that fails at once.
            saveStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
            // 86400000 ms is one day; it applies only when the intent lacks the extra, while
            // createLoadIntent always sets 0.
            long maxAgeMilliSecs = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (filename == null || "".equals(filename)) {
                saveStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Any of three marks counts as cancelled: the instance flag, the loader, or an
            // expander left from an earlier EXPAND in this instance. This case wins even when a
            // playlist was returned, so no LOADED broadcast is sent then.
            if (cancelled || (playlistTask != null && playlistTask.isCancelled())
                    || (expandTask != null && expandTask.isCancelled())) {
                saveStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent response = new Intent();
                    response.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only here; failed or cancelled loads keep
                    // the previous one.
                    setCurrentPlaylist(playlist);
                    response.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                    response.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(response);
                }
            } else {
                Intent response = new Intent();
                response.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the last saved status: STALE, NOT_FOUND or ERROR_LOADING.
                response.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
                response.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(response);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            // Builds a new playlist from the current one's metadata plus tracks from four parallel
            // string-array resources named by the intent's resource-ID extras.
            saveStatus(PlaylistStatus.EXPANDING);
            String playlistId;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String saveAsFilename;
            boolean saveAfterExpanding = false;
            playlist = currentPlaylist;
            if (playlist == null) {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;
            // Each ID defaults to 0 when its extra is absent; all four must name string-array
            // resources for getStringArray to succeed.
            filesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            saveAsFilename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off; a null one does not, and if SAVE_AFTER_EXPANDING
            // is true, savePlaylist then rejects the null name with ERROR_SAVING.
            if (!"".equals(saveAsFilename))
                saveAfterExpanding = intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            // Checked before any work, so a CANCEL received earlier in this instance stops the
            // expand without reading resources.
            if (cancelled) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expandTask != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = expandTask;
                        // Besides the id and title passed to the constructor, only these four
                        // fields are copied from the current playlist.
                        expander.description = playlist.description;
                        expander.genre = playlist.genre;
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after build, so a cancel during addTracks or build discards the result and
            // the current playlist is kept.
            if (expandTask != null && expandTask.isCancelled()) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                saveStatus(PlaylistStatus.EXPANDED);
                // The service is told about the playlist as it is after expanding.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                playlist = expandedPlaylist;
            } else {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                Intent response = new Intent();
                response.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                response.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(response);
            }
            // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and then
            // SAVED or ERROR_SAVING after receivers heard of the expand.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, saveAsFilename);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            saveStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
            // Saves whichever playlist is current when this intent is handled, which may come from
            // a request queued before it.
            savePlaylist(currentPlaylist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistTask != null) {
                    // Unlike onDestroy, this marks the loader cancelled even during a save.
                    playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void saveStatus(PlaylistStatus status) {
        // The field is set first so broadcastError reports the new status; commit writes
        // synchronously, so a readStatus call in this process after it returns sees the new value.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.Audio137676.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename is reported as ERROR_SAVING before any
        // file work.
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        saveStatus(PlaylistStatus.SAVING);
        // Stored in playlistTask so CANCEL and onDestroy can reach the saving loader.
        playlistTask = new Playlist.PlaylistLoader(playlist);
        if (playlistTask == null) {
            return;
        }
        try {
            playlistTask.save(this, filename);
            // SAVED and its broadcast follow only when save returns without an IOException.
            saveStatus(PlaylistStatus.SAVED);
            Intent response = new Intent();
            response.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(response);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra carries the reason, which each caller sets through saveStatus just before;
     * filename and playlist id are added only when known, so receivers must allow either to be
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(getActionPrefix() + "broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            response.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            response.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(response);
    }
}
