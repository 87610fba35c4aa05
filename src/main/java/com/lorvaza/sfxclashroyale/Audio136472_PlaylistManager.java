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

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread
 * and reports results as local broadcasts. Status is also written to shared preferences so other
 * components can read it synchronously through readStatus.
 */
public class Audio136472_PlaylistManager extends IntentService
{
	/**
	 * Package-visible so receivers can build matching action filters; getActionPrefix returns the
	 * same value.
	 */
	static final String actionPrefix = "com.lorvaza.sfxclashroyale.Audio136472.PlaylistManager.";
	/** Prefix of every intent extra used by this class */
	private final static String extraPrefix = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
	private final static String LOADING_ACTION = actionPrefix + "action.LOAD";
	private final static String SAVING_ACTION = actionPrefix + "action.SAVE";
    private final static String EXPANDING_ACTION = actionPrefix + "action.EXPAND";
    private final static String CANCEL_ACTION = actionPrefix + "action.CANCEL";
    private final static String LOADED_ACTION = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private final static String SAVED_ACTION = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private final static String EXPANDED_ACTION = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private final static String NOT_LOADED_ACTION = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String ERROR_ACTION = actionPrefix + "broadcast.ERROR";
	private final static String FILENAME_EXTRA = extraPrefix + "FILENAME";
	private final static String MAX_AGE_MILLISECS_EXTRA = extraPrefix + "MAX_AGE_MILLISECS";
	private final static String FILES_RESOURCE_EXTRA = extraPrefix + "FILES_RES_ID";
	private final static String TITLES_RESOURCE_EXTRA = extraPrefix + "TITLES_RES_ID";
	private final static String DESCRIPTIONS_RESOURCE_EXTRA = extraPrefix + "DESCRIPTIONS_RES_ID";
	private final static String TRACK_TYPES_RESOURCE_EXTRA = extraPrefix + "TRACK_TYPES_RES_ID";
	/** A broadcast Intent's Status extra, name of the current PlaylistStatus */
	private final static String STATUS_EXTRA = extraPrefix + "STATUS";
	private final static String PLAYLIST_ID_EXTRA = extraPrefix + "PLAYLIST_ID";
	private final static String SAVE_AFTER_EXPANDING_EXTRA = extraPrefix + "SAVE_AFTER_EXPANDING";
	private final static String SHARED_PREFS_FILENAME = "com.lorvaza.sfxclashroyale.Audio136472.PlaylistManager";
	private final static String STATUS_KEY = "STATUS";
	/**
	 * Static so the playlist outlives each service instance; callers share it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcaster;

	public Audio136472_PlaylistManager() {
		super("Audio136472_PlaylistManager");
	}

	/**
	 * Produce an intent which the caller can pass to Context.startService() to load a playlist
	 * @param context the context passing the intent so can start the service
	 * @param playlistFileName the name of the file to load the playlist from
	 * @return an intent the caller can pass to Context.startService()
	 */
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		Intent intent = new Intent(LOADING_ACTION, null, context, Audio136472_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, playlistFileName);
		// A max age of zero turns off the staleness check in loadPlaylist. An intent without this
		// extra gets one day in onHandleIntent.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long)0);  // treat all playlists as fresh
		return intent;
	}
	/**
	 * Load a playlist from the named file. A missing file sets the NOT_FOUND status and other
	 * I/O errors set the ERROR_LOADING status (vs throwing the exception)
	 * @param playlistFileName the name of the file to load the playlist from
	 * @param maxAgeMillis return null (don't load it), if positive and the playlist is older than this
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist (final String playlistFileName, final long maxAgeMillis) {
		// Kept in the field so onStartCommand and onDestroy can cancel the load in progress.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus statusNow;
			try {
				final long timeWhenStart = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// A cancelled load returns null without setting a status here, and the caller
				// decides what to report.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a start time of 10,000 and a file time of 4,000 give an age of
					// 6,000 ms.
					final long fileAgeMilliSecs = timeWhenStart - loader.timestamp;  // current time - file time
					// A negative age means the file time is in the future. That also counts as
					// stale when a max age is set.
					if (maxAgeMillis > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
							: PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends the
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (final FileNotFoundException fileNotFoundException) {
				statusNow = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e) {
				e.printStackTrace();
				statusNow = PlaylistStatus.ERROR_LOADING;
			}
			// Only the exception paths reach this line, and the method still returns null.
			setStatus(statusNow);
		}
		return playlist;
	}

	/**
	 * Synchronously read the current status from shared prefs
	 * @param context containing the shared prefs
	 * @return the current status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN until some status has been written.
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			String statusString = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}



	/**
	 * Set the current playlist
	 * @param playlist set to this playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Get the current playlist
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist;	}

	/**
	 * Returns the action prefix for this class
	 * @return action prefix
	 */
	public static String getActionPrefix() {
		return Audio136472_PlaylistManager.actionPrefix;
	}

	/**
	 * True iff we are loading or expanding
	 * @param context to get statusKey shared preference from
	 * @return true iff we are loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * True iff we are saving or expanding
	 * @param context to get statusKey shared preference from
	 * @return true iff we are saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * True iff we are expanding a playlist
	 * @param context to get statusKey shared preference from
	 * @return true iff we are expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Save the playlist to the named file. Any IOException that is thrown
	 * will be caught and connected to the ERROR_SAVING status (vs throwing the exception)
	 * @param playlist to save
	 * @param playlistFileName to save to, must not be null or empty
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFileName) {
		// A null playlist, a null name or an empty name skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so a cancel reaches this save. onDestroy leaves the loader
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFileName);	// throws IOException
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(SAVED_ACTION);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(FILENAME_EXTRA, playlistFileName);
				broadcaster.sendBroadcast(savedIntent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input and also after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Set the current status to the passed value, and write it to shared preferences
	 * @param status to set
	 */
	private void setStatus (final PlaylistStatus status) {
		// The field is set first because broadcastError reads this.status.
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				String statusName = status.name();
				sharedPreferencesEditor.putString(STATUS_KEY, statusName);
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				sharedPreferencesEditor.commit();
			}
		}
	}
	/**
	 * Broadcast an error intent with the current status and the specified filename
	 * @param fileName the file name to broadcast, if any
	 * @param playlistId playlist id for expanding errors
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so set the error status before calling this.
		errorIntent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null) {
			errorIntent.putExtra(FILENAME_EXTRA, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);

	}
	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On destroy, reads and writes are cancelled, except while status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
/**
 * Handle the intent passed from the client, which requested a load, an expand or a save.
 * If its a save, just save and wrap it up. If its a load, load the named file. If its an expand,
 * expand the current playlist, and save it if requested and the expanding was successful
 * @param intent the request to handle
 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Intents run one at a time in arrival order, so a save queued after a load sees the
		// playlist that the load stored.
		if (intent != null) {
	        final String action = intent.getAction();
			if (LOADING_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(FILENAME_EXTRA);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always sets 0.
				final long maxAgeInMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
				if (playlistFileName != null && !"".equals(playlistFileName))	 {
					final Playlist thisPlaylist = loadPlaylist(playlistFileName, maxAgeInMillis);
					// Cancellation is checked before the result, so a cancel that arrives during
					// the load wins even if a playlist was built.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} 
					else if (thisPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(LOADED_ACTION);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = thisPlaylist;
						loadedIntent.putExtra(FILENAME_EXTRA, playlistFileName);
						loadedIntent.putExtra(PLAYLIST_ID_EXTRA, thisPlaylist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
					else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(NOT_LOADED_ACTION);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
						notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
						notLoadedIntent.putExtra(FILENAME_EXTRA, playlistFileName);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			}
			else if (EXPANDING_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					// The old id is used in error broadcasts on every path below.
					final String newPlaylistId = oldPlaylist.id;
					// 0 is never a valid resource id, so if an extra is absent getStringArray
					// throws Resources.NotFoundException.
					final int filesResourceId = intent.getIntExtra(FILES_RESOURCE_EXTRA, 0);
					final int titlesResourceId = intent.getIntExtra(TITLES_RESOURCE_EXTRA, 0);
					final int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RESOURCE_EXTRA, 0);
					final int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RESOURCE_EXTRA, 0);
					final String fileName = intent.getStringExtra(FILENAME_EXTRA);
					// A null file name passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					Playlist newPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						newPlaylist = null;
						return;
					}
					else if (oldPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] locationFileNames = resources.getStringArray(filesResourceId);
								final String[] locationTitles = resources.getStringArray(titlesResourceId);
								final String[] locationDescriptions = resources.getStringArray(descriptionsResourceId);
								final String[] locationTrackTypes = resources.getStringArray(trackTypesResourceId);
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								expander.version = oldPlaylist.version;
								final Playlist.PlaylistExpander thisExpander = expander.addTracks(locationFileNames, locationTitles, locationDescriptions, locationTrackTypes);
								newPlaylist = thisExpander.build();
							}
							else {
								newPlaylist = null;
							}
						}
						else {
							newPlaylist = null;
						}
					}
					else {
						newPlaylist = null;
					}
					// Cancellation is checked first, so a cancelled expand never replaces
					// currentPlaylist and never saves.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
						return;
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist, before currentPlaylist switches to
						// it.
						AudioService.onPlaylistExpanded(newPlaylist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(EXPANDED_ACTION);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
						// The save runs after the EXPANDED broadcast, so receivers see that
						// broadcast first and then SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVING_ACTION.equals(action)) {
				// SAVING is written even for invalid input. savePlaylist writes it again only when
				// the playlist and name pass its checks.
				setStatus(PlaylistStatus.SAVING);
				final Playlist thisPlaylist = currentPlaylist;
				final String playlistFileName = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(thisPlaylist, playlistFileName);
			}
			else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, because onHandleIntent runs queued intents in order
			// and would reach CANCEL only after the current work ends.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which checks the loader and expander again.
				stopSelf();
			}
		}
		// super still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
