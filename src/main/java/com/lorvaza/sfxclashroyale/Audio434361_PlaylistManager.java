/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a status to private
 * SharedPreferences under "STATUS", so the static helpers can query progress without a service
 * instance. The loaded or expanded playlist is kept in a static field that EXPAND and SAVE read,
 * so one of them only has work to do after a LOAD or setCurrentPlaylist. Cancellation arrives
 * through onStartCommand on the main thread, which marks the running loader or expander so the
 * worker can stop.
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

public class Audio434361_PlaylistManager extends IntentService {

	/**
	 * Each action and broadcast name below begins with this prefix; the extra keys do not, since
	 * they lack the Audio434361 segment.
	 */
	public static String getActionPrefix() {
		return "com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.";
	}

	public static final String ACTION_LOAD = "com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = "com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";

	/**
	 * Kept in memory as well as in preferences; broadcastError sends it, and onDestroy reads it on
	 * the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives this service instance and stays readable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read by the worker after a load or before an
	 * expand.
	 */
	private volatile boolean cancelled;

	/**
	 * One field serves both loading and saving, because savePlaylist replaces it; onDestroy
	 * therefore checks whether a save is running before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences ss = ctx.getSharedPreferences(
				"com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((ss != null) && ss.contains("STATUS")) {
			String statusName = ss.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus current = readStatus(ctx);
		// EXPANDING also counts as loading here.
		return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus current = readStatus(ctx);
		return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the in-memory copy first, then commits synchronously so a readStatus call made right
	 * after sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences ss = getSharedPreferences(
				"com.lorvaza.sfxclashroyale.Audio434361.PlaylistManager", Context.MODE_PRIVATE);
		if (ss != null) {
			SharedPreferences.Editor editor = ss.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	public Audio434361_PlaylistManager() {
		super("Audio434361_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work already
	 * running in onHandleIntent; the intent still goes to super, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write is not cut short; an expander is
		// cancelled whenever it is still pending or running.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the file name is checked, so isLoading reports true during the whole
				// attempt.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms when the extra is absent; createLoadIntent passes 0,
				// which loadPlaylist treats as no age limit.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000);
				Playlist result;
				// A null or empty name fails at once with ERROR_LOADING, without creating a
				// loader.
				if (fileName != null && !"".equals(fileName)) {
					result = loadPlaylist(fileName, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Loading is synchronous, so cancellation can only be seen afterwards; a playlist
				// loaded in the meantime is discarded and CANCELLED_LOADING is sent instead.
				if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (result != null) {
					if (result != null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers calling getCurrentPlaylist get
						// this playlist.
						currentPlaylist = result;
						i.putExtra(EXTRA_FILENAME, fileName);
						i.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster
								.sendBroadcast(i);
					}
				} else {
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, fileName);
					broadcaster
							.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist in
				// the middle of expanding.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Resources rr = getResources();
					// Each id defaults to 0 when missing, which is not a valid resource, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null name passes this check; with the save extra set, savePlaylist then
					// rejects it and broadcasts ERROR_SAVING.
					if (!"".equals(fileName)) {
						save = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						if (rr != null) {
							// Held in the field so onStartCommand and onDestroy can cancel it
							// while addTracks runs; the id and name go to the constructor, the
							// other metadata is copied below.
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							if (expander != null) {
								String[] files = rr.getStringArray(filesResId);
								String[] titles = rr
										.getStringArray(titlesResId);
								String[] descriptions = rr
										.getStringArray(descriptionsResId);
								String[] trackTypes = rr
										.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.language = playlist.language;
								expanded = expander
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// Cancellation wins even when build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; currentPlaylist is then replaced, so a later
						// SAVE writes the expanded version.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster
									.sendBroadcast(i);
						}
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist, the error is sent with neither a file name nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only if the loader neither failed nor was cancelled and the file's age
	 * is within maxAge; otherwise it returns null and leaves the reason in the status. Example:
	 * maxAge 86400000 and a timestamp 90000000 ms before start give age 90000000 > maxAge, so the
	 * status becomes STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// Taken before load so the time spent reading does not count toward the age.
			long start = System.currentTimeMillis();
			try {
				loader.load(this, fileName);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = start - loader.timestamp;
					// A timestamp later than start gives a negative age, which is also STALE
					// unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.getPlaylist(this);
						// hasFailed is read again after getPlaylist, so a failure there yields
						// ERROR_LOADING rather than FRESH.
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
								: PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Wraps the playlist in a new loader to write it. Every path that does not reach the SAVED
	 * broadcast falls through to ERROR_SAVING, including a null playlist, a null or empty name, or
	 * an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the field's current value, so callers set the status before calling this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Static, so other components can read and replace the shared playlist without binding to the
	 * service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Creates an intent that loads the given playlist file without a maximum
	 * age.
	 */
	static Intent createLoadIntent(Context context, String trackListFileName) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio434361_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, trackListFileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
}
