/*
 * Loads, expands and saves a single shared playlist as a queued background service, reporting each
 * outcome through local broadcasts. Callers send intents whose actions are handled one at a time
 * by onHandleIntent on a worker thread. A CANCEL intent is intercepted earlier in onStartCommand
 * on the main thread, where it sets flags and cancels the active loader or expander so the running
 * job notices. Every status change is kept in a field and also written to private
 * SharedPreferences, so static helpers like readStatus can report progress without a service
 * instance. A loaded or expanded playlist is held in a static field that outlives the service and
 * is read back through getCurrentPlaylist.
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

public class Audio136470_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on every load and save; onDestroy and onStartCommand reach the in-flight operation
	 * through this field.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker after loading or before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist survives the service stopping between queued jobs and is shared with
	 * callers.
	 */
	private static Playlist loadedPlaylist = null;

	public Audio136470_PlaylistManager() {
		super("Audio136470_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * The action built here matches the LOAD string tested in onHandleIntent; the max age of 0
	 * disables the staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio136470_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", path);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or I/O error, with the reason left in status for
	 * the caller to broadcast.
	 */
	private Playlist loadPlaylist(String path, long maxPlaylistAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so load time does not count toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, path);
				// A cancelled load returns null without changing status, so LOADING stays stored
				// until the caller checks the cancel flags. A failed load stores ERROR_LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (!playlistStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with max age 86400000 and a timestamp 90000000 ms before now, age
				// exceeds the limit and STALE is returned; a timestamp in the future gives a
				// negative age, which is also treated as stale.
				long age = now - playlistStore.timestamp;
				// A max age of zero or less accepts a playlist of any age
				if (maxPlaylistAge > 0L && (age < 0L || age > maxPlaylistAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Failure is checked again because building the playlist can fail after a
				// successful load.
				playlist = playlistStore.getPlaylist(this);
				setStatus(playlistStore.hasFailed() ? PlaylistStatus.ERROR_LOADING
						: PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String path) {
		// Any invalid input reports ERROR_SAVING with no I/O attempted; a null path is sent as an
		// error without a filename.
		if (playlist == null || path==null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}
		else {
			// SAVING status keeps onDestroy from cancelling this store mid-write.
			setStatus(PlaylistStatus.SAVING);
		}

		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.save(this, path);
	        	
	        	setStatus(PlaylistStatus.SAVED);
	    		Intent broadcast = new Intent();
	    		broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcast.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", path);
	    		broadcastManager.sendBroadcast(broadcast);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
				return;
			}
		}
		else {
			return;
		}
	}
	
	/**
	 * Writes with commit rather than apply, so the stored status is on disk before the next step
	 * runs and readers in other components see it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The same preferences file and key are read by readStatus.
		SharedPreferences statusPrefs = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Uses the current status field as the error reason, so callers must set status before calling
	 * this.
	 */
	private void broadcastError(String path, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix()+"broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
		if (path != null) {
			broadcast.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", path);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
    /**
     * Returns UNKNOWN when no status has been written yet; stored values come from status.name()
     * in setStatus, so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = activity.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			if (statusPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
    
    static boolean isExpanding(ContextWrapper activity) {
        return (readStatus(activity) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Broadcasts are sent only inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads are cancelled when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent can arrive when the system restarts the service; it is passed to the
		// superclass unchanged.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();
		// Handled here because onHandleIntent runs jobs serially, so a queued CANCEL would only be
		// seen after the job it is meant to stop.
		if (("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.action.CANCEL").equals(action)) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
	    	stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.action.LOAD").equals(action)) {
			// Stored first so isLoadingOrExpanding reports true while the load runs.
			setStatus(PlaylistStatus.LOADING);
			String path = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
			// Defaults to one day
			long maxAge = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (path==null || "".equals(path)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(path, null);
				return;
			}
			Playlist playlist = loadPlaylist(path, maxAge);
			// Cancellation overrides whatever status loadPlaylist left, including LOADING from a
			// cancelled loader.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(path, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Set before the broadcast, so receivers can read it through
		    		// getCurrentPlaylist.
		    		loadedPlaylist = playlist;
					broadcast.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", path);
					broadcast.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Status tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", path);
				broadcastManager.sendBroadcast(broadcast);				
				return;
			}
		}
		
		else if (("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist already loaded; without one it fails at once with no
			// playlist id in the error.
			Playlist playlist = Audio136470_PlaylistManager.loadedPlaylist;
			if (playlist==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Each id defaults to 0, so callers must supply all four string-array resource ids for
			// getStringArray to find them.
			int filesResourceId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResourceId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResourceId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResourceId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String savePath = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
			// A missing filename still enables saving when the flag is set, because
			// "".equals(null) is false; savePlaylist then reports ERROR_SAVING for the null path.
			boolean savePlaylist = (!"".equals(savePath) && intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			Playlist expandedPlaylist;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
				return;
			}
			else if (playlist == null) {
				expandedPlaylist = null;
			}
			else {
				Resources resources = getResources();
				if (resources == null) {
					expandedPlaylist = null;
				}
				else {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] trackFiles = resources.getStringArray(filesResourceId);
						String[] trackTitles = resources.getStringArray(titlesResourceId);
						String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						// Metadata is copied from the loaded playlist so the expanded one keeps
						// its description, category, author and folder.
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.author = playlist.author;
						expander.folder = playlist.folder;
	    				expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
					}
					else {
						expandedPlaylist = null;
					}
				}
			}
			// Checked after building, since a CANCEL during addTracks can mark the expander
			// cancelled while build still returns a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		// The expanded playlist replaces the loaded one before the broadcast, so
		    		// receivers and a following SAVE see the expanded version.
		    		loadedPlaylist = expandedPlaylist;
					broadcast.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				if (savePlaylist)
				{
					// Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, savePath);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		else if (("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String path = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is currently held; if none is loaded, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist, path);
			return;
		}
		
		else if (("com.lorvaza.sfxclashroyale.Audio136470.PlaylistManager.action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	

}
