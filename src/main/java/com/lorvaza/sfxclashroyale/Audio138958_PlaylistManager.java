/*
 * Runs playlist work on a background worker thread: loading a playlist file, expanding the current
 * playlist from string-array resources, and saving it. Results go out as local broadcasts, and
 * progress is kept as a status name in private preferences. LOAD, EXPAND and SAVE intents are
 * handled one at a time in onHandleIntent. Each works through the static loadedPlaylist: LOAD
 * fills it, EXPAND replaces it with a larger playlist and may chain a save, and SAVE writes it
 * out. CANCEL is caught in onStartCommand on the main thread, where it raises a volatile flag and
 * cancels the active loader or expander. Static helpers read the stored status, so other
 * components can check progress without binding to the service.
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
public class Audio138958_PlaylistManager extends IntentService {

    /**
     * Holds the loader of the latest load or save. It is volatile because onStartCommand and
     * onDestroy, on the main thread, read it and set its state while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Raised by a CANCEL intent; nothing in this class lowers it again. While this instance lives,
     * every later LOAD or EXPAND it handles therefore reports a cancelled outcome.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status. setStatus keeps it matching the stored preference, and
     * error and not-loaded broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; an IntentService is destroyed and
     * recreated between bursts of intents.
     */
    private static Playlist loadedPlaylist = null;

    public Audio138958_PlaylistManager() {
        super("Audio138958_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, final String playlistFilename) {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.action.LOAD", null,
                context, Audio138958_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", playlistFilename);
        // The explicit 0 turns off the age check in loadPlaylist, which only applies when
        // maxAgeMillis > 0. A LOAD intent without this extra falls back to the one-day default
        // instead.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns null on stale, missing, unreadable, cancelled or failed loads. Each case except
     * cancelled also records its status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load runs, so the age is measured from the start of
                // loading. For example, timestamp 1,000, systemTime 86,500,000 and maxAgeMillis
                // 86,400,000 give an age of 86,499,000, which is past the limit, so the result is
                // STALE.
                final long systemTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = systemTime - loader.timestamp;
                    // A negative age means the stored timestamp is later than now, and that is
                    // also treated as STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // hasFailed is checked again after getPlaylist, so a loader that reports
                    // failure at that point gives ERROR_LOADING. The playlist is still handed to
                    // AudioService and returned either way.
                    playlist = loader.getPlaylist(this);
                    setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preference file that setStatus writes, so callers see the worker's latest
     * status. A missing key yields UNKNOWN, and a stored name that is not a constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                context.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus
                    .valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast name this class uses begins with this prefix, for example the
     * prefix followed by "broadcast.PLAYLIST_SAVED".
     */
    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on without going through LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. A successful save returns early, so the closing error steps run only on bad input
     * or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one that wraps the playlist, so a CANCEL during
            // the save can reach it. onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(localIntent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus callers on other threads see the new value as
     * soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus first, as every caller here
     * does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Same stored-status test as isExpanding, widened to LOADING. isSavingOrExpanding below does
     * the same with SAVING.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every sendBroadcast call on the worker thread
        // has a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled here; only a pending or running load is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // A null or empty filename is rejected below before any loader is created.
                final String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of three signals wins over a loaded playlist: the flag, the loader's
                    // state, or an expander left cancelled by an earlier EXPAND in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            loadedPlaylist = playlist;
                            localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a playlist already in loadedPlaylist, either from LOAD or from
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);

                // Taken as a local copy so a setCurrentPlaylist call mid-expansion cannot change
                // the playlist being built.
                Playlist toExpand = loadedPlaylist;

                if (toExpand != null) {
                    Playlist playlist = null;
                    boolean save = false;

                    String existingPlaylistId = toExpand.id;

                    // If any of these four extras is missing, 0 is passed to getStringArray, which
                    // throws Resources.NotFoundException because 0 is never a valid resource id.
                    int filesRes = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsRes = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesRes = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so the save flag is still read;
                    // savePlaylist then rejects the null and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    } else {
                        save = false;
                    }
                    // Checked before any resources are read, so a cancel that arrives before
                    // expansion starts does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the original's id and name from the
                            // constructor and its title, author, description and category from the
                            // copies below.
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);
                                expander.title = toExpand.title;
                                expander.author = toExpand.author;
                                expander.description = toExpand.description;
                                expander.category = toExpand.category;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build outranks a built playlist, and the error
                    // carries the id captured before expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the built, expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, as in LOAD, so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            loadedPlaylist = playlist;
                            localIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                } else {
                    // No playlist was loaded, so the error broadcast has no id and no filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // Saves whatever loadedPlaylist holds when this runs; a null there ends in
                // ERROR_SAVING through savePlaylist.
                final Playlist toSave = loadedPlaylist;

                savePlaylist(toSave, filename);
            } else if ("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once, even
     * while an earlier intent is still working on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio138958.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which triggers onDestroy's own cancellation of a pending or
                // running loader or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
