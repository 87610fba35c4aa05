/*
 * Runs playlist load, expand and save requests on a background worker and reports each outcome
 * through local broadcasts. Each request sets a status that is kept in a volatile field and in
 * private shared preferences, so the static query helpers can read it from anywhere in the
 * process. A loaded or expanded playlist goes into a static field that the rest of the app reads
 * and replaces through the static accessors. Expanding works on whatever that field holds, so a
 * load or a set must come first. A cancel request acts as soon as it arrives by flagging the
 * current loader and expander, and the worker checks those flags after each step.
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

public class Audio137665_PlaylistManager extends IntentService {
	
	/**
	 * Loads and saves the playlist file.
	 * A new loader is created for every loading or saving attempt.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Built fresh for each expand request and kept after that request ends.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request on the main thread; volatile so the worker thread sees it.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
	 * it for their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	// The playlist shared with the rest of the application.
	private static Playlist sharedPlaylist = null;
	
	
	public Audio137665_PlaylistManager() {
		super("Audio137665_PlaylistManager");
	}
	
	
	/**
	 * Reads the status persisted by setStatus, or UNKNOWN when none has been stored. The name
	 * round-trips through PlaylistStatus.valueOf, which throws IllegalArgumentException for any
	 * string that is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		String statusName;
		
		if ((sharedPref != null) && (sharedPref.contains("STATUS"))) {
			statusName = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
						
		return status;
	}
	
	
	/** Returns <code>true</code> if the service is set to {@link PlaylistStatus#EXPANDING}. */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Returns <code>true</code> if the service is set to {@link PlaylistStatus#LOADING} or
	 * {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * Returns <code>true</code> if the service is set to {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created once per service instance; every broadcast below goes through it, so results
		// reach only receivers in this app's process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// Stops a pending or running loader unless a save is in progress,
		// and a pending or running expander.
		if (status != PlaylistStatus.SAVING) {
			if ((storage != null) && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
        }
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time in arrival order, so a
		// load, an expand and a save queued together never overlap.
		if ((intent != null)) {
			String action = intent.getAction();
			
			if (Audio137665_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the limit is 86,400,000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
								
				// A null or empty name fails at once with ERROR_LOADING, without creating a
				// loader.
				if ((filename != null) && !("".equals(filename))) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				// Cancellation outranks success: a playlist that loaded in full is still dropped
				// and reported as CANCELLED_LOADING.
				if (cancelled || ((storage != null) && (storage.isCancelled()))
						|| ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so a receiver
						// calling getCurrentPlaylist gets the new one.
						sharedPlaylist = playlist;
						playlistLoaded.putExtra(EXTRA_FILENAME, filename);
						playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						localBroadcastManager.sendBroadcast(playlistLoaded);
					}
				} else {
					Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left, for example STALE, NOT_FOUND
					// or ERROR_LOADING, so receivers can tell why nothing loaded.
					playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
					
					localBroadcastManager.sendBroadcast(playlistNotLoaded);
				}
				
			} else if (Audio137665_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// If no playlist is shared, the request fails with ERROR_EXPANDING and the error
				// broadcast carries neither a filename nor an id.
				Playlist unexpanded = sharedPlaylist;
				
				if (unexpanded != null) {
					String playlistId = unexpanded.id;
					Playlist expandedPlaylist = null;
					// Each resource id defaults to 0 when missing. The four ids must name string
					// arrays, since getStringArray throws Resources.NotFoundException for an id it
					// cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the caller asks for it and the filename extra is
					// not the empty string.
					boolean saveAfterExpanding = ((!"".equals(playlistFilename))) && (
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded != null) {
						Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
					
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(typesResId);
								
								// The expander starts from only the id and name, so the folder,
								// description, author and category are copied over from the
								// original here.
								expander.folder = unexpanded.folder;
								expander.description = unexpanded.description;
								expander.author = unexpanded.author;
								expander.category = unexpanded.category;
								expandedPlaylist = expander.addTracks(
									files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that reaches the expander while tracks are being added wins over
					// any playlist it built.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					 else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before the shared
						// playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							localBroadcastManager.sendBroadcast(playlistExpanded);
						}
						
						// The status then moves from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING, and a separate saved or error broadcast follows the
						// expanded one.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (Audio137665_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently shared; if there is none, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
				
			} else if (Audio137665_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled or stopped. A cancelled loader leaves the status at LOADING. A new loader per
	 * attempt lets cancel and onDestroy reach the current one.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		
		if (storage != null) {
			PlaylistStatus newStatus;
			
			try {
				long loadingStartTime = System.currentTimeMillis();
				storage.load(this, filename);
				
				if ((storage.isCancelled()) || (storage.hasFailed())) {
					// Nothing loaded
					if (!storage.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age of the file when this load began. Example: a timestamp of 1,000 and a
					// start of 5,000 give 4,000 ms, which is stale when maxAgeMillis is 3,000. A
					// timestamp later than the start gives a negative age, which is also treated
					// as stale.
					long elapsedMilliseconds = loadingStartTime - storage.timestamp;
					
					if ((maxAgeMillis > 0) && ((elapsedMilliseconds < 0)
							|| (elapsedMilliseconds > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = storage.getPlaylist(this);
					setStatus(storage.hasFailed() ? PlaylistStatus.ERROR_LOADING
							: PlaylistStatus.FRESH);
					// AudioService gets the result before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} catch (FileNotFoundException fileException) {
				// A missing file is reported as NOT_FOUND rather than a general error. This catch
				// must come before IOException, which is the superclass of FileNotFoundException.
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
				
			} catch (IOException ioException) {
				ioException.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
				
			}
		}
				
		return playlist;
	}
	
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		Intent playlistSaved;
		
		// A null playlist, or a null or empty filename, skips the write and falls through to the
		// error branch.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the loader in the field lets onDestroy find it, and the SAVING status set
			// just above stops onDestroy from cancelling it.
			this.storage = new Playlist.PlaylistLoader(playlist);
			
			if (this.storage != null) {
				try {
					storage.save(this, filename);
					success = true;
				} catch (IOException exception) {
					exception.printStackTrace();
					
				}
			} else {
				return;
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			playlistSaved = new Intent();
			playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra(EXTRA_FILENAME, filename);
			
			localBroadcastManager.sendBroadcast(playlistSaved);
		}
	}
	
	private void setStatus(final PlaylistStatus status) {
		// The field is written first because broadcastError reads it for its status extra.
		this.status = status;
		
		SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		if (sharedPref != null) {
			editor = sharedPref.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the static query helpers see the new status as
				// soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling here; the filename and id extras are added only
		// when they are non-null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (Audio137665_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still queued by the super call below, and onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
			
	/** Returns the prefix of the actions and broadcasts of this service. */
	public static String getActionPrefix() {
	    // Only the action constants are built from this prefix; the broadcast names spell it out
	    // in full, and the extras use a different prefix.
	    return "com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.";
	}
	
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// Replaces the playlist that expand and save requests work on.
		sharedPlaylist = playlist;
	}
	
	
	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	
	/**
	 * Creates an {@link Intent} to load an existing playlist.
	 * The {@link Intent} can be launched with {@link Context#startService(Intent)}.
	 * @param context The {@link Context} that starts the {@link Intent}.
	 * @param filename The name of the file to be loaded.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(Audio137665_PlaylistManager.ACTION_LOAD, null,
			context, Audio137665_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// loaded.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	
	/**
	 * Name of the private preferences file that holds the persisted status under the key STATUS.
	 */
	private static final String PREFERENCES_NAME = 
		"com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager";
	
	private static final String BROADCAST_ERROR = 
		"com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = 
		"com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		"com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.lorvaza.sfxclashroyale.Audio137665.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_FILENAME = 
		"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = 
		"com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = 
		"com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =  
		"com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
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
	
}
