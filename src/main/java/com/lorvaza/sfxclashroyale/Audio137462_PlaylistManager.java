/*
 * Runs playlist work on a background worker: it loads a playlist from a file, expands the current
 * playlist with tracks taken from string-array resources, and saves it back to a file. Each step
 * records a PlaylistStatus in private SharedPreferences, so other components can poll progress
 * through the static readers. Each outcome is announced as a local broadcast. The static
 * lastPlaylist carries the result between requests: a load sets it, an expand reads and replaces
 * it, and a save writes it out, so an expand needs a prior load or setCurrentPlaylist. A cancel
 * request is handled on the main thread in onStartCommand; it raises the volatile flags that the
 * worker checks after each step.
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

public class Audio137462_PlaylistManager extends IntentService {
    private static final String ACTION_PLAYLIST_BROADCAST_PREFIX = "com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.broadcast.";
    private static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.action.CANCEL";
    private static final String ACTION_COMPLETE_LOAD = "com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.action.SAVE";
    private static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PLAYLIST_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_PREFERENCES_NAME = "com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives one service instance and is shared by every request. It is only
     * replaced after a successful load or expand.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Kept in memory as well as in preferences so that broadcasts can report the status without
     * reading storage.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader, expander and cancelled fields are volatile because onStartCommand writes them on
     * the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;

    public Audio137462_PlaylistManager() {
        super("Audio137462_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age. An intent without this extra
     * would fall back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context con, String filename) {
        Intent in = new Intent(ACTION_COMPLETE_LOAD, null, con, Audio137462_PlaylistManager.class);
        in.putExtra(EXTRA_FILENAME, filename);
        in.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return in;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. The stored string always comes
     * from setStatus writing status.name(), so valueOf can turn it back into the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper con) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus p = playlistStatus;
        SharedPreferences settings = con.getSharedPreferences(PLAYLIST_PREFERENCES_NAME, MODE_PRIVATE);
        if (settings == null) {
            return p;
        }
        if (settings.contains(PLAYLIST_STATUS_KEY)) {
            return PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return p;
    }

    /**
     * Reads the persisted status rather than the field, so an activity can call it without binding
     * to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper con) {
        PlaylistStatus status = readStatus(con);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper con) {
        if (readStatus(con) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper con) {
        PlaylistStatus status = readStatus(con);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * This string is a prefix of every action and broadcast name here, so a receiver can match all
     * of them with startsWith.
     */
    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio137462.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent only runs after onCreate, so the manager is set before any broadcast is
        // sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor e = settings.edit();
            if (e != null) {
                e.putString(PLAYLIST_STATUS_KEY, status.name());
                e.commit();
            }
        }
    }

    /**
     * The current status is included so that a receiver can tell cancellation, load, expand and
     * save failures apart. The caller argument travels under the playlist-id extra.
     */
    private void broadcastError(String filename, String caller) {
        Intent in = new Intent();
        in.setAction(ACTION_ERROR);
        in.addCategory("android.intent.category.DEFAULT");
        in.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            in.putExtra(EXTRA_FILENAME, filename);
        }
        if (caller != null) {
            in.putExtra(EXTRA_PLAYLIST_ID, caller);
        }
        broadcastManager.sendBroadcast(in);
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * loader field is replaced by one that wraps the playlist and writes it.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // onDestroy checks for SAVING so that it leaves this loader alone and a save in progress
        // is not marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlistToSave);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent in = new Intent();
            in.setAction(ACTION_PLAYLIST_SAVED);
            in.addCategory("android.intent.category.DEFAULT");
            in.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(in);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null for cancel, failure, stale, not found or I/O error. On cancel the status is left
     * as the caller set it; otherwise it records which case occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (!this.loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: now 100,000 and timestamp 40,000 give age 60,000, which the one-day
                // limit of 86,400,000 accepts. A timestamp later than now gives a negative age,
                // which is STALE whenever maxAge is positive.
                long age = now - this.loader.timestamp;
                // a maximum age of zero or less accepts a playlist of any age
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    result = this.loader.getPlaylist(this);
                    // getPlaylist can fail on its own, so hasFailed is checked again. The status
                    // then reads ERROR_LOADING even though result is returned.
                    setStatus(this.loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.FRESH);
                    // AudioService hears about the new playlist before onHandleIntent broadcasts
                    // it.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (FileNotFoundException e) {
                // The result stays null, and onHandleIntent reports the NOT_FOUND status in its
                // not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes queued intents here one at a time on a single worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_COMPLETE_LOAD.equals(action)) {
                // LOADING is set first so that isLoadingOrExpanding is true for the whole request,
                // including the filename check.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist currentPlaylist = loadPlaylist(filename, maxAge);
                // Any cancellation signal outranks the result: a playlist that loaded is dropped
                // and lastPlaylist keeps its old value.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (currentPlaylist != null) {
                    if (currentPlaylist != null) {
                        Intent in = new Intent();
                        in.setAction(ACTION_PLAYLIST_LOADED);
                        in.addCategory("android.intent.category.DEFAULT");
                        // lastPlaylist is replaced only on this success path.
                        lastPlaylist = currentPlaylist;
                        in.putExtra(EXTRA_FILENAME, filename);
                        in.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(in);
                    }
                } else {
                    Intent in = new Intent();
                    in.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    in.addCategory("android.intent.category.DEFAULT");
                    // The status lets receivers distinguish STALE, NOT_FOUND and ERROR_LOADING.
                    in.putExtra(EXTRA_STATUS, status.name());
                    in.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(in);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist != null) {
                    String playlistID = currentPlaylist.id;
                    // All four extras must name string-array resources; each defaults to 0 when
                    // missing.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and name. The
                            // copied description, category, author and version make the built
                            // playlist keep the same metadata.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                this.expander.description = currentPlaylist.description;
                                this.expander.category = currentPlaylist.category;
                                this.expander.author = currentPlaylist.author;
                                this.expander.version = currentPlaylist.version;
                                result = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after the build, so a playlist expanded while a
                    // cancel arrived is dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and lastPlaylist then points
                        // to the expanded playlist for later save or expand requests.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent in = new Intent();
                            in.setAction(ACTION_PLAYLIST_EXPANDED);
                            in.addCategory("android.intent.category.DEFAULT");
                            lastPlaylist = result;
                            in.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(in);
                        }
                        if (saveAfterExpanding) {
                            // The save runs in the same request, so the status goes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING. PLAYLIST_SAVED follows
                            // PLAYLIST_EXPANDED.
                            savePlaylist(result, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                }
                // Reached only when there was no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set before the argument checks so that status readers see it at once.
                // savePlaylist changes it to ERROR_SAVING on bad input.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel was already acted on in onStartCommand on the main thread; the queued
                // copy that reaches the worker needs no work.
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while it is running or pending, and never during
        // SAVING, so a save in progress runs to completion.
        if (!(status == PlaylistStatus.SAVING || this.loader == null)) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is busy with an earlier intent. stopSelf ends the service
        // once the queued work finishes. super still queues the cancel intent, which
        // onHandleIntent ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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
