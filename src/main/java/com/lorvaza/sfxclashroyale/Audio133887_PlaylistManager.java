/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome twice: as a PlaylistStatus stored in private shared preferences and as a local
 * broadcast. Callers start it with intents built by createLoadIntent or carrying the action and
 * extra keys below. onHandleIntent dispatches on the action to loadPlaylist or savePlaylist, and
 * every step records its status through setStatus, which broadcastError later reads back. The
 * static currentPlaylist passes work between jobs: a successful load or expand replaces it, and
 * expand and save read it. Cancel intents are handled in onStartCommand on the main thread, which
 * flags the service and cancels the loader or expander the worker thread may be using.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvaza.sfxclashroyale.Playlist.PlaylistExpander;
import com.lorvaza.sfxclashroyale.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so a load, an
 * expand and a save sent in that order also run in that order.
 */
public class Audio133887_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below begins with this string, which getActionPrefix
     * returns. The extra keys use a different prefix that lacks the Audio133887 segment.
     */
    private static final String PLAYLIST_MANAGER_LOWER =
            "com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.";
    /**
     * Preferences file whose only key is PREF_STATUS, the name of the last status set.
     */
    private static final String PREFS_NAME =
            "com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Base for broadcast actions. Suffixes are .PLAYLIST_LOADED, .PLAYLIST_NOT_LOADED,
     * .PLAYLIST_EXPANDED, .PLAYLIST_SAVED and .ERROR.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_LOWER =
            "com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.broadcast";
    private static final String ACTION_LOAD =
            "com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.lorvaza.sfxclashroyale.Audio133887.PlaylistManager.action.CANCEL";
    private static final String FILENAME =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns the age check in loadPlaylist off. When the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String MAX_AGE_MILLISECS =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource IDs of the string arrays that are read during expansion. A missing extra reads as
     * 0.
     */
    private static final String FILES_ARRAY_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_ARRAY_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_ARRAY_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_ARRAY_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the FILENAME extra is not the empty string.
     */
    private static final String SAVE_AFTER_EXPANDING =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a cancel intent. Nothing in this class clears it, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is reachable through getCurrentPlaylist and setCurrentPlaylist without an
     * instance. It is the input to both expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio133887_PlaylistManager() {
        super("Audio133887_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN. The stored value is untouched until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    // create an intent filled with fields for loading a playlist
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio133887_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // An age of 0 disables the staleness check, because STALE requires maxAgeMillisecs > 0.
        // Playlists loaded through this intent are therefore never STALE.
        intent.putExtra(MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    // load a playlist from a local file
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the start of this call.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If open fails without throwing, playlist stays null and the status becomes
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example: with
                    // the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                    // STALE and the playlist stays null.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        // hasFailed is checked again after getPlaylist. Even on failure, the
                        // returned playlist is still handed to AudioService and to the caller.
                        setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // figure out the status of the last-requested operation from the shared
    // preferences
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = cw
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException for a string that is not a constant name.
        // setStatus only ever writes s.name(), so stored values match.
        if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // get the prefix shared by this service's actions and broadcasts
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_LOWER;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // save the playlist to a local file
    private void savePlaylist(Playlist playlist, String saveFilename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING.
        if ((playlist != null) && (saveFilename != null) && !("".equals(saveFilename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, saveFilename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(
                        PLAYLIST_MANAGER_BROADCAST_LOWER +
                                ".PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME, saveFilename);
                // Sent only after save returns without an IOException.
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        // Reached when the arguments are invalid or the save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(saveFilename, null);
    }

    // set the status of the currently-executing operation
    private void setStatus(PlaylistStatus s) {
        // The field is set first, so broadcastError, which reads status, reports this value.
        status = s;

        SharedPreferences sharedPref = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);

        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, s.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    // broadcasts an error's status
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(
                PLAYLIST_MANAGER_BROADCAST_LOWER + ".ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reports whatever status was set last, so each caller sets the error status before
        // calling this.
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // get the currently-loaded playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // return true if we're currently expanding a playlist
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    // return true if we're currently loading a playlist
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // isLoading and isSaving both count EXPANDING, so during an expansion all three checks
        // return true.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // return true if we're currently saving a playlist
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast uses this. onCreate runs before any intent is handled, so it is set by
        // then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // The loader is left alone while the status is SAVING. Otherwise a running or pending
        // loader is marked cancelled, and a busy expander is cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isRunning() || loader.isPending())) {
            loader.state =
                    PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isRunning() || expander.isPending())) {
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
                final String filename = intent.getStringExtra(FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancel signals, including the flag set by a cancel intent,
                    // yields CANCELLED_LOADING even if a playlist was loaded.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_LOWER + ".PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(FILENAME, filename);
                            loadedIntent.putExtra(PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_LOWER + ".PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, including
                        // when open failed without an exception.
                        notLoadedIntent.putExtra(STATUS, status.name());
                        notLoadedIntent.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without touching
                    // any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from a snapshot of currentPlaylist. If it is null, the result is
                // ERROR_EXPANDING with neither a filename nor an ID in the broadcast.
                Playlist playlist = currentPlaylist;
                String oldPlaylistID = null;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    oldPlaylistID = playlist.id;
                    int filesArrayID = intent.getIntExtra(FILES_ARRAY_ID, 0);
                    int titlesArrayID = intent.getIntExtra(TITLES_ARRAY_ID, 0);
                    int descriptionsArrayID = intent.getIntExtra(DESCRIPTIONS_ARRAY_ID, 0);
                    int trackTypesArrayID = intent.getIntExtra(TRACK_TYPES_ARRAY_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename is not equal to "", so the flag is still read. A save with
                    // that null name then ends in an ERROR_SAVING broadcast.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(
                                        SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before the expander was built returns early and
                    // reports the playlist's ID.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander copies the id, name and metadata of the current
                            // playlist. The four arrays are passed together to addTracks.
                            expander =
                                    new PlaylistExpander(
                                            playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesArrayID);
                                String[] titles = res.getStringArray(titlesArrayID);
                                String[] descriptions = res.getStringArray(descriptionsArrayID);
                                String[] trackTypes = res.getStringArray(trackTypesArrayID);
                                expander.description = playlist.description;
                                expander.language = playlist.language;
                                expander.category = playlist.category;
                                expander.author = playlist.author;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over any playlist it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist. currentPlaylist is
                        // switched to the expanded one just below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_MANAGER_BROADCAST_LOWER + ".PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast. The stored status therefore
                        // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, oldPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded before savePlaylist checks its arguments. Invalid arguments
                // then turn it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker thread is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state =
                            PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start ID asks to stop the service whatever is still queued.
                // onDestroy then cancels the loader and expander as well.
                stopSelf();
            }
        }
        // The cancel intent still passes to super, which queues it. onHandleIntent has no branch
        // for ACTION_CANCEL, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
