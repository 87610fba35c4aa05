/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents. A successful LOAD stores its result in the static lastPlaylist. EXPAND
 * builds a new playlist from lastPlaylist plus four string-array resources, so it needs a prior
 * LOAD or setCurrentPlaylist, and it may then save the result. Each step records a PlaylistStatus
 * in a volatile field and in SharedPreferences, where the static readStatus helpers read it back,
 * and reports its outcome through local broadcasts. CANCEL is handled on the main thread in
 * onStartCommand, so it can flag a loader or expander while onHandleIntent is still running.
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

public class Audio137209_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by onStartCommand and never reset here, so every LOAD or EXPAND handled later by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = "com.lorvaza.sfxclashroyale.Audio137209.PlaylistManager.";

	// extras use a prefix without the "Audio137209" part
	private static final String EXTRA_PREFIX = "com.lorvaza.sfxclashroyale.PlaylistManager.";

	/**
	 * Static, so it outlives a single service instance. It is replaced only on a successful LOAD
	 * or EXPAND or by setCurrentPlaylist, so a failed load keeps the previous playlist.
	 */
	private static Playlist lastPlaylist;

	public Audio137209_PlaylistManager() {
		super("Audio137209_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saver created in savePlaylist, so while status is SAVING
		// it is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so CANCEL acts at once instead of
		// waiting behind the current job; the queued copy is then ignored by onHandleIntent.
		if(intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		final String action = intent.getAction();

		if((ACTION_PREFIX + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// createLoadIntent always sends a max age of 0, which loadPlaylist treats as no age
			// limit; the one-day default applies only to intents built without that extra.
			String filename = intent.getStringExtra(EXTRA_PREFIX
					+ "extra.FILENAME");
			//default maximum age is one day:
			long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX
					+ "extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// The expander checked here may be one left by an earlier EXPAND, so an expansion that
			// was cancelled before also makes this load report CANCELLED_LOADING.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result covers NOT_FOUND, STALE and ERROR_LOADING; receivers tell them apart
			// by the status extra, not by an ERROR broadcast.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
				broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			else if (playlist != null){
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				lastPlaylist = playlist;
				broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		}

		else if((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// A local copy keeps the expansion working on one playlist even if setCurrentPlaylist
			// replaces the static field meanwhile.
			Playlist lastPlaylistLocal = lastPlaylist;

			if(lastPlaylistLocal == null ) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = lastPlaylistLocal.id;
			// Every id defaults to 0, and getStringArray throws for an id that does not exist, so
			// callers must supply all four ids.
			int filesResId = intent.getIntExtra(EXTRA_PREFIX
					+ "extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(EXTRA_PREFIX
					+ "extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX
					+ "extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX
					+ "extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(EXTRA_PREFIX
					+ "extra.FILENAME");
			// An empty filename disables saving whatever the flag says. A null filename passes
			// this test, but savePlaylist then rejects it with ERROR_SAVING.
			boolean save = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_PREFIX
					+ "extra.SAVE_AFTER_EXPANDING", false);

			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, lastPlaylistLocal.id);
				return;
			}
			else if (lastPlaylistLocal != null) {
				Resources resources = getResources();
				if (resources != null) {
					//expand the playlist last loaded by this service:
					expander = new Playlist.PlaylistExpander(lastPlaylistLocal.id, lastPlaylistLocal.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);

						//these fields are not taken by the constructor above,
						//so they are copied over directly:
						expander.category = lastPlaylistLocal.category;
						expander.artwork = lastPlaylistLocal.artwork;
						expander.description = lastPlaylistLocal.description;
						expander.author = lastPlaylistLocal.author;

						//now execute the expansion:
						playlist = expander.addTracks(files, titles, descriptions,
								trackTypes).build();
					}
				}
			}
			// Checked after build, so a CANCEL that arrives during addTracks ends with
			// CANCELLED_EXPANDING and leaves lastPlaylist unchanged.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			//if we didn't cancel or fail, then finish in the correct state:
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The listener gets the expanded playlist, which lastPlaylist
				// below also becomes.
				AudioService
						.onPlaylistExpanded(playlist);
				if (playlist != null){
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Updated before saving, so a later SAVE intent writes the expanded playlist.
					lastPlaylist = playlist;
					broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// The save runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
				// first, and the stored status ends as SAVED or ERROR_SAVING rather than EXPANDED.
				if (save) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if((ACTION_PREFIX + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_PREFIX
					+ "extra.FILENAME");
			// If nothing has been loaded, lastPlaylist is null and the save ends in ERROR_SAVING.
			savePlaylist(lastPlaylist, filename);
		}
		else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			//cancelling is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader is stored in the field for each load, so onStartCommand and onDestroy
		// cancel the one that is running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent loading is not counted in
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancellation the status stays LOADING here, and onHandleIntent then sets
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long age = now - loader.timestamp;
				// With a maxAgeMillis of 86400000 and a timestamp 25 hours old, age is 90000000,
				// which is over the limit, so the result is STALE. A timestamp in the future gives
				// a negative age and is also stale. A maxAgeMillis of 0 or less skips the check.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					//loaded playlist is out-of-date:
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				// getPlaylist can itself fail, so hasFailed is checked again. The returned
				// playlist is still broadcast as loaded whenever it is non-null.
				setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fne) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// otherwise the NOT_FOUND case would be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader built around it, then broadcasts
	 * PLAYLIST_SAVED, or sets ERROR_SAVING and broadcasts an error for null or empty input or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		}

		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//announce the saved file:
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only when save threw, because success returns above.
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns. The preferences name is ACTION_PREFIX without its trailing dot, and
	 * readStatus must derive the same name.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX
				.substring(0, ACTION_PREFIX.length() - 1), 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status so receivers can tell a load, expand or save
	 * failure from a cancellation.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
				context, Audio137209_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The stored string only ever comes from setStatus as an enum name, so valueOf maps it back.
	 * Without a stored value, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix()
				.substring(0, getActionPrefix().length() - 1), 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading, and isSaving counts it as saving too, because an expansion may
	 * end with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD intent.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
}
