/*
 * Runs playlist loading, saving and expansion on the IntentService worker thread, choosing the job
 * from the incoming intent's action. Each step records a PlaylistStatus through setStatus, both in
 * a field and in SharedPreferences, so static helpers such as readStatus can query progress from
 * any ContextWrapper. Each job ends with a local broadcast whose action is getActionPrefix() plus
 * a suffix. A loaded or expanded playlist is kept in the static currentPlaylist, which later save
 * and expand intents read. Cancel intents are acted on in onStartCommand when they arrive, which
 * flags the running loader or expander instead of waiting in the queue.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio136466_PlaylistManager extends IntentService {
    
    /**
     * The name passed to super is used by IntentService to name its worker thread.
     */
    public Audio136466_PlaylistManager() {
        super("Audio136466_PlaylistManager");
    }

    /**
     * onHandleIntent compares these strings with equals to pick a job; ACTION_CANCEL is also
     * checked in onStartCommand.
     */
    static final String ACTION_LOAD_PLAYLIST = "com.lorvaza.sfxclashroyale.Audio136466.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE_PLAYLIST = "com.lorvaza.sfxclashroyale.Audio136466.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND_PLAYLIST = "com.lorvaza.sfxclashroyale.Audio136466.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio136466.PlaylistManager.action.CANCEL";
    
    static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Long extra: zero or negative turns off the age check in loadPlaylist, and a missing extra
     * defaults to one day (1000 * 60 * 60 * 24 = 86,400,000 ms).
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
    
    /**
     * Static, so it outlives a single service instance; it is replaced only after a successful
     * load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; broadcast extras read this field rather than the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, in onStartCommand, so once set it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Serves both as the SharedPreferences file name and, through getActionPrefix, as the prefix
     * for broadcast actions.
     */
    private static final String prefsName = "com.lorvaza.sfxclashroyale.Audio136466.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * For example, the error broadcast action is this prefix followed by "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return prefsName + ".";
    }

    /**
     * Creates an intent that loads the given playlist file without an age limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio136466_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Passing 0 turns off the staleness check, which loadPlaylist applies only when the limit
        // is positive; leaving the extra out would mean the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }
     
    /**
     * Uses commit, which writes synchronously, so readStatus called elsewhere sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        SharedPreferences preferences = this.getSharedPreferences(prefsName, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, not the field, so they work from any context without
     * holding a service instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored; setStatus stores enum names, so valueOf maps
     * them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = contextWrapper.getSharedPreferences(prefsName, 0);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // Loads the specified playlist file. Returns null if the file is missing,
    // unreadable, or older than maxAgeMilliseconds (when that is positive).
   private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliseconds) {
        
        Playlist result = null;
        PlaylistStatus fileStatus;
        
        // A new loader is created for each call and stored in the field, so onStartCommand and
        // onDestroy can mark it cancelled while it is loading.
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                long saveTime = System.currentTimeMillis();
                fileStore.load(this, playlistFileName);
                // If the loader reports cancelled, the result stays null and the status is not
                // changed here.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long fileSavedAtTime = fileStore.timestamp;

                    // Example: with a limit of 86,400,000 ms, a file saved 90,000,000 ms earlier
                    // is STALE; a negative age, meaning a timestamp in the future, is also treated
                    // as STALE.
                    long millisecondsPassed = saveTime - fileSavedAtTime;
                    if (maxAgeMilliseconds > 0
                            && (millisecondsPassed < 0 || millisecondsPassed > maxAgeMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Building the playlist can fail by itself, so hasFailed is checked again
                    // before choosing FRESH.
                    result = fileStore.getPlaylist(this);
                    setStatus(fileStore.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.FRESH);
                    // AudioService is notified here, even though onHandleIntent may still report
                    // the load as cancelled afterwards.
                    AudioService.onPlaylistLoaded(result);
                } else if (!fileStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            } catch (FileNotFoundException e) {
                fileStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                fileStatus = PlaylistStatus.ERROR_LOADING;
            } 

            // Reached only through a catch block, because the try block returns on every other
            // path.
            setStatus(fileStatus);
        }
        
        return result;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts are sent through LocalBroadcastManager, so they stay within the app process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers why the job failed; the file name and playlist
        // id are added only when they are non-null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
    
    private void savePlaylist(Playlist p, String fileName) {
        
        // A null playlist, a null file name or an empty file name is rejected with ERROR_SAVING
        // before any loader is created.
        if (p == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in fileStore with status SAVING, which onDestroy checks so that it does not
        // cancel a save in progress.
        fileStore = new Playlist.PlaylistLoader(p);
        if (fileStore == null) {
            return;
        }
        try {
            fileStore.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
            
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    @Override
    public void onDestroy() {
        
        // A running load is cancelled by setting the loader state directly; a save is left to
        // finish.
        if (status != PlaylistStatus.SAVING && fileStore != null && 
            (fileStore.isPending() || fileStore.isRunning())) {
                
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is stored before the file name is checked, so readers see activity even for
            // a request that fails at once.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent always puts 0 here; callers that leave the extra out get the
            // one-day limit.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist newPlaylist = loadPlaylist(fileName, maxAgeMilliSecs);

            // A load counts as cancelled if the service flag is set, if the loader was cancelled,
            // or if an expander still held by this instance was cancelled. In each case the result
            // is dropped, even if a playlist was returned.
            if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // A null result covers stale, missing and unreadable files; the status extra carries
            // the reason loadPlaylist stored.
            if (newPlaylist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (newPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // The current playlist is replaced before the broadcast is sent, so receivers that
                // call getCurrentPlaylist see the new one.
                currentPlaylist = newPlaylist;
                
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_CANCEL.equals(action)) {
            
            //Handled by setting our cancelled field in onStartCommand()
        }
        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on whatever a previous load or expansion left in currentPlaylist.
            Playlist oldPlaylist = currentPlaylist;
            String playlistId = null;
            
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = oldPlaylist.id;
            
            // Each id must name a string-array resource; getStringArray throws
            // Resources.NotFoundException for an id it cannot find.
            int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
            
            // Saving happens only when the flag is set and the name is not empty; a null name
            // passes this check but savePlaylist then rejects it with ERROR_SAVING.
            boolean savePlaylistAfterExpanding = !"".equals(playlistFileName) && 
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
            Playlist newPlaylist = null;
            
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }
            else if (oldPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander is given the old id and title, and the old metadata is copied
                    // over, so the built playlist keeps them; the four resource arrays go together
                    // to addTracks.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                    
                    if (expander != null) {
                        String[] fileNames = res.getStringArray(fileArrayId);
                        String[] titles = res.getStringArray(titleArrayId);
                        String[] descriptions = res.getStringArray(descArrayId);
                        String[] trackTypes = res.getStringArray(trackTypeArrayId);
                        
                        expander.description = oldPlaylist.description;
                        expander.artwork = oldPlaylist.artwork;
                        expander.author = oldPlaylist.author;
                        expander.category = oldPlaylist.category;
                        
                        newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes)
                            .build();                
                    }
                }
            }
            
            // A cancel that arrived while the expander was building drops the new playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            }
        
            if (newPlaylist != null) {
                
                // Status and AudioService are updated before currentPlaylist is swapped and the
                // broadcast is sent.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    currentPlaylist = newPlaylist;
                    
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (savePlaylistAfterExpanding) {
                    // The save runs inside the same intent, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(newPlaylist, playlistFileName);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If no playlist has been loaded, savePlaylist receives null and records ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // A cancel request is handled here, before it is queued, so that it
        // can stop a load or expansion that is already running.

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Asks the service to stop, which leads to onDestroy cancelling outstanding work;
                // the cancel intent is still passed to super.onStartCommand below.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
