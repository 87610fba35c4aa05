/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by the action of each incoming intent, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in an instance field and in private shared preferences under one
 * key, so the static helpers can report progress to any ContextWrapper in the app. The current
 * playlist sits in a static field shared by all instances; EXPAND and SAVE act on whatever it
 * holds, so a successful LOAD or a setCurrentPlaylist call has to come first. A CANCEL intent is
 * caught on the main thread in onStartCommand, which flags it and cancels the live loader or
 * expander while the worker is still running.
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

public class Audio136469_PlaylistManager extends IntentService 
{
    /**
     * Every ACTION_ constant below begins with this string, but the EXTRA_ keys use a different
     * prefix that lacks the Audio136469 segment.
     */
    public static String getActionPrefix() 
    {
        return "com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.";
    }

    public Audio136469_PlaylistManager() {
        super("Audio136469_PlaylistManager");
        // Only the field starts as UNKNOWN; the stored preference keeps whatever an earlier
        // instance wrote until setStatus runs again.
        status = PlaylistStatus.UNKNOWN;
    }

	/**
	 * Builds an explicit LOAD intent for this class; passing it to startService queues it for
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
		Intent intent = 
				new Intent(ACTION_LOAD, 
					null, 
					context, Audio136469_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 loads the playlist whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Tries to load the playlist data. If it can't load the playlist data, or if 
     * the load attempt is canceled, it returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) 
    {
        Playlist nextPlaylist = null;

        // The loader lives in a volatile field so that onStartCommand and onDestroy, on the main
        // thread, can mark it cancelled while load() runs on the worker.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Age is measured from the moment loading began, before load() runs; with the
                // default one-day limit, a playlist whose timestamp is 25 hours, or 90,000,000 ms,
                // before startTime exceeds 86,400,000 and is STALE.
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load returns null without changing the status, so it stays LOADING
                // unless onHandleIntent() sets another. A failed load stores ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    nextPlaylist = null;
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                    return nextPlaylist;
                }

                // A positive max age rejects playlists that are older than it
                // or that were saved in the future.
                long playlistAge = startTime - loader.timestamp;
                if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                    nextPlaylist = null;
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // getPlaylist can itself mark the loader as failed, which is why hasFailed is
                    // checked again when picking between ERROR_LOADING and FRESH.
                    nextPlaylist = loader.getPlaylist(this);
                    setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in the static field; it is called even when getPlaylist has just failed.
                    AudioService.onPlaylistLoaded(nextPlaylist);
                }
            } 
            catch (FileNotFoundException e) {
                nextPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch (IOException e) {
                nextPlaylist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return nextPlaylist;
    }	

    /**
     * Reads the last status the service stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // Reads the same preference file that setStatus writes, so any ContextWrapper in the app
        // sees the service's latest status.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (preferences != null && preferences.contains(KEY_PLAYLIST_STATUS)) {
            // Values are written with name(), so valueOf maps them back; when the key is absent
            // the result stays UNKNOWN.
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(KEY_PLAYLIST_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Gives access to the static playlist that a successful load or expand sets; it is null until
     * one of them, or setCurrentPlaylist, runs.
     */
    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * Lets a caller seed the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist nextPlaylist) {
        playlist = nextPlaylist;
    }

    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.LOADING || status == 
                PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING || status == 
                PlaylistStatus.EXPANDING;
    }

    /**
     * The field feeds the EXTRA_STATUS of later broadcasts, and commit() writes synchronously, so
     * a readStatus made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus nextStatus) {
        status = nextStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 
                MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(KEY_PLAYLIST_STATUS, nextStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status will always be set to the current value of the 
     * status property.
     */
    private void broadcastError(String filename, String playlistId) {
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean saved = false;

        if (playlistToSave != null && filename != null && 
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means cancel requests now reach this saving loader,
            // though onDestroy leaves it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            
            if (loader == null) {
            	return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                saved = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // One flag covers both rejected input and an IOException from save(), so each failure path
        // ends in the same status and error broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is obtained here, before the worker handles any intent; every
        // broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Pending or running work is marked cancelled when the service is torn down, except a
        // loader whose status shows a save in progress; an expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && 
                (loader.isPending() || loader.isRunning())) {
            loader.state = 
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy on the worker,
        // which is the only way a CANCEL can reach a job already running.
        if (intent != null && 
                ACTION_CANCEL.equals(intent.getAction())) {
            // Flag the cancel and stop any load, save or expansion in progress.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // A CANCEL intent is still handed to super and so queued like the others; onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so status readers see the load
                // start even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; createLoadIntent always passes 0, which
                // turns the age check off.
                final long maxAge = 
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // reported through the error broadcast rather than the not-loaded one.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // The status that loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, travels in EXTRA_STATUS so receivers can tell these cases
                        // apart.
                        if (loadedPlaylist == null) {
                            Intent loadFailedIntent = new Intent();
                            loadFailedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadFailedIntent);
                        }
                        else {
                            if (loadedPlaylist != null) {

                                Intent intentToSend = new Intent();
                                intentToSend.setAction(ACTION_PLAYLIST_LOADED);
                                intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared static playlist changes only on a successful load; a
                                // failed or cancelled load keeps the previous one.
                                playlist = loadedPlaylist;
                                intentToSend.putExtra(EXTRA_FILENAME, filename);
                                intentToSend.putExtra(EXTRA_PLAYLIST_ID, 
                                        loadedPlaylist.id);
                                broadcastManager.sendBroadcast(intentToSend);
                            }
                        }
                    }
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist largerPlaylist = null;

                // Expansion starts from the shared static playlist, not from anything carried in
                // the intent.
                Playlist unExpandedPlaylist = 
                        playlist;

                if (unExpandedPlaylist != null) {
                    String playlistId = unExpandedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = 
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving afterwards needs both a non-empty filename and the
                    // SAVE_AFTER_EXPANDING flag.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that came before expansion began is reported here, and the status
                    // check after expansion stops it from being reported twice.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unExpandedPlaylist.id);
                    }
                    else if (unExpandedPlaylist != null ) {
                        Resources resources = getResources();

                        if (resources != null)  {
                            expander = 
                                    new Playlist.PlaylistExpander(
                                            unExpandedPlaylist.id, 
                                            unExpandedPlaylist.name
                                            );

                            if (expander != null) {
                                // The four parallel string arrays come from the resource ids in
                                // the intent and are passed together to addTracks before build()
                                // makes the new playlist.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = 
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes = 
                                        resources.getStringArray(trackTypesResId);
                                // Name, description, title and artwork are copied over so the
                                // expanded playlist keeps the original's metadata.
                                expander.name = 
                                        unExpandedPlaylist.name;
                                expander.description = 
                                        unExpandedPlaylist.description;
                                expander.title = 
                                        unExpandedPlaylist.title;
                                expander.artwork = 
                                        unExpandedPlaylist.artwork; 

                                largerPlaylist = 
                                        expander.addTracks(files, titles, descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel was already reported before expansion.
                    }
                    else if (expander != null && expander.isCancelled()) {
                        // Covers a cancel that reached the expander while addTracks or build was
                        // running.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (largerPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist,
                            // before the field is replaced.
                            AudioService.onPlaylistExpanded(largerPlaylist);
                            
                            if (largerPlaylist != null) {

                                Intent intentToSend = new Intent();
                                intentToSend.setAction(ACTION_PLAYLIST_EXPANDED);
                                intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared static playlist changes only after AudioService has
                                // been given the expanded one.
                                playlist = largerPlaylist;
                                intentToSend.putExtra(EXTRA_PLAYLIST_ID,
                                        largerPlaylist.id);
                                broadcastManager.sendBroadcast(intentToSend);
                            }
                            // The save follows the expanded broadcast and moves the status on
                            // through SAVING to SAVED or ERROR_SAVING, so EXPANDED does not stay
                            // stored.
                            if (saveAfterExpanding) {
                                savePlaylist(largerPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // With no playlist loaded there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here first marks the save as
                // started before the playlist is read.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = 
                        playlist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }
    
    /**
     * The action strings are private, so outside code reaches LOAD only through createLoadIntent.
     */
    private static final String ACTION_LOAD =
            "com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.action.CANCEL";
    private static final String ACTION_ERROR =
            "com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILENAME =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preference file shared by setStatus and readStatus; KEY_PLAYLIST_STATUS holds the status
     * name.
     */
    private static final String PREFS_NAME =
            "com.lorvaza.sfxclashroyale.Audio136469.PlaylistManager";
    private static final String KEY_PLAYLIST_STATUS = "STATUS";
    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the playlist outlives each service instance and is shared by every instance in
     * the process.
     */
    private static Playlist playlist;
	private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status; 
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
}
