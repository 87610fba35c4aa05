/*
 * An IntentService that loads a playlist file, builds an expanded playlist from string-array
 * resources, and saves playlists, reporting each outcome as a local broadcast. Cancel requests are
 * handled at once in onStartCommand on the main thread by raising a flag and cancelling the active
 * loader or expander. Load, expand and save run one at a time in onHandleIntent on the worker
 * thread. The loaded or expanded playlist is held in a static field that other classes reach
 * through getCurrentPlaylist and setCurrentPlaylist, and an expand request only works after that
 * field has been set. Every status change is also written to private shared preferences, so other
 * components can poll it through readStatus and the isLoading, isExpanding and isSaving helpers.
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
 * IntentService that loads, expands and saves playlists and reports the results through local broadcasts.
 */
public class Audio138972_PlaylistManager
		extends IntentService
{
	/**
	 * Every ACTION_ and BROADCAST_ name below starts with this prefix, so a receiver can match on
	 * it; the EXTRA_ keys do not share it.
	 */
	public static String getActionPrefix() {
		return "com.lorvaza.sfxclashroyale.Audio138972.PlaylistManager.";
	}
	private static final String ACTION_LOAD = "com.lorvaza.sfxclashroyale.Audio138972.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lorvaza.sfxclashroyale.Audio138972.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio138972.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.lorvaza.sfxclashroyale.Audio138972.PlaylistManager.action.SAVE";
	private static final String BROADCAST_NOT_LOADED = "com.lorvaza.sfxclashroyale.Audio138972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_LOADED = "com.lorvaza.sfxclashroyale.Audio138972.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = "com.lorvaza.sfxclashroyale.Audio138972.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.lorvaza.sfxclashroyale.Audio138972.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.lorvaza.sfxclashroyale.Audio138972.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The load request reads this with a one-day default, while createLoadIntent always puts 0,
	 * which turns the age check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFS_NAME = "com.lorvaza.sfxclashroyale.Audio138972.PlaylistManager";
	/**
	 * The key under which setStatus stores the status enum's name.
	 */
	private static final String PREFS_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; nothing in this class ever resets it to false.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the loader for a load and, after savePlaylist runs, the loader built around the
	 * playlist being saved, so cancel and onDestroy act on whichever ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;

	// current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// current Playlist in memory (as opposed to saved on storage)
	private static Playlist currentPlaylist;

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();

			// Cancel is handled here because onHandleIntent would see it only after the running
			// job finished.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStorage != null) {
					playlistStorage.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to super below, so it is also queued, and
				// onHandleIntent ignores it when it arrives.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio138972_PlaylistManager() {
		super("Audio138972_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day maximum age; an explicit 0 disables the check.
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

				// A null filename gives an error broadcast with no filename extra, because
				// broadcastError skips null values.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
				} else {
	                Playlist playlist = loadPlaylist(filename, maxAgeMs);

					// Cancellation can come from the flag, the loader or an expander left over
					// from an earlier expand, and any one of them turns the result into
					// CANCELLED_LOADING.
					if(cancelled || (playlistStorage!=null && playlistStorage.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

	                    broadcastError(filename, null);
					} else if(playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);

					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared playlist is replaced only on a successful load.
						currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}

			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist rootPlaylist = currentPlaylist;
				Playlist playlist = null;
				if(rootPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
				} else {
					final String rootPlaylistId = rootPlaylist.id;

					// A missing extra yields 0, so callers must supply all four resource ids for
					// the arrays read below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);  // where the expanded playlist is saved
					// A null filename passes this test, so with the flag set the save still runs,
					// and savePlaylist then reports ERROR_SAVING after the EXPANDED broadcast.
					final boolean saveAfterExpanded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Returns early without building anything, leaving status CANCELLED_EXPANDING.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, rootPlaylist.id);

                        return;
					} else if(rootPlaylist != null) {

						Resources r = getResources();
						if(r != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// addTracks runs.
							playlistExpander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.name);
							if(playlistExpander != null) {

								// The four arrays are passed to addTracks in this order: files,
								// titles, descriptions, track types.
								String[] fileNames = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(typesResId);

									// The expanded playlist keeps the root's folder, description,
									// name and author.
									playlistExpander.folder = rootPlaylist.folder;
									playlistExpander.description = rootPlaylist.description;
									playlistExpander.name = rootPlaylist.name;
									playlistExpander.author = rootPlaylist.author;

								playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation during addTracks or build wins over a non-null result.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, rootPlaylistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist, before currentPlaylist is replaced by
						// it.
						AudioService.onPlaylistExpanded(playlist);

						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcast);

						// Saving happens after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING, and a failure sends its own error
						// broadcast.
						if(saveAfterExpanded) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, rootPlaylistId);
					}

				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is shared now; if none was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * @param xmlFilename name of the playlist file
	 * @param maxAgeMs max age of locally saved version
	 * @return the playlist, or null if none exists.  If it is too old, then also null.
	 */
	private Playlist loadPlaylist(String xmlFilename, long maxAgeMs) {
		Playlist playlist = null;

		playlistStorage = new Playlist.PlaylistLoader() ;
		if(playlistStorage != null) {
			try {
				// The start time is taken before load, so the age is measured from the request
				// rather than from when reading finished.
				long startTime = System.currentTimeMillis();
				playlistStorage.load(this, xmlFilename);

				// On cancel the status is left as set by the caller, which then reports
				// CANCELLED_LOADING.
				if(playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
				    if(!playlistStorage.isCancelled()) {
				        setStatus(PlaylistStatus.ERROR_LOADING);
				    }
				    return playlist;   // cancelled or failed
                }

				long modificationTime = playlistStorage.timestamp;
				// Example: with maxAgeMs 86400000 and a timestamp two days before startTime, age
				// is 172800000, which exceeds the limit, so the result is STALE and null. A
				// timestamp later than startTime gives a negative age and is also stale.
				long age = startTime - modificationTime;
				if(maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistStorage.getPlaylist(this);
				// If getPlaylist fails, the status is ERROR_LOADING, but the returned playlist is
				// still passed to AudioService and to the caller.
				setStatus(playlistStorage.hasFailed() ? PlaylistStatus.ERROR_LOADING
						: PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename falls through to the error path below
		// without saving.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// While status is SAVING, onDestroy leaves this loader alone, so a running save is not
			// cancelled.
			playlistStorage = new Playlist.PlaylistLoader(playlist);

			if(playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);

				// Returning here keeps a successful save out of the error path below.
				return;
			} catch(IOException e) {
				e.printStackTrace();

			}

		}

		// Reached for invalid arguments or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);

	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so receivers learn which failure or cancel
		// happened.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {broadcast.putExtra(EXTRA_FILENAME, filename);}
		if(playlistId != null) {broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);}

		broadcastManager.sendBroadcast(broadcast);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes at once, so readStatus in other components sees each new status as soon as
		// this returns.
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

			SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			// Enum.valueOf throws IllegalArgumentException if the stored name is not a
			// PlaylistStatus constant.
			if(sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }

		return playlistStatus;
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio138972_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check, so any saved copy is accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return loadIntent;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING also counts as loading here.
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING also counts as saving here, since an expand may be followed by a save.
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/** Cancels a running loader (unless saving) and a running expander. **/
	@Override
	public void onDestroy() {
		// Reads the in-memory status field, not the stored preference.
		if(status != PlaylistStatus.SAVING) {
			if(playlistStorage != null) {
				if(playlistStorage.isPending() || playlistStorage.isRunning()) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
		}
		super.onDestroy();
	}

}
