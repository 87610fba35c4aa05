/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so the static status helpers can answer callers outside
 * the service. A successful load or expansion is stored in the static currentPlaylist, which later
 * EXPAND and SAVE requests read, so those need a playlist to have been loaded first. Cancel
 * intents are caught in onStartCommand on the main thread, which flags the running loader or
 * expander and stops the service; the worker then sees the flags and broadcasts a cancelled
 * status.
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

public class Audio135212_PlaylistManager extends IntentService {
	/**
	 * An IntentService must always have a constructor that calls the super constructor. 
	 * The string supplied to the super constructor is used to give a name to the IntentService's 
	 * background thread.
	 */
	public Audio135212_PlaylistManager() {
		super("Audio135212_PlaylistManager");
	}

	/**
	 * Holds the loader for the current load or save. These fields are volatile because
	 * onStartCommand and onDestroy change the loader and expander state on the main thread while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
	 * read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared, so once set, every later LOAD or EXPAND
	 * handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Null until onCreate runs.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager; // e.g. broadcast when this List is saved

	/**
	 * The playlist most recently loaded or expanded.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Actions and broadcasts share the prefix returned by getActionPrefix().
	 */
	static final String ACTION_LOAD = "com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.broadcast.ERROR";
	/**
	 * The extras use a prefix without Audio135212, unlike the actions and broadcasts, so
	 * getActionPrefix() does not match them.
	 */
	static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Reads the same preferences file that setStatus writes, and returns UNKNOWN when no status
	 * has been stored yet. A stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			retval = PlaylistStatus.valueOf(statusName);
		}
		return retval;
	}

	/**
	 * The stored status persists after the service stops, so these checks report the last step
	 * written, not whether the service is running.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 turns off the freshness check, unlike the 24-hour default that onHandleIntent uses
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio135212_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Pass 0 as maxAgeMilliseconds to skip the freshness check of the loaded file.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Stored in the field rather than a local so that the cancel handlers can reach this
		// loader.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before load(), so the file's age is measured from the start of
				// the request.
				long currentTimeMilliseconds = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// On a cancel the status stays LOADING here. onHandleIntent then reports
				// CANCELLED_LOADING if the loader was cancelled.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// For example, with maxAge 86400000 and a timestamp taken 90000000 ms before the
				// request, the age is 90000000, which exceeds the limit, so the status becomes
				// STALE and null is returned.
				long loadedMilliseconds = currentTimeMilliseconds - playlistFile.timestamp;
				// A negative age means the timestamp is later than the current time; it also
				// counts as STALE. The check applies only when a positive max age is given.
				if (maxAgeMilliseconds > 0L && (loadedMilliseconds < 0 || loadedMilliseconds > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = this.playlistFile.getPlaylist(this);
					setStatus(this.playlistFile.hasFailed() ? PlaylistStatus.ERROR_LOADING
							: PlaylistStatus.FRESH);
					// AudioService is notified whenever the age check passes, even when
					// getPlaylist left the loader marked as failed.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException notFoundException) {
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
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param currentPlaylist
	 *            the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio135212_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public static String getActionPrefix() {
		return "com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager.";
	}

	/**
	 * The loop body runs at most once; each break jumps to the failure path below. A null
	 * playlist, a null or empty filename, or an IOException during save ends in ERROR_SAVING and
	 * an error broadcast that carries the filename.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		boolean success = false;
		while (success == false) {
			if (playlistToSave == null || filename == null || "".equals(filename)) {
				break;
			}
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left over from a load, which is why onDestroy does not cancel
			// playlistFile while the status is SAVING.
			this.playlistFile = new Playlist.PlaylistLoader(playlistToSave);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			break;
		}
		if (success == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.lorvaza.sfxclashroyale.Audio135212.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends this.status as the reason, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any onHandleIntent call, because every broadcast path uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled during SAVING, so a save that is in progress is not marked
		// as cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours.
				long defaultMaxAgeMillisecs = 86400000L;
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
				Playlist playlist = null;
				// A null or empty filename skips loading and goes straight to ERROR_LOADING with
				// an error broadcast.
				if (filename != null && "".equals(filename) == false) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// This also checks a playlistBuilder left by an earlier EXPAND in the same
				// instance, so a cancelled expansion makes a later load report cancelled too.
				if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
						|| (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after a successful, uncancelled load.
						Audio135212_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// EXTRA_STATUS gives the reason set by loadPlaylist, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expansion starts from the static currentPlaylist, so a LOAD must have succeeded
				// first; otherwise the final else branch reports ERROR_EXPANDING.
				Playlist playlistToExpand = Audio135212_PlaylistManager.currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// Each of the four resource-id extras must name a string-array resource; the
					// default 0 is not a valid resource id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so saveAfterExpanding may be true with no
					// filename; savePlaylist then fails with ERROR_SAVING.
					if ("".equals(filename) == false) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							this.playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.name);
							if (this.playlistBuilder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The metadata is copied onto the builder before build() so the
								// expanded playlist keeps it.
								this.playlistBuilder.title = playlistToExpand.title;
								this.playlistBuilder.author = playlistToExpand.author;
								this.playlistBuilder.description = playlistToExpand.description;
								this.playlistBuilder.artwork = playlistToExpand.artwork;
								// The four arrays are passed in the same order as the four
								// resource-id extras.
								expandedPlaylist = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during addTracks or build is reported instead of the
					// built result.
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast and before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio135212_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio135212_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the work
		// already running instead of waiting behind it. The cancel intent is still passed to super
		// and queued, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistBuilder != null) {
				this.playlistBuilder.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
