/*
 * Runs playlist work that arrives as intents on the IntentService worker thread. LOAD reads a
 * stored playlist file, EXPAND builds a larger playlist from the current one plus track arrays
 * held in resources, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts that carry the filename, the playlist id or the status name. The static
 * currentPlaylist carries data between calls, so EXPAND and SAVE depend on an earlier LOAD, EXPAND
 * or setCurrentPlaylist. Each status change is also written to SharedPreferences, so readStatus
 * can report progress from other components.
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

public class Audio130308_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance and is shared with callers through the
     * static accessors.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value persisted by setStatus; it is read by broadcastError and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and cancelled from the main thread in onStartCommand or
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Replaced by both loadPlaylistFile and savePlaylist, so it refers to whichever of those ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;

    public Audio130308_PlaylistManager() {
        super("Audio130308_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if(intent != null) {
            String action = intent.getAction();
            // LOAD sets LOADING first, so isLoadingOrExpanding reports true while the file is
            // being read.
            if("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Intent intentLoad = new Intent();
                String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
                // createLoadIntent passes 0, which disables the age check in loadPlaylistFile.
                long maxAgeMilliSecs = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
                    // Checked after loading, because CANCEL can arrive from the main thread while
                    // the load runs. A cancelled run is reported with CANCELLED_LOADING through
                    // the ERROR broadcast, not through NOT_LOADED.
                    if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // By this point loadPlaylistFile has set a status such as NOT_FOUND, STALE or
                    // ERROR_LOADING. Its name is sent so receivers can tell why the load failed.
                    if(playlist == null) {
                        intentLoad.setAction("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentLoad.addCategory("android.intent.category.DEFAULT");
                        intentLoad.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
                        intentLoad.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intentLoad);
                        return;
                    } else {
                        if(playlist != null) {
                            intentLoad.setAction("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentLoad.addCategory("android.intent.category.DEFAULT");
                            // The loaded playlist becomes the shared source for later EXPAND and
                            // SAVE requests.
                            currentPlaylist = playlist;
                            intentLoad.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                            intentLoad.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intentLoad);
                        }
                        return;
                    }
                } else {
                    // A null or empty filename fails without any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.action.EXPAND".equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                Intent intentExpand = new Intent();
                // EXPAND needs a current playlist. Without one it fails with ERROR_EXPANDING and
                // sends neither an id nor a filename.
                Playlist source = currentPlaylist;
                if(source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                // Each resource id defaults to 0 when its extra is missing.
                int filesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
                // A null filename also passes this test, so the flag is read. savePlaylist then
                // turns the null name into ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                Playlist sourcePlayList;
                // A CANCEL received before expansion starts ends the request here, with
                // CANCELLED_EXPANDING and the source id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    sourcePlayList = null;
                    return;
                } else{
                	if(source != null){
                		Resources res = getResources();
                		if (res != null) {
                			this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                			if (expander != null) {
                				String[] files = res.getStringArray(filesResId);
                				String[] titles = res.getStringArray(titlesResId);
                				String[] descriptions = res.getStringArray(descriptionsResId);
                				String[] types = res.getStringArray(typesResId);
                				// copy the attributes of the source playlist
                				Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.title = source.title;
                                playlistExpander.description = source.description;
                                playlistExpander.subtitle = source.subtitle;
                                playlistExpander.category = source.category;
                                sourcePlayList = playlistExpander.addTracks(files, titles, descriptions, types).build();
                			} else {
                				sourcePlayList = null;
                			}
                		} else {
                			sourcePlayList = null;
                		}
                	} else{
                		sourcePlayList = null;
                	}
                }
                // Cancellation during addTracks or build shows up through the expander's own flag,
                // which onStartCommand and onDestroy set by calling cancel().
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (sourcePlayList != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(sourcePlayList);
                    if (sourcePlayList != null) {
                        intentExpand.setAction("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intentExpand.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the source as the current playlist, so a
                        // following SAVE writes the expanded version.
                        currentPlaylist = sourcePlayList;
                        intentExpand.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", sourcePlayList.id);
                        broadcastManager.sendBroadcast(intentExpand);
                    }
                    // The optional save reuses the FILENAME extra, and savePlaylist sends its own
                    // SAVED or ERROR broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(sourcePlayList, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.action.SAVE".equals(action)){
                // SAVE writes whatever currentPlaylist holds at this moment. A null playlist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME"));
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, ahead of the queued work, so it can flag
        // the loader or expander that onHandleIntent is running right now. The CANCEL intent is
        // still handed to super below and queued, but onHandleIntent has no branch for it.
        if(intent != null && "com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
            	Playlist.PlaylistLoader theLoader = loader;
            	theLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
            	Playlist.PlaylistExpander theExpander = expander;
            	theExpander.cancel();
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
        // The loader is cancelled only when the status is not SAVING and the loader is still
        // pending or running, so a save in progress is left to finish. A missing or finished
        // loader is skipped.
        if(!(status == PlaylistStatus.SAVING || loader == null || (!loader.isPending() && !loader.isRunning()))) {
            Playlist.PlaylistLoader theLoader = loader;
            theLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(!(expander == null || (!expander.isPending() && !expander.isRunning()))) {
            Playlist.PlaylistExpander theExpander = expander;
            theExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sends the ERROR broadcast with the current status name, so receivers can tell which phase
     * failed. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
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
     * Wraps the playlist in a new loader, which replaces the loader field, so a later CANCEL or
     * onDestroy acts on this save. Success sends PLAYLIST_SAVED with the filename. An IOException,
     * or a null playlist or null or empty filename, sends ERROR with status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            Playlist.PlaylistLoader theLoader = loader;
            if (theLoader != null) {
            	try {
            		theLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
                    playlistSavedIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(playlistSavedIntent);
                    return;
                } catch (IOException e) {
                    // the file could not be saved
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    return;
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name under the key STATUS. commit writes synchronously,
     * so readStatus sees the new value as soon as this method returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences storage = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager", 0);
        if(storage != null) {
            SharedPreferences.Editor storageEditor = storage.edit();
            if(storageEditor != null) {
                storageEditor.putString("STATUS", newStatus.name());
                storageEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers seed the shared playlist, so that EXPAND or SAVE can run without a prior LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.action.LOAD", null, context, Audio130308_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 means the file is accepted whatever its timestamp.
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw){
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw){
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values are enum names written by
     * setStatus, and valueOf throws IllegalArgumentException for any name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences storage = contextWrapper.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager", 0);
        if(storage != null && storage.contains("STATUS")) {
            status = PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the playlist only when the load succeeded and is recent enough; otherwise it returns
     * null and the status says why. A cancelled load leaves the status unchanged and returns null,
     * and onHandleIntent then reports the cancellation.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs){
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
               // Now is taken before loading and is later compared with the loader's timestamp.
               long time = System.currentTimeMillis();
                loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = time - loader.timestamp;
                    // A maxAge of 0 or less skips the check. Example: a limit of 86400000 and a
                    // timestamp 7200000 ms before now give an age of 7200000, which is within the
                    // limit, so the status is FRESH. A timestamp in the future gives a negative
                    // age and STALE.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.getPlaylist(this);
                        // hasFailed is checked again after getPlaylist. On failure the status
                        // becomes ERROR_LOADING, but the result is still returned and passed to
                        // AudioService.
                        setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Actions and broadcasts share this prefix. Extras use the shorter
     * "com.lorvaza.sfxclashroyale.PlaylistManager.extra." prefix.
     */
    public static String getActionPrefix(){
    	return "com.lorvaza.sfxclashroyale.Audio130308.PlaylistManager.";
    }
}
