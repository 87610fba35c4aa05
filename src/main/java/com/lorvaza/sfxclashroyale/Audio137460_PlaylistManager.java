/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in the instance field and in private shared preferences, so the static query helpers can read
 * progress from any component. A process-wide static playlist links the steps: a successful load
 * or expansion replaces it, and expand and save read it, so a load or setCurrentPlaylist must come
 * before either. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * running loader or expander through volatile fields.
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

public class Audio137460_PlaylistManager extends IntentService
{
	/**
	 * PREFIX ends with a dot, and action names are appended to it; removing that final dot gives
	 * the shared preferences name used by both setStatus and readStatus.
	 */
	private static final String PREFIX = "com.lorvaza.sfxclashroyale.Audio137460.PlaylistManager.";

	private static final String ACTION_BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";

	private static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * createLoadIntent sends this value, and loadPlaylist tests age only when the limit is above
	 * zero, so a load built by createLoadIntent skips the staleness test.
	 */
	private static final long PLAYLIST_STORE_MAX_AGE_MILLISECS = 0;

	/**
	 * Static, so it is shared by every instance of the service and by the static accessors, and it
	 * outlives each service run.
	 */
	private static Playlist loadedPlaylist;



	/**
	 * The intent names this service explicitly, so starting it queues an ACTION_LOAD for the
	 * worker thread.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio137460_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_STORE_MAX_AGE_MILLISECS);
		return intent;
	}



	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader reports
	 * cancelled or failed; a cancel leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds)
	{
		Playlist playlist;

		playlist = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)
		{
		    try
		    {
		    	// The clock is read before load runs, and file_age is this time minus the
		    	// timestamp the loader reads from the file.
		    	final long wallClockTime = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					final long file_age = wallClockTime - playlistStore.timestamp;

					// Example: with a limit of 86400000 and a stored timestamp 90000000 ms before
					// the clock, the age exceeds the limit and the result is STALE. A timestamp
					// later than the clock gives a negative age, which is also treated as stale.
					if (maxAgeMilliseconds > 0 && (file_age < 0 || file_age > maxAgeMilliseconds))
					{
		            	setStatus(PlaylistStatus.STALE);
						return null;
					}

					// hasFailed is checked again because getPlaylist can fail on its own; the
					// playlist is still returned in that case, with the status set to
					// ERROR_LOADING.
					playlist = playlistStore.getPlaylist(this);
					setStatus(playlistStore.hasFailed() ? PlaylistStatus.ERROR_LOADING
							: PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent sends
					// its PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				else if (!playlistStore.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
		    }

	        catch (FileNotFoundException e)
		    {
	            setStatus(PlaylistStatus.NOT_FOUND);
		    }

	        catch (IOException e)
		    {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}

		return playlist;
	}



	static PlaylistStatus readStatus(final ContextWrapper context_wrapper)
	{
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;

		// This is the same preferences name that setStatus writes to, so it reads the service's
		// status. The contains check keeps UNKNOWN when no status has been written yet.
		SharedPreferences prefs = context_wrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PLAYLIST_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}



	public static String getActionPrefix()
	{
		return PREFIX;
	}



	/**
	 * Lets other code provide the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}



	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Starts true, so any path that does not finish the save ends in ERROR_SAVING and an error
		// broadcast. That covers a null playlist, a null or empty filename, and an IOException.
		boolean has_errors = true;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					has_errors = false;
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					// Sent only after save returns without throwing.
					broadcaster.sendBroadcast(intent);
				}

		        catch (IOException e)
			    {
		            e.printStackTrace();
			    }
			}
		}

		if (has_errors)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}



	private void setStatus(final PlaylistStatus s)
	{
		// The field keeps the status for later broadcasts. commit writes synchronously, so
		// readStatus on another thread sees the new value once this method returns.
		status = s;

		SharedPreferences settings = this.getSharedPreferences(PREFIX.substring(0, PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}



	private void broadcastError(final String filename, final String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status is included so receivers can tell which failure or cancellation happened.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlist_id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}

		broadcaster.sendBroadcast(intent);
	}



	// get a reference to the most recently loaded or expanded playlist
	static Playlist getCurrentPlaylist()
	{
		return(loadedPlaylist);
	}



	static boolean isExpanding(final ContextWrapper context_wrapper)
	{
		return(readStatus(context_wrapper) == PlaylistStatus.EXPANDING);
	}



	static boolean isLoadingOrExpanding(final ContextWrapper context_wrapper)
	{
		final PlaylistStatus status = readStatus(context_wrapper);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}



	static boolean isSavingOrExpanding(final ContextWrapper context_wrapper)
	{
		final PlaylistStatus status = readStatus(context_wrapper);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}



	private LocalBroadcastManager broadcaster;

	/**
	 * These volatile fields are written on the main thread by onStartCommand and onDestroy and
	 * read on the worker thread.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader playlistStore;



	public Audio137460_PlaylistManager()
	{
		super("Audio137460_PlaylistManager");
	}



	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy()
	{
		// The loader is left untouched while the status is SAVING, so destroying the service does
		// not mark a save in progress as cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null)
		{
			// stop any background loading
			if (playlistStore.isPending() || playlistStore.isRunning())
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null)
		{
			// stop any expansion
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first, so isLoadingOrExpanding returns true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit defaults to 86400000 ms, which is 24 hours.
				// createLoadIntent always supplies 0.
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, max_age);

					// Any of three cancel sources gives CANCELLED_LOADING, even if loadPlaylist
					// returned a playlist. The cancelled flag is set by onStartCommand on the main
					// thread.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent bcast_intent = new Intent();
						bcast_intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

						// The loaded playlist becomes the current one, so a later EXPAND or SAVE
						// works on it.
						loadedPlaylist = playlist;

						bcast_intent.putExtra(EXTRA_FILENAME, filename);
						bcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcast_intent);
					}
				}
				else
				{
					Intent bcast_intent = new Intent();
					bcast_intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					bcast_intent.putExtra(EXTRA_STATUS, status.name());
					bcast_intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bcast_intent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The static is read once into a local, so this step keeps expanding the same
				// playlist even if setCurrentPlaylist runs meanwhile.
				final Playlist expanding_playlist = loadedPlaylist;
				Playlist expanded_playlist = null;

				if (expanding_playlist != null)
				{
					String param_playlist_id = expanding_playlist.id;
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean save_after_expanding = false;
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// "".equals(null) is false, so a missing filename still reads the save flag.
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename))
					{
						save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expanding_playlist.id);
						return;
					}
					else if (expanding_playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// The expander is stored in a volatile field so that onStartCommand or
							// onDestroy can cancel it while addTracks and build run.
							expander = new Playlist.PlaylistExpander(expanding_playlist.id, expanding_playlist.name);

							if (expander != null)
							{
								// The four string arrays are read from the resource ids in the
								// extras and passed together to addTracks.
								final String[] files = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(descriptions_res_id);
								final String[] track_types = resources.getStringArray(track_types_res_id);

								// The expanded playlist keeps the source playlist's metadata; only
								// the tracks come from resources.
								expander.author = expanding_playlist.author;
								expander.description = expanding_playlist.description;
								expander.category = expanding_playlist.category;
								expander.version = expanding_playlist.version;

								expanded_playlist = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}

					// This check comes after build because a cancel from the main thread can
					// arrive while the expansion is running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, param_playlist_id);
						return;
					}

					if (expanded_playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded_playlist);

						if (expanded_playlist != null)
						{
							Intent bcast_intent = new Intent();
							bcast_intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							bcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the current one, so a following SAVE
							// writes the expanded version.
							loadedPlaylist = expanded_playlist;

							bcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
							broadcaster.sendBroadcast(bcast_intent);
						}

						if (save_after_expanding)
						{
							// The save runs after the EXPANDED broadcast, and the status then
							// moves through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expanded_playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, param_playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whichever playlist is current, whether it was loaded, expanded, or
				// set through setCurrentPlaylist.
				final Playlist loaded_playlist = loadedPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(loaded_playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}



	@Override
	public int onStartCommand(Intent intent, int flags, int start_id)
	{
		if (intent != null)
		{
			// cancel command: stop all work and shut down
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// runs on the main thread, before any queued intents are handled
				cancelled = true;

				if (playlistStore != null)
				{
					// stop any background load/store
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					// stop any pending expansion
					expander.cancel();
				}

				stopSelf();
			}
		}

		// A cancel intent is also passed to super, so it is queued and later reaches
		// onHandleIntent, where it does nothing.
		return(super.onStartCommand(intent, flags, start_id));
	}
}
