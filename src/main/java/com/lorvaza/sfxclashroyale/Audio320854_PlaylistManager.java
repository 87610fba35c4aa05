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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and expands a playlist on a background thread. Can make the saved Playlist available to other threads.
 */
public class Audio320854_PlaylistManager extends IntentService {
	// region == Actions ==
	
	// -- Actions that this IntentService can handle --
	
	private static final String AUDIO_ACTION_BAZE = "com.lorvaza.sfxclashroyale.Audio320854";
	/**
	 * Prefix shared by the broadcast action names, e.g.
	 * "com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager." with a trailing dot.
	 */
	private static final String LOCAL_BROADCAST_CLASS = "PlaylistManager";
	private static final String LOCAL_BROADCAST_CLASS_BAZE = AUDIO_ACTION_BAZE + "." + LOCAL_BROADCAST_CLASS + ".";
	private static final String EXTRA_BAZE = "com.lorvaza.sfxclashroyale." + LOCAL_BROADCAST_CLASS + ".";
	/**
	 * Gives "com.lorvaza.sfxclashroyale.Audio320854.PlaylistManager", with no trailing dot;
	 * readStatus and setStatus both use this name, so they share one prefs file.
	 */
	private static final String PREFS_NAME = AUDIO_ACTION_BAZE + "." + LOCAL_BROADCAST_CLASS;
	
	public static String getActionPrefix() { return LOCAL_BROADCAST_CLASS_BAZE; }
	private static final String PREF_STATUS = "STATUS";
	
	// -- Playlist manipulation
	
	/**
	 * Action LOAD -- Read a playlist from a file. Extras INTENT_EXTRA_FILENAME and
	 * INTENT_EXTRA_MAX_AGE_MILLISECS specify the file and how old it may be.
	 */
	private static final String ACTION_LOAD = AUDIO_ACTION_BAZE + ".PlaylistManager.action.LOAD";
	
	/**
	 * Action EXPAND -- Expand the current playlist with the tracks listed in the string array resources
	 * given by the *_RES_ID extras
	 */
	private static final String ACTION_EXPAND = AUDIO_ACTION_BAZE + ".PlaylistManager.action.EXPAND";
	
	/**
	 * Action SAVE -- Save the current playlist. Extra INTENT_EXTRA_FILENAME specifies
	 * the file to which it will be saved.
	 */
	private static final String ACTION_SAVE = AUDIO_ACTION_BAZE + ".PlaylistManager.action.SAVE";
	
	/**
	 * Action CANCEL -- Cancel any existing PlaylistManager work and stop the service. 
	 * Note it's not like the other intents: it is handled as soon as it arrives, so that
	 * any currently running work gets interrupted.
	 */
	private static final String ACTION_CANCEL = AUDIO_ACTION_BAZE + ".PlaylistManager.action.CANCEL";
	
	// -- Intent extras -- used to tell the background thread what to do
	
	/**
	 * Filename of the playlist file
	 */
	private static final String INTENT_EXTRA_FILENAME = EXTRA_BAZE + "extra.FILENAME";
	
	/**
	 * If loading a playlist, this is how old, in milliseconds, the playlist can safely be. If a playlist exists
	 * on disk but has been saved before then, we'll ignore it.
	 */
	private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = EXTRA_BAZE + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * The resource IDs of the string arrays that contain the track files for the playlist,
	 * their titles, descriptions and track types
	 */
	private static final String INTENT_EXTRA_FILES_RES_ID = EXTRA_BAZE + "extra.FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = EXTRA_BAZE + "extra.TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BAZE + "extra.DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = EXTRA_BAZE + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * If expanding a track list, should we automatically save it?
	 */
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BAZE + "extra.SAVE_AFTER_EXPANDING";
	
	// -- Broadcast intent keys --
	// These are the broadcasts this service sends through the local broadcast manager
	
	/**
	 * Broadcast: Playlist has been loaded.
	 * Extras: the file name (String) and the playlist id.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = LOCAL_BROADCAST_CLASS_BAZE + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast: Playlist has been expanded.
	 * Extras: the playlist id.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = LOCAL_BROADCAST_CLASS_BAZE + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast: Playlist has been saved.
	 * Extras: file name (String).
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = LOCAL_BROADCAST_CLASS_BAZE + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast: Playlist could not be loaded.
	 * Extras: the status and the file name (String).
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = LOCAL_BROADCAST_CLASS_BAZE + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * If the PlaylistManager service is not able to perform the requested action,
	 * it sends an intent containing this broadcast action instead.
	 * Errors are categorized by the STATUS extra.
	 */
	public static final String BROADCAST_ERROR = LOCAL_BROADCAST_CLASS_BAZE + "broadcast.ERROR";
	
	/**
	 * Extra: Status flag that's part of the Intent for the BROADCAST_ERROR broadcast.
	 */
	public static final String BROADCAST_EXTRA_STATUS = EXTRA_BAZE + "extra.STATUS";
	
	/**
	 * For when a playlist is stored/loaded/etc., tell which playlist it was
	 */
	public static final String BROADCAST_EXTRA_PLAYLIST_ID = EXTRA_BAZE + "extra.PLAYLIST_ID";
	// endregion
	
	// region == Data ==
	
	// -- Playlist -- the current playlist, kept statically so that other clients can use it
	
	private static Playlist currentPlaylist;
	
	// -- Manager status -- for persistence of status --
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * loader, expander and cancelled are written on the worker thread and on the main thread
	 * (onStartCommand, onDestroy), so they are volatile to keep writes visible across threads.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled = false;
	
	// -- For broadcasting -=-=-=-=-
	private LocalBroadcastManager broadcastManager;
	
	// endregion
	
	// region == Methods ==
	
	public Audio320854_PlaylistManager(){
		// IntentService uses this name for its worker thread.
		super("Audio320854_PlaylistManager");
	}
	
	/**
	 * Builds an Intent for loading a playlist from a file.
	 * @param context the context
	 * @param filename filename of the playlist file
	 * @return the Intent
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// Explicit component intent, so it is delivered only to this service.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio320854_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist and overrides the one-day default read in
		// onHandleIntent.
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads a Playlist from a File. If the file is not found, cannot be read, is too old,
	 * or loading was cancelled or failed, returns null.
	 * @param filename String, the file's name
	 * @param maxAge if greater than zero, how old the playlist can be to be used.
	 * If the playlist on disk is older, we return null.
	 * @return the playlist, or null if failed
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlistLoad = null;
		// A new loader for each load is kept in the field so onStartCommand and onDestroy can mark
		// it cancelled while it runs.
		loader = new PlaylistLoader();
		// The service may be told to stop while the loader is working
		if(loader != null) {
			try {
				// Time is taken before loading, so age is measured from when the load started.
				final long now = System.currentTimeMillis();
				loader.load( this, filename );
				// If the loader was cancelled without throwing, null is returned and the status
				// stays as the caller left it, e.g. LOADING.
				if(!(loader.isCancelled() || loader.hasFailed())) {
					final long age = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example:
					// maxAge 86400000 and a file saved 90000000 ms earlier gives age > maxAge, so
					// STALE. With maxAge 0 any age is accepted.
					if(maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlistLoad = loader.getPlaylist(this);
					setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
							: PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlistLoad);
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlistLoad;
	}
	
	/**
	 * Using the given context, returns the playlist status stored in shared prefs.
	 * @param contextWrapper the context to read the prefs with
	 * @return the stored status, or UNKNOWN if there is none
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status was ever stored.
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null) {
			if(prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				readStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return readStatus;
	}

    /**
	 * Sets the global/static Playlist object
	 * @param playlist the playlist
	 */
	
	static void setCurrentPlaylist(final Playlist playlist) {
		 Audio320854_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a file and broadcasts the result. If there is no playlist or
	 * no file name, or saving fails, broadcasts an error.
	 * @param playlist the playlist to save
	 * @param filename String, name of file; 
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = true;
		
		// Null or empty input skips saving and falls through to the error broadcast below.
		if(playlist!= null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			// The service may be told to stop while the loader is working
			if(loader != null) {
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
					
					// SAVED goes out only after loader.save returned without an IOException.
					broadcastManager.sendBroadcast(broadcast);
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filename may be null here; broadcastError then leaves out the filename extra.
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the status of playlist loading/saving/etc. in shared prefs
	 * so that other components can learn what it was doing.
	 * @param status the new status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is read by broadcastError, so it must be set before any broadcast that reports
		// it.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if(prefsEdit != null) {
				prefsEdit.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				prefsEdit.commit();
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status; callers set the status first so the receiver
	 * learns the cause. Null arguments are left out of the extras.
	 */
	private void broadcastError(final String f, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// By including the status in the broadcast, we allow the receiver to
		// respond specially to things like cancellation
		broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if(f != null) {
			broadcast.putExtra(INTENT_EXTRA_FILENAME, f);
		}
		if(playlistId != null) {
			broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// The receivers are part of this application, so we use the local broadcast manager
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Audio320854_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper context) {
		// EXPANDING counts as loading here and as saving in isSaving.
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// endregion
	
	// region == Service Callbacks ==
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every handler path broadcasts
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop any on-going processing
		
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isRunning() || loader.isPending()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	// IntentService implementation
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// Set first, so an empty filename below still replaces LOADING with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Default maximum age is one day
				final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist leaves the reason in status (NOT_FOUND, STALE, ERROR_LOADING); the
				// NOT_LOADED broadcast below reports it.
				Playlist playlistLoad = loadPlaylist(filename, maxAge);
				
				// Loading counts as cancelled if the service, the loader or the expander was cancelled
				if(cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlistLoad != null) {
					if(playlistLoad != null) {
						// Send broadcast message
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The static playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist get the loaded one.
						Audio320854_PlaylistManager.currentPlaylist = playlistLoad;
						broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
						broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
								playlistLoad.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				} else {
					// Playlist was null
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// By including the status in the broadcast, we allow the receiver to
					// tell why the playlist was not loaded
					broadcast.putExtra(BROADCAST_EXTRA_STATUS, status.name());
					broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}

			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on the playlist held statically; without one there is nothing
				// to expand.
				Playlist playlistBeforeExpand = Audio320854_PlaylistManager.currentPlaylist;
				if(playlistBeforeExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String loadedPlaylistId = playlistBeforeExpand.id;
				Playlist expandedPlaylist = null;
				
				// An absent extra gives 0, and getStringArray(0) below throws
				// Resources.NotFoundException.
				final int filesRes = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
				final int titlesRes = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsRes = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesRes = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Only an empty filename is rejected here; a null one passes and savePlaylist then
				// reports an error.
				final boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Check here just in case we were cancelled while waiting to start running
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistBeforeExpand.id);
					return;
				} else if(playlistBeforeExpand != null) {
					final Resources res = getResources();
					if(res != null) {
						expander = new PlaylistExpander(playlistBeforeExpand.id, playlistBeforeExpand.name);
						
						if(expander != null) {
							
							final String files[] = res.getStringArray(filesRes);
							final String titles[] = res.getStringArray(titlesRes);
							final String descriptions[] = res.getStringArray(descriptionsRes);
							final String trackTypes[] = res.getStringArray(trackTypesRes);
							
							// Carry the playlist's properties over to the expanded playlist
							expander.author = playlistBeforeExpand.author;
							expander.category = playlistBeforeExpand.category;
							expander.language = playlistBeforeExpand.language;
							expander.version = playlistBeforeExpand.version;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The expander may have been cancelled from onStartCommand or onDestroy while it
				// was building.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}

				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						// Send broadcast message
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before broadcasting, so receivers reading getCurrentPlaylist
						// see the expanded playlist.
						Audio320854_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, 
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if(save) {
						// Saving runs on this worker thread after the EXPANDED broadcast has gone
						// out, so SAVED or ERROR arrives later.
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
				}
				return;

			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when the playlist and filename are present.
				setStatus(PlaylistStatus.SAVING);
			
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(Audio320854_PlaylistManager.currentPlaylist, filename);
				
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Only ever set to true, so it stays set for the rest of this service instance.
				cancelled = true;
				if(loader != null)
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				
				// The IntentService handles queued intents one at a time, so cancelling
				// is done here, as soon as the intent arrives, and the service is stopped now.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// endregion
}
