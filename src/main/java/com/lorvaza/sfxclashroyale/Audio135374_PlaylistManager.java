/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist from string-array resources, and SAVE writes the current playlist
 * to a file. Each step records a PlaylistStatus both in a field and in SharedPreferences, so the
 * static isExpanding-style checks can read it from outside the service. Results go out as local
 * broadcasts, and AudioService is told about loaded and expanded playlists. A CANCEL intent is
 * handled in onStartCommand on the main thread and stops the running loader or expander through
 * the volatile fields.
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

/**
 * Handles loading, expansion and saving of playlists.
 */
public class Audio135374_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance. LOAD and EXPAND replace it, and SAVE
	 * and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value written by setStatus; broadcastError and onDestroy read this copy
	 * rather than the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never reset, so any later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio135374_PlaylistManager() {
		super("Audio135374_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load a
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.action.LOAD", null, context,
				Audio135374_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist.
	 * 
	 * @param filename filename of the playlist to load.
	 * @param maxAge max age (in msecs) to consider the playlist valid. If the playlist is older than this, null will be
	 * returned.
	 * @return Returns a loaded playlist or null if no playlist was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel returns without changing status, so the status stays LOADING as set by
				// onHandleIntent. A failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Worked example: with maxAge 1000, now 5000 and timestamp 3500, the age is 1500,
				// so the result is STALE. A timestamp later than now gives a negative age and is
				// STALE too.
				long timestamp = loader.timestamp;
				long age = now - timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// getPlaylist can itself fail, in which case the status becomes ERROR_LOADING, yet
				// the playlist is still returned and passed to AudioService.
				playlist = loader.getPlaylist(this);
				setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fe) {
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
	 * Static, so callers can check progress without binding to the service. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				"com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty argument is reported as ERROR_SAVING without touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field, but onDestroy leaves it alone while the status is
			// SAVING, so a save is not flagged cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
		}
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
						filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 * Callers must call this before broadcastError, which sends the field's current value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences(
				"com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends one ERROR action for every failure and cancel; receivers tell the cases apart by the
	 * STATUS extra, which comes from the status field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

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
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancelling works by setting the loader state directly. A load already in progress must
		// notice the state itself.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		// Actions that match none of the branches, including CANCEL after onStartCommand has
		// passed it on, fall through and do nothing.
		final String action = intent.getAction();
		if ("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
			Playlist playlist = null;
			// Without the extra, the maximum age defaults to 86400000 ms (24 hours).
			long maxAge = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Checked after loading, so a cancel that arrives during the load replaces whatever
			// status loadPlaylist set with CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status sent is the one loadPlaylist left behind: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS",
						status.name());
				broadcastIntent.putExtra(
						"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
						filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcastIntent.putExtra(
						"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
						filename);
				broadcastIntent.putExtra(
						"com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if ("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// The playlist is read once into a local, so a concurrent setCurrentPlaylist cannot
			// change which playlist is expanded.
			final Playlist originalPlaylist = currentPlaylist;
			String expandedPlaylistId = null;
			if (originalPlaylist != null) {
				expandedPlaylistId = originalPlaylist.id;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			int filesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);
			int trackTypesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0);
			String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
			// A missing filename passes the empty-string test, so with the flag set savePlaylist
			// receives null and reports ERROR_SAVING.
			boolean persist = !"".equals(filename)
					&& intent.getBooleanExtra(
							"com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			else if (originalPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					// The expander copies the id, title and other metadata of the original and
					// takes its tracks from the four resource arrays, matched by position.
					expander = new Playlist.PlaylistExpander(
							originalPlaylist.id,
							originalPlaylist.title);
					if (expander != null) {
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						expander.author = originalPlaylist.author;
						expander.description = originalPlaylist.description;
						expander.folder = originalPlaylist.folder;
						expander.category = originalPlaylist.category;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that arrives while addTracks or build is running wins over a built
			// playlist, so a late cancel still discards the result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandedPlaylistId);
				return;
			}
			else if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandedPlaylistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast is sent, and currentPlaylist is
				// replaced before it, so receivers reading getCurrentPlaylist see the expanded
				// playlist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(
							"com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (persist) {
					// The save runs on the same worker thread after EXPANDED has been broadcast,
					// so the status changes on to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			}
		}
		else if ("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if nothing has been loaded or expanded yet,
			// savePlaylist gets null and reports ERROR_SAVING.
			savePlaylist(currentPlaylist,
                    intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME"));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with earlier work.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.Audio135374.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to super.onStartCommand afterwards and reaches
				// onHandleIntent, which ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
