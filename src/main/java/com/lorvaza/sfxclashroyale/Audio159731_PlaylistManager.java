/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every step also stores a PlaylistStatus in shared
 * preferences, so the static readers can report progress without a bound service. A load reads a
 * file through Playlist.PlaylistLoader, rejects it if its age is out of range, makes it the static
 * current playlist and notifies AudioService. An expand rebuilds the current playlist from four
 * string-array resources through Playlist.PlaylistExpander and can then save the result. A cancel
 * intent is handled in onStartCommand, which sets a flag and cancels whichever worker object is
 * active.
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
 * onHandleIntent runs on the worker thread, while onStartCommand and onDestroy run on the main
 * thread; the volatile fields carry cancellation and progress between them.
 */
public class Audio159731_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, which getActionPrefix exposes for receivers;
     * extras use the separate EXTRA_PREFIX.
     */
    final static String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.";
    final static String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.";
    final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    final static String SHARED_PREF_NAME = "com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager";
    final static String SHARED_PREF_STATUS_KEY = "STATUS";
    /**
     * 86400000 ms is 24 hours. It applies only when a load intent has no EXTRA_MAX_AGE_MILLISECS,
     * so loads built by createLoadIntent, which put 0, skip the age check.
     */
    final static long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * Shared by every instance and by the static accessors, so it outlives a single service run.
     * It is replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Only a cancel intent sets this. A new service instance starts with false, so a cancel
     * affects only the instance that received it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcastError and onDestroy read this copy
     * instead of the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader of the latest load or save; onStartCommand and onDestroy cancel it from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio159731_PlaylistManager() {
        super("Audio159731_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness test, because loadPlaylist checks age only when the
     * limit is positive.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, ctx,
    			Audio159731_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    	
        return intent;
    }
    
    /**
     * Returns null when the playlist is stale, missing, failed or cancelled, and records the
     * reason in the status. onHandleIntent uses that status and the loader's cancel flag to choose
     * which broadcast to send.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
    	Playlist playlist = null;
    	
    	playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
            	// The time is taken before the load, so the time spent reading does not count
            	// toward the playlist's age.
            	long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                	// A positive max age rejects playlists that are too old or dated in the future.
                	long playlistAge = now - playlistStore.timestamp;
                	// With a limit of 86400000 and a timestamp 90000000 ms before now, the age of
                	// 90000000 exceeds the limit, so the status becomes STALE and null is returned
                	// without notifying AudioService.
                	if (maxAgeMillis > 0 && (playlistAge <  0 || playlistAge > maxAgeMillis)){
                		setStatus(PlaylistStatus.STALE);
                		return null;
                	}
                	playlist = playlistStore.getPlaylist(this);
                    // getPlaylist can itself mark the loader as failed, so hasFailed is checked
                    // again after it. AudioService is notified even in that case.
                    setStatus(playlistStore.hasFailed() ? PlaylistStatus.ERROR_LOADING
                            : PlaylistStatus.FRESH);

                    // Notify the audio service that a new playlist has been loaded.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistStore.hasFailed()) {
                    // A cancel without a failure leaves the status at LOADING here; the caller
                    // detects it through isCancelled.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }        
        return playlist;
    }
    
    /**
     * Works from any context, whether or not the service is running. It returns UNKNOWN when no
     * status has been stored, and valueOf needs the stored text to match a PlaylistStatus name
     * exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctxWrapper.getSharedPreferences(SHARED_PREF_NAME, 0);
    	if(prefs != null && prefs.contains(SHARED_PREF_STATUS_KEY)){
    		status = PlaylistStatus.valueOf(
    				prefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
		return status;    	
    }
    
    public static String getActionPrefix(){
    	return ACTION_PREFIX;
    }
    
    /**
     * Replaces the playlist that later ACTION_EXPAND and ACTION_SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist){
    	currentPlaylist = playlist;
    }
    
    /**
     * Only a successful write returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pls, String filename){
    	if(pls != null){
    		if(filename != null && !"".equals(filename)){
    			setStatus(PlaylistStatus.SAVING);

    			playlistStore = new Playlist.PlaylistLoader(pls);
    			if(playlistStore != null){
    				try {
    					playlistStore.save(this, filename);
    					setStatus(PlaylistStatus.SAVED);

    					Intent intent = new Intent();
    					intent.setAction(ACTION_PLAYLIST_SAVED);
    					intent.addCategory(Intent.CATEGORY_DEFAULT);
    					intent.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(intent);
    					return;
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    	}    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so readStatus in another component sees the new value once this
     * returns; mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus st){
    	status = st;
    	
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, 0);
    	if(prefs != null){
	    	SharedPreferences.Editor edit = prefs.edit();
	    	if(edit != null){
	    		edit.putString(SHARED_PREF_STATUS_KEY, st.name());
	    		edit.commit();
	    	}
    	}
    }    
    
    /**
     * Reads the status field for EXTRA_STATUS, so setStatus must be called first. The filename and
     * playlist-id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId){
    	Intent intent;
    	
		intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
    }

    /**
	 * Returns the current playlist. 
	 * @return the current playlist or null if there's none.
	 */
    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
    
    /**
     * These helpers report the last stored status. For example, EXPANDING stays visible from the
     * start of an expand until it reaches EXPANDED, an error or a cancellation.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper){
    	return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper){
    	PlaylistStatus st = readStatus(ctxWrapper);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper){
    	PlaylistStatus st = readStatus(ctxWrapper);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// onCreate runs before any intent is handled, so every broadcast helper can rely on this
    	// manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }    	    
    
    @Override
    public void onDestroy() {
        // While saving, the loader is not interrupted, so a write in progress can finish; an
        // active expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING){
	    	if(playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())){
	    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
        }

    	if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
    		playlistExpander.cancel();
    	}    	
    	
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without an age extra gets the 24-hour default.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                if(filename == null || "".equals(filename)){
            		setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }else{
                	playlist = loadPlaylist(filename, maxAgeMillis);
                	
	            	// Checked after the load returns, so a cancel that arrived during loading
	            	// takes priority over any playlist that was read.
	            	if(cancelled || (playlistStore != null && playlistStore.isCancelled()) 
	            			|| (playlistExpander != null && playlistExpander.isCancelled())){
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }
	                else if(playlist != null){
	                	if(playlist != null){
	                		Intent napIntent = new Intent();
	                		napIntent.setAction(ACTION_PLAYLIST_LOADED);
	                		napIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		// The current playlist is set before the broadcast, so receivers that
	                		// call getCurrentPlaylist get the new one.
	                		currentPlaylist = playlist;
	                		napIntent.putExtra(EXTRA_FILENAME, filename);
	                		napIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcastManager.sendBroadcast(napIntent);
	                	}
	                }
	                else{
                		// Covers the stale, not-found and error cases; receivers tell them apart
                		// by EXTRA_STATUS.
                		Intent napIntent = new Intent();
                		napIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                		napIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		napIntent.putExtra(EXTRA_STATUS, status.name());
                		napIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(napIntent);	                	
	                }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// An expand works on the in-memory current playlist, so a load or
            	// setCurrentPlaylist must come first, or the request ends in ERROR_EXPANDING.
            	Playlist playlist = currentPlaylist;
            	Playlist flattened = null;
            	String playlistId = null;
            	if(playlist != null){
                    playlistId = playlist.id;
                    Playlist fpls = null;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    Resources res = getResources(); 

                    // All four IDs are needed. A missing one defaults to 0, which getStringArray
                    // rejects with Resources.NotFoundException, and nothing here catches it.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saving still runs;
                    // savePlaylist then rejects the name and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                    		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 	                
                    
                    if(cancelled){
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	                broadcastError(null, playlist.id);                    	
                		return;
                    }
	                else if(playlist != null && res != null){
	                	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                	if(playlistExpander != null){
		                	files = res.getStringArray(filesId);
		                	titles = res.getStringArray(titlesId);
		                	descriptions = res.getStringArray(descriptionsId);
		                	trackTypes = res.getStringArray(trackTypesId);
		                	
		                	// Copies the source playlist's metadata so the expanded playlist keeps
		                	// its description, artwork, author and genre.
		                	playlistExpander.description = playlist.description;
		                	playlistExpander.artwork = playlist.artwork;
		                	playlistExpander.author = playlist.author;
		                	playlistExpander.genre = playlist.genre;	                	
		                	fpls = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
		                			.build();
	                	}
	                }
	                
	                // A cancel during the build takes priority over a playlist that was built.
	                if(playlistExpander != null && playlistExpander.isCancelled()){
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
	                }
		            else if(fpls != null){
	                	flattened = fpls;
	                	setStatus(PlaylistStatus.EXPANDED);	                	

	                	// Notify the audio service that the current playlist has been expanded.
	                	AudioService.onPlaylistExpanded(flattened);
	                	
	                	if(flattened != null){
	                		Intent napIntent = new Intent();
	                		napIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                		napIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		// Later saves and expands now use the expanded playlist instead of the
	                		// one that was loaded.
	                		currentPlaylist = flattened;
	                		napIntent.putExtra(EXTRA_PLAYLIST_ID, flattened.id);
	                		broadcastManager.sendBroadcast(napIntent);
	                	}
	                	// The save overwrites the status with SAVED or ERROR_SAVING, so after
	                	// expand-and-save the stored status shows the save result.
	                	if(saveAfterExpanding){	                		
	                		savePlaylist(fpls, filename);
	                	}
	                }
	                else{
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);	                	
	                }
            	}else{
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);            		
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, but only after its argument checks pass.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so the cancel is not stuck behind
        // the work it targets. The intent is still passed to super and reaches onHandleIntent
        // later, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if(playlistStore != null){
            	playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;        		
        	}
        	if(playlistExpander != null){
        		playlistExpander.cancel();
        	}
        	// Stopping the service triggers onDestroy, which cancels any worker still pending or
        	// running.
        	stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }    
}
