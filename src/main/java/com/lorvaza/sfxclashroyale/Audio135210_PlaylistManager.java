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
 * An IntentService that loads, expands and saves playlists in the
 * background.
 * <p/>
 * Sending ACTION_CANCEL stops a load or an expansion that is in progress.
 * <p/>
 * The manager keeps the "current" playlist, which is the last playlist
 * loaded or expanded.
 * <p/>
 * The playlist status is kept in SharedPreferences, so that it can be read
 * with readStatus(), isLoading(), isExpanding() and isSaving().
 */
public class Audio135210_PlaylistManager extends IntentService {
	/**
	 * A maximum age of 0 turns the age check off, so a saved playlist of any age is used.
	 */
	public static final long HOW_OLD_WEB_MILLISECONDS = 0L;
	/**
	 * 24 h * 60 min * 60 s * 1000 ms = 86,400,000 ms.
	 */
	public static final long HOW_OLD_24_HOURS_MILLISECONDS = 86400000L;
	private static final String PREFERENCES = "com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	// Intent extras use a prefix of their own
	private static final String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.";
	/**
	 * Action names start with PREFERENCES, so renaming PREFERENCES also renames every action and
	 * broadcast.
	 */
	private static String ACTION_PREFIX = PREFERENCES + ".";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	//If this intent is sent to the service, any in-progress load/expand/save
	//is cancelled.
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	//Timestamp value - if a saved playlist is older than this, ignore it.
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
		+ "extra.MAX_AGE_MILLISECS";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	//Send a broadcast after a successful playlist load
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
		+ "broadcast.PLAYLIST_LOADED";
	//Send a broadcast after a playlist load failure
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
		+ "broadcast.PLAYLIST_NOT_LOADED";
	//ID of the playlist concerned.
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
		+ "extra.PLAYLIST_ID";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
		+ "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
		+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
		+ "broadcast.PLAYLIST_EXPANDED";
	//Name of the status that caused an error broadcast
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	// The current playlist
	private static Playlist currentPlaylist = null;
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
		+ "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
		+ "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
		+ "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
		+ "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
		+ "extra.SAVE_AFTER_EXPANDING";
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled; // Has the user tried to cancel?
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor.  The superclass sets the name of this background
	 * thread.
	 */
	public Audio135210_PlaylistManager() {
		super(Audio135210_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Create an intent that can be used to request that a playlist be
	 * loaded.
	 *
	 * @param context  the context that will be making the request
	 * @param filename the filename of the playlist file
	 * @return create an intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(Audio135210_PlaylistManager.ACTION_LOAD, null, context,
			Audio135210_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Sets the age limit to 0 so any saved playlist is accepted. Without this extra,
		// onHandleIntent would use the 24 hour limit.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, Audio135210_PlaylistManager.HOW_OLD_WEB_MILLISECONDS);
		return result;
	}

	private Playlist loadPlaylist(final String filename,
								  final long maximumAgeMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent loading does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				result = null;
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing was loaded
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = (now - loader.timestamp);
					// A timestamp in the future gives a negative age and is treated as stale.
					// Example: with a 86,400,000 ms limit, a file saved 25 h ago has age
					// 90,000,000 and is STALE.
					if ((maximumAgeMilliseconds > 0) &&
						((age < 0) || (age > maximumAgeMilliseconds))) {
						// The saved file is too old, so it is not used
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
								: PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the manager makes it current
						// and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Get the playlist status last stored in the preferences.
	 *
	 * @param context Run within this application context.
	 * @return the stored status value. Return UNKNOWN if no status is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, 0);
		// valueOf throws on a stored string that is not a PlaylistStatus name, so renaming a
		// constant breaks reading a status stored under the old name.
		return ((preferences != null) && preferences.contains(PREFS_KEY_STATUS)) ?
			PlaylistStatus.valueOf(
				preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())) :
			PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio135210_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist,
							   final String filename) {
		// A null or empty filename skips the save and reports ERROR_SAVING.
		boolean playlistErrors = (playlist == null) ||
			(filename == null) || ("".equals(filename));
		if (!playlistErrors) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistSavedIntent);
					playlistErrors = false;
				} catch (IOException e) {
					e.printStackTrace();
					playlistErrors = true;
				}
			}
		}
		if (playlistErrors) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so getStatus in another component sees the new status as
		// soon as this returns.
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES, 0);
		if (preferences != null) {
			final SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREFS_KEY_STATUS, newStatus.name());
				preferencesEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename,
								 final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers set the error status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.EXPANDING));
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, and isSaving counts it as saving too.
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless a save is in progress, stop unfinished loader work.
		// An unfinished expansion is always stopped.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles a request to load, expand or save a playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intentCall) {
		if (intentCall != null) {
			final String action = intentCall.getAction();
			if (ACTION_LOAD.equals(action)) {
				// ACTION_LOAD - load a saved playlist, do not download
				setStatus(PlaylistStatus.LOADING);
				String filename = intentCall.getStringExtra(EXTRA_FILENAME);
				final long maximumAge = intentCall.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					Audio135210_PlaylistManager.HOW_OLD_24_HOURS_MILLISECONDS);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maximumAge);
					// A cancel takes precedence over the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							final Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason nothing was loaded, such as STALE, NOT_FOUND or
							// ERROR_LOADING from loadPlaylist.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the current playlist with the tracks listed in the
				// string-array resources given by the intent
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				boolean saveExpandedPlaylist = false;
				String playlistId = null;
				String playlistFilename = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// parameters
					final int filesResourceId = intentCall.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intentCall.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intentCall.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intentCall.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intentCall.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off. A null filename still reads the
					// flag, and the save then fails with ERROR_SAVING.
					saveExpandedPlaylist = !("".equals(playlistFilename)) ?
						intentCall.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((playlist != null)) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] filenames = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								this.expander.description = playlist.description;
								this.expander.category = playlist.category;
								this.expander.source = playlist.source;
								this.expander.version = playlist.version;
								expandedPlaylist = this.expander.addTracks(filenames, titles,
									descriptions, trackTypes).build();
							}
						}
					}
				}
				// Goes on unless the expander was cancelled. With no current playlist,
				// expandedPlaylist is null and this reports ERROR_EXPANDING.
				if ((playlist == null) || (expander == null) || (!expander.isCancelled())) {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Passes the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// The save comes after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (Audio135210_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Save a copy of the current playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current. If no playlist is current, the result is
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intentCall.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent would only reach this intent after the running
		// request ends.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// The state is set directly on the loader; the service does not wait for the
				// loader to stop.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
