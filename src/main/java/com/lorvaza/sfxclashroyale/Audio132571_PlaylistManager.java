/*
 * A background IntentService that loads, expands and saves one shared playlist and reports each
 * outcome to the app through local broadcasts. Queued LOAD, EXPAND and SAVE intents are handled
 * one at a time on the worker thread by onHandleIntent. onStartCommand sees a CANCEL intent as
 * soon as it arrives and flags the running loader or expander. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static status queries can
 * read it from other components. The playlist lives only in a static field: EXPAND needs one
 * already loaded or set there, and SAVE writes whatever it holds.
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

public class Audio132571_PlaylistManager extends IntentService {
	private static final String ACTION_PREF_PREFIX = "com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.action";
    private static final String STATUS_PREF_PREFIX = "com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
    /**
     * Ends with a dot and is handed out through getActionPrefix().
     */
    static final String PROGRESS_PREF_PREFIX = "com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREF_PREFIX + ".LOAD";
    static final String ACTION_EXPAND = ACTION_PREF_PREFIX + ".EXPAND";
    static final String ACTION_SAVE = ACTION_PREF_PREFIX + ".SAVE";
    static final String ACTION_CANCEL = ACTION_PREF_PREFIX + ".CANCEL";

    static final String BROADCAST_PREF_PREFIX = "com.lorvaza.sfxclashroyale.Audio132571.PlaylistManager.broadcast";
    static final String LOADED_BROADCAST_ACTION = BROADCAST_PREF_PREFIX + ".PLAYLIST_LOADED";
    static final String NOT_LOADED_BROADCAST_ACTION = BROADCAST_PREF_PREFIX + ".PLAYLIST_NOT_LOADED";
    static final String EXPANDED_BROADCAST_ACTION = BROADCAST_PREF_PREFIX + ".PLAYLIST_EXPANDED";
    static final String SAVED_BROADCAST_ACTION = BROADCAST_PREF_PREFIX + ".PLAYLIST_SAVED";
    static final String ERROR_BROADCAST_ACTION = BROADCAST_PREF_PREFIX + ".ERROR";
    
    static final String EXTRA_PREF_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.extra";
    static final String EXTRA_FILENAME = EXTRA_PREF_PREFIX + ".FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREF_PREFIX + ".MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREF_PREFIX + ".STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREF_PREFIX + ".PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREF_PREFIX + ".FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREF_PREFIX + ".TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREF_PREFIX + ".DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREF_PREFIX + ".TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREF_PREFIX + ".SAVE_AFTER_EXPANDING";
    
    /**
     * Static, so it outlives any single service instance. It is written by a successful LOAD, a
     * successful EXPAND and setCurrentPlaylist(), and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * The max age of 0 makes loadPlaylist skip the staleness check. An intent built without this
     * extra falls back to 86400000 ms, which is 24 hours, in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String preferencesFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio132571_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, preferencesFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * All three queries read the persisted status, so they show the last state any instance wrote,
     * even after the service stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * The status is UNKNOWN when nothing was ever stored. The stored text must be a PlaylistStatus
     * constant name, which setStatus() guarantees by writing status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences stateStorage = context.getSharedPreferences(STATUS_PREF_PREFIX, Context.MODE_PRIVATE);
    	if (stateStorage != null) {
    		if (stateStorage.contains(STATUS_PREF_KEY)) {
    			status = PlaylistStatus.valueOf(stateStorage.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }
    
    public static String getActionPrefix() {
    	return PROGRESS_PREF_PREFIX;
    }

    /**
     * Lets callers seed the playlist that a later EXPAND expands and a later SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
		// Only kept in memory, not in shared preferences
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. It is never reset, so it stays set for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept as members rather than locals so that onStartCommand() and onDestroy() can reach and
     * cancel whatever is running.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio132571_PlaylistManager() {
        super("Audio132571_PlaylistManager");
    }

	/**
	 * Returns null if the loader was cancelled or failed, if the file is stale, or if it is
	 * missing or unreadable. A failed loader and the last three also set a matching status.
	 */
	private Playlist loadPlaylist(String preferencesFilename, long maxAgeMillisecs) {
		long now;
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The clock is read before loading, so the age compares the file's timestamp with
				// the moment the load started.
				now = System.currentTimeMillis();
				
				// A CANCEL arriving meanwhile sets the loader's state to CANCELLED from the main
				// thread; that state is checked as soon as load() returns.
				fileLoader.load(this, preferencesFilename);
				if ((fileLoader.isCancelled()) || (fileLoader.hasFailed())) {
					if (fileLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// A max age of zero or less disables the check. Example: with a max of 86400000
				// and a file stamped 90000000 ms before now, the age exceeds the max and the
				// result is STALE. A timestamp in the future gives a negative age and is also
				// STALE.
				if (maxAgeMillisecs > 0) {
					long age = now - fileLoader.timestamp;
					if ((age < 0) || (age > maxAgeMillisecs)) { // Too old?
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				// getPlaylist() can itself mark the loader as failed, so the status is chosen only
				// after it returns.
				playlist = fileLoader.getPlaylist(this);
				setStatus(fileLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
						: PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
	}

    /**
     * The status extra comes from the status field at call time, so every caller sets the failure
     * status first. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String preferencesFilename, String playlistId) {
	    Intent playlistBroadcast = new Intent();
		playlistBroadcast.setAction(ERROR_BROADCAST_ACTION);
		playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (preferencesFilename != null) {
			playlistBroadcast.putExtra(EXTRA_FILENAME, preferencesFilename);
		}
		if (playlistId != null) {
			playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    
	    // Broadcasts the Intent to receivers in this application
	    broadcastManager.sendBroadcast(playlistBroadcast);
	}
    
    private void savePlaylist(Playlist playlist, String preferencesFilename) {
    	// A null playlist, a null or empty filename, or an IOException during save all fall
    	// through to ERROR_SAVING plus an error broadcast. Only success returns early.
    	if ((playlist != null) && (preferencesFilename != null) && (!"".equals(preferencesFilename))) {
	    	setStatus(PlaylistStatus.SAVING);
	    	
			// This replaces fileLoader, so onDestroy() sees the saving loader, which it leaves
			// running while the status is SAVING.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, preferencesFilename);
				
	    		setStatus(PlaylistStatus.SAVED);
	    		
	    	    Intent playlistBroadcast = new Intent();
	    		playlistBroadcast.setAction(SAVED_BROADCAST_ACTION);
	    		playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		playlistBroadcast.putExtra(Audio132571_PlaylistManager.EXTRA_FILENAME, preferencesFilename);
	    	    
	    	    // Broadcasts the Intent to receivers in this application
	    	    broadcastManager.sendBroadcast(playlistBroadcast);

	    		return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(preferencesFilename, null);
	}

    private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Store the status in shared preferences so that readStatus() can return it
		SharedPreferences stateStorage = getSharedPreferences(STATUS_PREF_PREFIX, Context.MODE_PRIVATE);
		if (stateStorage != null) {
			SharedPreferences.Editor stateEditor = stateStorage.edit();
			if (stateEditor != null) {
				stateEditor.putString(STATUS_PREF_KEY, status.name());
				// commit() writes synchronously, so readStatus() on any thread sees the new value
				// once setStatus() returns.
				stateEditor.commit();
			}
		}
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
	    // Gets a handle to the broadcast manager
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels the loader by setting its state directly, the same way onStartCommand() does. The
	 * expander is cancelled regardless of status.
	 */
	@Override
	public void onDestroy() {
		// Stop any loading but not saving of the playlist...
		if (status != PlaylistStatus.SAVING) {
			if ((fileLoader != null) && ((fileLoader.isPending()) || (fileLoader.isRunning()))) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
        String action;
        String preferencesFilename;
        String[] filenames;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        Playlist playlist;
        Playlist sourcePlaylist;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String playlistId;
        boolean savePlaylist;
        Resources res;

        if (workIntent != null) {
            action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	preferencesFilename = workIntent.getStringExtra(EXTRA_FILENAME);
            	// This default of one day applies only when the extra is absent;
            	// createLoadIntent() always supplies 0.
            	long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if ((preferencesFilename == null) || ("".equals(preferencesFilename))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(preferencesFilename, null);
            		return;
            	}
            	
            	playlist = loadPlaylist(preferencesFilename, maxAgeMillisecs);
            	// Cancellation wins over the result: even a loaded playlist is dropped, and
            	// CANCELLED_LOADING goes out on the error action.
            	if ((cancelled) || ((fileLoader != null) && (fileLoader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(preferencesFilename, null);
                	return;
            	}
            	if (playlist != null) {
            	    // Construct an Intent object that allows us to broadcast the new playlist loaded
            		// event...
        		    if (playlist != null) {
        		    	Intent playlistBroadcast = new Intent();
        				playlistBroadcast.setAction(LOADED_BROADCAST_ACTION);
        				playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        				// currentPlaylist is set before the broadcast is sent, so receivers
        				// calling getCurrentPlaylist() already get the new playlist.
        				currentPlaylist = playlist;
        				playlistBroadcast.putExtra(EXTRA_FILENAME, preferencesFilename);
        				playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			    
        			    // Broadcasts the Intent to receivers in this application
        			    broadcastManager.sendBroadcast(playlistBroadcast);
        		    }
        			return;
            	}
            	else {
            	    // Construct an Intent object that allows us to broadcast the new playlist not loaded
            		// event...
        		    Intent playlistBroadcast = new Intent();
        			playlistBroadcast.setAction(NOT_LOADED_BROADCAST_ACTION);
        			playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			// Carries whatever status loadPlaylist left (STALE, NOT_FOUND or
        			// ERROR_LOADING), so receivers can tell why nothing loaded. If loadPlaylist
        			// set no status, the value is still LOADING.
        			playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
        			playlistBroadcast.putExtra(EXTRA_FILENAME, preferencesFilename);
        		    // Broadcasts the Intent to receivers in this application.
        		    broadcastManager.sendBroadcast(playlistBroadcast);
        	    	return;
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
           		// Expansion starts from the playlist a previous LOAD or setCurrentPlaylist()
           		// stored. Missing resource-id extras default to 0.
           		sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	playlistId = sourcePlaylist.id;
            	filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	preferencesFilename = workIntent.getStringExtra(EXTRA_FILENAME);
            	// True only when the extra is true and the filename is not the empty string. A
            	// null filename passes this test, and savePlaylist() then reports ERROR_SAVING.
            	savePlaylist = ((!"".equals(preferencesFilename)) && (workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

            	playlist = null;
            	// Checks a CANCEL that arrived before expansion starts, so no work is done.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, sourcePlaylist.id);
            		return;
            	} else if (sourcePlaylist != null) {
            		if ((res = getResources()) != null) {
            			// Keeping the expander as a member lets onDestroy() and onStartCommand() cancel it...
            			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            			if (expander != null) {
                			// Each resource id names a string array, and the four arrays are
                			// handed together to addTracks().
                			filenames = res.getStringArray(filesResId);
                			titles = res.getStringArray(titlesResId);
                			descriptions = res.getStringArray(descriptionsResId);
                			trackTypes = res.getStringArray(trackTypesResId);
            				expander.category = sourcePlaylist.category;

            				expander.folder = sourcePlaylist.folder;
                			expander.description = sourcePlaylist.description;
            				expander.author = sourcePlaylist.author;
        					playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
            			}
            		}
            	}
            	// The expander may have been cancelled during addTracks() or build(); that
            	// overrides any playlist it returned.
            	if ((expander != null) && (expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                	return;
            	}
            	if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);

            		// AudioService is given the expanded playlist. currentPlaylist is switched to
            		// the expanded one only afterwards.
            		AudioService.onPlaylistExpanded(playlist);
            		
            		if (playlist != null) {
            		    // Construct an Intent object that broadcasts the expanded playlist
    				    Intent playlistBroadcast = new Intent();
            			playlistBroadcast.setAction(EXPANDED_BROADCAST_ACTION);
            			playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			// Replaced before the broadcast, so receivers see the expanded playlist.
            			currentPlaylist = playlist;
    				    playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

    				    // Broadcasts the Intent to receivers in this application
    				    broadcastManager.sendBroadcast(playlistBroadcast);
            		}
	            	// Saving follows the EXPANDED broadcast and moves the status through SAVING to
	            	// SAVED or ERROR_SAVING, so isSavingOrExpanding() stays true from expansion
	            	// through the save.
	            	if (savePlaylist) {
	            		savePlaylist(playlist, preferencesFilename);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
            	}
            	return;
            } else if (ACTION_SAVE.equals(action)) {
            	// Writes whatever currentPlaylist holds; with none, savePlaylist() reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	preferencesFilename = workIntent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, preferencesFilename);
            	return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// Nothing to do here: cancelling is handled in onStartCommand()
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread when the intent is delivered, before it is queued. That
	    // lets a CANCEL reach a load or expansion still running on the worker thread.
	    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
	    	cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}	
			if (expander != null) {
				expander.cancel();
			}
	    	// Asks the service to stop, which leads to onDestroy(). The CANCEL intent is still
	    	// passed on to the superclass, which queues it, and onHandleIntent then does nothing
	    	// with it.
	    	stopSelf();
	    }
		return super.onStartCommand(intent, flags, startId);
	}
}
