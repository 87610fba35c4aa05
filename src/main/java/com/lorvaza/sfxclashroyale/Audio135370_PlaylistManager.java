/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Each status change
 * is kept both in the volatile field and in SharedPreferences, so the static readStatus helpers
 * let other components poll progress without binding. The playlist itself is shared through the
 * static loadedPlaylist: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out, so
 * EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist. A CANCEL intent is caught in
 * onStartCommand on the main thread and flags the loader, the expander and the cancelled field,
 * which the worker checks after its steps.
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

public class Audio135370_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it, and onDestroy checks it so that a save in progress is not cancelled.
     */
    private volatile PlaylistStatus status;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and mark them
     * cancelled while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent, and checked after a load and before an expansion.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives each queued intent and other classes can reach it through
     * getCurrentPlaylist. It is null until a load succeeds or setCurrentPlaylist is called.
     */
    private static Playlist loadedPlaylist;

    public Audio135370_PlaylistManager() {
        super("Audio135370_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when the max age is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager.action.LOAD", null, context, Audio135370_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled, fails, is stale or throws. On cancel the status is
     * left as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long zero = 0L;
        Playlist playlist = null;
        // A new loader on each call replaces the earlier one, so a cancel from onStartCommand
        // reaches the loader that is reading now.
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now;

                // The time is taken before reading, so the age compares the stored timestamp with
                // the moment the load began.
                now = System.currentTimeMillis();
                this.loader.load(this, filename);

                // Only a failure that is not a cancel is recorded as ERROR_LOADING here; the
                // caller turns a cancel into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = now - this.loader.timestamp;
                // The playlist is stale when a positive max age is given and the saved timestamp
                // is either in the future or older than that age. For example, with the 86400000
                // ms default and a timestamp 90000000 ms before now, the age of 90000000 exceeds
                // the limit and STALE is set.
                if ((maxAgeMillis > zero) && ((age < zero) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);
                // hasFailed is checked again because building the playlist can also fail. The
                // status becomes ERROR_LOADING or FRESH, and the playlist is returned in both
                // cases.
                setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status saved by setStatus so that callers outside the service can poll it. It
     * returns UNKNOWN when nothing has been stored yet, and valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager",
                0);

        if ((preferences != null) && (preferences.contains("STATUS"))) {
            String stored = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(stored);
        }
        return result;
    }

    /**
     * Every action and broadcast action string in this class starts with this prefix; the extras
     * keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
     * broadcast before any write. Otherwise the status moves through SAVING to SAVED and
     * PLAYLIST_SAVED is broadcast with the filename, or ERROR_SAVING is set if an IOException
     * occurs.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The save loader also takes the loader field, which onDestroy leaves uncancelled while
        // the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first so that a following broadcastError reports the new status. commit
     * writes synchronously, so readStatus in another component sees the value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status before calling this.
     * The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager.broadcast.ERROR");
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

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the saved status rather than the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast uses broadcastManager, so it must be set here before onHandleIntent
        // runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not marked cancelled when the service is destroyed. Loads that are
        // pending or running are marked cancelled, and the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if ((this.loader.isPending()) || (this.loader.isRunning())) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        if (intent != null) {
            action = intent.getAction();

            if ("com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // When the extra is absent, a max age of 86400000 ms (one day) applies;
                // createLoadIntent always passes 0.
                long maxAgeMillis = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of three cancel signals, the cancelled flag or a cancelled loader or
                    // expander, overrides the load result and gives CANCELLED_LOADING with an
                    // error broadcast.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                            && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // The static playlist is updated before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Carries whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS",
                                    this.status.name());
                            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails at once with ERROR_LOADING, without any read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current static playlist. If there is none, the outer
                // else reports ERROR_EXPANDING with no filename or id.
                Playlist source = loadedPlaylist;

                if (source != null) {
                    String playlistId = source.id;
                    boolean saveAfterExpanding = false;

                    // The four resource ids name string arrays that are read as files, titles,
                    // descriptions and track types and passed together to addTracks.
                    int filesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);

                    int titlesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int descriptionsResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int trackTypesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");

                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING. Only an empty filename or a
                    // false flag turns saving off.
                    if ((!"".equals(filename)) && (intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                        saveAfterExpanding = true;

                    Playlist newPlaylist = null;
                    // If a cancel arrived before this point, expansion is skipped and the method
                    // returns with CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the source id and name and copies its title,
                            // author, description and version before the resource tracks are
                            // added.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = source.title;
                                expander.author = source.author;
                                expander.description = source.description;
                                expander.version = source.version;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins even if build returned a playlist; that
                    // playlist is then dropped.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // As in loading, the static playlist is replaced before the
                                // broadcast so that receivers see the expanded one.
                                loadedPlaylist = newPlaylist;
                                broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs in this same worker call after the expanded broadcast,
                            // so the status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {

                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever loadedPlaylist holds now; savePlaylist reports a null
                // playlist as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent
                        .getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else {
                boolean cancelAction = "com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unlike onHandleIntent, this runs on the main thread as soon as the intent arrives, so a
        // CANCEL can reach a load or expansion already running on the worker. The intent is still
        // passed to super and queued.
        if ((intent != null) && ("com.lorvaza.sfxclashroyale.Audio135370.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
