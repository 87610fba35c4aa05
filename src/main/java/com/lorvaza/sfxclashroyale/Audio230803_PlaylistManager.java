/*
 * An IntentService that loads, saves and expands a Playlist on its worker thread, driven by
 * intents whose action strings share one prefix. Each step records its progress as a
 * PlaylistStatus, both in a volatile field and in SharedPreferences, so other components can poll
 * it through readStatus and the is* helpers. Results go out as local broadcasts (loaded, not
 * loaded, expanded, saved, error) that carry the file name, playlist id or status as extras. A
 * loaded or expanded playlist is kept in a static field that EXPAND and SAVE both read, so they
 * depend on an earlier successful LOAD or setCurrentPlaylist. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the loader or expander that is in flight.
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

public class Audio230803_PlaylistManager extends IntentService {

    /**
     * Assigned in onCreate; every broadcast in this class goes through it, so nothing may
     * broadcast before the service is created.
     */
    private LocalBroadcastManager broadcaster; // used for local broadcasts
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * fills these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand, and nothing here sets it back to false, so it
     * stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by the whole process and outlives any one service instance; LOAD and
     * EXPAND replace it before they broadcast.
     */
    private static Playlist currentPlaylist;

    /**
     * Shared prefix for every action and broadcast name below, so intent filters must match these
     * full strings.
     */
    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.";
    }

    private static final String LOAD = getActionPrefix() + "action.LOAD";
    private static final String SAVE = getActionPrefix() + "action.SAVE";
    private static final String EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR = getActionPrefix() + "broadcast.ERROR";

    public Audio230803_PlaylistManager() {
        super("Audio230803_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as "no age limit"; an intent built without
     * this extra falls back to the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(Audio230803_PlaylistManager.LOAD, null, ctx, Audio230803_PlaylistManager.class);
        intent.putExtra(Audio230803_PlaylistManager.FILENAME, fileName);
        intent.putExtra(Audio230803_PlaylistManager.MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist or null, and always leaves a status behind: STALE, FRESH, ERROR_LOADING
     * or NOT_FOUND, or LOADING when the loader reports itself cancelled.
     */
    private Playlist loadPlaylist(final String fileName, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status;
            try {
                long loadStartedAt = System.currentTimeMillis();
                loader.load(this, fileName);
                // If the loader reports cancelled, the result stays null and the status stays
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: the load starts at 1,000,000 and loader.timestamp is 900,000, so
                    // age is 100,000 ms, well under a one-day maxAge of 86,400,000, and the
                    // playlist is used. A timestamp later than the start gives a negative age and
                    // is treated as STALE.
                    long age = loadStartedAt - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // getPlaylist can itself fail, so hasFailed is checked again; on failure the
                    // status becomes ERROR_LOADING, but the result is still returned and passed to
                    // AudioService.
                    result = loader.getPlaylist(this);
                    setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            } catch (FileNotFoundException fnfe) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The file name and key must match those in setStatus; mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences config = ctxWrapper.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager", 0);
        if (config != null && config.contains("STATUS")) {
            result = PlaylistStatus.valueOf(config.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each helper reads the persisted status, not the instance field, so callers outside this
     * service see the last committed value.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return (Audio230803_PlaylistManager.readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = Audio230803_PlaylistManager.readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = Audio230803_PlaylistManager.readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Uses commit rather than apply, so the new status is written before the next step runs and is
     * there for readStatus straight away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager", 0);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty file name skips the write and falls through to
     * ERROR_SAVING with an error broadcast; an IOException from save ends the same way.
     */
    private void savePlaylist(Playlist playlist, final String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME, fileName);

                    broadcaster.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus with the failure status
     * before calling this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster =  LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is marked cancelled only while the status is not SAVING, so a save in progress is
     * left to finish; an expander that is running or pending is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time, in the order the intents
     * arrive.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(FILENAME);
                // Falls back to one day only when the extra is missing; an explicit 0 from
                // createLoadIntent turns the age check off.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L); // one day

                if (fileName != null && !"".equals(fileName)) {
                    Playlist result = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so receivers
                            // that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = result;
                            broadcastIntent.putExtra(FILENAME, fileName);
                            broadcastIntent.putExtra(PLAYLIST_ID, result.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(STATUS, status.name());
                            broadcastIntent.putExtra(FILENAME, fileName);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist current = currentPlaylist;
                // EXPAND builds on the playlist kept from an earlier LOAD; with none, it reports
                // ERROR_EXPANDING with neither a file name nor an id.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = current.id;

                    Resources res = getResources();
                    // All four resource ids default to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply real array ids.
                    int arraysResourceId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int typesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    boolean save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    final String fileName = intent.getStringExtra(FILENAME);
                    // Saving needs both the flag and a non-empty file name. A null file name
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName) && save) {
                        save = true;
                    } else {
                        save = false; // don't save
                    }

                    Playlist result = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null && res != null) {
                        // The expander takes the current id and name, plus the source,
                        // description, category and author copied below, so the built playlist
                        // keeps the original's metadata and gains the resource tracks.
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(arraysResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descs = res.getStringArray(descsResourceId);
                            String[] types = res.getStringArray(typesResourceId);
                            expander.source = current.source;
                            expander.description = current.description;
                            expander.category = current.category;
                            expander.author = current.author;
                            result = expander.addTracks(files, titles, descs, types).build();
                        }
                    }

                    // Checked after build so that a CANCEL arriving mid-expansion turns the
                    // outcome into CANCELLED_EXPANDING, even when a result was built.
                    boolean cancelled = (expander != null && expander.isCancelled());
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist.
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcastIntent.putExtra(PLAYLIST_ID, result.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the expanded broadcast, so its SAVED or ERROR_SAVING status
                        // replaces EXPANDED in the stored status.
                        if (save) {
                            this.savePlaylist(result, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                this.savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            }
            else if (CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is still busy. The intent is still passed to super and queued, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
