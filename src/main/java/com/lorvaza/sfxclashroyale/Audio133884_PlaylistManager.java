/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome through local broadcasts. Each step writes a PlaylistStatus to a volatile
 * field and commits it to SharedPreferences, so the static helpers can read it from other
 * components without a service instance. A loaded or expanded playlist goes into the static
 * currentPlaylist, which EXPAND and SAVE read, so one of those must have set it first. CANCEL is
 * intercepted in onStartCommand on the main thread, where it flags the service and cancels the
 * active loader or expander that the worker checks after each stage.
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

public class Audio133884_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read and write these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance between intents; EXPAND uses it as the base
     * playlist and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
	
	
	/**
	 * Builds an intent that onHandleIntent treats as LOAD for the given filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent loadIntent = new Intent(Audio133884_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio133884_PlaylistManager.class);
		loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);

		// A max age of zero accepts a saved playlist of any age.
		loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return loadIntent;
	}

	public Audio133884_PlaylistManager() {
		super("Audio133884_PlaylistManager");
	}

	/**
	 * Returns null when the file is missing, the read fails, the loader is cancelled or the data
	 * is stale, and sets the matching status in each case. Example: maxAgeMillis 86,400,000 with a
	 * saved timestamp 90,000,000 ms old gives age 90,000,000, which exceeds the limit, so the
	 * result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist loadedList = null;
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				// Taken before load so the time spent reading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(Audio133884_PlaylistManager.this, filename);
				
				// A cancelled loader also ends here as ERROR_LOADING; onHandleIntent then sees the
				// cancel and replaces it with CANCELLED_LOADING.
				if (this.loader.isCancelled() || this.loader.hasFailed()) {					
					setStatus(PlaylistStatus.ERROR_LOADING);
					return loadedList;
				}

				// A negative age means the clock is behind timestamp and counts as stale. With
				// maxAgeMillis 0 the check is skipped entirely.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0L && (age < 0  || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// hasFailed is checked again after building the list; if set, the status is
				// ERROR_LOADING, yet loadedList is still returned and passed to AudioService.
				loadedList = loader.getPlaylist(Audio133884_PlaylistManager.this);
				setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedList);

				
			} catch (FileNotFoundException e) {
				// Kept apart from other IOExceptions so the PLAYLIST_NOT_LOADED broadcast can
				// report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
		return loadedList;
	}
	

	/**
	 * Reads the status persisted by setStatus, or UNKNOWN if none is stored yet. valueOf would
	 * throw on a string that is not a constant name, but setStatus only stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		// The substring drops the prefix's trailing dot, so setStatus must build the preferences
		// name the same way for both to use one file.
		SharedPreferences settings = context.getSharedPreferences(Audio133884_PlaylistManager.getActionPrefix().substring(0, Audio133884_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		boolean isValid = settings != null && settings.contains("STATUS");
		return (isValid) ? PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
	}

	/**
	 * Shared by every action, broadcast and the preferences name; changing it changes all of them
	 * together.
	 */
	public static String getActionPrefix() {
		return "com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio133884_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * With a null playlist or a null or empty filename, nothing is written and the call falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
				
			try {
				loader.save(Audio133884_PlaylistManager.this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				
				Intent resultIntent = new Intent();
				resultIntent.setAction(Audio133884_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(resultIntent);					
				
				// Returning here keeps a successful save out of the error path below.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached after bad input or an IOException from save.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);		
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Created here because the service context only exists once onCreate runs, which comes
        // before any onHandleIntent call.
        this.broadcastManager = LocalBroadcastManager.getInstance(Audio133884_PlaylistManager.this);		
	}
	
	/**
	 * commit writes synchronously, so a readStatus from another component right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(Audio133884_PlaylistManager.getActionPrefix().substring(0, Audio133884_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	/**
	 * Reports this.status, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio133884_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			errorIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio133884_PlaylistManager.currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component holding a context.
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
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();

			if ((Audio133884_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is persisted before the filename is validated, so observers see it even
				// for requests that fail at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
				// Without the extra the default is 24 h, 86,400,000 ms; createLoadIntent always
				// sends 0, which disables the age check.
				long maxAge = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);					
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Checked after loading because a CANCEL can arrive on the main thread while
				// loadPlaylist is blocked in load.
				if (cancelled  || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				
				// STATUS lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
				if (playlist == null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(Audio133884_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
					resultIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(resultIntent);
					return;
				}

				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(Audio133884_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored before the broadcast so a receiver calling getCurrentPlaylist gets
					// the new list.
					Audio133884_PlaylistManager.setCurrentPlaylist(playlist);
					resultIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
					resultIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
					return;
				}

				return;
			
			} else if ((Audio133884_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs an earlier LOAD or EXPAND to have set currentPlaylist; without one
				// it ends as ERROR_EXPANDING.
				Playlist basePlaylist = Audio133884_PlaylistManager.getCurrentPlaylist();
				String basePlaylistId = null;

				Playlist expandedPlaylist = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				// The four resource ids default to 0, and getStringArray throws
				// Resources.NotFoundException for an invalid id, so callers must supply all of
				// them.
				int filesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
				int trackTitlesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
				int trackDescriptionsResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty check, because "".equals(null) is false, and
				// savePlaylist then rejects it as ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, basePlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] trackTitles = resources.getStringArray(trackTitlesResId);
							String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							Playlist.PlaylistExpander currentExpander = this.expander;
							currentExpander.title = basePlaylist.title;
							currentExpander.description = basePlaylist.description;
							currentExpander.folder = basePlaylist.folder;
							currentExpander.artwork = basePlaylist.artwork;
							// The expanded playlist keeps the base playlist's title, description,
							// folder and artwork.
							expandedPlaylist = currentExpander.addTracks(files, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
				
				
				// addTracks can be cancelled from onStartCommand while it runs, so the result is
				// discarded if that happened.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, basePlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, and the current playlist is
					// replaced only afterwards.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction(Audio133884_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers reading getCurrentPlaylist
						// see the expanded list.
						Audio133884_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						resultIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					
					// Saving runs after the EXPANDED broadcast, so the stored status then moves on
					// to SAVING and SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, basePlaylistId);
				}

				return;

			} else if ((Audio133884_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(Audio133884_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME"));
				return;
				
			} else if ((Audio133884_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
				return;
				
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can stop work that
	 * onHandleIntent is already doing. The CANCEL intent itself is still queued and does nothing
	 * there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (Audio133884_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			this.cancelled = true;
			
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {		
		// A loader is left alone while SAVING so an in-progress save is not marked cancelled.
		if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}
}
