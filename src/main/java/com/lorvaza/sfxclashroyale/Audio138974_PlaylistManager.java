/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by action strings built from getActionPrefix. A loaded or expanded playlist is
 * kept in the static currentPlaylist, and each result is reported as a local broadcast. Every step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so readStatus and
 * the is… helpers can query progress from any context. A CANCEL intent is caught in onStartCommand
 * before it is queued; it raises flags that onHandleIntent checks after the work finishes. EXPAND
 * and SAVE act on currentPlaylist, so an earlier LOAD or setCurrentPlaylist must have supplied it.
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

public class Audio138974_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each short-lived service instance and is visible to
	 * getCurrentPlaylist callers in the same process.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand reads and cancels these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it also affects any later request
	 * handled by the same instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio138974_PlaylistManager() {
		super("Audio138974_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the freshness check in loadPlaylist, because any maxAgeMillis <= 0
	 * accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio138974_PlaylistManager.class);
		intent.putExtra(
				"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;

	}
	/**
	 * With its trailing dot removed, the same prefix also names the SharedPreferences file used by
	 * updateStatus and readStatus.
	 */
	static public String getActionPrefix() {
		return "com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.";
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any intent is handled, and onCreate runs before
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}




    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        // Comparing with the constant first means a null action matches no branch, and the intent
        // is ignored.
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                    "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
            // The one-day default is 86,400,000 ms and applies only when the extra is absent;
            // createLoadIntent always sends 0.
            final long maxAgeMillis = intent.getLongExtra(
                    "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L); // default = 1 day

            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Report cancellation if the service, the loader or the expander was cancelled
                if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced only on a successful, uncancelled
                            // load, and before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is whatever loadPlaylist last set: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A cancelled load is reported on the ERROR broadcast with status
                    // CANCELLED_LOADING rather than on PLAYLIST_NOT_LOADED.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null); // in this case, filename is just "" or possibly null.
            }

        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist; // in case it changes while running

            if (playlist != null) {

                final String playlistId = playlist.id;
                // Each resource id defaults to 0 when missing, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                final int filesId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");

                // An empty filename turns saving off. A null filename passes this test, but
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expanded;
                // A cancel that arrived before expansion starts ends the request here, without
                // touching the resources.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is kept in the field so that a CANCEL or onDestroy can stop
                        // it while addTracks is running.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);

                            // The constructor takes only id and title, so the remaining metadata
                            // is copied across so that it survives into the expanded playlist.
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.version = playlist.version;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // A cancel during expansion takes priority: the result is discarded and
                // CANCELLED_EXPANDING is reported, even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expanded != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving moves the status on to SAVING, then SAVED or ERROR_SAVING, so
                            // the stored status after this request is the save outcome, not
                            // EXPANDED.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds now. A null playlist or a missing filename ends
            // in ERROR_SAVING and an ERROR broadcast.
            savePlaylist(currentPlaylist, intent.getStringExtra(
                    "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME"));


        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand.

        }
    }

	/**
	 * Returns a playlist only for a fresh, successful load; in every other case it returns null
	 * and leaves the reason in status. The time is read before load, so the age is measured from
	 * the request. For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
	 * now, the age exceeds the limit and the status becomes STALE. A timestamp in the future gives
	 * a negative age, which is also treated as stale unless the limit is 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
				
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			final long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long age = now - loader.timestamp;
				if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
					playlist = loader.getPlaylist(this);
					// hasFailed is checked again after getPlaylist, because building the playlist
					// can fail after the load itself succeeded.
					updateStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING
							: PlaylistStatus.FRESH);
					// Notify the audio service of the newly loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
				} else {
					updateStatus(PlaylistStatus.STALE);
				}
		        
			} else if (!loader.isCancelled()) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}

		} catch (FileNotFoundException exception) {
			updateStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException exception) {
			exception.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	 
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		// Reusing the loader field lets CANCEL reach a running save; onDestroy deliberately leaves
		// it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
					"com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
					filename);
			broadcaster.sendBroadcast(broadcastIntent);
			return;

		} catch (IOException exception) {
			exception.printStackTrace();
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while another request is still running. super then queues it, and onHandleIntent
		// ignores it.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// The loader is cancelled by setting its state directly, which its isCancelled
				// check then reports.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf with no start id asks the service to stop without waiting for later start
			// requests.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running at teardown is cancelled, except during a save, so
		// that a write in progress is not cut short.
		if (status != PlaylistStatus.SAVING &&
					loader != null &&
					(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * commit writes synchronously, so the status on disk matches before the next step or
	 * broadcast. The file name is the prefix without its final dot.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				getActionPrefix().replaceAll("\\.$", ""), 
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is read from the current field, so callers call updateStatus before this
	 * method.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}


	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				getActionPrefix().replaceAll("\\.$", ""),
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));				
		}
		return result;
	}
	/**
	 * These helpers read the persisted status, not a live flag, so a process that stopped mid-load
	 * still reports LOADING until another status is written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);		
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
