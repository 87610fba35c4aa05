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
 * An {@link IntentService} subclass for managing playlists asynchronously.
 * <p/>
 */
public class Audio230843_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, so intents stay in this app's
     * namespace. getActionPrefix() returns the same string.
     */
    private static final String ACTION_BASE = "com.lorvaza.sfxclashroyale" +
    										".Audio230843.PlaylistManager.";

    private static final String ACTION_BASE_BROADCAST = ACTION_BASE + "broadcast.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String EXTRA_BASE = "com.lorvaza.sfxclashroyale" + ".PlaylistManager.extra.";

    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the maximum age used when a LOAD intent carries
     * no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

	static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE_BROADCAST + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE_BROADCAST + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_BASE_BROADCAST + "ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    												ACTION_BASE_BROADCAST + "PLAYLIST_NOT_LOADED";
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	// For local broadcasts
	private LocalBroadcastManager broadcastManager;

	// And the current playlist
	private static Playlist currentPlaylist = null;

	// And allow cancel
	private volatile boolean cancelRequested = false;
	
    public Audio230843_PlaylistManager() {
        super("Audio230843_PlaylistManager");
    }

	// Helper method to create the load intent only in our namespace
    static Intent createLoadIntent(Context context, String filename) {
    	// The explicit component sends this intent only to this service. A max age of 0 turns off
    	// the staleness check in loadPlaylist, so a saved file of any age is accepted.
    	Intent returnIntent = 
    			new Intent(ACTION_LOAD, null, context, Audio230843_PlaylistManager.class);
    	returnIntent.putExtra(EXTRA_FILENAME, filename);
    	returnIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    	return returnIntent;
	}
    
    private Playlist loadPlaylist (String filename,
    									long maxAgeMillis) {
    	Playlist returnPlaylist = null;
    	this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when this load started. A negative age, meaning the
					// saved time is later than the start, also counts as stale. Example: with a
					// max age of 86,400,000, a file saved 25 h before start has an age of
					// 90,000,000 and is STALE, so null is returned.
					long age = start - loader.timestamp;
					if (maxAgeMillis > 0 &&
						(age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						returnPlaylist = null;
					} else {
						returnPlaylist = loader.getPlaylist(this);
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
								: PlaylistStatus.FRESH);
						// Only a fresh playlist is built and passed to AudioService. Stale,
						// cancelled or failed loads return null.
						AudioService.onPlaylistLoaded(returnPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return returnPlaylist;
	}

	static PlaylistStatus readStatus (ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				cw.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME,
										Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE_NAME)) {
			status = PlaylistStatus.valueOf(
							prefs.getString(STATUS_PREFERENCE_NAME, 
												PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.lorvaza.sfxclashroyale" +
    																".Audio230843.PlaylistManager";
	static final String STATUS_PREFERENCE_NAME = "STATUS";
	public static String getActionPrefix () {
		return "com.lorvaza.sfxclashroyale" +
				".Audio230843.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. The success
	 * path returns early so that the error status is never written over SAVED.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
	
					// Broadcast success
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
	
					// Success
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// In case of errors e.g. File not found
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is kept in the field for this instance's broadcasts and in SharedPreferences for
	 * the static isLoading/isExpanding checks. commit() writes it synchronously before the caller
	 * continues.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = 
				getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME,
										Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE_NAME, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS reports whatever status was set last, so callers set the status before
		// calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Tell the loader (if any) to stop trying
		// don't stop if saving
		if (status != PlaylistStatus.SAVING &&
			this.loader != null &&
			(this.loader.isPending() ||
			 this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Tell the expander (if any) to stop trying
		if (this.expander != null && (
										this.expander.isRunning() ||
										this.expander.isPending()
									)) {
			expander.cancel();
		}

		// Then let parent have a go
		super.onDestroy();
	}

	/**
	 * This runs on the worker thread, one intent at a time. CANCEL is handled in onStartCommand
	 * and does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist temp = null; // the single playlist we are working with now
			String fileName = null;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// fileName
				fileName = intent.getStringExtra(EXTRA_FILENAME);

				// and the maximum age of the saved file
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
														   ONE_DAY_IN_MILLISECS);

				// try to load it
				if (fileName != null && !"".equals(fileName)) {
					// a file name was given, so let's load it
					temp = loadPlaylist(fileName,
										maxAgeMillisecs);
				} else {
					// No file name. Note error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// If a cancel was requested
				// or the loader was cancelled
				// or the expander was cancelled
				// skip success broadcast
				if (!this.cancelRequested && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
					// If the playlist really was loaded, i.e. not null
					// e.g. not stale or is there or was the name wrong etc.
					if (temp != null) {
						if (temp != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is replaced only after a successful load that was
							// not cancelled, and before the broadcast, so receivers get the new
							// one from getCurrentPlaylist.
							currentPlaylist = temp;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, temp.id);
	
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Temp is null so it wasn't loaded. Note error.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING. It is also
						// ERROR_LOADING if the loader reported an error without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// It was cancelled. note this
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from an earlier load. If there is none, the
				// result is ERROR_EXPANDING with no filename or id.
				temp = currentPlaylist;
				if (temp == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// original is the playlist as it was before expansion; AudioService receives
				// the expanded one. expandedID keeps the id for error broadcasts after temp
				// is replaced.
				Playlist original = temp;
				String expandedID = temp.id;

				// The resource IDs to use for expanding
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Should we also save it?
				String saveFileName =
						intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this check. savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(saveFileName)) {
					saveAfterExpanding =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						                       false);
				}

				// only proceed if it wasn't cancelled
				if (this.cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, temp.id);
					temp = null;
					return;
				} else if (temp != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.expander =
								new Playlist.PlaylistExpander(temp.id,
													 temp.title);
						if (this.expander != null) {
 							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							// The expander is built from only the id and title, so the rest of the
							// metadata is copied across.
							this.expander.description = temp.description;
							this.expander.author = temp.author;
							this.expander.category = temp.category;
							this.expander.artwork = temp.artwork;
							temp = expander.addTracks(files, titles, descriptions, trackTypes)
													.build();
						} else {
							temp = null;
						}
					} else {
						temp = null;
					}
				}

				// Cancellation is checked after addTracks() returns, so a cancelled expansion is
				// never published even if it produced a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedID);
				} else if (temp != null) {
					// wasn't cancelled
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(temp);

					if (temp != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = temp;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, temp.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Should we also save this playlist?
					if (saveAfterExpanding) {
						// Saving comes after the EXPANDED broadcast. The status then moves on to
						// SAVED or ERROR_SAVING.
						savePlaylist(temp, saveFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                // Save current playlist

                // The file name to save to
                fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Get playlist to save, even if its null
                Playlist playlist = currentPlaylist;

                // A null playlist or filename ends as ERROR_SAVING with an error broadcast.
                savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. We already marked cancel request
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as CANCEL arrives, so it can stop work that
		// onHandleIntent is doing right now instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelRequested = true;
			// and tell the loader (if any) to stop trying
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// and tell the expander (if any) to stop trying
			if (this.expander != null) {
				this.expander.cancel();
			}

			// stopSelf leads to onDestroy, which cancels again any loader or expander that is not
			// saving.
			this.stopSelf();
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
