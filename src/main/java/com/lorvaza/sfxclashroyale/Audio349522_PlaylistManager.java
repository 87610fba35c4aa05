/*
 * Runs playlist load, expand and save jobs one at a time on a worker thread, reports each outcome
 * as a local broadcast, and records progress as a status string in shared preferences.
 * onHandleIntent dispatches on the intent action. A load goes through loadPlaylist and, on
 * success, replaces the static current playlist. Expand builds a new playlist from that current
 * playlist plus four string-array resources and can then save it. Cancel intents are caught in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander
 * while the worker thread is busy.
 */
package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvaza.sfxclashroyale.Playlist.PlaylistExpander;
import com.lorvaza.sfxclashroyale.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio349522_PlaylistManager extends IntentService {
	/**
	 * Holds a single "STATUS" key with a PlaylistStatus name, so other components can poll
	 * progress through readStatus without binding to the service.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_FILE = "com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager";
	
	private static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio349522.PlaylistManager.";
	
	static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";

	static final String BROADCAST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR      = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * expand and save read it, so a load or set must come first.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio349522_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio349522_PlaylistManager() {
		super("Audio349522_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * (86400000 ms) that onHandleIntent uses when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio349522_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, or the file is stale, missing or
	 * unreadable. For all but a cancel the status records which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// The time is taken before loading, and a negative age (timestamp in the future) also
			// counts as stale; e.g. max age 86400000 with a timestamp 90000000 ms old gives STALE.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long age = now - loader.timestamp;
			if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// getPlaylist can itself set the failed flag, so status is checked again and a
			// playlist may be returned while marked ERROR_LOADING; AudioService hears of it before
			// any broadcast.
			playlist = loader.getPlaylist(this);
			setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING, as does an
	 * IOException; only a completed save sends BROADCAST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if ((currentPlaylist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(currentPlaylist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit rather than apply so the value is on disk before the next step; the field copy
	 * is what broadcastError reports, so set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast's status extra is taken from the field, so every caller first calls setStatus
	 * with the failure reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before the first onHandleIntent call, which happens after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancels the loader by writing its state directly, the same way onStartCommand does.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) { // don't cancel if saving playlist
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
        // LOADING is stored first so isLoadingOrExpanding reports true for the whole job.
        if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	if ((filename == null) || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	Playlist playlist = loadPlaylist(filename, maxAge);
        	// Checked after loadPlaylist returns; a cancel from the flag, the loader or the
        	// expander replaces whatever status loading left with CANCELLED_LOADING.
        	if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	if (playlist != null) {
    			// broadcast completion of playlist load
    			if (playlist != null) {
    				Intent localIntent = new Intent();
    				localIntent.setAction(BROADCAST_LOADED);
    				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// The shared playlist is replaced only on a successful load, so a failed load
    				// leaves the previous one in place.
    				setCurrentPlaylist(playlist);
    				localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				broadcastManager.sendBroadcast(localIntent);
    			}
        		return;
        	}
			// broadcast that the load attempt failed
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_NOT_LOADED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Status here is STALE, NOT_FOUND or ERROR_LOADING.
			localIntent.putExtra(EXTRA_STATUS, status.name());
    		localIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(localIntent);
        } else if (ACTION_EXPAND.equals(action)) {
			// Needs a current playlist; without one the job ends with ERROR_EXPANDING and an error
			// broadcast carrying neither filename nor id.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
			}
			String playlistId = playlist.id;
			Playlist expanded = null;
			// Missing extras default to 0, which is not a valid resource id, so callers pass all
			// four arrays, read as parallel lists of files, titles, descriptions and types.
			int expandResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test, so with the save flag set savePlaylist later
			// rejects it and reports ERROR_SAVING.
			boolean saveExpanded = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlist.id);
        		return;
        	} else if (playlist != null) {
        		Resources res = getResources();
    			if (res != null) {
					// The expander copies id, name, author, folder, description and source, so the
					// expanded playlist keeps the identity of the one it replaces.
					expander = new PlaylistExpander(playlist.id, playlist.name);
            		if (expander != null) {
            			String[] files = res.getStringArray(expandResId);
            			String[] titles = res.getStringArray(titlesResId);
            			String[] descriptions = res.getStringArray(descsResId);
            			String[] types = res.getStringArray(typesResId);
						expander.author = playlist.author;
						expander.folder = playlist.folder;
						expander.description = playlist.description;
						expander.source = playlist.source;
            			expanded = expander.addTracks(files, titles, descriptions, types).build();
            		}
    			}
        	}
			// Cancellation wins over a built result, so a cancelled expansion never replaces the
			// current playlist.
			if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        	} else if (expanded != null) {
        		setStatus(PlaylistStatus.EXPANDED);
        		// Order is AudioService notification, then replacement of the shared playlist and
        		// broadcast, then the optional save, which moves the status on from EXPANDED to
        		// SAVING and SAVED or ERROR_SAVING.
        		AudioService.onPlaylistExpanded(expanded);
    			// broadcast completion of playlist expansion
    			if (expanded != null) {
    				Intent localIntent = new Intent();
    				localIntent.setAction(BROADCAST_EXPANDED);
    				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				setCurrentPlaylist(expanded);
    				localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
    				broadcastManager.sendBroadcast(localIntent);
    			}
        		if (saveExpanded) {
        			savePlaylist(expanded, filename);
        		}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);
        	}
        } else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current when this intent reaches the worker thread, not
			// when it was sent.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// handled in onStartCommand
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is handed to the superclass unchanged.
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		String action = intent.getAction();
        // Handled here because onHandleIntent would only see the cancel after the running job
        // finished; the intent is still queued by super, where that branch does nothing, and
        // stopSelf leads to onDestroy.
        if (ACTION_CANCEL.equals(action)) {
        	cancelled = true;
        	if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
        	if (expander != null) expander.cancel();
			stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
	}
}
