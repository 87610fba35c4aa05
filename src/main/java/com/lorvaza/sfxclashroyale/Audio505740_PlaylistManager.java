package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each intent one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. This is why the fields shared between them are volatile. The
 * status is also stored in SharedPreferences so the static helpers can read it without an
 * instance.
 */
public class Audio505740_PlaylistManager extends IntentService {
	// The current playlist
	private static Playlist currentPlaylist = null;

	// Reference to a helper object to send broadcasts
	private LocalBroadcastManager broadcastManager;

	// State of playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// For loading and saving playlists
	private volatile Playlist.PlaylistLoader loader;

    // For expanding playlists
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent in onStartCommand. Nothing in this class sets it back to false,
	 * so it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;

	public Audio505740_PlaylistManager() {
		super("Audio505740_PlaylistManager");
	}

	/**
	 * Static helper to read the status from the SharedPreferences
	 *
	 * @param context The context this is being done for
	 * @return The status of the PlaylistManager when this was last called.
	 */
	@NonNull
	static PlaylistStatus readStatus(@NonNull ContextWrapper context) {
		// A missing preferences file or key reports UNKNOWN. A stored value must be a
		// PlaylistStatus name, because valueOf throws IllegalArgumentException for any other
		// string; writeStatus only ever stores name().
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				context.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	/**
	 * Static helper method to check if the status of the PlaylistManager is set to
	 * PlaylistStatus.LOADING or PlaylistStatus.EXPANDING
	 *
	 * @param context The context this is being done for
	 * @return true if the status is set to LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(@NonNull ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    /**
     * Static helper method to check if the status of the PlaylistManager is set to
     * PlaylistStatus.EXPANDING
     *
     * @param context The context this is being done for
     * @return true if the status is set to EXPANDING
     */
    static boolean isExpanding(@NonNull ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

	/**
	 * Static helper method to check if the status of the PlaylistManager is set to
	 * PlaylistStatus.SAVING or PlaylistStatus.EXPANDING
	 *
	 * @param context The context this is being done for
	 * @return true if the status is set to SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(@NonNull ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Helper method to create the Intent to call the service to load the playlist
	 *
	 * @param context  The application context
	 * @param fileName The file to load the playlist from
	 * @return The Intent for the service call
	 */
	@NonNull
	static Intent createLoadIntent(@NonNull Context context, @NonNull String fileName) {
		@NonNull Intent loadIntent = new Intent("com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager.action.LOAD", null, context, Audio505740_PlaylistManager.class);
		loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the age check in loadPlaylist. The 86400000 default (24 h) in
		// onHandleIntent applies only when this extra is absent.
		loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Loads a saved playlist from the file on the device
	 *
	 * @param maxAgeMillisecs The max age of the file, in milliseconds
	 * @param fileName        The name of the file
	 * @return The Playlist read from the file, or null if there was an error
	 */
	@Nullable
	private Playlist loadPlaylist(@NonNull String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Initialize the loader before starting the load
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load, so age is measured from when loading starts.
				// With a 86,400,000 max, now = 100,000,000 and lastModified = 10,000,000, age is
				// 90,000,000, so the file is STALE. A negative age also counts as stale.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// Returns null without writing a status, so the status stays LOADING until
				// onHandleIntent decides what to report.
				if (loader.isCancelled() || loader.hasFailed())
					// The load was cancelled or stopped
					return playlist;
				long lastModified = loader.timestamp;
				long age = (now - lastModified);
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// The file is too old, return
					writeStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// Get the playlist
				playlist = loader.getPlaylist(this);

				// Mark the playlist as fresh
				writeStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
						: PlaylistStatus.FRESH);

				// Hand the playlist to the audio service before returning it
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			// For some reason we cannot access or parse the file
			catch (FileNotFoundException e) {
				// If the file doesn't exist, the status is set to NOT_FOUND
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must stay first
				// or NOT_FOUND would never be written.
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sets the currently loaded playlist from another object
	 *
	 * @param playlist The new current playlist
	 */
	static void setCurrentPlaylist(@Nullable Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, skips the save and takes the ERROR_SAVING
	 * path with an error broadcast. SAVING is written first so onDestroy leaves the loader running
	 * during the save.
	 */
	private void savePlaylist(Playlist playlist, @Nullable String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			writeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, fileName);
				writeStatus(PlaylistStatus.SAVED);
				@NonNull Intent broadcast = new Intent();
				broadcast
						.setAction("com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager.broadcast.PLAYLIST_SAVED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			// If there is an IO error, write to the log and fall through to the broadcast error
			catch (IOException e) { e.printStackTrace(); }
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void writeStatus(PlaylistStatus playlistStatus) {
		// The field copy is what broadcastError and onDestroy read.
		this.status = playlistStatus;
		SharedPreferences settings =
				getSharedPreferences("com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", playlistStatus.name());
				// commit() blocks until the value is written. That is acceptable here because
				// every caller runs on the worker thread.
				settingsEditor.commit();
			}
		}
	}

	/**
	 * Utility method to broadcast that an error happened
	 *
	 * @param fileName The filename being loaded when the error happened
	 * @param playlistId The id of the Playlist to expand
	 */
	private void broadcastError(@Nullable String fileName, @Nullable String playlistId) {
		// Broadcast a message with the current status
		@NonNull Intent broadcast = new Intent();
		broadcast
				.setAction("com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcast.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcast.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Nullable
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * All action and broadcast names here begin with this prefix. Extra keys use the shorter
	 * "com.lorvaza.sfxclashroyale.PlaylistManager.extra." prefix instead.
	 */
	public static String getActionPrefix() { return "com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager."; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is not cancelled, so a save in progress is allowed to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		if (intent != null) {
			@Nullable String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written before the file name is checked, so isLoadingOrExpanding is
				// true as soon as work starts.
				writeStatus(PlaylistStatus.LOADING);
				@Nullable String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				@Nullable Playlist playlist = loadPlaylist(fileName, maxAge);
				// Was the load cancelled?
				if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
                } else
                    if (playlist != null) {
                        // Broadcast a message that the playlist has been loaded
                        @NonNull Intent broadcast = new Intent();
                        broadcast
                                .setAction("com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager.broadcast.PLAYLIST_LOADED")
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a load that succeeded and was not
                        // cancelled.
                        currentPlaylist = playlist;
                        broadcast
                                .putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName)
                                .putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                    broadcastManager.sendBroadcast(broadcast);
                    }
				else {

                    // There was an error, and we could not load the playlist. Send a broadcast with the current status.
					if (status == PlaylistStatus.LOADING)
						writeStatus(PlaylistStatus.ERROR_LOADING);
					@NonNull Intent broadcast = new Intent();
					broadcast
							.setAction("com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name())
							.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
            // If the action is to expand the list of tracks of the current playlist
			else if ("com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
                // Get the current playlist, which is the one to expand
                @Nullable Playlist unexpandedPlaylist = currentPlaylist;

                // If there is a current Playlist, expand it
				if (unexpandedPlaylist != null) {
                    @Nullable Playlist expandedPlaylist;
					// Kept for error broadcasts after the expansion has run.
					String oldPlaylistId = unexpandedPlaylist.id;
					// Get the resource IDs of the string arrays that describe the tracks
					int trackNamesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
					int trackTitlesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
					int trackDescriptionsResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAfterExpandingFileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test; savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveAfterExpandingFileName) && intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						expandedPlaylist = null;
						return;
					} else if (unexpandedPlaylist != null) {
						@Nullable Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							// Held in a field so onStartCommand and onDestroy can cancel it from
							// the main thread while tracks are being added.
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (expander == null) {
								expandedPlaylist = null;
							} else {
								@NonNull String[] trackFileNames = resources.getStringArray(trackNamesResId);
								@NonNull String[] trackTitles = resources.getStringArray(trackTitlesResId);
								@NonNull String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
								@NonNull String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = unexpandedPlaylist.title;
								expander.author = unexpandedPlaylist.author;
								expander.description = unexpandedPlaylist.description;
								expander.version = unexpandedPlaylist.version;
								expandedPlaylist = expander.addTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					} else
						expandedPlaylist = null;
					// If the expansion had been cancelled, the partial results are ignored
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
					// Was the playlist expanded?
					if (expandedPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast a message that the playlist has been expanded
						if (expandedPlaylist != null) {
							@NonNull Intent broadcast = new Intent();
							broadcast
									.setAction("com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast
									.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving happens after the broadcast, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveAfterExpandingFileName);
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					return;
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if ("com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager.action.SAVE".equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				@Nullable Playlist playlist = currentPlaylist;
				@Nullable String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if ("com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here. The cancellation is done by the onStartCommand method.
			}
		}
	}

	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		// Runs on the main thread at once, rather than waiting behind the intent the worker is
		// handling. The CANCEL intent still reaches super and is queued, but onHandleIntent does
		// nothing with it.
		if (intent != null && "com.lorvaza.sfxclashroyale.Audio505740.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
			// Stop the service entirely
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
