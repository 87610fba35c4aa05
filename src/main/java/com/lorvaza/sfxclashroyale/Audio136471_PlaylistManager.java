/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. The actions and extras of those broadcasts share
 * fixed string prefixes. The current playlist lives in a static field, so static getters and later
 * requests see it. Progress status is kept in a volatile field and also persisted to private
 * SharedPreferences, which lets other components query it through the static helpers. A CANCEL
 * intent is caught in onStartCommand on the main thread and flags the loader or expander that the
 * worker thread polls. EXPAND and SAVE both work on currentPlaylist, so a playlist must have been
 * loaded or set first.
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

public class Audio136471_PlaylistManager extends IntentService {

	/**
	 * Replaced on every load and every save. It is volatile because onStartCommand and onDestroy
	 * change its state from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Written from the main thread in onStartCommand and read by the worker thread; this class
	 * never clears it.
	 */
	private volatile boolean cancelled;					// used to signal cancellation
	/**
	 * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a service instance. It is replaced only after a successful load or
	 * expansion, so a failed request keeps the previous playlist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private static final String actionPrefix = "com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager.";
	private static final String extraPrefix = "com.lorvaza.sfxclashroyale.PlaylistManager.extra.";
	private static final String prefsName = "com.lorvaza.sfxclashroyale.Audio136471.PlaylistManager";
	private static final String pref_Status = "STATUS";

	public static String getActionPrefix() {
		return actionPrefix;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status is stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(pref_Status)) {
				String name = prefs.getString(pref_Status, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the in-memory field first, then persists the name with commit, which writes
	 * synchronously so a readStatus call right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref_Status, newStatus.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	public Audio136471_PlaylistManager() {
		super("Audio136471_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist.
	 *
	 * @param context  The Context in which the PlaylistManager is loading.
	 * @param fileName The name of the file where the playlist is stored.
	 * @return An intent for loading a playlist from a file
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(actionPrefix + "action.LOAD" , null, context, Audio136471_PlaylistManager.class);
		intent.putExtra(extraPrefix + "FILENAME", fileName);
		intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L);	// ignore TTL
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((actionPrefix + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fName = intent.getStringExtra(extraPrefix + "FILENAME");
				// Without this extra the age limit defaults to one day; createLoadIntent always
				// sends 0, which disables the limit.
				long maxAge = intent.getLongExtra(extraPrefix + "MAX_AGE_MILLISECS", 86400000L);	// one day
				Playlist pl;
				if ((fName != null) && (!"".equals(fName))) {
					pl = loadPlaylist(fName, maxAge);
					// Cancellation can come from the CANCEL flag or from either helper's own
					// state, both set from the main thread while loadPlaylist ran. Any one of them
					// ends the request with CANCELLED_LOADING and an ERROR broadcast.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fName, null);
						return;
					}
				} else {
					// the filename is missing or blank
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fName, null);
					return;
				}
				// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				if (pl == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(extraPrefix + "STATUS", status.name());
					broadcastIntent.putExtra(extraPrefix + "FILENAME", fName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else if (pl != null){
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = pl;
					broadcastIntent.putExtra(extraPrefix + "FILENAME", fName);
					broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", pl.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((actionPrefix + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String oldPlaylistId = null;
				if (originalPlaylist != null) {
					oldPlaylistId = originalPlaylist.id;
					// Missing resource id extras default to 0 and are passed to getStringArray
					// unchanged.
					int namesResId = intent.getIntExtra(extraPrefix + "FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(extraPrefix + "TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(extraPrefix + "DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID", 0);
					String fName = intent.getStringExtra(extraPrefix + "FILENAME");
					// A null FILENAME passes the empty-string test, so this flag can be true with
					// no name; savePlaylist then reports ERROR_SAVING.
					boolean expandedPlaylistGetSaved = (!"".equals(fName) && intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the original id and name, and the lines below
							// copy version, description, source and author before the tracks are
							// added and build() produces the new playlist.
							playlistExpander = new Playlist.PlaylistExpander(
									originalPlaylist.id,
									originalPlaylist.name);
							if (playlistExpander != null) {
								String[] names = res.getStringArray(namesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.version = originalPlaylist.version;
								playlistExpander.description = originalPlaylist.description;

								playlistExpander.source = originalPlaylist.source;
								playlistExpander.author = originalPlaylist.author;

								expandedPlaylist = playlistExpander.addTracks(names, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander's own cancel state is checked before the result, so a cancel
					// that lands after build() still ends as CANCELLED_EXPANDING and
					// currentPlaylist is not replaced.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This is called with the expanded playlist, before currentPlaylist
						// switches to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after PLAYLIST_EXPANDED is sent, so a failed save follows
						// that broadcast with an ERROR broadcast while currentPlaylist already
						// holds the expanded playlist.
						if (expandedPlaylistGetSaved) {
							savePlaylist(expandedPlaylist, fName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if ((actionPrefix + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = currentPlaylist;
				String fName = intent.getStringExtra(extraPrefix + "FILENAME");
				savePlaylist(pl, fName);
			} else if ((actionPrefix + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null unless the file loads and is within maxAge. If the loader itself is cancelled,
	 * the status stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist result = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			long now;
			try {
				// The clock is read before loading, so the age is measured from the moment loading
				// began.
				now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (!playlistFile.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				long playlistAge = now - playlistFile.timestamp;
				// With maxAge 86,400,000 and a file stamped 90,000,000 ms before now, playlistAge
				// is 90,000,000, which is over the limit, so the status becomes STALE and null is
				// returned. A negative age, from a timestamp later than now, also counts as STALE.
				if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistFile.getPlaylist(this);
					// hasFailed is checked again after getPlaylist. Whatever getPlaylist returned
					// is still passed to AudioService.onPlaylistLoaded and returned.
					setStatus(playlistFile.hasFailed() ? PlaylistStatus.ERROR_LOADING
							: PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist plToSave, String fileName)
	{
		if ((plToSave == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the playlistFile field, so a CANCEL or onDestroy during a save reaches
			// this loader too.
			playlistFile = new Playlist.PlaylistLoader(plToSave);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(extraPrefix + "FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Success returns here; only an IOException falls through to the error status
					// and broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The STATUS extra is read from the current status field, so setStatus must run before this.
	 * FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(actionPrefix + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraPrefix + "STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(extraPrefix + "FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Runs on the main thread before the intent is queued, which is how work already running
		// on the worker thread is reached.
		if ((intent != null) && ((actionPrefix + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// super is still called, so the CANCEL intent is queued and later ignored by
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every outcome path sends through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ( (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

}
