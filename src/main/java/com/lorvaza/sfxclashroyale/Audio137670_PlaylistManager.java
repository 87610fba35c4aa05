package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An Intent Service that can load, expand, or save the current Audio playlist.  Any status or error messages can be
 * broadcast to a BroadcastReceiver.
 *
 */
public class Audio137670_PlaylistManager extends IntentService {
	// The playlist that was most recently loaded, saved, or expanded.
	// This will be the current playlist until another one is loaded or expanded.
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the value setStatus last wrote to preferences. Broadcasts read it, so set the status
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by ACTION_CANCEL in onStartCommand. It is checked after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/** The Manager's non-default Action strings that can be used to start it */

	// Primary actions
	/** Load a playlist. Required extra: EXTRA_FILENAME. Optional extra: EXTRA_MAX_AGE_MILLISECS. */
	private static final String ACTION_LOAD   = "com.lorvaza.sfxclashroyale.Audio137670.PlaylistManager.action.LOAD";
	/** Expand the current playlist.  The required extras are EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
	 *    EXTRA_DESCRIPTIONS_RES_ID, and EXTRA_TRACK_TYPES_RES_ID.  Optional extras: EXTRA_FILENAME and
	 *    EXTRA_SAVE_AFTER_EXPANDING.
	 */
	static final String ACTION_EXPAND = "com.lorvaza.sfxclashroyale.Audio137670.PlaylistManager.action.EXPAND";
	/** Save the current playlist.  The required extra is EXTRA_FILENAME. */
	static final String ACTION_SAVE   = "com.lorvaza.sfxclashroyale.Audio137670.PlaylistManager.action.SAVE";
	/** Cancel loading or expanding the current playlist */
	public static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio137670.PlaylistManager.action.CANCEL";

	// Extras for the primary actions
	/** An extra that passes in the path to the M3U playlist file to use in the ACTION_LOAD action. */
	public static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
	/** An optional extra that specifies the maximum age of a playlist file in milliseconds.  If the playlist is older
	 *   than that, then it is not loaded.  An age of 0 or less loads a playlist of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** An extra used to pass in the resource ID for the array of track filenames for the ACTION_EXPAND action. */
	private static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
	/** An extra used to pass in the resource ID for the array of track titles for the ACTION_EXPAND action. */
	private static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
	/** An extra used to pass in the resource ID for the array of track descriptions for the ACTION_EXPAND action. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** An extra used to pass in the resource ID for the array of track types for the ACTION_EXPAND action. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** A boolean extra used to indicate that the expanded playlist should be saved to a file. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** An extra that carries the Manager's status name in broadcasts. */
	public static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
	/** An extra that carries the playlist's ID in broadcasts. */
	public static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";

	/** Broadcast Action that signals that a playlist was saved */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lorvaza.sfxclashroyale.Audio137670.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast Action that signals that a playlist was loaded */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lorvaza.sfxclashroyale.Audio137670.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast Action that signals that a playlist was expanded */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvaza.sfxclashroyale.Audio137670.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast Action that signals that a playlist was not loaded */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvaza.sfxclashroyale.Audio137670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast Action that signals that an error occurred during the last SAVE, LOAD, or EXPAND action */
	private static final String BROADCAST_ERROR = "com.lorvaza.sfxclashroyale.Audio137670.PlaylistManager.broadcast.ERROR";

	/** The prefix shared by the Manager's Action strings. */
	private static final String INTENT_ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio137670.PlaylistManager.";

	/** Used when getting the preferences to read the Manager's status. */
	private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.Audio137670.PlaylistManager";
	/** Used to key-in on the status saved in the PREFS_NAME preferences. */
	private static final String PREF_STATUS = "STATUS";

	/** Default constructor used by Android to instantiate this class. */
	public Audio137670_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio137670_PlaylistManager");
	}

	/**
	 * Creates a properly set-up Intent that can be used to start the Manager so it loads a playlist.
	 * 
	 * @param context The application's Context
	 * @param filename The filename of the playlist to load
	 * @return an Intent that can be used to start the Manager so it loads the specified filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio137670_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 explicitly loads a playlist of any age. Without it, the one-day default in
		// onHandleIntent would apply.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Tries to load a playlist, creating a playlist and loading it if successful.  The playlist
	 *  is also handed to the AudioService.
	 * 
	 * @param filename The filename of the playlist to load
	 * @param maxAge The maximum age of the list to load in milliseconds, or 0 to load one of any age.
	 * @return a Playlist that has been created and loaded, or null if it was too old or there was a problem
	 *         loading or creating it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);
				// A cancelled open returns null without changing the status, which stays LOADING,
				// and a failed one sets ERROR_LOADING. onHandleIntent then checks for cancellation.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Example: now at 10,000 and a timestamp of 4,000 give 6,000 ms, which loads
					// under the one-day default of 86,400,000. A timestamp after now gives a
					// negative value and counts as stale unless maxAge is 0 or less.
					long sinceTimestamp = now - playlistFile.timestamp;

					// Return null if list was too old
					if (maxAge <= 0 || (sinceTimestamp >= 0 && sinceTimestamp <= maxAge)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(playlistFile.hasFailed() ? PlaylistStatus.ERROR_LOADING
								: PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistFile.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// The playlist file doesn't exist, so nothing is loaded.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the Manager's current status from its preferences.
	 * 
	 * @param context A Context, ContextWrapper, or an Activity into which this is inserted
	 * @return the current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Mode 0 is Context.MODE_PRIVATE. setStatus uses the same name and mode.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored name must match a PlaylistStatus constant, or valueOf throws
			// IllegalArgumentException. Renaming a constant therefore affects statuses already
			// saved.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * Gets the String that should be used as a prefix to identify the action (e.g., ACTION_LOAD, etc.)
	 *  associated with this class in an Intent.
	 *  
	 * @return the String that should be used as a prefix to identify a defined action of this class in an Intent.
	 */
	public static String getActionPrefix() { return INTENT_ACTION_PREFIX; }

	/**
	 * Sets the specified as the current playlist.
	 * 
	 * @param playlist The new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to the specified file.  If saving is successful, this broadcasts that the playlist
	 *  was saved.  If an error occurs, this broadcasts that.
	 * 
	 * @param playlist to save
	 * @param filename is the filename to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        Intent intent;

		// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(intent);

					// Returning here keeps the error broadcast below for failures only.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		// Reached on invalid arguments or on an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status both in the Service and in the preferences so it can be accessed later.
	 * 
	 * @param status is the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persisting the status lets isExpanding and the other static checks read it from any
		// Context without a reference to this service. commit writes before returning.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts information about the last error that occurred, including a filename or playlistId where appropriate.
	 * 
	 * @param filename of the file to broadcast, or null
	 * @param playlistId of the playlist to broadcast, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the failure status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return the current playlist, or null if none has been set
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Determines whether or not the Manager is currently expanding a playlist.
	 * 
	 * @param context A Context, ContextWrapper, or an Activity into which this is inserted
	 * @return true if the Manager is expanding a playlist, and false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether or not the Manager is currently loading or expanding a playlist.
	 * 
	 * @param context A Context, ContextWrapper, or an Activity into which this is inserted
	 * @return true if the Manager is loading or expanding a playlist, and false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether or not the Manager is currently saving or expanding a playlist.
	 * 
	 * @param context A Context, ContextWrapper, or an Activity into which this is inserted
	 * @return true if the Manager is saving or expanding a playlist, and false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the manager exists for every broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels an unfinished load or expansion when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save can finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
					(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		// Cancellation flags are set before the superclass stops the worker thread.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Intent loadedIntent;
        Intent notLoadedIntent;

        if (intent != null) {
			final String action = intent.getAction();

			// Intents are handled one at a time on the worker thread, in the order they arrive.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after loading, so a cancel that arrives mid-load discards any
					// playlist read and leaves currentPlaylist unchanged.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
					    (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							// Create the Intent that is broadcast to the BroadcastReceivers
							loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;

							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// The status extra tells receivers why the load failed, e.g. STALE,
						// NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
						notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the last loaded or expanded playlist. With none, it ends in
				// ERROR_EXPANDING with no ID.
				playlist = currentPlaylist;

				if (playlist != null) {
					// Keeps the original's ID so it can be reported after playlist is replaced by the
					// expanded one.
					String sourcePlaylistId = playlist.id;
					// All four IDs are required. The default 0 is not a valid resource ID, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander is built from the ID and title only, so the
								// remaining metadata is copied from the source.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.artwork = playlist.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancel during expansion drops the built playlist and leaves the source as
					// currentPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist before saving means a later ACTION_SAVE
							// writes the expanded list.
							currentPlaylist = playlist;

							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(intent);
						}

						// The save follows the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If there is no current playlist, savePlaylist reports ERROR_SAVING.
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}

	}

	/**
	 * Handles ACTION_CANCEL right away: cancels any load or expansion in progress and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while onHandleIntent is still
		// busy. The intent is still queued below and does nothing when handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
                expander.cancel();
			}
			// onDestroy repeats the cancellation on the loader and the expander.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
