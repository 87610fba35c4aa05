/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus through setStatus, both in a
 * field and in SharedPreferences, so other components can query progress with readStatus and the
 * is* helpers without a service instance. Results go out as local broadcasts, and a loaded or
 * expanded playlist is kept in a static field. EXPAND and SAVE work on whatever that field holds,
 * so they need an earlier successful LOAD or a setCurrentPlaylist call. CANCEL is handled on the
 * main thread in onStartCommand, which flags the instance and cancels the active loader or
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

public class Audio141687_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process. Successful LOAD and EXPAND set it, and EXPAND and
     * SAVE read it; it is null until something sets it.
     */
    private static Playlist currentPlaylist;
    /**
     * Last value passed to setStatus. It is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL in onStartCommand and never cleared here, so later LOAD and EXPAND intents
     * handled by the same instance are also reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Loader used by the latest load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast below
     * has a manager.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio141687_PlaylistManager() {
        super("Audio141687_PlaylistManager");
    }

    /**
     * A MAX_AGE of 0 turns off the age check in loadPlaylist, because that check needs
     * maxAgeMillis > 0. A LOAD intent without this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(Audio141687_PlaylistManager.getActionPrefix() + "action.LOAD", null, context,
                Audio141687_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reports what the last setStatus wrote even if no service
     * instance is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the read was cancelled
     * or failed. When cancelled, status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is published to the field before load starts, so a CANCEL arriving during the
        // read can reach it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            PlaylistStatus status;
            try {
                // The time is taken before the read, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: timestamp 1000 and now 5000 give an age of 4000, which is stale
                    // when maxAgeMillis is 3000. A negative age, from a timestamp in the future,
                    // also counts as stale.
                    long playlistAge = now - playlistStore.timestamp;
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // getPlaylist can itself fail, so hasFailed is checked again afterwards to
                    // pick ERROR_LOADING or FRESH.
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(playlistStore.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * The preferences file name is the action prefix without its trailing dot. If the key is
     * absent the result is UNKNOWN. valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper
                .getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                final String statusAsString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusAsString);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left to finish. Otherwise a pending or running
        // load is marked cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted first, so isLoading is true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // The default is 24 h, which is 86,400,000 ms.
                final long maxAge = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000);
                // A missing or empty filename skips loading and sends ERROR with ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Success needs the cancel flag clear and neither the loader nor the expander
                    // cancelled. An expander left from an earlier EXPAND on this instance counts
                    // as well.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(Audio141687_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is updated before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                Audio141687_PlaylistManager.setCurrentPlaylist(newPlaylist);
                                newIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                                newIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
                                        newPlaylist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                        } else {
                            // Reached when loadPlaylist returned null without any cancellation.
                            Intent newIntent = new Intent();
                            newIntent.setAction(Audio141687_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING.
                            newIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
                            newIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        // Overwrites whatever status loadPlaylist left, which is LOADING when the
                        // loader itself was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field for the rest of the EXPAND branch.
                Playlist currentPlaylist = Audio141687_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String currentPlaylistId = currentPlaylist.id;
                    int filesResourceId = intent
                            .getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent
                            .getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent
                            .getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent
                            .getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                    // True only when the flag is set and filename is not empty. A null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    Playlist newPlaylist = null;
                    // The flag is captured once so the start check and the final outcome agree,
                    // even if CANCEL arrives during expansion.
                    final boolean cancelledBeforeStart = cancelled;
                    if (cancelledBeforeStart) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand can cancel it mid-build. The
                            // new playlist keeps the current id and name, and the metadata below
                            // is copied from the current playlist.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                String[] fileList = resources.getStringArray(filesResourceId);
                                String[] trackTitlesList = resources.getStringArray(titlesResourceId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypesList = resources.getStringArray(trackTypesResourceId);
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.language = currentPlaylist.language;
                                newPlaylist = playlistExpander
                                        .addTracks(fileList, trackTitlesList, trackDescriptions, trackTypesList).build();
                            }
                        }
                    }
                    // Checks run in this order: cancelled before start, then cancelled during the
                    // build, then success, and anything else is an error.
                    if (cancelledBeforeStart) {
                        // Already reported as cancelled above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(Audio141687_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio141687_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            newIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED does not persist when saving follows.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = Audio141687_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The trailing dot lets action names be appended directly. The preferences name strips it.
     */
    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio141687.PlaylistManager.";
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader in the field. Because status is SAVING, onDestroy will not
        // cancel this one.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent newIntent = new Intent();
            newIntent.setAction(Audio141687_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(newIntent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus call that follows sees
     * the new value at once.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sp = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field, so callers set the status before calling this.
     * Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(Audio141687_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            newIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            newIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }
}
