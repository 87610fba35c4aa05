/*
 * Loads, expands and saves a playlist on the IntentService worker thread, then reports each
 * outcome as a local broadcast. Every step's PlaylistStatus is kept in a volatile field and also
 * committed to private SharedPreferences, so the static helpers can query progress through any
 * ContextWrapper. onHandleIntent picks a branch by action: LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age; EXPAND builds a larger playlist from four
 * string-array resources with Playlist.PlaylistExpander and can save it afterwards; SAVE writes
 * the static current playlist. A playlist that loads or expands successfully replaces the static
 * currentPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread, which flags
 * the service and cancels the loader or expander in use.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio133220_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service; read by EXPAND and SAVE and
	 * replaced after a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; every broadcast goes through it, so broadcasts depend on onCreate
	 * having run.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it and
	 * change its state on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and not cleared within this instance; the LOAD and EXPAND
	 * branches test it after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the status last committed by setStatus; broadcastError and the NOT_LOADED broadcast
	 * read their status from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Audio133220_PlaylistManager() {
		super("Audio133220_PlaylistManager");
	}

	/**
	 * Action names carry this prefix, and onHandleIntent and onStartCommand compare incoming
	 * actions against the full strings.
	 */
	private static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale" + ".Audio133220" + ".PlaylistManager.";
	private static final String ACTION_EXPAND = ACTION_PREFIX	+ "action.EXPAND";
	private static final String ACTION_LOAD   = ACTION_PREFIX	+ "action.LOAD";
	private static final String ACTION_SAVE   = ACTION_PREFIX	+ "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX	+ "action.CANCEL";

	/**
	 * Keys for the intent extras; several are also reused as extras on the outgoing broadcasts.
	 */
	private static final String EXTRA_FILES_RES_ID                = "com.lorvaza.sfxclashroyale"	+ ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID               = "com.lorvaza.sfxclashroyale"	+ ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.lorvaza.sfxclashroyale"	+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID          = "com.lorvaza.sfxclashroyale"	+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME                    = "com.lorvaza.sfxclashroyale"	+ ".PlaylistManager.extra.FILENAME";
	public static final String  EXTRA_PLAYLIST_ID                 = "com.lorvaza.sfxclashroyale"	+ ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS			  = "com.lorvaza.sfxclashroyale" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING		  = "com.lorvaza.sfxclashroyale" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public  static final String EXTRA_STATUS                      = "com.lorvaza.sfxclashroyale"	+ ".PlaylistManager.extra.STATUS";

	/**
	 * Receivers register for these actions with LocalBroadcastManager; each broadcast also carries
	 * CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PREFIX = "com.lorvaza.sfxclashroyale" + ".Audio133220" + ".PlaylistManager.broadcast.";
	public  static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public  static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public  static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";

	/**
	 * Preferences file and key where setStatus persists the status name and readStatus reads it
	 * back.
	 */
	private static final String PREFS_NAME		  = "com.lorvaza.sfxclashroyale" + ".Audio133220" + ".PlaylistManager";
	private static final String PREFS_STATUS_KEY  = "STATUS";

    /**
     * Creates an intent that starts this service to perform action LOAD.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context,final String targetFilename
    		) {
        // Explicit intent aimed at this service class, carrying the LOAD action.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
        		Audio133220_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, targetFilename);
        // A maximum age of 0 turns off the freshness check in loadPlaylist, so the file is
        // accepted however old it is; without this extra onHandleIntent would fall back to its
        // one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or when the loader ends cancelled
     * or failed. When cancelled, the status stays as the caller set it.
     */
    private Playlist loadPlaylist(final String filename,
    		                      final long initMaxAgeMillisecs) {
    	Playlist result = null;
    	playlistLoader = new Playlist.PlaylistLoader(); 
    	if (playlistLoader != null) {
    		try {
    			// The time is taken before loading, so age is measured from the request. For
    			// example, a timestamp of 1000 with now at 5000 gives an age of 4000 ms, which
    			// passes a one-day limit of 86400000.
    			final long now = System.currentTimeMillis(); 
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long loadedTimestamp = playlistLoader.timestamp; 
					// A negative age means the stored timestamp lies after now, and such a file is
					// rejected whenever the age check is active.
					final long ageMillisecs = now - loadedTimestamp; 
					/* a non-positive maximum age disables the freshness check */
					if ((0 >= initMaxAgeMillisecs)
					|| ((0 <= ageMillisecs) && (ageMillisecs <= initMaxAgeMillisecs))) { 
						// hasFailed is checked again after getPlaylist, so a failure while
						// building the playlist still reports ERROR_LOADING.
						result = playlistLoader.getPlaylist(this);
						setStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
								: PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for NOT_FOUND to be reported apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return result;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. Otherwise valueOf turns the stored name back
     * into the enum; setStatus always stores a constant's name().
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = ctx.getSharedPreferences(PREFS_NAME, 
        	    Context.MODE_PRIVATE);
        if ((null != sharedPrefs)
        &&  sharedPrefs.contains(PREFS_STATUS_KEY)) {
        	result = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS_KEY, 
        			                                      PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist newCurrentPlaylist
			) {
		Audio133220_PlaylistManager.currentPlaylist = newCurrentPlaylist;
	}

	private void savePlaylist(final Playlist playlist,
			                  final String filename
			) {
		// A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error
		// broadcast; the filename is attached only when it is not null.
		if ((null == playlist)
		||  (null == filename)
		|| ("" .equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,
					       null);			
			return;
		}
        setStatus(PlaylistStatus.SAVING);
		// The loader now wraps the playlist for writing and replaces the field, which onDestroy
		// leaves running while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (null == playlistLoader) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			/* send broadcast filename alone on successful save */
			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			// The SAVED status is committed before this broadcast goes out, so a receiver that
			// calls readStatus sees SAVED.
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,
					       null);
		}
	}
	
	/**
	 * The field is set first and then commit() writes synchronously, so readStatus in another
	 * component sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;		
        final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, 
        	                                            Context.MODE_PRIVATE);
        if (null != sharedPrefs) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (null != sharedPrefsEditor) {
            	sharedPrefsEditor.putString(PREFS_STATUS_KEY, newStatus.name());
            	sharedPrefsEditor.commit();
            }
        }
	}
	
	/**
	 * The status extra comes from the field, so callers set the status first; every call in this
	 * class does so.
	 */
	private void broadcastError(final String filename,
			                    final String playlistId
			) {
		/* broadcast error with status */
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * These queries read SharedPreferences rather than the field, so callers need only a
	 * ContextWrapper, not a running service instance.
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return PlaylistStatus.EXPANDING == readStatus(ctx);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (null != status 
			 && (PlaylistStatus.LOADING   == status
			  || PlaylistStatus.EXPANDING == status));
	}
		
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return (null != status 
			 && (PlaylistStatus.SAVING    == status
			  || PlaylistStatus.EXPANDING == status));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a running or pending loader is marked
		// CANCELLED by writing its state field directly.
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistLoader) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// An expander that is still running or pending is cancelled regardless of status.
		if (null != playlistExpander) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null == intent) {
        	return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is set before the filename is checked, so even a bad request passes through
        	// LOADING on its way to ERROR_LOADING.
        	setStatus(PlaylistStatus.LOADING);
            final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
            /* defaults to one day */
            final long initMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            		                                             86400000L);
            if (null == targetFilename 
            ||  "" .equals(targetFilename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(targetFilename,
       	                       null);
            	return;
            }
            final Playlist playlist = loadPlaylist(targetFilename,
            		                               initMaxAgeMillisecs
			                                      );
            // Checked after loadPlaylist returns, so a cancel during loading replaces whatever
            // status loadPlaylist set and no LOADED broadcast is sent.
            if (true == cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(targetFilename,
        				       null);
    		    // loading was cancelled before it finished, so drop out here
    		    return;
            }
            if (null != playlistLoader
            &&  true == playlistLoader.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(targetFilename,
        				       null);
    		    // loading was cancelled before it finished, so drop out here
    		    return;
            }
            // The expander field can still hold one from an earlier EXPAND in this instance, so a
            // cancelled expansion also ends this load as cancelled.
            if (null != playlistExpander
            &&  true == playlistExpander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(targetFilename,
        				       null);
    		    // loading was cancelled before it finished, so drop out here
    		    return;
            }
            /* send broadcast */
        	if (null != playlist) {
        		if (null != playlist) {
        			final Intent broadcast = new Intent();
        			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			/* update global var with new playlist object */
        			currentPlaylist = playlist;
        			/* only send filename and playlist ID as extras */
        			broadcast.putExtra(EXTRA_FILENAME,   targetFilename);
                    // Receivers get only the filename and id and fetch the playlist object itself
                    // through getCurrentPlaylist.
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                    		               playlist.id);
        			broadcastManager.sendBroadcast(broadcast);
        		}
        	}
        	else {
        		/* send broadcast with status and filename */
        		final Intent broadcast = new Intent();
        		// Sent for any null result that was not cancelled, with the status loadPlaylist
        		// left behind.
        		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		// The status here is STALE, NOT_FOUND or ERROR_LOADING.
        		broadcast.putExtra(EXTRA_STATUS,   status.name());
	                broadcast.putExtra(EXTRA_FILENAME, targetFilename);	
        		broadcastManager.sendBroadcast(broadcast);
        	}
        	return;
        }
        if (ACTION_EXPAND.equals(action)) {
        	// EXPANDING is committed first, so isExpanding and the other status checks report it
        	// while the resources are being read.
        	setStatus(PlaylistStatus.EXPANDING);
    		// Read once into a local so the expansion works on one playlist even if the static
    		// field is replaced meanwhile.
    		final Playlist playlist = currentPlaylist;
    		if (null == playlist) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null,
    					       null);
    			return;
    		}
    		final String currentPlaylistId = playlist.id;
            // Each resource id defaults to 0 when its extra is absent.
            final int filesResourceId = 
            		intent.getIntExtra(EXTRA_FILES_RES_ID, 
            		                   0);
            final int titlesResourceId = 
            		intent.getIntExtra(EXTRA_TITLES_RES_ID,
            				           0);  
            final int descriptionsResourceId = 
            		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
		                               0);  
            final int trackTypesResourceId = 
            		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
		                               0);  
            final String targetFilename = 
            		intent.getStringExtra(EXTRA_FILENAME);
            // Saving happens only when the extra is true and the filename is not empty; a null
            // filename passes this test and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = 
            		(!"".equals(targetFilename) 
            	  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
            			                    false));
            Playlist expandedPlaylist = null;
            if (true == cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null,
        				       currentPlaylistId);
        		return;
            }
            else if (null != playlist) {
        		final Resources resources = getResources();
        		if (null != resources) {
        			// The expander starts from the current playlist's id and name, and the other
        			// metadata is copied below before any tracks are added.
        			playlistExpander = new Playlist.PlaylistExpander(playlist.id, 
        					                                         playlist.name);
        			if (null != playlistExpander) {
        				final String[] filenames = resources.getStringArray(filesResourceId);
        				final String[] titles = resources.getStringArray(titlesResourceId);
        				final String[] descriptions = resources.getStringArray(descriptionsResourceId);
        				final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
        				/* import the playlist info from P to P_E */
        				playlistExpander.author = playlist.author;
        				playlistExpander.category = playlist.category;
        				playlistExpander.description = playlist.description;
        				playlistExpander.source = playlist.source;
        				// The four arrays are passed side by side to addTracks, and build()
        				// produces the new playlist in the same chain.
        				expandedPlaylist = playlistExpander.addTracks(filenames,
        					                                  titles,
        					                                  descriptions,
        					                                  trackTypes).build();
        			}
        		}
        	}
            // Checked after build, so a cancel that arrives during addTracks throws away the
            // expanded playlist.
            if (null != playlistExpander 
            &&  true == playlistExpander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null,
        				       currentPlaylistId);
    		    // expanding was cancelled before it finished, so drop out here
    		    return;
            }
        	if (null != expandedPlaylist) {
        		setStatus(PlaylistStatus.EXPANDED);
        		
        		// AudioService gets the expanded playlist before the broadcast is sent and before
        		// currentPlaylist is replaced.
        		AudioService.onPlaylistExpanded(expandedPlaylist);
        		
        		if (null != expandedPlaylist) {
        			/* send broadcast */
        			final Intent broadcast = new Intent();
        			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			/* update global var with new playlist object */
        			currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                    		               expandedPlaylist.id);
        			broadcastManager.sendBroadcast(broadcast);
        		}      	
        		// The save runs after the EXPANDED broadcast and moves the status on to SAVING and
        		// then SAVED or ERROR_SAVING.
        		if (saveAfterExpanding) {
        			savePlaylist(expandedPlaylist,
        					     targetFilename
        				        );
        		}
        	}
        	else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null,
        				       currentPlaylistId);
        	}
        	return;
        }
        if (ACTION_SAVE.equals(action)) {
        	// SAVING is set here, before the arguments are checked, and savePlaylist then sets it
        	// again or replaces it with ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	final Playlist playlist = currentPlaylist; 
            final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist,
                    	 targetFilename
        	            );
        	return;
        }
        if (ACTION_CANCEL.equals(action)) {
        	/* nothing to do here, cancellation is handled in onStartCommand */
        	return;
        }
    }

	@Override
	public int onStartCommand(final Intent intent, 
			                  final int flags, 
			                  final int startId
			) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already in progress on the worker thread instead of waiting behind it.
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistLoader) {
					// The loader is cancelled by writing its state field directly, while the
					// expander is cancelled through its cancel() method.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// stopSelf asks the system to stop the service, which leads to onDestroy
				// cancelling anything still running.
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, which ignores
		// CANCEL.
		return super.onStartCommand(intent, 
				                    flags,
				                    startId
				                   );
	}
	
}
