/*
 * Runs playlist loading, expanding and saving as queued background work on one worker thread. Each
 * outcome is reported through local broadcasts, and a status is written to shared preferences so
 * other components can poll it through readStatus and its helpers. A load reads a file, rejects it
 * as stale when it is too old, and on success stores it in a static slot. An expand takes the
 * playlist in that slot, appends tracks from four string-array resources and replaces the slot,
 * and a save writes a playlist to a file. Cancel intents are caught in onStartCommand on the main
 * thread, so they can flag loader and expander work that the worker checks afterwards.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio138965_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process that are
	 * registered for these actions get them; each carries CATEGORY_DEFAULT.
	 */
	static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	
	
	private static final String KEY_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.";
	
	static final String EXTRA_STATUS = KEY_PREFIX+"extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = KEY_PREFIX+"extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = KEY_PREFIX+"extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX+"extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = KEY_PREFIX+"extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = KEY_PREFIX+"extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX+"extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The status is stored under this preferences file as the enum's name, and readStatus parses
	 * it back with valueOf.
	 */
	private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.Audio138965.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel intent sets this, and nothing here clears it, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	/**
	 * Static so it outlives the service instance that is destroyed once its queue empties; expand
	 * and save read whatever an earlier load or expand left here.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;


	public Audio138965_PlaylistManager() {
		super("Audio138965_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the stored value is left as it was until
		// the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
	/**
	 * A max age of 0 turns off the stale check in loadPlaylist, so a load built here accepts any
	 * file timestamp, while an intent without this extra is limited to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio138965_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Gives UNKNOWN when there are no preferences or no stored key; valueOf would throw on a
	 * string that is not an enum name, and only setStatus writes this key.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	/**
	 * Reads the stored status rather than the instance field, so any context can ask without
	 * reaching the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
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
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent instead of waiting behind it in the
        // queue.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	
            stopSelf();
        }
       
        // The cancel intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the file may be at most one day old.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				Playlist playlist = null;
				// For a null or empty filename the load ends at once with ERROR_LOADING, and
				// broadcastError leaves out a null filename.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Cancellation is only checked after loadPlaylist returns, so a cancelled load may
				// already have notified AudioService.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				} else {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static is set before the broadcast, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				
				// EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
				// still LOADING if the loader was cancelled.
				if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist;
				Playlist playlist2 = null;
				// A local snapshot of the static, so every later step works on one playlist even
				// if setCurrentPlaylist runs meanwhile.
				final Playlist currentPlaylist = Audio138965_PlaylistManager.currentPlaylist;
				String playlistID = null;
				
				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
						
				// Each resource ID defaults to 0, which is no valid resource, so getStringArray
				// would throw Resources.NotFoundException; callers must supply all four.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test because "".equals(null) is false; savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					playlist = null;
					return;
				} else if (currentPlaylist != null) {
					final Resources resources = getResources();
					
					if (resources != null) {
						// After building the expander from id and title, the description,
						// category, id and version are copied across so the expanded playlist
						// keeps the original's metadata; the four arrays go to addTracks together.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions = resources.getStringArray(descriptionsResID);
							final String[] trackTypes = resources.getStringArray(trackTypesResID);
							
							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							expander.id = currentPlaylist.id;
							expander.version = currentPlaylist.version;
							playlist2 = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
						playlist = playlist2;
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				
				// The main thread may cancel the expander while addTracks or build runs, so a
				// cancelled result is dropped even if a playlist came back.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				} else {
					if (playlist != null) {
						// EXPANDED is set first; when a save follows, the status then moves to
						// SAVING and ends as SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist; the static is replaced with it only
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio138965_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							// The new playlist is passed directly rather than read back from the
							// static.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist currentPlaylist = Audio138965_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// With nothing loaded the playlist is null, and savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Returns null on a stale, missing, unreadable or cancelled file and leaves the reason in
	 * status. For example, with now 10,000, timestamp 4,000 and max age 5,000, age is 6,000, which
	 * is over 5,000, so the result is STALE; a timestamp after now makes age negative and is stale
	 * too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// Taken before load, so the age counts from when loading began.
        		final long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		// A cancelled header read returns null without changing the status from LOADING; a
        		// failed one sets ERROR_LOADING.
        		if (!loader.isCancelled() && !loader.hasFailed()) {
        			long age = now - loader.timestamp;
        			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        				setStatus(PlaylistStatus.STALE);
        				return null;
        			} else {
                		playlist = loader.getPlaylist(this);
                		// getPlaylist can fail on its own, so hasFailed is checked again after it.
                		setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                				: PlaylistStatus.FRESH);
                		AudioService.onPlaylistLoaded(playlist);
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
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save replaces the loader field with a new loader wrapping the playlist, so a
			// later cancel or onDestroy targets this save rather than the earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
        	try {
        		loader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		
    			final Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    			
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(broadcastIntent);
    			
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached when the playlist or filename is missing or empty, or when writing threw
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it; commit writes synchronously, so
		// readStatus sees the new value before any broadcast that follows.
		status = newStatus;
		
		final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		final Intent responseIntent = new Intent();
		responseIntent.setAction(BROADCAST_ERROR);
		
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so each caller sets the status before calling this.
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}
	
	
	@Override
	public void onDestroy() {
    	// While a save is under way the loader holds the playlist being written and is not
    	// cancelled, so the save can finish.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isPending() || loader.isRunning())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
	}
	
	
}
