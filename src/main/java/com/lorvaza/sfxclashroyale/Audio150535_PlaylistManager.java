/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a saved playlist file
 * and checks its age. An EXPAND intent rebuilds the current playlist with tracks from four
 * string-array resources and may then save it, and a SAVE intent writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static helpers can read it from any context without the service instance, and results go out
 * as local broadcasts carrying the status, file name or playlist id. A CANCEL intent, handled on
 * the main thread in onStartCommand, sets a flag and cancels the live loader or expander, which
 * the worker checks after each step.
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

public class Audio150535_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts take their
     * STATUS extra from it, and onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives any one service instance; it is set after a successful load
     * or expansion, or through setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    static private Playlist currentPlaylist;
    /**
     * The loader and expander of the current job are volatile because onStartCommand and onDestroy
     * cancel them from the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a CANCEL intent and never reset in this class, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate; every broadcast sent through it stays inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared start of the action and broadcast names used below; the extra keys use a different
     * prefix.
     */
    static public String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.";
    }

    public Audio150535_PlaylistManager() {
        super("Audio150535_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio150535_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks read the persisted status, so callers need no running service; readStatus gives
     * UNKNOWN when nothing is stored yet.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file loads whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, final String fileName) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.action.LOAD",
                null, context, Audio150535_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent_) {
        if (intent_ != null) {

            final String action = intent_.getAction();

            if ("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent_.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // one day unless the intent says otherwise
                final long maxAgeMilliseconds = intent_.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist;
                // A null or empty name fails at once with ERROR_LOADING; for a null name the error
                // broadcast carries no FILENAME extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMilliseconds);

                    // Cancellation wins even when a playlist came back: the flag from a CANCEL
                    // intent, or a cancelled loader or expander, reports CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        onPlaylistLoaded(playlist, fileName);
                    } else {
                        // loadPlaylist left the reason in status: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the shared static, so every step of the expansion reads the same
                // playlist.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    // Kept so the error broadcasts below can name the playlist that was being
                    // expanded.
                    String fallbackOldPlaylistId = oldPlaylist.id;
                    // All four array resource ids are needed; a missing extra reads as 0, which is
                    // not a valid resource id.
                    final int filesResId = intent_.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent_.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent_.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent_.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent_.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty name and the SAVE_AFTER_EXPANDING flag; a null name
                    // passes this test, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent_.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;

                    // A CANCEL that arrived before this point ends the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the old id, name, title, description, author
                            // and artwork, and the four arrays are handed to addTracks before
                            // build.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = oldPlaylist.title;
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;
                                expander.artwork = oldPlaylist.artwork;
                                playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander can be cancelled from the main thread while addTracks runs, so
                    // its flag is checked before the result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fallbackOldPlaylistId);
                    } else if (playlist != null) {
                        // EXPANDED is set and broadcast before any save, so listeners see the
                        // expansion even if the save then fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        onPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // Saving moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            playlistExpanded(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, fallbackOldPlaylistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist, not one carried by the intent.
                savePlaylist(currentPlaylist, intent_.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME"));
            }

        }
    }

    /**
     * Ends in a PLAYLIST_SAVED broadcast on success, or in an ERROR broadcast with ERROR_SAVING
     * when the playlist or name is missing or the write throws an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean broadcastError = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand can cancel it; onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError = true;
                }
            }
        } else {
            broadcastError = true;
        }

        if (broadcastError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void playlistExpanded(final Playlist playlist, final String fileName) {
        savePlaylist(playlist, fileName);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Handled here on the main thread because onHandleIntent would only reach a CANCEL after
        // the running job finished; the intent still goes to super and is queued, but
        // onHandleIntent has no branch for it.
        if (intent != null && "com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is cancelled unless a save is in progress, so
        // shutdown does not cut a write short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load, so the age is measured from when loading began.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open leaves the playlist null and the status unchanged.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the one-day default, a file stamped 25 hours ago gives
                    // 90000000 > 86400000 and is STALE; a timestamp in the future gives a negative
                    // age and is STALE as well; a max age of 0 or less skips the check.
                    final long maxAge = currentTime - loader.timestamp;
                    if (maxAgeMilliseconds > 0 && (maxAge < 0 || maxAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // getPlaylist can itself fail, so hasFailed is checked again after it;
                        // AudioService is told in both cases.
                        playlist = loader.getPlaylist(this);
                        setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void onPlaylistLoaded(final Playlist newPlaylist, final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static is updated before the broadcast, so a receiver that calls getCurrentPlaylist
        // sees the new playlist.
        currentPlaylist = newPlaylist;
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void onPlaylistExpanded(final Playlist newPlaylist) {
        // AudioService is given the expanded playlist.
        AudioService.onPlaylistExpanded(newPlaylist);
        if (newPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus in another component sees the new value once
        // this returns.
        final SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, and STATUS is the last value set, so
     * callers set the status before calling this.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN until setStatus has written once; the stored string must be a PlaylistStatus
     * name, as setStatus writes it, because valueOf throws on any other.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio150535.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
}
