/*
 * Runs playlist work on the IntentService worker thread, one queued Intent at a time: LOAD reads a
 * saved playlist and rejects it if too old, EXPAND builds a larger playlist from the loaded one
 * plus four string-array resources, and SAVE writes the loaded playlist. Each step records a
 * PlaylistStatus in a volatile field and commits it to SharedPreferences, so the static query
 * methods can read progress from other components. Results go out as local broadcasts carrying the
 * filename, playlist id or status. The loaded playlist is held in a static field shared by every
 * instance and by the static accessors, so EXPAND and SAVE only work after a LOAD or
 * setCurrentPlaylist. CANCEL is handled early in onStartCommand, not in the queue.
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

public class Audio135381_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
	private static final String SHARED_PREFS_NAME = "com.lorvaza.sfxclashroyale.Audio135381.PlaylistManager";
	// Broadcasts.
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_NO_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// Actions.
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	// Extras for broadcasts and Intents.
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	// Extras for Intents.
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String SHARED_PREF_STATUS = "STATUS";
	// Default maximum age of a loaded playlist: one day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives one service instance and can be read through getCurrentPlaylist
	 * without a running service.
	 */
	private static Playlist loadedPlaylist = null;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate; every broadcast needs onCreate to have run first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio135381_PlaylistManager() {
		super("Audio135381_PlaylistManager");
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Helper method to get an Intent to load the playlist.
	 * @param context  the context
	 * @param filename the filename
	 * @return an Intent
	 */
	static Intent createLoadIntent(final Context context,
								   final String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null,
			context, Audio135381_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the stale check in loadPlaylist, so playlists from this Intent
		// are accepted at any age; the one-day default applies only when the extra is absent.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}

	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is taken against the time before load(), so time spent opening does not
				// count.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null after setting a cancelled or error status.
				// onHandleIntent then decides between a cancelled result and a not-loaded result.
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
						: PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: now 1000, saved timestamp 400 and max age 500 give an age of 600, which
				// is over 500, so the result is STALE; a timestamp later than now gives a negative
				// age and is also STALE.
				final long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0L &&
					(age < 0L || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				// getPlaylist can itself fail, so the loader's failure flag is read again after it
				// returns.
				setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, not as an error, and null is returned.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
			SHARED_PREFS_NAME, MODE_PRIVATE);
		// Without a stored value the result stays UNKNOWN; a stored string that is not an enum
		// name makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
				SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist,
							  final String filename) {
		boolean success = false;
		// A null playlist, null filename or empty filename skips the save and ends in ERROR_SAVING
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both on bad arguments and on an IOException from save; either way one error
		// broadcast is sent.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(
			SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				// commit writes synchronously, so the status is on disk before any broadcast that
				// follows, and readers calling readStatus from another component see it.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename,
								final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra comes from the current status field, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running the loader is not marked cancelled, so the write can finish.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked after the load returns, so a CANCEL that arrived during the
			// load overrides any result, even a loaded playlist.
			if (cancelled ||
				(loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending so receivers that call getCurrentPlaylist get this
					// playlist.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_NO_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND builds on the playlist kept from an earlier LOAD, expand or
			// setCurrentPlaylist; without one it fails with ERROR_EXPANDING at once.
			final Playlist section = loadedPlaylist;
			String playlistId = null;
			if (section != null) {
				playlistId = section.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// All four ids must name string-array resources; the default 0 names none, and
			// getStringArray throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns saving off; with a null filename and the flag set,
			// savePlaylist runs and reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			// If CANCEL came before this point, nothing is built and expandedPlaylist stays null.
			if (cancelled) {
				playlistId = section.id;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (section != null) {
				final Resources resources = this.getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(section.id, section.title);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = section.author;
						expander.genre = section.genre;
						expander.description = section.description;
						expander.artwork = section.artwork;
						expandedPlaylist = expander.addTracks(
							files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// The status test keeps a second cancelled error from being sent when the branch above
			// already sent one; this branch catches a cancel that came while tracks were being
			// added.
			if (status != PlaylistStatus.CANCELLED_EXPANDING &&
				expander != null && expander.isCancelled()) {
				playlistId = section.id;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				final Playlist playlist = expandedPlaylist;
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, and loadedPlaylist becomes the
				// expanded one.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
					// works on it.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
						playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expanded broadcast, so receivers see EXPANDED before
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVE writes whatever playlist is held in the static field; if none is loaded,
			// savePlaylist ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(
				EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing else is needed.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the Intent is queued, so CANCEL
			// reaches a load or expand already running on the worker thread rather than waiting
			// behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL Intent is still handed on and queued, where onHandleIntent takes it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
