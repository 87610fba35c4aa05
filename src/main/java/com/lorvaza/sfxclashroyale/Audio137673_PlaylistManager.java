/*
 * Runs playlist loading, expanding and saving as queued background work, driven by action intents,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in shared preferences, so the static isLoading/isSaving helpers can read the
 * last status through any context. A loaded or expanded playlist is kept in a static field that
 * EXPAND and SAVE then work on, so those actions need an earlier LOAD or a setCurrentPlaylist
 * call. CANCEL is handled in onStartCommand on the main thread, where it flags the loader or
 * expander that the worker thread is using.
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

public class Audio137673_PlaylistManager extends IntentService {
	
	/**
	 * Holds the value last passed to setStatus, starting at UNKNOWN; error and not-loaded
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status;
	private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager";
	private static final String PREFS_KEY = "STATUS";
	/**
	 * Static, so it outlives a destroyed service instance for as long as the process runs; it is
	 * replaced only after a successful load or expansion.
	 */
	private static Playlist lastPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here sets it back to false, so once a cancel arrives it stays set for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio137673.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; it is used only when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

	public Audio137673_PlaylistManager() {
		super("Audio137673_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Sets max age to 0, which turns off the staleness check in loadPlaylist, so intents built
	 * here never give STALE.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio137673_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, read failure, missing file or stale data, and every case except
	 * cancel leaves its own status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field so a cancel from onStartCommand or onDestroy can reach the loader
		// while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancel returns null without touching status; onHandleIntent picks the
				// broadcast.
				if (loader.isCancelled()) {
					playlist = null;
				}
				else {
					if (loader.hasFailed()) {
						playlist = null;
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					else {
						// With now = 10,000,000 and timestamp = 9,000,000 the age is 1,000,000,
						// under the default 86,400,000, so the playlist is built; a timestamp
						// later than now gives a negative age, which also counts as stale.
						long creationAgeMillisecs = now - loader.timestamp;
						if (maxAgeMillisecs > 0) {
							if (creationAgeMillisecs < 0 || creationAgeMillisecs > maxAgeMillisecs) {
								setStatus(PlaylistStatus.STALE);
								return null;
							}
							else {
								playlist = loader.getPlaylist(this);
								setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
										: PlaylistStatus.FRESH);
							}
						}
						else {
							playlist = loader.getPlaylist(this);
							setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
									: PlaylistStatus.FRESH);
						}
						// Reached only when the load did not fail and the data was not stale,
						// because the stale branch returns first.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been saved yet; the stored string is always written by
	 * setStatus from an enum name, so valueOf can parse it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
	 * an error broadcast; only a save that returns normally broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean fileSaved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; while status is SAVING, onDestroy leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				fileSaved = true;
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastSaved = new Intent();
				broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastSaved.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastSaved);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!fileSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit() writes synchronously, so the new status is persisted before the worker thread moves
	 * on and the static readers see it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastError = new Intent();
		broadcastError.setAction(BROADCAST_ERROR);
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastError.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastError);
	}
	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the persisted value rather than the instance field, so they work without a
	 * reference to a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager; the framework runs onCreate before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Skipping the loader during a save keeps a save in progress from being marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Any cancel signal, whether the flag or either worker's state, takes
					// precedence over the load result and is reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null ) {
						Intent broadcastPlaylistLoaded = new Intent();
						broadcastPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						broadcastPlaylistLoaded.putExtra(EXTRA_FILENAME, fileName);
						broadcastPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastPlaylistLoaded);
					}
					else {
						Intent broadcastPlaylistNotLoaded = new Intent();
						broadcastPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set in loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						broadcastPlaylistNotLoaded.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastPlaylistNotLoaded);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever was last loaded or expanded; with none, the error broadcast
				// carries neither file name nor id.
				Playlist playlist = lastPlaylist;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					playlistId = playlist.id;
					// Each missing resource-id extra reads as 0.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the first test, because !"".equals(null) is true, so
					// saveAfter follows the flag and savePlaylist then rejects the null name with
					// ERROR_SAVING.
					boolean saveAfter = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// Checked before any resource arrays are read, so a cancel that has already
					// arrived skips the build.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								// Copies the source playlist's metadata so the expanded playlist
								// keeps it.
								expander.folder = playlist.folder;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.version = playlist.version;
								// The four arrays are passed together, matched by position, to
								// build the new playlist.
								newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after the build, so a cancel during addTracks throws away the new
					// playlist even though it was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before lastPlaylist changes and before the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(newPlaylist);
						final Playlist finalNewPlaylist = newPlaylist;
						if (finalNewPlaylist != null) {
							Intent broadcastPlaylistExpanded = new Intent();
							broadcastPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = newPlaylist;
							broadcastPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastPlaylistExpanded);
						}
						if (saveAfter) {
							// Moves status from EXPANDED on to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(newPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// A null lastPlaylist reaches savePlaylist and ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = lastPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
