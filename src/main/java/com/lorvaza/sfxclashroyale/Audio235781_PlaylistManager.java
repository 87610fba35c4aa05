/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and stores each
 * step's PlaylistStatus name in private SharedPreferences so the static query helpers can read
 * progress from other components. LOAD reads a file through a PlaylistLoader and checks its age.
 * EXPAND rebuilds the current playlist from four string-array resources through a
 * PlaylistExpander. SAVE writes the current playlist to a file. Outcomes are announced by local
 * broadcasts. The static currentPlaylist links the actions: load and expand replace it, expand and
 * save read it, so EXPAND or SAVE needs an earlier successful load or a setCurrentPlaylist call.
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

public class Audio235781_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by every load and save; volatile because onStartCommand and onDestroy cancel it
     * from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset here, so a LOAD or EXPAND still queued on this instance after
     * a CANCEL ends in a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which the IntentService tears down
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio235781_PlaylistManager() {
        super("Audio235781_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string always comes from
     * setStatus via name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The in-memory field and the preference are updated together; commit writes synchronously, so
     * a readStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(
                "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = ((prefs != null) ? prefs.edit() : null);
        if (editor != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }

    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file write is not cut short; loading and
        // expanding are cancelled because their results would have no receiver once the service is
        // gone.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            // Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours;
            // createLoadIntent passes 0, which turns the age check off.
            if ("com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename extra.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load returns because a CANCEL handled on
                    // the main thread can land while loadPlaylist is running.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            playlist = checkPlaylistLoad(playlist, filename);
                        } else {
                            // A null playlist here means not found, stale, or a load error; the
                            // broadcast carries whichever status loadPlaylist stored, so receivers
                            // can tell these cases apart.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean savePlaylist = false;
                // The static field is copied once so that a setCurrentPlaylist call during
                // expansion cannot switch playlists halfway through.
                final Playlist workingPlaylist = currentPlaylist;
                if (workingPlaylist != null) {
                    final String playlistId = workingPlaylist.id;

                    // Each missing ID defaults to 0, which is never a valid resource ID, so
                    // callers must supply all four string-array IDs.
                    final int filesResId = intent.getIntExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; if saving was requested, savePlaylist then
                    // rejects the null name with ERROR_SAVING after the expansion succeeds.
                    if (!"".equals(filename) && intent.getBooleanExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        savePlaylist = true;
                    }

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingPlaylist.id);
                        return;
                    } else if (workingPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
                            if (expander != null) {
                                final String[] freshFiles = resources.getStringArray(filesResId);
                                final String[] freshTitles = resources.getStringArray(titlesResId);
                                final String[] freshDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] freshTrackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = workingPlaylist.description;
                                expander.author = workingPlaylist.author;
                                expander.artwork = workingPlaylist.artwork;
                                expander.category = workingPlaylist.category;
                                // The new expander takes the working playlist's id, name and
                                // metadata and then adds the resource tracks; addTracks returns
                                // the expander, so build can be chained.
                                playlist = expander.addTracks(freshFiles, freshTitles, freshDescriptions,
                                        freshTrackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Cancellation is checked before the result, so a playlist built by an
                    // expander that was cancelled meanwhile is discarded.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // AudioService is notified first, then checkPlaylistExpand stores the
                        // playlist as current and broadcasts; the optional save comes last and
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        checkPlaylistExpand(playlist);
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever playlist is current; savePlaylist reports an error if that
                // playlist or the filename is missing.
                playlist = currentPlaylist;
                final String filename = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.action.CANCEL".equals(action)) {
                //no-op
            }
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
     * immediately and does not wait behind the work it is meant to stop; the intent is still
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept the stored file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.action.LOAD", null,
                context, Audio235781_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and the file is fresh enough; every other
     * path returns null after storing NOT_FOUND, ERROR_LOADING or STALE, except the cancelled path
     * described below.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus localStatus;

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                // When the loader was cancelled without throwing, this returns null and leaves the
                // status unchanged.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loadTime = loader.timestamp;
                    final long age = currentTime - loadTime;
                    // A maxAgeMillis of 0 or less accepts any age. Otherwise, with the default
                    // 86400000 ms, a timestamp 90000000 ms old gives age 90000000, which is over
                    // the limit, so the status becomes STALE. A timestamp in the future gives a
                    // negative age, which is also treated as stale.
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        // getPlaylist can itself mark the loader failed, so hasFailed is checked
                        // again here.
                        setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                localStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                localStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }

            setStatus(localStatus);
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Otherwise the
     * loader is replaced by one that wraps the playlist, and a successful write broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE will use without first running LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio235781_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The playlist is stored as current before the broadcast is sent, so a receiver that calls
     * getCurrentPlaylist gets the one just loaded.
     */
    private Playlist checkPlaylistLoad(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }

        return playlist;
    }

    /**
     * The status extra is always included; the filename and the playlist ID are added only when
     * they are non-null. Load and save errors therefore carry a filename, and expand errors carry
     * a playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * As with loading, currentPlaylist is updated before PLAYLIST_EXPANDED is sent, so receivers
     * read the expanded playlist.
     */
    private void checkPlaylistExpand(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.lorvaza.sfxclashroyale.Audio235781.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
