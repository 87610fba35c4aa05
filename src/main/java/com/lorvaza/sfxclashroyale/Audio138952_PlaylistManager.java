/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each phase as a PlaylistStatus in shared preferences so other components can poll it
 * through the static readers, and reports outcomes through local broadcasts. Load reads a file
 * through Playlist.PlaylistLoader, rejects it if too old, and publishes it as the shared current
 * playlist. Expand rebuilds the current playlist with tracks from resource string arrays and can
 * chain into a save. Save writes the current playlist to a file. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, by raising a flag and cancelling the loader and expander in
 * flight.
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

public class Audio138952_PlaylistManager extends IntentService {

	/**
	 * Process-wide playlist, replaced after each successful load or expand. Expand and save start
	 * from it, so if nothing has set it they report ERROR_EXPANDING or ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last value given to setStatus; every broadcast takes its STATUS extra
	 * from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Raised by a CANCEL intent; the load and expand paths check it.
	 */
	private volatile boolean cancelled;

	public Audio138952_PlaylistManager() {
		super("Audio138952_PlaylistManager");
	}

	/**
	 * Gives UNKNOWN when nothing was stored yet. The stored string must be an enum name, since
	 * valueOf throws otherwise; setStatus only ever writes value.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = c.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return "com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An unfinished loader is marked cancelled unless the status is SAVING, when the loader is
		// the one savePlaylist is using to write the file.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle requests to load, expand or save a playlist. See createLoadIntent to construct an
	 * intent for the load operation.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day, when the extra is absent; createLoadIntent
				// always sends 0 instead.
				long maxAgeMillis = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can land while loadPlaylist runs, so the flag and both workers are
					// checked again before anything is published.
					if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							addPlaylistLoadedHandlers(filename, playlist);
						} else {
							// Reached for NOT_FOUND, STALE and ERROR_LOADING. The status is sent
							// along so receivers can tell these cases apart.
							Intent notifyIntent = new Intent();
							notifyIntent.setAction("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notifyIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
							notifyIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(notifyIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expand always starts from the shared current playlist; with none, the error
				// broadcast carries neither filename nor playlist id.
				Playlist originalPlaylist = Audio138952_PlaylistManager.getCurrentPlaylist();
				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;
					int filesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving. A null filename still reads the extra,
					// and if it is true, savePlaylist rejects the null name and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.repeatMode = originalPlaylist.repeatMode;
								expander.description = originalPlaylist.description;
								expander.author = originalPlaylist.author;
								expander.shuffleMode = originalPlaylist.shuffleMode;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// expander.cancel() may run from the main thread during build(), so
					// cancellation is checked only after building finishes.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, before the playlist becomes current and
						// before the expanded broadcast goes out.
						AudioService.onPlaylistExpanded(playlist);
						addPlaylistExpandedHandlers(saveAfterExpanding, filename, playlist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio138952_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, on the main thread, because onHandleIntent would only see it
		// after every queued request. It is still passed to super, so it is queued as well and
		// later reaches onHandleIntent, where no branch matches it.
		if (intent != null && "com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates and returns an intent that can be sent to start loading the named playlist file.
	 * 
	 * @return the intent
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent result = new Intent("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.action.LOAD", null, c, Audio138952_PlaylistManager.class);
		result.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
		// a max age of 0 never treats the file as stale
		result.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					if (!fileLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now gives
				// fileAge 90000000, which is over the limit, so the status is STALE and null is
				// returned. A timestamp in the future gives a negative age, which is also STALE. A
				// max age of 0 or less skips the check.
				long fileAge = now - fileLoader.timestamp;
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
				}
				else {
					result = fileLoader.getPlaylist(this);
					// getPlaylist can itself fail. The status then becomes ERROR_LOADING, but
					// AudioService is still handed the result.
					setStatus(fileLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
							: PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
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
	 * The field is set first, so a broadcastError right after sees the new value. commit() writes
	 * synchronously, so readStatus callers see the value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The playlist is made current before the broadcast is sent, so receivers that call
	 * getCurrentPlaylist get the new one.
	 */
	private void addPlaylistLoadedHandlers(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent notifyIntent = new Intent();
			notifyIntent.setAction("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.PLAYLIST_LOADED");
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			notifyIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
			notifyIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(notifyIntent);
		}
	}

	private void addPlaylistExpandedHandlers(boolean saveAfterExpanding, String filename, Playlist playlist) {
		Intent notifyIntent;
		if (playlist != null) {
			notifyIntent = new Intent();
			notifyIntent.setAction("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			notifyIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(notifyIntent);
		}
		// Saving runs on the same worker thread, after the expanded broadcast. It ends in either a
		// PLAYLIST_SAVED or an ERROR broadcast.
		if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
		}
	}

	/**
	 * Saving reuses fileLoader, which is why onDestroy leaves it alone while SAVING. A null
	 * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.PLAYLIST_SAVED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notifyIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * STATUS comes from the status field, so callers call setStatus before this. FILENAME and
	 * PLAYLIST_ID are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notifyIntent;
		notifyIntent = new Intent();
		notifyIntent.setAction("com.lorvaza.sfxclashroyale.Audio138952.PlaylistManager.broadcast.ERROR");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			notifyIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			notifyIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(notifyIntent);
	}
}
