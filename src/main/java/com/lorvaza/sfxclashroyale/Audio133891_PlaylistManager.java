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

import static com.lorvaza.sfxclashroyale.PlaylistStatus.*;

/**
 * An {@link IntentService} for loading, expanding and saving a {@link Playlist}
 * in the background. Requests are handled through Intents.
 */
public class Audio133891_PlaylistManager extends IntentService {
	/* Intent actions */
	private static final String ACTION_Audio133891 =
			  "com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_Audio133891 + "LOAD";
	private static final String ACTION_EXPAND = ACTION_Audio133891 + "EXPAND";
	private static final String ACTION_SAVE = ACTION_Audio133891 + "SAVE";
	private static final String ACTION_CANCEL = ACTION_Audio133891 + "CANCEL";

	private static final String EXTRA_FILENAME =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/* Current playlist being managed */
	private static Playlist currentPlaylist;

	/* Loader for the current playlist being managed */
	private volatile Playlist.PlaylistLoader loader;

	/* Expander for the current playlist undergoing expansion */
	private volatile Playlist.PlaylistExpander expander;

	/* User wants me to cancel */
	private volatile boolean cancelled;

	/* StatusIndicator of current/last operation */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* Sends local (internal) broadcasts. */
	private LocalBroadcastManager broadcaster;

	/**
	 * Creates an {@link IntentService} instance.
	 */
	public Audio133891_PlaylistManager() {
		super("Audio133891_PlaylistManager");
	}

	/**
	 * Helper method for creating an Intent to load a playlist
	 *
	 * @param context  The {@link Context} used to create an {@link Intent}
	 * @param filename The file from which to load the new playlist
	 * @return The newly created {@link Intent}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// 1st arg: App-specific string naming action to perform.
		// 2nd arg: [data]
		// 3rd arg: [context] from which to launch the {@link IntentService}
		// 4th arg: The {@link IntentService} to launch
		Intent result = new Intent(
				ACTION_LOAD, null, context, Audio133891_PlaylistManager.class);

		// Now put extra for new filename
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero skips the staleness test in loadPlaylist, so the stored playlist is
		// used however old it is; leaving the extra out gives the one-day default instead.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Forces a load
		return result;
	}

	/**
	 * Returns null when the loader reports cancelled or finished right after load, when the
	 * playlist is stale, or on any I/O failure. The status is set on every path except the early
	 * cancelled return.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// Taken before load, so time spent loading never counts toward the age.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) setStatus(ERROR_LOADING);
					return result;
				}
				// Age of the stored playlist decides whether it needs refreshing
				long age = timestamp - loader.timestamp;
				// Example: with the one-day default of 86,400,000 ms, a stored timestamp
				// 90,000,000 ms old is STALE. A negative age, meaning a stored time in the future,
				// is also STALE.
				if ((maxAgeMillis > 0) && ((age < 0L) || (age > maxAgeMillis))) {
					setStatus(STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(loader.hasFailed() ? ERROR_LOADING : FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException eF) {

				setStatus(NOT_FOUND);
			} catch (IOException eE) {
				eE.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return result;
	}

	/* Reads current status of local {@code playlist} from shared preferences */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences
				(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant, for
			// example after a constant is renamed.
			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Used for broadcast action names and the preferences file. ACTION_Audio133891 equals this
	 * prefix plus "action.", but the extras use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.lorvaza.sfxclashroyale.Audio133891.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives each service instance and is seen by the next one after
		// this service is destroyed.
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(SAVING);
		// Replaces the loader, so a CANCEL now targets the save. onDestroy leaves it alone while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(SAVED);
			Intent mIntent = new Intent();

			// Name our own action (rather than naming generic system action) ...
			mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");

			// Set category to DEFAULT, since broadcast will be received by UI
			// elements wishing to do something with playlist.
			mIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Now put extra for new filename
			mIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(mIntent);
		} catch (IOException eE) {
			eE.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/* Sets status of local {@code playlist} in shared preferences to new {@code value} */
	private void setStatus(PlaylistStatus value) {
		// The field serves onDestroy and onStartCommand on the main thread. commit writes
		// synchronously, so readStatus in other components sees the new value at once.
		status = value;
		SharedPreferences prefs = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers must call setStatus before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent mIntent = new Intent();

		// Name our own action (rather than naming generic system action) ...
		mIntent.setAction(getActionPrefix() + "broadcast.ERROR");

		// Set category to DEFAULT, since broadcast will be received by UI
		// elements wishing to do something with playlist.
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Now put extras ...
		mIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			mIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			mIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		// Now send the broadcast
		broadcaster.sendBroadcast(mIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/* Lets clients know whether the current playlist is being expanded */
	static boolean isExpanding(ContextWrapper context) {
		// Read from preferences rather than the field, so callers need no service instance.
		return readStatus(context).equals(EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status.equals(LOADING) || status.equals(EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status.equals(SAVING) || status.equals(EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this, and onHandleIntent only runs after onCreate has set it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (!status.equals(SAVING)) { // Careful not to cancel just before or during saving
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && // Check reference
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Resources res;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L); // One day
				if ((filename == null) || ("".equals(filename))) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Both the service-wide flag and the loader and expander flags count as a cancel.
				if (!cancelled && !((loader != null) && loader.isCancelled()) &&
						!((expander != null) && expander.isCancelled())) {

					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent mIntent = new Intent();

							// Name our own action (rather than naming generic system action) ...
							mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");

							// Set category to DEFAULT, since broadcast will be received by UI
							// elements wishing to do something with playlist.
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist changes only on a successful load.
							setCurrentPlaylist(loadedPlaylist);

							// Now put extras ...
							mIntent.putExtra(EXTRA_FILENAME, filename);
							mIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

							// Now send the broadcast
							broadcaster.sendBroadcast(mIntent);
						}
					} else { // Not loaded
						// The status extra holds whatever loadPlaylist left.
						Intent mIntent = new Intent();

						// Name our own action (rather than naming generic system action) ...
						mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

						// Set category to DEFAULT, since broadcast will be received by UI
						// elements wishing to do something with playlist.
						mIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Now put extras ...
						mIntent.putExtra(EXTRA_STATUS, status.name());
						mIntent.putExtra(EXTRA_FILENAME, filename);

						// Now send the broadcast
						broadcaster.sendBroadcast(mIntent);
					}
				} else { // Cancelled while loading
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistID = playlist.id;
					// A missing ID defaults to 0, which is not a valid resource, so getStringArray
					// throws. All four IDs must be supplied.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								// Copies the base fields so the expanded playlist keeps the
								// original's folder, version, description and author.
								Playlist.PlaylistExpander current = expander;
								current.folder = playlist.folder;
								current.version = playlist.version;
								current.description = playlist.description;
								current.author = playlist.author;
								expandedPlaylist = current.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand is reported in place of any result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}

					if (expandedPlaylist != null) {

						setStatus(EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent mIntent = new Intent();

							// Name our own action (rather than naming generic system action) ...
							mIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");

							// Set category to DEFAULT, since broadcast will be received by UI
							// elements wishing to do something with playlist.
							mIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist get the
							// expanded playlist.
							setCurrentPlaylist(expandedPlaylist);

							// Now put extras ...
							mIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							// Now send the broadcast
							broadcaster.sendBroadcast(mIntent);
						}
						if (saveAfterExpanding) {
							// The save's status replaces EXPANDED in preferences.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else {
				if (ACTION_SAVE.equals(action)) {
					// savePlaylist may overwrite this at once with ERROR_SAVING when the playlist
					// or filename is missing.
					setStatus(SAVING);
					savePlaylist(
							currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				} else if (ACTION_CANCEL.equals(action)) {
					// Handled in onStartCommand
				}
			}
		}
	}

	/**
	 * Runs on the main thread, so it can flag a cancel while onHandleIntent is busy. The flag
	 * stays set for the life of this instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Now process the action ...
		if ((intent != null) && // Check reference
				(ACTION_CANCEL.equals(intent.getAction()))) {
			// Set flag to prevent further actions after loading or expanding ...
			cancelled = true;
			// Cancel loading or expanding in progress, if any ...
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Destroying the service runs onDestroy, which cancels any expansion still pending or
			// running.
			stopSelf();
		}
		// The cancel intent is still queued and reaches onHandleIntent, which does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
