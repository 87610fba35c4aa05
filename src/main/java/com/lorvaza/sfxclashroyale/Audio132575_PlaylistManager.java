/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome to in-process listeners through LocalBroadcastManager. A load reads a file
 * with PlaylistLoader, checks its age, and on success stores the result in the static
 * currentPlaylist, which getCurrentPlaylist and later expand or save jobs read. An expand builds a
 * fuller playlist from currentPlaylist plus four string-array resources with PlaylistExpander, and
 * can save it afterwards. Each step records a PlaylistStatus both in a volatile field and in a
 * private SharedPreferences file, so the static status queries can read progress from any Context.
 * A CANCEL intent is handled in onStartCommand on the main thread, so it can reach a job that is
 * already running.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvaza.sfxclashroyale.Playlist.PlaylistExpander;
import com.lorvaza.sfxclashroyale.Playlist.PlaylistLoader;
import com.lorvaza.sfxclashroyale.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio132575_PlaylistManager extends IntentService {

	// extras are keyed without the "Audio132575." part that actions and broadcasts carry
	private static final String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";

	/**
	 * Static so it is shared by all instances and survives the service stopping once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * Mirrors the persisted STATUS value; broadcasts read this field, so setStatus must run before
	 * each one is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the job in progress so onDestroy and the main-thread CANCEL handler can cancel it;
	 * volatile because those run on a different thread from onHandleIntent.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; the load and expand branches check it so they report cancellation
	 * instead of a result.
	 */
	private volatile boolean cancelRequested;
	
	private LocalBroadcastManager broadcaster;
	
	public Audio132575_PlaylistManager() {
		super("Audio132575_PlaylistManager");
	}
    
    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
     * onHandleIntent would fall back to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context aContext, String filename) {
    	Intent anIntent = new Intent(getActionPrefix() + "action.LOAD", null, aContext, Audio132575_PlaylistManager.class);
    	anIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    	anIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
    	return anIntent;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the persisted status rather than the instance field, so callers outside the service
     * see it; returns false when nothing has been stored yet (UNKNOWN).
     */
    static boolean isExpanding(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		if (status == PlaylistStatus.EXPANDING) {
		   	return true;
		}
		return false;
    }
    
    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
		   	return true;
		}
		return false;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper aContext) {
		PlaylistStatus status = readStatus(aContext);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
		   	return true;
		}
		return false;
    }
    
    static PlaylistStatus readStatus(ContextWrapper aContext) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;	
		// The prefs file name is the action prefix minus its trailing dot,
		// "com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager". It must match setStatus
		// exactly.
		SharedPreferences prefs = aContext.getSharedPreferences(getActionPrefix().substring(0, (getActionPrefix().length() - 1)), ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not the name of a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
    /**
     * Sets the field first, then writes with commit(), which is synchronous, so readStatus on
     * another thread sees the new value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus aStatus) {
    	status = aStatus;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, (getActionPrefix().length() - 1)), ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
		
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left to finish; only a pending or running load is marked CANCELLED,
	 * while a pending or running expansion is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
	        if (loader != null) {
	        	if ((loader.isPending()) || (loader.isRunning())) {
	        		loader.state = LoaderState.CANCELLED;
	        	}
	        }
		}
		if (expander != null) {
        	if ((expander.isPending()) || (expander.isRunning())) {
        		expander.cancel();
        	}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while
	 * onHandleIntent is still busy; the intent is still passed to super and queued, where
	 * onHandleIntent matches no action for it and does nothing.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       	if (intent != null) {
		  String action = intent.getAction();		 
		  if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			  cancelRequested = true;
			  if (loader != null) {
				  loader.state = LoaderState.CANCELLED;
			  }
			  if (expander != null) {
				  expander.cancel();
			  }
	    	  stopSelf();
		  }	  
       	}
       	return super.onStartCommand(intent, flags, startId);
    }
    
    public static String getActionPrefix() {
    	return "com.lorvaza.sfxclashroyale.Audio132575.PlaylistManager.";
    }

	/**
	 * Dispatches on the action; each branch returns when done, and an unmatched action does
	 * nothing.
	 */
	@Override
	protected void onHandleIntent(Intent aWorkIntent) {
		if (aWorkIntent != null) {
			// fetch data from aWorkIntent
			  String action = aWorkIntent.getAction();
			  
			 if ((getActionPrefix() + "action.LOAD").equals(action)) {
				 setStatus(PlaylistStatus.LOADING);
				 String filename = aWorkIntent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				 // The one-day default applies only when the extra is absent.
				 long maxAgeMillisecs = aWorkIntent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
				 
				 Playlist playlist = null;
			     if ((filename != null) && (!"".equals(filename))) { // filename must not be empty
					 
					 playlist = loadPlaylist(filename, maxAgeMillisecs);
					 
					 // A result is published only when nothing was cancelled: no CANCEL request,
					 // and neither the loader nor the expander reports cancellation.
					 if ((!cancelRequested) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
						 if (playlist != null) {
							 if (playlist != null) {
								 Intent broadcastIntent = new Intent();
								 broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								 // currentPlaylist is set before the broadcast, so receivers that
								 // call getCurrentPlaylist see the new playlist.
								 currentPlaylist = playlist;
								 
								 broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
								 broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
								 broadcaster.sendBroadcast(broadcastIntent);
							 } 
						 }
						 else {
							 Intent broadcastIntent = new Intent();
							 broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							 // Carries the status loadPlaylist left: STALE, NOT_FOUND or
							 // ERROR_LOADING.
							 broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
							 broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							 broadcaster.sendBroadcast(broadcastIntent);	
						 }
					 }
					 else {
						  setStatus(PlaylistStatus.CANCELLED_LOADING);
						  broadcastError(filename, null);
					 }
			     }
			     else {
					 setStatus(PlaylistStatus.ERROR_LOADING);
					 broadcastError(filename, null);
			     } 
			     return;
			 }			 
			 
			 if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				 setStatus(PlaylistStatus.EXPANDING);
				 // Works on a local snapshot, so a setCurrentPlaylist call made during the
				 // expansion does not change the input.
				 Playlist compactPlaylist = currentPlaylist;
				 String id = null;
				 if (compactPlaylist != null) {
					 id = compactPlaylist.id;
					 Playlist newPlaylist = null;
					 
					 // A missing resource id extra defaults to 0, which getStringArray cannot
					 // resolve.
					 int filesResId = aWorkIntent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				     int titlesResId = aWorkIntent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				     int descriptionsResId = aWorkIntent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					 int trackTypesResId = aWorkIntent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					 String filename = aWorkIntent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					 // Saving is turned off for an empty filename; a null filename still gets
					 // through here and is rejected later in savePlaylist with ERROR_SAVING.
					 boolean saveAfterExpanding = (("".equals(filename)) ? false : aWorkIntent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false)); 

     				if (cancelRequested) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id); 			
						return;
     				}
     				else if (compactPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the compact playlist's id, name, title,
							// description, version and author, and gets its tracks from the four
							// resource arrays.
							expander = new PlaylistExpander(compactPlaylist.id, compactPlaylist.name);					
							if (expander != null) {
								String[] trackFilenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] rawTypesCsv = resources.getStringArray(trackTypesResId);
								expander.title = compactPlaylist.title;
								expander.description = compactPlaylist.description;
								expander.version = compactPlaylist.version;
								expander.author = compactPlaylist.author;
								newPlaylist = expander.addTracks(trackFilenames, titles, descriptions, rawTypesCsv).build();
							}					
						}					    
     				}
     				
					// Checked before the result, so an expansion cancelled mid-build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;							
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						} 
						// The save runs after the EXPANDED broadcast, so listeners get
						// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				 }
				 else {
					 setStatus(PlaylistStatus.ERROR_EXPANDING);
					 broadcastError(null, null);
				 }
				return;
			 }
			 
			 // Saves whatever currentPlaylist holds at this moment.
			 if ((getActionPrefix() + "action.SAVE").equals(action)) {
				 setStatus(PlaylistStatus.SAVING);
				 Playlist playlist = currentPlaylist;
				 String filename = aWorkIntent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				 savePlaylist(playlist, filename);
				 return;
			 }
		}
	}

	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING before any file is
	 * written; keeping the new loader in the field, with status SAVING, makes onDestroy leave it
	 * running.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		if ((aPlaylist == null) || (aFilename == null) || ("".equals(aFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(aPlaylist);
		if (loader != null) {
		    try {
		        loader.save(this, aFilename);				
		        setStatus(PlaylistStatus.SAVED);
		        // notify listeners that the playlist was saved
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", aFilename);

				broadcaster.sendBroadcast(broadcastIntent);
			}
		    catch (IOException e) {
		    	e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_SAVING);
		        broadcastError(aFilename, null);
		    }
		}
		return;
	}

	
	/**
	 * Returns the playlist only when the load succeeded and the file is young enough; otherwise it
	 * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING for the caller's broadcast, while
	 * a cancelled load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String aFilename, long aMaxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {				
			    // Holds the current time; the file's age is this minus loader.timestamp.
			    long fileCreatedTimeMillis = System.currentTimeMillis();
			    loader.load(this, aFilename);
			    if ((!loader.isCancelled()) && (!loader.hasFailed())) {
			    	long fileAgeMillisecs = (fileCreatedTimeMillis - loader.timestamp);
				    // Example: with a max age of 86400000, a file stamped 90000000 ms ago is
				    // STALE; a negative age, from a timestamp in the future, is also STALE unless
				    // the max age is 0.
				    if ((aMaxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= aMaxAgeMillisecs))) { //account for case when clock adjusted by too much or maxAgeMillisecs==0 for no max age
				    	playlist = loader.getPlaylist(this);
				    	// hasFailed is checked again after getPlaylist; the playlist is returned
				    	// and passed to AudioService in either case.
				    	setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
				    			: PlaylistStatus.FRESH);
				    	AudioService.onPlaylistLoaded(playlist);
				    }
				    else {
				     	setStatus(PlaylistStatus.STALE);
		    			playlist = null;
				    }
			    } else if (!loader.isCancelled()) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Sends broadcast.ERROR carrying the current status name, so callers set the status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String aFilename, String aPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (aFilename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", aFilename);
		}
		if (aPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", aPlaylistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);	
	}

	/**
	 * Lets other code install a playlist for later EXPAND or SAVE jobs without loading one.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;		
	}


}
