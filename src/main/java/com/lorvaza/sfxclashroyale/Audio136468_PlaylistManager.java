/*
 * Runs playlist load, expand and save requests as an IntentService, so requests are handled one at
 * a time on a worker thread while cancel requests are caught on the main thread in onStartCommand.
 * Progress is kept in the volatile status field and also in SharedPreferences, so other components
 * can poll it through the static readStatus helpers. The playlist loaded or built last is held in
 * a static field: LOAD and EXPAND replace it on success, EXPAND uses it as its source and SAVE
 * writes it out. Results go out as local broadcasts carrying the filename, the playlist id or the
 * failure status.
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

public class Audio136468_PlaylistManager extends IntentService {
    
	/**
	 * Mirrors the last value given to setStatus. broadcastError and the NOT_LOADED broadcast read
	 * it, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.Audio136468.PlaylistManager";
    public static final String ACTION_LOAD = "com.lorvaza.sfxclashroyale.Audio136468.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.lorvaza.sfxclashroyale.Audio136468.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.lorvaza.sfxclashroyale.Audio136468.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio136468.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lorvaza.sfxclashroyale.Audio136468.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorvaza.sfxclashroyale.Audio136468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lorvaza.sfxclashroyale.Audio136468.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorvaza.sfxclashroyale.Audio136468.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.lorvaza.sfxclashroyale.Audio136468.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String PREF_STATUS = "STATUS";
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ACTION_CANCEL in onStartCommand sets this, and nothing here clears it. Once it is true,
     * every later load or expand handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a destroyed service instance within the process and can be reached
     * through the package-level getter and setter.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return "com.lorvaza.sfxclashroyale.Audio136468.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any component.
     * With no stored value it returns UNKNOWN. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            retval = PlaylistStatus
                    .valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns off the age check in loadPlaylist. The 24-hour default in
        // onHandleIntent applies only to load intents that lack this extra.
        long maxAgeMillis = 0;
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio136468_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

	public Audio136468_PlaylistManager() {
		super("Audio136468_PlaylistManager");
	}
	
	/**
	 * newPlaylist is set only on the accepted-age path. The other paths leave it null and record
	 * the reason in the status as STALE, NOT_FOUND, CANCELLED_LOADING or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		// Kept in the field so that onStartCommand and onDestroy can mark it cancelled while it
		// runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
		        long startTime = System.currentTimeMillis();
                loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
		            // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
		            // startTime, the age exceeds the limit and the status becomes STALE. With
		            // maxAgeMillis 0, a playlist of any age is accepted.
		            long ageOfPlaylist = startTime - loader.timestamp;
		            // A positive maximum age rejects playlists that are too old or dated in the future
		            if (maxAgeMillis > 0 && (ageOfPlaylist < 0
		                    || ageOfPlaylist > maxAgeMillis)) {
		                setStatus(PlaylistStatus.STALE);
		            } else {
                        newPlaylist = loader.getPlaylist(this);
                        // getPlaylist can itself fail, so hasFailed is checked again after it.
                        setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
                                : PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename is reported as ERROR_SAVING
		// without creating a loader.
		if (playlist == null || filename == null || "".equals(filename)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone, so this must be set
        // before the write starts.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any load-time loader in the shared field, so a cancel now targets the save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
		}
	}

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so readStatus in another component sees the new value once
        // this returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, which is why each caller sets the failure status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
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
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// While saving, savePlaylist uses this same loader field for the write, so it is not
		// cancelled then. A pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending()
				|| loader.isRunning())) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
		    expander.cancel();
		}
        super.onDestroy();
	}

	/**
	 * Handles one queued intent at a time on the worker thread. A cancel arrives separately
	 * through onStartCommand on the main thread.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		String filename = null;
		String playlistId = null;
		boolean saveAfterExpanding = false;
		// One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
		long maxAgeMillis = 24 * 60 * 60 * 1000;
	    int filesResId = 0;
	    int titlesResId = 0;
	    int descriptionsResId = 0;
        int trackTypesResId = 0;
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
				if (filename == null || "".equals(filename)) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
			        return;
		        }
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading because a cancel can arrive while loadPlaylist runs. This
				// replaces whatever status loadPlaylist set, even FRESH. A still-cancelled
				// expander from an earlier EXPAND also counts here.
				if ((cancelled) || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					Intent intentResponse = new Intent();
					intentResponse.setAction(BROADCAST_PLAYLIST_LOADED);
					intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces the shared playlist. A failed or stale load
                    // keeps the previous one.
                    currentPlaylist = playlist;
					intentResponse.putExtra(EXTRA_FILENAME, filename);
					intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentResponse);
				}
				else {
					Intent intentResponse = new Intent();
					intentResponse.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND.
					intentResponse.putExtra(EXTRA_STATUS, status.name());
					intentResponse.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentResponse);
				}
			}
		    else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
		        // EXPAND needs a playlist from an earlier successful load or expand, or one given
		        // through setCurrentPlaylist.
		        Playlist sourcePlaylist = Audio136468_PlaylistManager.getCurrentPlaylist();
		        if (sourcePlaylist == null) {
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
		            return;
		        }
				playlistId = sourcePlaylist.id;
                // Each resource id defaults to 0. getStringArray on an id of 0 throws
                // Resources.NotFoundException, so all four id extras must be supplied.
                filesResId = intent
                        .getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                titlesResId = intent
                        .getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test. When saving is requested with no
                // filename, savePlaylist later reports ERROR_SAVING.
                if (!"".equals(filename)) {
                	saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
				}
				else {
                    Resources res = getResources();
                    if (res != null) {
					    // Copies the source id, name and metadata, so the built playlist keeps the
					    // source identity. The tracks are then added from the four resource
					    // arrays.
					    expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
							    sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = res
                                    .getStringArray(trackTypesResId);
                            expander.description = sourcePlaylist.description;
                            expander.category = sourcePlaylist.category;
                            expander.author = sourcePlaylist.author;
                            expander.language = sourcePlaylist.language;
                            playlist = expander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
				}
                // A cancel that reaches the expander while addTracks or build runs is reported as
                // CANCELLED_EXPANDING, even when a playlist was built.
                if (expander == null || !expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intentResponse = new Intent();
							intentResponse.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
							intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentResponse);
						}
                        // The save runs after the EXPANDED broadcast, so receivers get that
                        // broadcast before any SAVED or ERROR broadcast for the file.
                        if (saveAfterExpanding) {
							savePlaylist(playlist,filename);
						}
					}
					else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
					}
				}
                else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
			}
			else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// When no playlist has been loaded or expanded, savePlaylist reports ERROR_SAVING.
				playlist = Audio136468_PlaylistManager.getCurrentPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist,filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before super queues the intent, so it reaches a load or
            // expand already running on the worker thread. The queued CANCEL intent then does
            // nothing in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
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

}
