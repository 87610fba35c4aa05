/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, and reports each outcome
 * as a local broadcast. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so other components can poll progress through readStatus without binding to
 * the service. onHandleIntent dispatches on the action. LOAD goes through loadPlaylist, EXPAND
 * builds a new playlist from lastPlaylist plus four string-array resources, and SAVE writes
 * lastPlaylist. Cancel requests are handled in onStartCommand on the main thread, which sets flags
 * that the worker checks after each long step.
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

import static com.lorvaza.sfxclashroyale.PlaylistStatus.*;

public class Audio138975_PlaylistManager extends IntentService
{
	/**
	 * These private actions are the requests this service handles, while the public
	 * ACTION_PLAYLIST_* and ACTION_ERROR_FROM_MANAGER strings are the results it broadcasts.
	 */
	private static final String ACTION_LOAD = "com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.action.LOAD";

	private static final String ACTION_SAVE = "com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.action.SAVE";

	private static final String ACTION_EXPAND = "com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.action.EXPAND";

	private static final String ACTION_CANCEL = "com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_LOADED = "com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_SAVED = "com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_PLAYLIST_EXPANDED = "com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_ERROR_FROM_MANAGER = "com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILENAME = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_STATUS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS";

	/**
	 * A value of zero or less disables the staleness check in loadPlaylist, and a LOAD intent
	 * without this extra defaults to one day (24 * 60 * 60 * 1000 = 86400000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These are volatile because the main thread reads and marks them in onStartCommand and
	 * onDestroy while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Only a cancel request sets this, and no code here clears it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * This is static so the result of one request outlives the service instance and is available
	 * to later EXPAND and SAVE requests and to other classes.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio138975_PlaylistManager()
	{
		super("Audio138975_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio138975_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy()
	{
		// The loader is left alone while saving, so shutdown does not interrupt a write in
		// progress, but an active expander is always cancelled.
		if (status != SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first so that isLoadingOrExpanding reports true while the load
				// blocks.
				setStatus(LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(ERROR_LOADING);

					broadcastError(filename, null);

					return;
				}

				// loadPlaylist sets the resulting status itself: FRESH, STALE, NOT_FOUND or
				// ERROR_LOADING, or it leaves LOADING when the load was cancelled.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// A cancel can arrive on the main thread while the load blocks, so the flags are
				// checked only after loading returns.
				if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(CANCELLED_LOADING);

					broadcastError(filename, null);

					return;
				}

				if (playlist != null)
				{
					broadcastPlaylistLoaded(playlist, filename);
				}
				else
				{
					// The NOT_LOADED broadcast carries the status from loadPlaylist, for example
					// STALE, so receivers can tell a playlist that is too old from one that is
					// missing.
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(EXPANDING);

				Playlist srcPlaylist = lastPlaylist;

				if (srcPlaylist == null)
				{
					setStatus(ERROR_EXPANDING);

					broadcastError(null, null);

					return;
				}

				// The id is kept for the error broadcasts below.
				final String srcPlaylistId = srcPlaylist.id;

				// All four arrays are required, because a missing extra yields 0, which is not a
				// valid resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces the flag off, while a null filename still lets it
				// through, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
					? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					: false;

				Playlist result = null;

				if (cancelled)
				{
					setStatus(CANCELLED_EXPANDING);

					broadcastError(null, srcPlaylist.id);

					return;
				}
				else if (srcPlaylist != null)
				{
					Resources resources = getResources();

					if (resources != null)
					{
						// The expander keeps the source's id, name and metadata, and takes its
						// tracks from the four parallel resource arrays.
						playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);

						if (playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.author = srcPlaylist.author;
							playlistExpander.folder = srcPlaylist.folder;
							playlistExpander.source = srcPlaylist.source;
							playlistExpander.category = srcPlaylist.category;

							result = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}

				// This is checked after build because a cancel may land while addTracks runs.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(CANCELLED_EXPANDING);

					broadcastError(null, srcPlaylistId);

					return;
				}

				if (result != null)
				{
					setStatus(EXPANDED);

					// broadcastPlaylistExpanded also stores the result as lastPlaylist, so a later
					// SAVE writes the expanded playlist.
					AudioService.onPlaylistExpanded(result);

					broadcastPlaylistExpanded(result);

					if (saveAfterExpanding)
					{
						// Saving comes after the EXPANDED broadcast, so the status then moves on
						// to SAVED or ERROR_SAVING.
						savePlaylist(result, filename);
					}
				}
				else
				{
					setStatus(ERROR_EXPANDING);

					broadcastError(null, srcPlaylistId);
				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(SAVING);

				// This writes whatever the last LOAD or EXPAND left behind, and a null playlist
				// produces ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				long startMillis = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// When the load was cancelled the status is left at LOADING, and onHandleIntent
				// then turns it into CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (!playlistLoader.isCancelled())
					{
						setStatus(ERROR_LOADING);
					}
					return playlist;
				}

				// For example, a start of 1,000,000 and a timestamp of 900,000 give an age of
				// 100,000 ms, which is accepted under the one-day default. A negative age, meaning
				// a timestamp later than now, counts as stale.
				long ageMillis = startMillis - playlistLoader.timestamp;

				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
				{
					// playlist too old - needs to be refreshed

					setStatus(STALE);

					return playlist;
				}

				playlist = playlistLoader.getPlaylist(this);

				// getPlaylist can also fail, and that failure is reported through hasFailed rather
				// than an exception.
				setStatus(playlistLoader.hasFailed() ? ERROR_LOADING : FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(ERROR_SAVING);

			broadcastError(filename, null);

			return;
		}

		setStatus(SAVING);
		// The loader field is replaced by one wrapping this playlist, and onDestroy does not
		// cancel it while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try
		{
			playlistLoader.save(this, filename);

			setStatus(SAVED);

			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so readStatus in any component sees the
	 * new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager",
			Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());

				prefsEditor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// lastPlaylist is set before sending, so receivers that call getCurrentPlaylist get
			// this playlist.
			setCurrentPlaylist(playlist);

			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);

			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * The current status serves as the error reason, and the filename and id are added only when
	 * known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_ERROR_FROM_MANAGER);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix()
	{
		// This is the prefix of the request and broadcast actions above, but not of the EXTRA
		// keys.
		return "com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return lastPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored, and valueOf throws IllegalArgumentException on
	 * a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = null;

		SharedPreferences sharedPreferences = context.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio138975.PlaylistManager",
			Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", UNKNOWN.name()));
			}
		}

		if (status == null) status = UNKNOWN;

		return status;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return status == SAVING || status == EXPANDING;
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy. The super call still queues the CANCEL intent, which later
	 * reaches onHandleIntent and does nothing.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
