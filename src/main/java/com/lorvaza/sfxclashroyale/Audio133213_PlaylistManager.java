/*
 * Runs playlist load, save and expand requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. It also writes a status name to private
 * SharedPreferences, so the static helpers can report progress to other components. A load reads a
 * saved playlist through a PlaylistLoader, rejects it when it is too old, and on success makes it
 * the process-wide current playlist. A save writes that current playlist to a file, and an expand
 * builds a new playlist from the current one's metadata plus four string-array resources,
 * optionally saving it afterwards. Cancel intents are caught in onStartCommand on the main thread,
 * which sets volatile flags that the worker checks between steps.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio133213_PlaylistManager extends IntentService {

	/**
	 * Also serves as the SharedPreferences file name used by setStatus and readStatus; the extras
	 * below use a different prefix.
	 */
	private static final String ACTION_PATTERN = "com.lorvaza.sfxclashroyale.Audio133213" + ".PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PATTERN + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PATTERN + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PATTERN + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PATTERN + "action.CANCEL";

	/**
	 * Carries EXTRA_STATUS with the failing status name, plus the filename and playlist ID when
	 * they are known.
	 */
	public static final String BROADCAST_ERROR = ACTION_PATTERN + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PATTERN +
			"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PATTERN +
			"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PATTERN + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PATTERN +
			"broadcast.PLAYLIST_EXPANDED";

	private static final String STATUS = "STATUS";
	
	private static final String EXTRA_PATTERN = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PATTERN + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PATTERN + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PATTERN + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PATTERN + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PATTERN + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PATTERN + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PATTERN + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PATTERN + "TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day instead.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PATTERN + "MAX_AGE_MILLISECS";

	/**
	 * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
	 * either of them.
	 */
	private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so that a playlist loaded by one request is still there for later save or expand
	 * intents, even after the service instance has stopped.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy change them on the main thread while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Creates an Intent starting an action to load the playlist from the given file,
	 * without any age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio133213_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 disables the age limit, whereas a missing extra would fall back to the
		// one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio133213_PlaylistManager() {
		super("Audio133213_PlaylistManager");
	}
	
	/**
	 * Loads a previously saved playlist from the given file. Returns null if it could not be
	 * loaded or, when maxAge is positive, if it is older than maxAge milliseconds.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist existing = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// The time is taken before loading, so age is measured from the start of the request;
			// a timestamp in the future gives a negative age, which counts as stale. For example,
			// with maxAge 86,400,000 and a playlist saved 90,000,000 ms ago, the age exceeds the
			// limit, so the status becomes STALE and the method returns null.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled open returns null without setting a status, so the caller still
			// sees LOADING unless it detects cancellation.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age = now - loader.timestamp;
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                 setStatus(PlaylistStatus.STALE);
				 return null;
			}
			// getPlaylist can fail on its own, so hasFailed is checked again to choose between
			// ERROR_LOADING and FRESH, and AudioService is told about the result before the caller
			// broadcasts it.
			existing = loader.getPlaylist(this);
			setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(existing);
		} catch (FileNotFoundException x) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first to
			// produce NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
		return existing;
	}

    /**
     * Gets the current status of playlist, as saved in preferences.
     **/
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
		// Reads the value that setStatus committed, so it reflects the last status written by any
		// instance of the service; valueOf throws if the stored string names no PlaylistStatus
		// constant.
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PATTERN, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS))) {
            s = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

	/**
	 * Lets receivers build or match the action and broadcast names without copying the string.
	 */
	public static String getActionPrefix() { return ACTION_PATTERN; }

    /**
     * Set the current playlist held by Audio133213_PlaylistManager to be this one
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Saves the playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty argument sets ERROR_SAVING and ends the save; the error broadcast leaves
		// out the filename extra when it is null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the loader alone, so a write that is in
		// progress is not cancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			// SAVED is set only when save returns without throwing, and the saved broadcast
			// follows it.
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows; a
     * receiver that calls readStatus therefore sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
		SharedPreferences prefs = getSharedPreferences(ACTION_PATTERN, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

    /**
     * Reports the status held in the field at call time, so callers set the failing status first.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Return the currently active playlist held by Audio133213_PlaylistManager.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns true if the saved playlist status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Like the two helpers below, this reads the persisted status rather than the instance
        // field, so it works from outside the service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the saved playlist status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the saved playlist status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled; every result is broadcast through it within this
		// process only.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
        // The loader is stopped by setting its state directly, while the expander uses its own
        // cancel method.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
             (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// A null intent is ignored, and so is an unrecognised action.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// maxAge default is one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Attempt to load the playlist
				Playlist p = loadPlaylist(filename, maxAge);

				// after loadPlaylist() but before broadcasting, see if cancellation was requested.
		        if (cancelled || ((loader != null) && loader.isCancelled()) ||
						((expander != null) && (expander.isCancelled()))) {
					// Cancellation takes priority over whatever loadPlaylist returned, so even a
					// loaded playlist is dropped and does not become current.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p != null) {
					if (p != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only after a successful load, so a
                        // failed load keeps the previous one for later saves and expands.
                        currentPlaylist = p;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					return;
				} else {
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoaded);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static current playlist, so a save sent before any load or expand
				// fails with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist masterPlaylist = currentPlaylist;
				if (masterPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				boolean saveAfterExpanding = false;
				String playlistID = masterPlaylist.id;
				Playlist expandedPlaylist = null;
				// Each of the four IDs must name a string-array resource, because getStringArray
				// is called on every one of them below.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The follow-up save needs both the flag and a non-empty filename; a null filename
				// still passes this test, and savePlaylist then rejects it.
				if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
											  false))) saveAfterExpanding = true;


				// cancellation was requested before expanding
				if (cancelled) {
					// This cancel check happens before any resources are read, and the broadcast
					// names the master playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, masterPlaylist.id);
					expandedPlaylist = null;
					return;
				} else {
					if (masterPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
                            expander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.name);
                            if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								// Only metadata is copied from the master playlist; the tracks
								// come entirely from the resource arrays.
								expander.description = masterPlaylist.description;
								expander.version = masterPlaylist.version;
								expander.author = masterPlaylist.author;
								expander.category = masterPlaylist.category;
								expandedPlaylist = expander.addTracks(files, titles, descriptions,
															  trackTypes).build();
							}
						}
					}
				}
				// A cancel that arrives while the playlist is being built throws away the result,
				// so it is neither made current nor broadcast.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (expandedPlaylist != null) {
					// AudioService is notified and the new playlist becomes current before the
					// optional save. The save then replaces EXPANDED with SAVING, then SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                           currentPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				} else {
					// This is reached when resources or the expander were unavailable, so no
					// playlist was built.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while onHandleIntent handles
        // intents one after another, so a cancel can reach the job in progress. The cancelled flag
        // is never reset within this instance.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) expander.cancel();
            // stopSelf without a start ID stops the service, which leads to onDestroy. The intent
            // is still passed to super, where onHandleIntent ignores the cancel action.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
