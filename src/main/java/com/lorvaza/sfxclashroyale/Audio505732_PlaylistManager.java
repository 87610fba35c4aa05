/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, so static helpers such as isExpanding can check progress from
 * any context without binding to the service. The loaded or expanded playlist is kept in a static
 * field: SAVE reads it, and receivers can fetch it after the local PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast. CANCEL is caught in onStartCommand on the main thread, which flags
 * the loader and expander that the worker thread checks.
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

public class Audio505732_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is built from this prefix, so receivers must match the full
	 * string, e.g. prefix + "broadcast.PLAYLIST_SAVED".
	 */
	public static String getActionPrefix() {
		return "com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager."; 
	}
	
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * readStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Assigned by the worker when loading or saving, and set to CANCELLED from the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never reset within this instance, so any later LOAD or EXPAND
     * handled by the same instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives each service instance and is shared with callers; SAVE writes
     * whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last recorded step even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context)==PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }
	
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING before the loader is touched;
     * success sets SAVED and broadcasts the filename, and an IOException sets ERROR_SAVING and
     * broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist==null || filename==null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	} else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader!=null) {
            	try {
            		loader.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
                    // Broadcast intent to notify that playlist has been saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
            	} catch(IOException e) {
            		e.printStackTrace();
                	setStatus(PlaylistStatus.ERROR_SAVING);
                	broadcastError(filename, null);
            	}
            }
    	}
    }
    
    /**
     * Max age 0 makes loadPlaylist accept a file of any age; without this extra, onHandleIntent
     * falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio505732_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
    /**
     * Returns null unless the file loads and is fresh enough, and the status it leaves (NOT_FOUND,
     * STALE, ERROR_LOADING or FRESH) tells onHandleIntent why. A cancelled or failed load returns
     * early and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        
        Playlist playlist = null;
        if (loader!=null) {
        	try {
        		// Taken before loading, so time spent in load does not count toward the file's
        		// age.
        		long dateNow = System.currentTimeMillis();
                loader.load(this, filename);
        		if (loader.isCancelled() || loader.hasFailed()) {
        			return playlist;
        		}

        		long playlistAge = dateNow - loader.timestamp;
        		// Example: a file saved two hours earlier has an age of 7,200,000 ms, within the
        		// one-day default of 86,400,000, so it loads. A timestamp in the future gives a
        		// negative age and is STALE, unless maxAge is 0 or less.
        		if (maxAgeMillis <= 0L || (playlistAge >= 0L && playlistAge <= maxAgeMillis)) {
        			playlist = loader.getPlaylist(this);

        			setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
        					: PlaylistStatus.FRESH);
        			
                    // AudioService gets the playlist here, before onHandleIntent publishes it as
                    // current and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
        		} else {
        			 setStatus(PlaylistStatus.STALE);
        		}
        	} catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return playlist;
    }
    
	/**
	 * A missing prefs object or a missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

	    SharedPreferences prefs = context.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs!=null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
	    
	    return status;
	}
    
    /**
     * commit writes synchronously, so the value is stored before the next step of the worker runs.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs!=null) {
        	SharedPreferences.Editor edit = prefs.edit();
        	if (edit!=null) {
            	edit.putString("STATUS", status.name());
            	edit.commit();
        	}
    	}
    }
    
    /**
     * Carries the current status name so receivers can tell which step failed; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
        if (filename!=null) {
        	broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId!=null) {
        	broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
	public Audio505732_PlaylistManager() {
        super(Audio505732_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every result of this service goes out through this process-local manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // During a save the loader is left alone so the file is written in full; otherwise a
        // pending or running loader is marked CANCELLED for the worker thread to notice.
        if (status!=PlaylistStatus.SAVING) {
            if (loader!=null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander!=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent==null) {
            return;
        }
        
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	
        	Playlist playlist;
        	final String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
        	// Defaults to one day
        	final long maxAgeMillis = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename==null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            } else {
            	playlist = loadPlaylist(filename, maxAgeMillis);
            	 // Checked after loading because a CANCEL may arrive while the worker is inside
            	 // loadPlaylist; cancellation overrides any result.
            	 if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                 	setStatus(PlaylistStatus.CANCELLED_LOADING);
                 	broadcastError(filename, null);
            	 } else if (playlist==null) {
            		// A specific status already set by loadPlaylist, such as NOT_FOUND or STALE,
            		// is kept; only an early return that left LOADING becomes ERROR_LOADING.
            		if (status==PlaylistStatus.LOADING) {
            			setStatus(PlaylistStatus.ERROR_LOADING);
            		}
	            	Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
	                broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
	                broadcastManager.sendBroadcast(broadcastIntent);
	            } else {
	            	if (playlist!=null) {
                        // Broadcast intent to notify listeners that playlist has been loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            // Published before the broadcast, so receivers calling getCurrentPlaylist
        	            // get this playlist.
        	            setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
	            	}
	            }
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	Playlist expandedPlaylist = null;
        	Playlist playlist = getCurrentPlaylist();
			String playlistId = null;
			if (playlist!=null) { 
			   playlistId = playlist.id;
				
				int resId = 0;
	        	// Four string-array resources give parallel track data, which is passed to
	        	// addTracks as files, titles, descriptions and types in that order.
	        	resId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
	        	int filesResId = resId;
	
	        	resId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
	        	int titlesResId = resId;
	
	        	resId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        	int descriptionsResId = resId;
	        	
	        	resId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        	int trackTypesResId = resId;
	
	            String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
	            // A null filename still allows saving, and savePlaylist then reports ERROR_SAVING;
	            // only an empty string turns saving off.
	            boolean doSave = !"".equals(filename) && intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            
	        	// A CANCEL received earlier stops the work before any resources are read or an
	        	// expander is built.
	        	if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlist.id);
	            	return;
	        	} else if (playlist!=null) {
	            	Resources res = getResources();
	        		if (res!=null) {
	                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	                	if (expander!=null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The id and name go through the constructor; the rest of the source
                            // playlist's metadata is copied so the expanded playlist keeps it.
                            expander.title = playlist.title;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                	}		        
	        		}
	        	}
	            
		        // A cancel from onStartCommand during addTracks or build throws away the result.
		        if (expander!=null && expander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistId);
		        } else {
		        	if (expandedPlaylist!=null) {
		        		setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
			            
		            	if (expandedPlaylist!=null) {
	                        // Broadcast intent to notify listeners that playlist has been expanded
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	            setCurrentPlaylist(expandedPlaylist);
	                        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                        broadcastManager.sendBroadcast(broadcastIntent);
		            	}
		            	// Runs after the expanded playlist is published, so the expanded version
		            	// is saved, and the save's status then replaces EXPANDED.
		            	if (doSave) {
		            		savePlaylist(expandedPlaylist, filename);
		            	}
		        	} else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
		        	}
		        }
		        
			} else {
	        	// With no current playlist there is nothing to expand, e.g. when EXPAND is sent
	        	// before any LOAD has succeeded.
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
			}
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	final String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
            // Saves whatever currentPlaylist holds; null gives ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();

            savePlaylist(playlist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        	// Cancellation is handled in onStartCommand
        }
    }
    
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) { 
    	// Runs on the main thread before the intent is queued, so a CANCEL reaches work already
    	// running on the worker thread. The intent is still passed to super, and onHandleIntent
    	// ignores it.
    	if (intent!=null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
    		cancelled = true;
    		if (loader!=null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (expander!=null) {
    			expander.cancel();
    		}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId); 
    }
}
