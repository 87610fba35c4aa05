/*
 * Runs playlist jobs one at a time on a worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it. The static
 * currentPlaylist is the shared result. LOAD and EXPAND set it, and EXPAND and SAVE read it, so
 * EXPAND needs an earlier LOAD or setCurrentPlaylist. Progress is written by setStatus to both a
 * field and SharedPreferences, so the static is* helpers can report it to other components.
 * Outcomes go out as local broadcasts. A CANCEL intent is handled on the main thread in
 * onStartCommand, where it flags the running loader or expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio135231_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is read through the static accessors. It is
	 * null until a successful LOAD, a successful EXPAND or setCurrentPlaylist sets it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Last status written by setStatus, read by broadcastError and the not-loaded broadcast.
	 * Volatile because onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so onStartCommand and onDestroy, running on the main thread, can cancel the
	 * job the worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and checked by LOAD after loading and by EXPAND before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate; every result and error broadcast goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;



	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio135231_PlaylistManager() {
		super("Audio135231_PlaylistManager");
	}



	/**
	 * Builds a LOAD request. A max age of 0 switches off the staleness check in loadPlaylist,
	 * which only applies to positive ages.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.action.LOAD",
							  null,
							  context,
							  Audio135231_PlaylistManager.class);
		i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return i;
	}



	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or an
	 * IOException occurs, with each of those except cancel recorded via setStatus. On success it
	 * also passes the playlist to AudioService before the caller stores it as current.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// Taken before loading, so the time the load takes does not count toward the age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A failed load sets ERROR_LOADING. The caller checks the loader itself for
			// cancellation.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return loadedPlaylist;
			}
			// Example: saved at 1,000, now 90,000 and max age 60,000 give an age of 89,000, which
			// is over the limit, so STALE. A negative age, from a timestamp later than now, is
			// also stale.
			final long age = now - loader.timestamp;
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			loadedPlaylist = loader.getPlaylist(this);
			// getPlaylist can fail too, so hasFailed is checked again. The returned playlist still
			// goes to AudioService.
			setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e1) {
			e1.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}



	/**
	 * Reads the persisted value, so callers need no reference to the service; returns UNKNOWN if
	 * nothing was written. valueOf throws IllegalArgumentException for a stored string that is not
	 * a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager", MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}



	/**
	 * Shared by the action and broadcast names; the extra keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.";
	}



	/**
	 * Lets other code seed the playlist that EXPAND and SAVE use without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}



	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
	 * ERROR broadcast. Success ends in SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				// Skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}



	/**
	 * commit writes synchronously, so the worker blocks until the status is stored.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences pref = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager", MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", String.valueOf(newStatus.name()));
				editor.commit();
			}
		}
	}



	/**
	 * Puts the current status field into the broadcast, so setStatus must run first. The filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
	}



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}



	/**
	 * Like the two helpers below, reads the persisted status, so it reflects the last value any
	 * instance wrote, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}



	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}



	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}



	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before onHandleIntent, which sends every broadcast through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when status is not SAVING; the expander is cancelled
		// whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}



	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
			if ("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
				// The default when the extra is absent is 24*60*60*1000 = 86,400,000 ms, one day.
				// createLoadIntent always supplies 0.
				final long maxAgeMillis = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				Playlist loadedPlaylist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading, so CANCELLED_LOADING overwrites whatever status
				// loadPlaylist set, and an ERROR broadcast is sent instead of a loaded or
				// not-loaded one.
				if (cancelled ||
					loader != null && loader.isCancelled() ||
					expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent b_intent = new Intent();
						b_intent.setAction("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.broadcast.PLAYLIST_LOADED");
						b_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = loadedPlaylist;
						b_intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
						b_intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						broadcastManager.sendBroadcast(b_intent);
					}
				} else {
					// Carrying the status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					final Intent b_intent = new Intent();
					b_intent.setAction("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					b_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// If the loader failed without an exception, the status here is ERROR_LOADING.
					b_intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
					b_intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(b_intent);
				}
			} else if ("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist inputPlaylist;
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist, the job ends at the outer else with ERROR_EXPANDING
				// and an ERROR broadcast carrying neither filename nor id.
				inputPlaylist = currentPlaylist;
				if (inputPlaylist != null) {
					final String inputPlaylistId = inputPlaylist.id;
					// Each of the four ids must name a string-array resource, because
					// getStringArray throws Resources.NotFoundException for an id with no
					// resource.
					final int filesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
					// An empty filename switches off saving after expanding. A null filename
					// passes through here, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						final Resources rsrc = getResources();
						if (rsrc != null) {
							// The expander takes the input's id, name and metadata, then builds a
							// new playlist from the four resource arrays.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
							if (expander != null) {
								final String[] files = rsrc.getStringArray(filesResId);
								final String[] titles = rsrc.getStringArray(titlesResId);
								final String[] descriptions = rsrc.getStringArray(descriptionsResId);
								final String[] trackTypes = rsrc.getStringArray(trackTypesResId);
								expander.description = inputPlaylist.description;
								expander.author = inputPlaylist.author;
								expander.version = inputPlaylist.version;
								expander.category = inputPlaylist.category;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL can arrive during addTracks or build, so it is checked afterward
					// and the built playlist is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent b_intent = new Intent();
							b_intent.setAction("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							b_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers see the expanded playlist
							// as current.
							currentPlaylist = expandedPlaylist;
							b_intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(b_intent);
						}
						// Runs after EXPANDED is set, so the save moves the status on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Uses the id captured before expanding.
						broadcastError(null, inputPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise it goes
				// straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME"));
			}
		}
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here, on the main thread, because onHandleIntent would not see CANCEL until the
		// running job finished. super still queues the intent, and onHandleIntent ignores that
		// action.
		if (intent != null && "com.lorvaza.sfxclashroyale.Audio135231.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stops the service; onDestroy then cancels the loader and expander again if they are
			// still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
