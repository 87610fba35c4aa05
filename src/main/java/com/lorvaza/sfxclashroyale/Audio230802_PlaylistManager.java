/*
 * Runs playlist load, save and expand requests one at a time on a background worker, driven by
 * intents whose actions carry the getActionPrefix() prefix, and reports each outcome through local
 * broadcasts. A status value is kept both in a volatile field and in shared preferences, so static
 * helpers such as readStatus and isLoading can check progress from other components. The loaded or
 * expanded playlist sits in a static field that save and expand read and that a successful load or
 * expand replaces. Cancellation arrives through onStartCommand and is checked by onHandleIntent
 * after each long step.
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
 * IntentService queues each started intent and hands them one by one to onHandleIntent on a single
 * worker thread, while onCreate, onStartCommand and onDestroy run on the main thread.
 */
public class Audio230802_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; broadcasts copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL action and never reset, so once true every later EXPAND handled by this
     * instance stops early and every later LOAD is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the job in progress so that onStartCommand and onDestroy can cancel it from the main
     * thread; each load or save assigns a new one and nothing clears it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, so every broadcast depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio230802_PlaylistManager() {
        super("Audio230802_PlaylistManager");
    }

   
    /**
     * Writes the playlist through a fresh loader, then sends PLAYLIST_SAVED with the filename. A
     * null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast without
     * touching storage; an IOException from save gives the same result after printing the trace.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try{
            if(playlist == null || filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }

            // Status becomes SAVING before the loader is assigned, so onDestroy, which skips
            // cancelling while SAVING, leaves this write running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if(loader == null) {
                return;
            }

            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // Broadcast that playlist has been saved
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(
                    Audio230802_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            playlistSavedIntent.putExtra(
                    "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                    filename);
            broadcastManager.sendBroadcast(playlistSavedIntent);
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }
    }
    
    /**
     * Returns null on cancellation, failure, staleness or a missing file. The status is set to say
     * why, except when cancelled, where it stays as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Storing it in the field lets a CANCEL from onStartCommand reach this load.
        loader = new Playlist.PlaylistLoader();

        if(loader != null) {
            try {
                // Sampled before loading, so the time the load takes is not counted in the age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                
                // Cancelled or failed in the meantime
                if(loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled load returns without touching status, leaving LOADING for
                    // onHandleIntent to replace with CANCELLED_LOADING.
                    if(!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                else {
                    // Check that playlist is not too old
                    long age = timeNow - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the check off. Otherwise a future
                    // timestamp (negative age) is also stale. Example: with the 86,400,000 ms
                    // default and a timestamp 90,000,000 ms before timeNow, age exceeds the limit
                    // and STALE is set.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        // getPlaylist can still mark the loader failed, so hasFailed is checked
                        // again; the playlist is returned and passed to AudioService in both
                        // cases.
                        setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file prints no trace and returns null with NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    
    /**
     * Writes the status name under key STATUS in a preferences file named after getActionPrefix()
     * without its trailing dot, the same file readStatus opens. commit() writes synchronously, so
     * readers see the value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPref = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);

        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

   
    /**
     * Returns the status last written by setStatus, or UNKNOWN if none was ever stored; the stored
     * value persists after the service stops.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if(sharedPref != null && sharedPref.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so callers waiting on isLoading also wait through an
     * expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is shared per process, so receivers registered elsewhere in the app get
        // these broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone so a write is not cut short; otherwise a pending
        // or running load is marked CANCELLED through its state field.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * CANCEL is handled here because this runs as soon as the intent arrives, whereas
     * onHandleIntent would see it only after the current job ends. The intent still goes to super,
     * so it is queued and later reaches the empty CANCEL branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null) {
            String action = intent.getAction();

            if((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Stored first so isLoading reports the request from the start; the failure paths
                // below overwrite it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // A missing extra means 24 hours; createLoadIntent sends 0 instead, which disables
                // the age check.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);//default = 24 hours

                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancelled in the meantime
                if(cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // Reached even when a playlist was loaded, so any cancel flag wins and the
                    // result is discarded without replacing currentPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(playlist != null) { // success
                    // Broadcast that playlist has been loaded
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast is sent, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    playlistLoadedIntent.putExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                            filename);
                    playlistLoadedIntent.putExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
                else { // not success
                    // Broadcast loading status
                    Intent playlistLoadingIntent = new Intent();
                    playlistLoadingIntent.setAction(
                            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    playlistLoadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    playlistLoadingIntent.putExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS",
                            status.name());
                    playlistLoadingIntent.putExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                            filename);

                    broadcastManager.sendBroadcast(playlistLoadingIntent);
                }
            }
            else if((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever load or expand last stored; with none stored, savePlaylist
                // reports ERROR_SAVING.
                Playlist p = currentPlaylist;
                String fname = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                savePlaylist(p, fname);
            }
            else if((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist orig = currentPlaylist;
                String origId = null;
                if(orig != null) {
                    origId = orig.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each extra names a string-array resource; the four arrays are read and passed
                // together to addTracks.
                int filesResId = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fname = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // An empty filename turns off saving after expanding; a null one still reads the
                // flag, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfter = "".equals(fname) ? false : intent.getBooleanExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;
                // Catches a CANCEL that arrived before this expand began, since the flag is never
                // reset.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, orig.id);
                    return;
                }
                else if(orig != null) {
                    Resources resources = getResources();

                    if(resources != null) {
                        // Seeded with the original id and name, then given its source,
                        // description, version and author, so the built playlist carries the
                        // original metadata with the added tracks.
                        expander = new Playlist.PlaylistExpander(orig.id, orig.name);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.source = orig.source;
                            expander.description = orig.description;
                            expander.version = orig.version;
                            expander.author = orig.author;

                            Playlist.PlaylistExpander pe = expander.addTracks(
                                    files, titles, descriptions, trackTypes);
                            playlist = pe.build();
                        }
                    }
                }

                // Cancelled in the meantime
                if(expander != null && expander.isCancelled()) {
                    // Catches a cancel that reached the expander while addTracks or build ran; the
                    // built playlist is dropped and currentPlaylist keeps the original.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origId);
                    return;
                }

                if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener gets the expanded playlist. currentPlaylist is
                    // replaced only after this call.
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast that playlist has been expanded
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(
                            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    playlistExpandedIntent.putExtra(
                            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);

                    // The save runs on this worker thread before the next queued intent and sends
                    // its own PLAYLIST_SAVED or error broadcast after PLAYLIST_EXPANDED.
                    if(saveAfter) {
                        savePlaylist(playlist, fname);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origId);
                }
            }
            else if((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Already handled in onStartCommand()
            }
        }
    }

    /**
     * Sends one ERROR broadcast with the current status name; filename and playlist id are added
     * only when non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            errorIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

   
    /**
     * Only actions and broadcasts use this prefix. Extra keys use the literal
     * "com.lorvaza.sfxclashroyale.PlaylistManager.extra." form.
     */
    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio230802.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service; max age 0 turns off the staleness check, so
     * a playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(
                getActionPrefix() + "action.LOAD",
                null, context, Audio230802_PlaylistManager.class);
        result.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

}
