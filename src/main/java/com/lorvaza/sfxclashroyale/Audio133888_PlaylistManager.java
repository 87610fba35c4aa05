/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, and reports each outcome through local broadcasts. Every step also writes its status to
 * shared preferences, so other components can poll it through the static readStatus and is*
 * helpers without binding to the service. A playlist that loads or expands is kept in a static
 * field, and EXPAND and SAVE work on that field, so a LOAD or setCurrentPlaylist call has to come
 * first. CANCEL is handled on the main thread in onStartCommand, where it marks the running loader
 * or expander as cancelled while the worker is still busy.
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

public class Audio133888_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with
     * getCurrentPlaylist/setCurrentPlaylist callers; LOAD and EXPAND overwrite it only on success.
     */
    private static Playlist lastPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Loader and expander are volatile for the same reason: the main thread reaches into whichever
     * one is running to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a CANCEL intent it is never reset, so every later LOAD or EXPAND handled by this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio133888_PlaylistManager() {
        super("Audio133888_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio133888_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent with no such
        // extra gets a one-day limit (86400000 ms) in onHandleIntent.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is missing, is stale or hits an IOException.
     * A cancelled load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load, so a slow load does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp two days old, age is
                    // 172800000, which is over the limit, so the result is STALE and null. A
                    // timestamp later than now gives a negative age, which is also STALE unless
                    // maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        // hasFailed is checked again after getPlaylist, so a failure while
                        // building sets ERROR_LOADING even though the playlist is still returned
                        // and AudioService is still notified.
                        setStatus(this.loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        } else {
            return null;
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // The preferences file name is the action prefix with its trailing dot removed, so it ends
        // in "...PlaylistManager"; setStatus writes to the same file.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // UNKNOWN is used when nothing has been stored yet; Enum.valueOf throws if the stored text
        // is not the name of a PlaylistStatus constant.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? status : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio133888.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    // After an IOException the method does not return, so it also reaches the
                    // ERROR_SAVING path below.
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new status
     * as soon as this method returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name so receivers can tell which step failed; the
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()+"broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, because every result path sends through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        Playlist.PlaylistLoader playlistLoader;
        // The loader is left alone while the status is SAVING, so a save that is underway is not
        // marked cancelled when the service is torn down.
        if (this.status != PlaylistStatus.SAVING && (playlistLoader = this.loader) != null && (playlistLoader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent runs queued intents one after another on the worker, so a queued CANCEL
        // would run only after the current work ended; here it takes effect right away on the main
        // thread.
        if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            Playlist.PlaylistLoader playlistLoader = this.loader;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            Playlist.PlaylistExpander playlistExpander = this.expander;
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                // LOADING is stored first so pollers see work in progress, even if the filename
                // check below then rejects the request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel from any source counts here: the instance flag, the loader's own state,
                // or an expander left over from an earlier EXPAND that was cancelled.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers that call getCurrentPlaylist get the new one.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // STATUS explains the failure: NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND always works on the most recently loaded or expanded playlist; it is
                // never read from the intent.
                Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four array resource ids have to be supplied; a missing one defaults to
                    // 0, and 0 names no resource, so getStringArray cannot resolve it.
                    int filesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL that came in before expansion started ends the request at once, so
                    // no expander is created.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.artwork = playlist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a result, so an expander that was cancelled partway
                    // is reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving afterwards moves the stored status from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With nothing loaded, the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds; if nothing was loaded it is null, and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME"));
            } else (getActionPrefix()+"action.CANCEL").equals(action);
        }
    }
}
