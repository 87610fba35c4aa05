/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is saved as a status name in shared
 * preferences, so readStatus and its helpers can check it from any context. onHandleIntent picks a
 * branch by action: load reads a file through a Playlist.PlaylistLoader and checks its age, expand
 * builds a new playlist from the static current playlist plus four string-array resources, and
 * save writes the current playlist. A cancel intent is acted on in onStartCommand on the main
 * thread, so it can flag a job that is already running.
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

public class Audio137675_PlaylistManager extends IntentService {

	/**
	 * LOGTAG is used only to build the action prefix and the preferences file name; nothing here
	 * logs with it.
	 */
	private static final String LOGTAG = "Audio137675.PlaylistManager";
	
	/**
	 * Actions and broadcasts begin with
	 * "com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.", so LOAD_ACTION ends in
	 * "...PlaylistManager.action.LOAD".
	 */
	private static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale."+LOGTAG+".";
	// Extras use a prefix without the Audio137675 part.
	private static final String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.";
	
	/**
	 * Every broadcast below is sent through LocalBroadcastManager with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
	private static final String ERROR_BROADCAST = BROADCAST_PREFIX+"ERROR";
	private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	
	private static final String FILENAME_KEY = EXTRA_PREFIX+"extra.FILENAME";
	private static final String PLAYLIST_ID_KEY = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	
	private static final String LOAD_ACTION = ACTION_PREFIX+"action.LOAD";
	private static final String FILES_RES_ID_KEY = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	/**
	 * The value is in milliseconds; when the extra is absent, MAX_AGE_DEFAULT applies.
	 */
	private static final String MAX_AGE_KEY = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	
	// Default max age is 24 hours.
	private static final long MAX_AGE_DEFAULT = 1000*60*60*24;
	
	/**
	 * Ignored when the file name extra is the empty string.
	 */
	private static final String SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXPAND_ACTION = ACTION_PREFIX+"action.EXPAND";

	private static final String STATUS_KEY = EXTRA_PREFIX+"extra.STATUS";
	private static final String SAVE_ACTION = ACTION_PREFIX+"action.SAVE";

	private static final String CANCEL_ACTION = ACTION_PREFIX+"action.CANCEL";

	/**
	 * Status is stored in this preferences file under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale."+LOGTAG;
	/**
	 * Static, so it outlives each service instance within the process; it is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last setStatus value, put into the not-loaded and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio137675_PlaylistManager() {
		super("Audio137675_PlaylistManager");
	}
	
	/**
	 * Sets max age 0, so a load started from this intent skips the staleness check.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(LOAD_ACTION,null,ctx,Audio137675_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY,fileName);
		intent.putExtra(MAX_AGE_KEY,0L);
		return intent;
	}
	
	/**
	 * Returns null on cancellation, loader failure, stale data or an IO exception, setting the
	 * matching status in each case except cancellation, which onHandleIntent reports.
	 * FileNotFoundException is caught first because it is a subclass of IOException.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so that the time spent loading does not count toward the
				// playlist's age.
				final long requestDateMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// A max age of 0 or less disables the staleness check.
				final long age = requestDateMillis-loader.timestamp;
				// Example: with max age 86,400,000 and a timestamp 90,000,000 ms before the
				// request, age exceeds the limit and the result is STALE; a timestamp later than
				// the request gives a negative age and is stale too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				pl = loader.getPlaylist(this);
				// getPlaylist can mark the loader failed, so failure is checked again; the
				// playlist is still returned and AudioService notified in that case.
				setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx)==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s==PlaylistStatus.LOADING||s==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s==PlaylistStatus.SAVING||s==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	static void setCurrentPlaylist(Playlist newCurrent) {
		currentPlaylist = newCurrent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING; otherwise a pending or running loader is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is persisted before validating the name, so readers see it even if the
				// request fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME_KEY);
				final long maxAgeMillis = intent.getLongExtra(MAX_AGE_KEY, MAX_AGE_DEFAULT);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist pl = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation takes priority over the load result and is reported as an error
				// rather than as not-loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				if (pl == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(STATUS_KEY, status.name());
					broadcastIntent.putExtra(FILENAME_KEY, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					if (pl != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						broadcastIntent.putExtra(FILENAME_KEY,fileName);
						broadcastIntent.putExtra(PLAYLIST_ID_KEY,pl.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl=null;
				// A local copy keeps a concurrent setCurrentPlaylist from changing the playlist
				// mid-expansion.
				final Playlist currPl = currentPlaylist;
				if (currPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String plId = currPl.id;
				// All four array ids must be supplied; a missing extra yields 0, which
				// getStringArray does not accept as a resource id.
				final int filesResId  = intent.getIntExtra(FILES_RES_ID_KEY, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
				final int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
				final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
				final String fileName = intent.getStringExtra(FILENAME_KEY);
				// An empty file name disables saving; a null name with the flag set reaches
				// savePlaylist, which reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(fileName)?false:intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currPl.id);
					return;
				} else {
					if (currPl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currPl.id,currPl.name);
							if (expander != null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(typesResId);
								// The new playlist keeps the current one's id, name and metadata
								// and adds tracks from the four arrays.
								expander.description = currPl.description;
								expander.category = currPl.category;
								expander.author = currPl.author;
								expander.version = currPl.version;
								pl = expander.addTracks(filenames, titles, descs, trackTypes).build();
							}
						}
					}
				}
				// onStartCommand can cancel the expander while addTracks or build runs, so this is
				// checked before publishing.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
					return;
				}
				if (pl != null) {
					// AudioService is notified before the broadcast; a following save moves status
					// on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(pl);
					if (pl != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						broadcastIntent.putExtra(PLAYLIST_ID_KEY,pl.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(pl, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// Saves whatever playlist is current; with none, or with no file name,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist currPl = currentPlaylist;
				final String fileName = intent.getStringExtra(FILENAME_KEY);
				savePlaylist(currPl,fileName);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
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
	
	/**
	 * Replaces the loader field with one wrapping pl, so onDestroy and cancel act on the saver;
	 * every path except a completed save ends in ERROR_SAVING and an error broadcast naming the
	 * file.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		if (pl != null && fileName != null && !"".equals(fileName)) {
			try {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(pl);
				if (loader == null) return;
				loader.save(this,fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME_KEY, fileName);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName,null);
	}
	
	/**
	 * Carries the current status name, plus the file name and playlist id when each is non-null.
	 */
	private void broadcastError(String fileName, String plId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_KEY, status.name());
		if (fileName != null) {
			intent.putExtra(FILENAME_KEY, fileName);
		}
		if (plId != null) {
			intent.putExtra(PLAYLIST_ID_KEY, plId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so readStatus from another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
