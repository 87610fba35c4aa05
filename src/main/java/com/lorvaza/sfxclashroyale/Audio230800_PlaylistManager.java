/*
 * Runs playlist work on the IntentService worker thread: ACTION_LOAD reads a saved playlist,
 * ACTION_EXPAND adds tracks from string-array resources, and ACTION_SAVE writes the current
 * playlist. ACTION_CANCEL is caught earlier in onStartCommand. Each step is recorded through
 * setStatus, which keeps a field and a SharedPreferences copy, so the static is* helpers can read
 * progress from any context. The result lives in the static sharedPlaylist. Expand and save use
 * whatever a load, an expand or setCurrentPlaylist left there, so one of those must come first.
 * Outcomes reach receivers as local broadcasts whose extras use the EXTRA_ keys.
 */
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
 * Various actions can be performed on a playlist in the background via this service. This service maintains
 * a static playlist, which can be shared with outside classes.
 */
public class Audio230800_PlaylistManager extends IntentService {
	private static final String	PACKAGE_PREFIX	= "com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager.";
	private static final String	EXTRA_PREFIX	= "com.lorvaza.sfxclashroyale.PlaylistManager.";
	/**
	 * Names the preferences file that holds the persisted status; readStatus opens the same name
	 * from a caller's context.
	 */
	private static final String	PREFS_NAME		= "com.lorvaza.sfxclashroyale.Audio230800.PlaylistManager";

	/** Keys for storing information continuously in between lifetimes of the service in shared preferences. */
	private static final String	K_STATUS		= "STATUS";

	/*
	 * Intent actions/extras/broadcast
	 */
	public static final String	ACTION_LOAD							= PACKAGE_PREFIX
																				+ "action.LOAD";
	public static final String	ACTION_EXPAND						= PACKAGE_PREFIX
																				+ "action.EXPAND";
	public static final String	ACTION_SAVE							= PACKAGE_PREFIX
																				+ "action.SAVE";
	public static final String	ACTION_CANCEL						= PACKAGE_PREFIX
																				+ "action.CANCEL";
	/**
	 * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, SAVED
	 * carries filename, EXPANDED carries only the playlist id, and ERROR carries status plus
	 * filename or id when known.
	 */
	public static final String	BROADCAST_PLAYLIST_LOADED			= PACKAGE_PREFIX
																				+ "broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED			= PACKAGE_PREFIX
																				+ "broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED		= PACKAGE_PREFIX
																				+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_SAVED				= PACKAGE_PREFIX
																				+ "broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR						= PACKAGE_PREFIX
																				+ "broadcast.ERROR";
	public static final String	EXTRA_FILENAME						= EXTRA_PREFIX
																				+ "extra.FILENAME";
	public static final String	EXTRA_PLAYLIST_ID					= EXTRA_PREFIX
																				+ "extra.PLAYLIST_ID";
	public static final String	EXTRA_FILES_RES_ID					= EXTRA_PREFIX
																				+ "extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID					= EXTRA_PREFIX
																				+ "extra.TITLES_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX
																				+ "extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX
																				+ "extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX
																				+ "extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX
																				+ "extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_STATUS							= EXTRA_PREFIX
																				+ "extra.STATUS";

	/**
	 * Static, so it outlives any one service instance; it is written on the worker thread after a
	 * successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist		sharedPlaylist;
	/**
	 * In-memory copy of the last setStatus value; broadcastError and the NOT_LOADED broadcast read
	 * it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus		status				 = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) marks these cancelled while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by ACTION_CANCEL and never cleared here, so a later load handled by the same instance
	 * ends as CANCELLED_LOADING and a later expand ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean 	cancelled;

	public Audio230800_PlaylistManager() {
		super("Audio230800_PlaylistManager");
	}

	/**
	 * @return An intent to load a playlist in a background service
	 */
	static Intent createLoadIntent(final Context caller, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, caller, Audio230800_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * 
	 * @param filename
	 * @param maxAgeMillisecs
	 *            age of saved version of playlist beyond which it is treated as stale; zero or negative means
	 *            no limit
	 * @return playlist that was loaded, or null if unable to load
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		// Stored in the field before load starts so a cancel arriving mid-load can reach it.
		loader = new Playlist.PlaylistLoader();

		try {
			if (loader != null) {
				// Taken before loading, so time spent reading the file does not count toward the
				// saved playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled load leaves the result null and the status at LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAgeMillisecs 86400000 and a timestamp two days old, the age
					// is 172800000, which is over the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative age and is also stale.
					final long savedPlaylistAge = now - loader.timestamp;

					// saved playlist is stale if a maximum age is specified and its age is beyond it
					if (maxAgeMillisecs > 0 && (savedPlaylistAge < 0 || savedPlaylistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					// getPlaylist can still fail, so hasFailed is checked again. AudioService is
					// notified with whatever getPlaylist returned in either case.
					playlist = loader.getPlaylist(this);
					setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
							: PlaylistStatus.FRESH);

					// Inform AudioService that the loaded playlist is available
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException extends IOException, so this catch has to come first for
			// NOT_FOUND to be reported.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so callers need no service instance. It
	 * gives UNKNOWN if nothing was ever written, and a stored name must match a PlaylistStatus
	 * constant or valueOf throws.
	 */
	static PlaylistStatus readStatus(final ContextWrapper caller_cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = caller_cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(K_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(K_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;

		// Attempt to save updated, expanded playlist to file
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Marks the save as in progress before writing; onDestroy checks for SAVING and then
			// leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);

			// Replaces the load-time loader with one wrapping the playlist to write, so a cancel
			// now targets the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);

				// Only broadcast playlist saved if was successful
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				saved = false;
			}
		}

		// Covers both rejected input (null playlist, null or empty filename) and an IOException;
		// in both cases receivers get ERROR_SAVING.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit, which writes synchronously, so the is* helpers see the new status as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(K_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null filename or id is left out of the broadcast, so receivers must check whether each
	 * extra is present.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();

		// the current status tells receivers what went wrong
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers show the last status written to preferences. Nothing here resets it on start,
	 * so a status left by an instance that stopped mid-task stays until the next setStatus.
	 */
	static boolean isExpanding(final ContextWrapper caller_cw) {
		PlaylistStatus status = readStatus(caller_cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper caller_cw) {
		final PlaylistStatus status = readStatus(caller_cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper caller_cw) {
		final PlaylistStatus status = readStatus(caller_cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast path uses this manager; onCreate runs before any onHandleIntent, so it
		// is never null there.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks an unfinished loader cancelled on shutdown unless a save is in progress, so an
		// ongoing write is allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// A null or empty filename skips loading and goes straight to ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Any cancel signal turns the outcome into CANCELLED_LOADING, even if a
					// playlist was read. That includes an expander cancelled earlier in this
					// instance's life.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Assign static playlist
								Audio230800_PlaylistManager.setCurrentPlaylist(playlist);

								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist basePlaylist = Audio230800_PlaylistManager.getCurrentPlaylist();
				if (basePlaylist != null) {
					// Kept for the error broadcasts below, which need the base id whatever happens
					// during expansion.
					final String initBasePlaylistId = basePlaylist.id;

					// resource IDs of the string arrays the playlist is expanded from
					final int fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int fileTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int fileDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int fileTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag to be true and a filename that is not empty. A null
					// filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false));

					Playlist expandedPlaylist = null;

					// A cancel that arrived before the work starts ends here without reading any
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								// All four extras must name string-array resources; a missing one
								// defaults to 0, for which getStringArray throws
								// Resources.NotFoundException.
								final String[] fileNames = resources.getStringArray(fileNamesId);
								final String[] fileTitles = resources.getStringArray(fileTitlesId);
								final String[] fileDescriptions = resources.getStringArray(fileDescriptionsId);
								final String[] fileTrackTypes = resources.getStringArray(fileTrackTypesId);

								// Copies the base playlist's metadata so the expanded playlist
								// keeps its folder, artwork, description and category.
								expander.folder = basePlaylist.folder;
								expander.artwork = basePlaylist.artwork;
								expander.description = basePlaylist.description;
								expander.category = basePlaylist.category;

								expandedPlaylist = expander.addTracks(fileNames, fileTitles, fileDescriptions,
										fileTrackTypes).build();
							}
						}
					}

					// Checked after build, so a cancel during addTracks throws away whatever was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initBasePlaylistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears about the expanded playlist before the static field
						// is replaced and the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Assign static playlist
							Audio230800_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcast);
						}

						// Status then moves from EXPANDED to SAVING and ends as SAVED or
						// ERROR_SAVING.
						if (expandedPlaylist != null && save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, initBasePlaylistId);
					}
				} else {
					// No playlist has been loaded or set yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// If nothing is loaded this is null, and savePlaylist changes the status from
				// SAVING to ERROR_SAVING.
				final Playlist playlist = Audio230800_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already running on the worker. The cancel intent is still passed to super and later
		// ignored by onHandleIntent. stopSelf leads to onDestroy, which checks the loader and
		// expander again.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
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
