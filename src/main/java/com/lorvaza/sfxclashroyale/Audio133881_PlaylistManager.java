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
 * An {@link IntentService} subclass for handling asynchronous operations on a separate thread, as
 * requested by calling {@link Context#startService(Intent)}. This allows us to do lengthy operations
 * such as loading a saved playlist and expanding it, without interfering with the UI thread.
 * <p/>
 * A {@link PlaylistStatus} record is maintained in {@link SharedPreferences} to allow different
 * values to be accessed from different processes and activities. The last {@link Playlist} that was
 * loaded or expanded is retained as a static value.
 *
 * @see android.app.IntentService
 */
public class Audio133881_PlaylistManager extends IntentService {
	/*
	* Operation intent actions:
	*/
	private static final String LOAD_ACTION =
			"com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.action.LOAD";
	private static final String SAVE_ACTION =
			"com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.action.SAVE";
	private static final String EXPAND_ACTION =
			"com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.action.EXPAND";
	private static final String CANCEL_ACTION =
			"com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.action.CANCEL";
	// Extra constants:
	private static final String FILENAME_EXTRA =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_EXTRA =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
	// constants for accessing Preferences
	private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";
	// Broadcast action strings:
	private static final String PLAYLIST_LOADED =
			"com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED =
			"com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED =
			"com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED =
			"com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR =
			"com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.broadcast.ERROR";
	// The last playlist that was loaded or expanded:
	private static Playlist loadedPlaylist = null;
	// Container for logic that loads/saves {@code Playlists} to/from storage. Provides logic for
	// watching the operation and stopping if requested.
	private volatile Playlist.PlaylistLoader loader;
	// Container for logic that expands a {@code Playlist} from resource arrays, with watching
	// and stopping, as needed.
	private volatile Playlist.PlaylistExpander expander;
	// Stores the current status of the service:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Set when a cancel request arrives:
	private volatile boolean cancelled;
	//The BroadcastManager used for sending updates back to the UI.
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an {@code IntentService} with name "Audio133881_PlaylistManager".
	 */
	public Audio133881_PlaylistManager() {
		// The name labels the worker thread; every intent except the cancel shortcut is handled
		// there one at a time, in arrival order.
		super("Audio133881_PlaylistManager");
	}

	/**
	 * Static helper for creating an intent to load a {@code Playlist}.  This ensures all extras are
	 * present.
	 *
	 * @param context  the {@code Context} the new {@code Intent} would be called in
	 * @param filename the full name of the file to load the {@code Playlist} from
	 * @return a new {@code Intent} that can be used to start {@link Audio133881_PlaylistManager} to load
	 * the specified file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Targets this service class directly, so the action string only selects the branch in
		// onHandleIntent.
		Intent loadIntent = new Intent(LOAD_ACTION, null, context, Audio133881_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, filename);
		// a max age of 0 disables the age check on the loaded file
		loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
		return loadIntent;
	}

	/**
	 * Handles actions (tasks/operations) sent to {@code PlaylistManager} via intents (start
	 * requests).
	 *
	 * @param intent the {@code Intent} sent by {@link Context#startService(Intent)}, containing all
	 *               information needed to perform the task.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// defaults to one day
				final long maxAgeMillisecs =
						intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);

				Playlist loadedPL = null;

				// Check the filename of the Playlist it needs to load. It shouldn't be blank.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					// Filename was specified. Try loading the Playlist.
					loadedPL = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation arrives from onStartCommand on another thread, so it is checked
					// after the blocking load; a cancelled load reports CANCELLED_LOADING instead
					// of sending a not-loaded broadcast.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}

				// Broadcast an intent to indicate whether the load succeeded or not.
				if (loadedPL == null) {
					// Load failed
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING. This lets receivers tell the failures apart.
					broadcastIntent.putExtra(STATUS_EXTRA, status.name());
					broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// Load succeeded. Store the playlist and then notify
					// 		of loaded status with an intent.
					if (loadedPL != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so a receiver calling getCurrentPlaylist sees
						// the new playlist.
						loadedPlaylist = loadedPL;
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, loadedPL.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				// Expand the currently loaded playlist. May require a considerable amount of
				// 		time to process.
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so a setLoadedPlaylist call during expansion does
				// not swap the playlist midway.
				final Playlist playlistToExpand = loadedPlaylist;

				// Check the Playlist it needs to expand. It shouldn't be null.
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlistToExpand.id;
				// Get the parameters to use during expansion:
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int namesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null filename passes the empty check, so with the flag set savePlaylist still
				// runs and reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						(!"".equals(filename)
								&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

				Playlist expandedPL = null;

				// A cancel received before expansion starts skips the resource reads entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] names = resources.getStringArray(namesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Local copy of the volatile field, so the calls below keep using this
							// expander even if the field is reassigned.
							final Playlist.PlaylistExpander activeExpander = expander;
							activeExpander.author = playlistToExpand.author;
							activeExpander.description = playlistToExpand.description;
							activeExpander.version = playlistToExpand.version;
							activeExpander.category = playlistToExpand.category;
							expandedPL = activeExpander.addTracks(
									files, names, descriptions, trackTypes).build();
						}
					}
				}
				// Broadcast an intent to indicate whether the expand succeeded or not.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPL == null) {
					// Expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// Expansion succeeded. Update the playlist and then notify of expanded
					// 		status with an intent.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPL);
					if (expandedPL != null) {
						// Update the intent with the new playlist id:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers calling getCurrentPlaylist see
						// the expanded playlist.
						loadedPlaylist = expandedPL;
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPL.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Runs after the EXPANDED broadcast, so listeners see PLAYLIST_EXPANDED before
					// PLAYLIST_SAVED or ERROR, and the status moves on from EXPANDED to SAVING.
					if (saveAfterExpanding) {
						// broadcast different intents depending on whether this save succeeded:
						savePlaylist(expandedPL, filename);
					}
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist was last loaded, expanded or set; if there is none, the
				// result is ERROR_SAVING.
				final Playlist loadedPL = loadedPlaylist;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);

				savePlaylist(loadedPL, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests immediately, before they are queued for {@link #onHandleIntent}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, so the
		// flag and cancel calls reach the running operation without waiting in the queue.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stop the service:
			this.stopSelf();
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a {@link Playlist} from the given file.
	 *
	 * @param filenameStr    The file to load the Playlist from
	 * @param maxAgeMillisec Maximum age in milliseconds the file is allowed to have; a value of 0
	 *                       or less skips this check
	 * @return The loaded {@link Playlist}, or {@code null} if it was not loaded, was cancelled or
	 * is too old.
	 */
	private Playlist loadPlaylist(String filenameStr, long maxAgeMillisec) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before reading, so the age is measured from when the load began, not when
				// it finished.
				long startLoadTime = System.currentTimeMillis();

				loader.load(this, filenameStr);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					// Example: a start of 1,000,000 and lastModified of 400,000 give an age of
					// 600,000 ms, which is under the one-day default of 86,400,000.
					long fileAgeMillisec = startLoadTime - loader.timestamp;

					// With the check on, a negative age (modified after the load began) also
					// counts as stale; a stale file returns null without being parsed.
					if (maxAgeMillisec > 0 && (fileAgeMillisec < 0 || fileAgeMillisec > maxAgeMillisec)) {
						// file was too old:
						setStatus(PlaylistStatus.STALE);
					} else {
						// Parse into resulting Playlist and return:
						playlist = loader.getPlaylist(this);
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
								: PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException ex) {
				// Does not exist on local device
				setStatus(PlaylistStatus.NOT_FOUND);
				// This catch must come before the IOException catch, since FileNotFoundException
				// is its subclass.
				return null;
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}

	/**
	 * Reads the {@link SharedPreferences} for status of {@link Audio133881_PlaylistManager} and
	 * returns the value. {@link SharedPreferences} are used because this allows other processes
	 * and activities to read the status when active.
	 *
	 * @param c the {@link android.content.ContextWrapper} where the operation is taking place
	 * @return a {@link PlaylistStatus} value indicating the current status of the service, if it
	 * exists in {@link SharedPreferences}; otherwise, a default status of
	 * {@code PlaylistStatus.UNKNOWN} is returned.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusStr;
		final SharedPreferences preferences;
		// Mode 0 is Context.MODE_PRIVATE.
		preferences = c.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			if (preferences.contains(STATUS_PREF_NAME)) {
				statusStr = preferences.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
				// A stored name that matches no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException.
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * The prefix of the action strings used by this service.
	 *
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		// Matches the action and broadcast strings, but not the extra keys, which use a prefix
		// without Audio133881.
		return "com.lorvaza.sfxclashroyale.Audio133881.PlaylistManager.";
	}

	/**
	 * Sets the playlist that SAVE and EXPAND requests act on.
	 */
	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Audio133881_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Saves the provided {@link Playlist}.
	 *
	 * @param playlistToSave The {@link Playlist} to save.
	 * @param filename       the full name of the filename destination to write the file to
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before the write so that onDestroy leaves this loader running instead
			// of cancelling it.
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a cancel request now sets this loader's state.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the status of {@link Audio133881_PlaylistManager} and stores it in {@link SharedPreferences}
	 * .
	 *
	 * @param newStatus the new status of the service
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds broadcastError and onDestroy; the preference copy serves readStatus from
		// other components.
		status = newStatus;
		final SharedPreferences preferences;
		preferences = this.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF_NAME, newStatus.name());
				// commit writes synchronously, so the status is stored before the operation
				// continues.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error and the current status to all listeners. Intent includes filename and
	 * playlist Id properties when known
	 *
	 * @param filename   {@code filename} the full name of the file involved in the operation
	 * @param playlistId {@code playlistId} the unique identifier of the {@link Playlist} involved in
	 *                   the operation
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so callers must set the failure status before calling
		// this.
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Returns the last loaded or expanded playlist
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the stored status rather than the field, so it works without a service instance.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the status of the task being performed by {@link Audio133881_PlaylistManager} and returns
	 * {@code true} if if is either doing a {@code LOADING} or {@code EXPANDING} state, and
	 * {@code false} otherwise.
	 *
	 * @param c {@link Context} where the operation may currently be running
	 * @return {@code true} if {@link Audio133881_PlaylistManager} is either loading or expanding a
	 * playlist, and {@code false} otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks the status of the task being performed by {@link Audio133881_PlaylistManager} and returns
	 * {@code true} if if is either doing a {@code SAVING} or {@code EXPANDING} state, and
	 * {@code false} otherwise.
	 *
	 * @param c {@link Context} where the operation may currently be running
	 * @return {@code true} if {@link Audio133881_PlaylistManager} is either saving or expanding a
	 * playlist, and {@code false} otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Stores a copy of the {@link LocalBroadcastManager} at startup.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled; every broadcast in this class depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops the active loader (if any, unless saving) and expander (if any).
	 */
	@Override
	public void onDestroy() {
		// If a load is in progress, cancel it; a save is left to finish:
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// An expander that is started or running is cancelled when the service stops, including
		// after the stopSelf in a cancel request.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
