package com.lorvaza.sfxclashroyale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *	Loads, expands and saves playlists on the worker thread of this service.
 */
public class Audio137452_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts start with getActionPrefix(). The extras below use a prefix without
	 * "Audio137452", so a receiver filtering on getActionPrefix() matches actions and broadcasts only.
	 */
	private static final String ACTION_LOAD = "com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.broadcast.ERROR";

	public static String getActionPrefix()
	{
		return "com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager.";
	}

	/**
	 * These are written on the worker thread and read or cancelled from the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Once ACTION_CANCEL sets this, nothing clears it for the life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * This mirrors the value setStatus stores in shared preferences. broadcastError and the
	 * NOT_LOADED reply read this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service, which stops once its intent queue is empty. It
	 * is read and replaced without locking.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Used to name the worker thread, important only for debugging.
	 */
	public Audio137452_PlaylistManager() {
		super("Audio137452_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 *
	 * @param context
	 * @param filename The filename of the playlist to be loaded.
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio137452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the expiry check in loadPlaylist. Without this extra,
		// onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Loads the playlist from the given file and returns the Playlist.
	 *
	 * @param filename The filename of the playlist to be loaded.
	 * @param maxAgeMillis The maximum age of the file; 0 or less accepts any age.
	 * @return The loaded Playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		// FileNotFoundException must stay caught before IOException, its superclass, or the
		// NOT_FOUND branch would not compile.
		try
		{
			if (playlistLoader != null)
			{
				// The time is taken before the load, so the load's own duration is not added to
				// the file's age.
				long expirationTimeMillis = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// A cancelled load returns null without touching the status, so LOADING from
				// onHandleIntent stays set.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (!playlistLoader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				else
				{
					// Test if the file in the cache has expired
					long fileAge = expirationTimeMillis - playlistLoader.timestamp; // ms
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// the result is STALE. A negative age, from a timestamp in the future, is also
					// stale.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					
					result = playlistLoader.getPlaylist(this);
					setStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING
							: PlaylistStatus.FRESH);

					// AudioService is told here, before onHandleIntent checks the cancelled flag.
					AudioService.onPlaylistLoaded(result);

				}
			}
		}
		catch (FileNotFoundException e)
		{
			// filename is not in the cache
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			// another type of error occurred
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}
	
	/**
	 * Gets the status of the Playlist from SharedPreferences.
	 * 
	 * @param context
	 * @return The status of the playlist
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same file and key as setStatus. The persisted status lets isLoading, isExpanding and
		// isSaving answer from any component without binding to the service.
		SharedPreferences sp = context.getSharedPreferences(
				"com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				String stat = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(stat);
			}
		}
		return result;
	}

	/**
	 * Sets the current playlist to the given playlist.
	 *
	 * @param playlist The Playlist to be set.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist under the given filename and broadcasts the result.
	 * 
	 * @param playlist The Playlist which needs to be saved.
	 * @param filename The filename the playlist is saved under.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			try
			{
				playlistLoader.save(this, filename);
				
				// Notify caller that the playlist is saved
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				
				// Returning here keeps the error broadcast below for the failure paths only.
				return;
			}
			 catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Something went wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here, and broadcastError then leaves it out.
		broadcastError(filename, null);
	}
	
	/**
	 * Saves the current status in this service and in the shared preferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// getStatus from another component sees the new value at once.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
				"com.lorvaza.sfxclashroyale.Audio137452.PlaylistManager", MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends whatever status was set last, so setStatus must come before every call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current Playlist.
	 *
	 * @return The Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Checks the status stored in the shared preferences.
	 * 
	 * @param context
	 * @return true if the Playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks the status stored in the shared preferences.
	 * 
	 * @param context
	 * @return true if the Playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any intent is handled. Every broadcast from this service is local to the app.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while SAVING. In any other status a pending or running load is
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Parses the given intent and performs commands such as loading, saving,
	 * or expanding the Playlist.
	 *
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent, since
				// createLoadIntent always puts 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				
				// Check if filename is missing
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load the Playlist
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

				// Was the loading cancelled?
				if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| playlistExpander != null && playlistExpander.isCancelled())
				{
					// Cancellation wins even when a playlist was loaded. That playlist then does
					// not become current.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist != null)
				{
					notifyPlaylistLoaded(loadedPlaylist, filename);
				}
				else
				{
					Intent intentReply = new Intent();
					intentReply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentReply.addCategory(Intent.CATEGORY_DEFAULT);
					intentReply.putExtra(EXTRA_STATUS, status.name());
					intentReply.putExtra(EXTRA_FILENAME, filename);
					// Reached for STALE, NOT_FOUND and ERROR_LOADING.
					broadcastManager.sendBroadcast(intentReply);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once so that a concurrent setCurrentPlaylist cannot swap the source during
				// the expansion.
				Playlist sourcePlaylist = currentPlaylist;
				Resources res;
				Playlist expandedPlaylist = null;
				if (sourcePlaylist != null)
				{
					String id = sourcePlaylist.id;
                    // Missing IDs default to 0. All four must name string-array resources, or
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveWhenExpanded = false;
					// A null filename passes this check. If saving is then requested, savePlaylist
					// reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveWhenExpanded =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

                    // Check if the expansion was cancelled
					if (cancelled)
					{
						// The cancelled flag is checked only before expanding. A cancel during
						// addTracks shows up through playlistExpander.isCancelled() below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
                    else if (sourcePlaylist != null && (res = getResources()) != null)
                    {
                        playlistExpander = new Playlist.PlaylistExpander(
                            sourcePlaylist.id,
                            sourcePlaylist.name);

                        if (playlistExpander != null)
                        {

                            // Get the resources
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // copy from the existing playlist
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.category = sourcePlaylist.category;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.version = sourcePlaylist.version;

                            // Expand the Playlist
                            expandedPlaylist = playlistExpander.addTracks(
                                files,
                                titles,
                                descriptions,
                                trackTypes).build();
                        }
                    }

					// Was the expansion cancelled?
					if (playlistExpander == null ||!playlistExpander.isCancelled())
					{
						// Reached when no expander exists or it was not cancelled. A cancelled
						// expander gives CANCELLED_EXPANDING even if a playlist was built.
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

							// Update the static app-wide playlist
							if (expandedPlaylist != null)
							{
								Intent intentReply = new Intent();
								intentReply.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intentReply.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist get the expanded playlist.
								currentPlaylist = expandedPlaylist;
								intentReply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(intentReply);
							}
							
							// Save the expanded playlist automatically if
							// requested via intent
							if (saveWhenExpanded)
							{
								// This saves the expanded playlist directly. The status moves from
								// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever is current when the intent is handled, not when it was sent.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void notifyPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist != null)
		{
			Intent intentReply = new Intent();
			intentReply.setAction(BROADCAST_PLAYLIST_LOADED);
			intentReply.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast so receivers see the loaded playlist through
			// getCurrentPlaylist.
			currentPlaylist = loadedPlaylist;
			intentReply.putExtra(EXTRA_FILENAME, filename);
			intentReply.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intentReply);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, outside the worker queue, so a cancel reaches a
				// load or expansion already in progress.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels whatever is still pending
				// or running.
				stopSelf();
			}
		}
		// The cancel intent still enters the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
