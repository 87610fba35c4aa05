/*
 * Runs playlist loading, expanding and saving as queued intents, one at a time on the
 * IntentService worker thread, and reports each result through local broadcasts. Every job step
 * records a PlaylistStatus through setStatus, which keeps it both in a field and in shared
 * preferences, so the static helpers can query progress from other components through readStatus.
 * The loaded or expanded playlist lives in a static field that EXPAND and SAVE work on, so it must
 * first be set by a successful LOAD or by setCurrentPlaylist. CANCEL intents are intercepted in
 * onStartCommand, on the calling thread, so they can flag the running loader or expander instead
 * of waiting in the queue.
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

public class Audio138997_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist; it
	 * is replaced only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy read or change them on the main
	 * thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
		
	public Audio138997_PlaylistManager() {
		super("Audio138997_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the stored file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(Audio138997_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio138997_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finished, was not cancelled and the data is young
	 * enough; every other path returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if(loader==null){
			return playlist;
		}
		
		try {
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns null without touching status, leaving LOADING for
			// onHandleIntent to replace with CANCELLED_LOADING.
			if(loader.isCancelled() || loader.hasFailed()){
				if(!loader.isCancelled()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// For example, with maxAgeMillis 86400000 and a timestamp 1000 ms before now, age is
			// 1000 and the data is FRESH; a timestamp after now gives a negative age and STALE.
			long ageMillis = now - loader.timestamp;
			if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)){
				playlist = loader.getPlaylist(this);

				// The loader is checked again because building the playlist can fail after a good
				// load; the playlist is still returned and handed to AudioService.
				setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);			
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name is the action prefix without its trailing dot,
		// com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager, and must match the name
		// setStatus writes to.
		SharedPreferences prefs = context.getSharedPreferences(Audio138997_PlaylistManager.getActionPrefix().substring(0,Audio138997_PlaylistManager.getActionPrefix().length()-1),Context.MODE_PRIVATE);
		if(prefs!=null && prefs.contains("STATUS")){
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
		}
		return status;
	}
	
	public static String getActionPrefix(){
		return "com.lorvaza.sfxclashroyale.Audio138997.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast; a
	 * null filename is then left out of that broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		
		if(playlist==null || filename==null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader==null){
				return;
			}
			try {
				loader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
								
				Intent intent = new Intent();
				intent.setAction(Audio138997_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(intent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(Audio138997_PlaylistManager.getActionPrefix().substring(0,Audio138997_PlaylistManager.getActionPrefix().length()-1),Context.MODE_PRIVATE);
		if(prefs!=null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null){
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(Audio138997_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
		if(filename!=null){
			intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId!=null){
			intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
		
	/**
	 * These helpers read the persisted status, so they report the last step recorded even from
	 * another component or after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.LOADING ||
				status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status==PlaylistStatus.SAVING ||
				status==PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this); 
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader still running or pending for a load
		// is marked cancelled.
		if(status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())){
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander!=null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio138997_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(loader!=null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander!=null){
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass and reaches onHandleIntent later as
		// a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Resources res = null;
			final String action = intent.getAction();

			if ((Audio138997_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than 86400000 ms, which is 24 hours, is treated
				// as STALE.
				final long maxAgeMillis = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename==null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);	
					return;
				}
				Playlist playlist;
				playlist = loadPlaylist(filename, maxAgeMillis);

				// Any of the three cancellation signals turns the result into CANCELLED_LOADING,
				// even when a playlist was returned.
				if(!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())){
					if(playlist != null){
						if(playlist!=null){
							Intent bcIntent = new Intent();
							bcIntent.setAction(Audio138997_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							bcIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
							bcIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(bcIntent);					
						}
					} else {
						Intent bcIntent = new Intent();
						bcIntent.setAction(Audio138997_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds STALE, NOT_FOUND or ERROR_LOADING.
						bcIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
						bcIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(bcIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);	
				}
			} else if ((Audio138997_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding needs a current playlist; without one the job ends at once with
				// ERROR_EXPANDING and no id in the broadcast.
				if(currentPlaylist!=null){
					String oldId = currentPlaylist.id;
					// The four resource ids name string arrays of track files, titles,
					// descriptions and types that are added to the current playlist.
					int filesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
					// Saving after expanding needs the flag and a filename other than empty; a
					// null filename passes this test and then fails in savePlaylist with
					// ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,currentPlaylist.id);
						return;
					} else {
						if(currentPlaylist!=null){
							res = this.getResources();
							if(res!=null){
								// The expander starts from the current playlist's id, name and
								// metadata, so the built playlist carries them plus the added
								// tracks.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if(expander!=null){
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = currentPlaylist.description;
									expander.subtitle = currentPlaylist.subtitle;
									expander.title = currentPlaylist.title;
									expander.version = currentPlaylist.version;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// oldId is used here because currentPlaylist has not been replaced when
					// expanding is cancelled or fails.
					if(expander!=null && expander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,oldId);
					} else {
						if(playlist != null){
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist, although
							// currentPlaylist is only replaced below.
							AudioService.onPlaylistExpanded(playlist);
							if(playlist!=null){
								Intent bcIntent = new Intent();
								bcIntent.setAction(Audio138997_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bcIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(bcIntent);					
							}
							// The save runs after the expanded broadcast, so receivers learn of
							// the new playlist before its file is written.
							if(save){
								savePlaylist(playlist,filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,oldId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if ((Audio138997_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever playlist is current; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist,filename);
			} else if ((Audio138997_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	

	
}
