/*
 * An IntentService that runs playlist LOAD, EXPAND and SAVE requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Every status change is written to
 * SharedPreferences, so the static helpers can read it from any context. The static
 * currentPlaylist links the actions: LOAD and EXPAND replace it, and EXPAND and SAVE read it. For
 * that reason, EXPAND and SAVE need a prior LOAD or a call to setCurrentPlaylist. A CANCEL request
 * is caught in onStartCommand on the main thread, which flags the running work and stops the
 * service.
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

public class Audio141653_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The main thread reads these in onStartCommand and onDestroy to cancel work the worker thread
	 * started.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	public Audio141653_PlaylistManager() {
		super("Audio141653_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.action.LOAD", null, context, Audio141653_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check in loadPlaylistFile, so loads built here
		// never come back STALE.
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, or finds the file stale, missing or
	 * unreadable. A cancelled loader leaves the status as the caller set it.
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) return playlist;
	
		try {
			// The time is taken before the load, so time spent loading does not count toward the
			// file's age.
			long currentTimeMillis = System.currentTimeMillis();
			
			loader.load(this, fileName);
			
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
				
			// check to see if file is too old
			long playlistAge = currentTimeMillis - loader.timestamp;
			// With maxAgeMillis 86400000 and a file stamped 25 hours ago, age is 90000000, which
			// is above the limit, so the result is STALE. A timestamp in the future gives a
			// negative age and is also STALE.
			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
				
			playlist = loader.getPlaylist(this);
				
			// getPlaylist can itself fail, so hasFailed is checked again after it.
			setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences settings = context.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager", Context.MODE_PRIVATE);
    	if (settings != null) {
        	if (settings.contains("STATUS")) {
        		// valueOf throws IllegalArgumentException if the stored name matches no constant.
        		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
    	}
    		
    	return status;
	}
	
	/**
	 * Returns the prefix shared by the action and broadcast names. Extra keys use the shorter
	 * "com.lorvaza.sfxclashroyale.PlaylistManager.extra." prefix instead.
	 */
	public static String getActionPrefix() {
		return "com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name, or a null playlist, fails at once with ERROR_SAVING and an
		// error broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
		// not marked cancelled.
		setStatus(PlaylistStatus.SAVING);
		
		// The new loader wraps the playlist to save and replaces the field that onStartCommand and
		// onDestroy read.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) return;
		
		try {
			loader.save(this, fileName);

			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			
			broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences settings = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
		    	editor.putString("STATUS", status.name());
		    	// commit writes synchronously, so readStatus in another context sees the new
		    	// status as soon as this returns.
		    	editor.commit();
			}
		}
	}
	
	/**
	 * Sends this.status, so callers must set the status before calling. A file name or playlist id
	 * is added only when it is non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not a running instance's field, so they answer
	 * correctly even when the service is not running.
	 */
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
		// Marks only a pending or running loader cancelled. The worker thread sees that flag after
		// load returns.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isRunning()) expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		
		if (intent == null) return;
			
		final String action = intent.getAction();

		if ("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.action.LOAD".equals(action)) {
			// Set first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
			// If the extra is absent, files older than one day are rejected.
			final long maxAgeMillisecs = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);		// a day
			
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				
				return;
			}
				
			playlist = loadPlaylistFile(fileName, maxAgeMillisecs);
			
			// A cancel from onStartCommand, or a cancelled loader or expander, overrides whatever
			// status loadPlaylistFile set.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				
				return;
			}
				
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
				
					broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
					broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
				
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if ("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			playlist = currentPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			}
			// The id is kept because playlist is reassigned below to the expanded result, which may
			// be null.
			final String playlistId = playlist.id;

			// Each of the four ids must name a string array resource. A missing extra defaults to
			// 0.
			final int filesId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			final String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
			// A null file name passes the empty-string test, and savePlaylist then rejects it with
			// ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(fileName) && 
											   intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			// The cancelled flag stays true for the rest of this service instance, so any later
			// EXPAND in the same instance ends here.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				
				playlist = null;
				return;
				
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
	        	    	String[] fileUrls = resources.getStringArray(filesId);
	        	    	String[] trackTitles = resources.getStringArray(titlesId);
	        	    	String[] trackDescriptions = resources.getStringArray(descriptionsId);
	        	    	String[] trackTypes = resources.getStringArray(trackTypesId);
	        	    	
	        	    	// Copies the source playlist's metadata into the expander before the
	        	    	// tracks from the four parallel arrays are added.
	        	    	expander.description = playlist.description;
	        	    	expander.name = playlist.title;
	        	    	expander.author = playlist.author;
	        	    	expander.folder = playlist.folder;
	        	    	
	        	    	playlist = expander.addTracks(fileUrls, 
	        	    							   trackTitles, 
	        	    							   trackDescriptions, 
	        	    							   trackTypes).build();
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist =  null;
				}
			}
			
			// A cancel that arrives while tracks are being added wins over a completed build.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			
				return;
			}
				
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the expanded playlist, which currentPlaylist also
				// becomes.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// The save runs only after the EXPANDED broadcast and sets its own SAVING, then
				// SAVED or ERROR_SAVING, status.
				if (saveAfterExpanding) {
					savePlaylist(playlist, fileName);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
			
			playlist = currentPlaylist;
			
			// SAVE always writes currentPlaylist. A null current playlist gives ERROR_SAVING.
			savePlaylist(playlist, fileName);
		}
		else if ("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.lorvaza.sfxclashroyale.Audio141653.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
					
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
					
				// stopSelf ends the service, which triggers onDestroy. super still queues the
				// CANCEL intent, and onHandleIntent ignores it.
				stopSelf();
			}
		}
        
		return super.onStartCommand(intent, flags, startId);
	}
}
