/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Each job records its
 * progress as a PlaylistStatus, both in a field and in shared preferences, so the static is*
 * helpers can report it to other components. Results are announced through local broadcasts, and
 * loaded or expanded playlists become the static current playlist that later EXPAND and SAVE jobs
 * read. A CANCEL intent is handled at once in onStartCommand, outside the job queue, and the
 * running job checks the flags it sets.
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

public class Audio137678_PlaylistManager extends IntentService {

    // ===========================================================
	// Fields
	// ===========================================================

    private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND set it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;	
	/**
	 * Mirrors the value last written to shared preferences; broadcastError and the not-loaded
	 * broadcast read it to report why a job ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    
	// Tells long-running tasks to cancel.
	private volatile boolean cancelled;

	public Audio137678_PlaylistManager() {
		super("Audio137678_PlaylistManager");
	}
	
	/**
	 * The action built here equals the literal LOAD action tested in onHandleIntent. A max age of
	 * 0 switches off the staleness check in loadPlaylist.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio137678_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only on a fresh, successful load, and in that case also hands it to
	 * AudioService. On a stale file, a failure or a cancel it returns null, and onHandleIntent
	 * then broadcasts either an error or not-loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		playlistFile = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
			
		if (playlistFile != null) {
			PlaylistStatus failure;
			
			try {
				// Taken before load() so the age is measured from when loading began.
				long now = System.currentTimeMillis(); 

				playlistFile.load(Audio137678_PlaylistManager.this, fileName);
				
				// A cancelled open returns null here without updating the status, which stays
				// LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

					// Note: For maxAge, 0 = no limit
					
					long age = (now - playlistFile.timestamp);
					
					// Example: now 10000, timestamp 4000, limit 5000 gives age 6000, which is
					// STALE. A timestamp later than now gives a negative age and is stale as well.
					if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}

					// getPlaylist can itself mark the loader failed, which is why hasFailed is
					// checked again on the next line.
					playlist = playlistFile.getPlaylist(Audio137678_PlaylistManager.this);
					
					updateStatus(playlistFile.hasFailed() ? PlaylistStatus.ERROR_LOADING
							: PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                    
                    return playlist;
				} else if (!playlistFile.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				// Reached only when the loader was cancelled or failed, so playlist is still null
				// here.
				return playlist;
			} catch (FileNotFoundException ffex) {
				// A missing file is reported as NOT_FOUND; other I/O errors are reported as
				// ERROR_LOADING.
				failure = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioex) {
				ioex.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			
			updateStatus(failure);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so a caller with only a Context can see the service's state. If
	 * nothing has been stored yet, it reports UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences("com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager", 0);
		
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return "com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty file name, ends at ERROR_SAVING with an error broadcast
	 * and no file write. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if (playlist == null || fileName == null || "".equals(fileName)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);	
		} else {
			
			updateStatus(PlaylistStatus.SAVING);
			
			// Wraps the playlist in a new loader and replaces the field, so a later CANCEL or
			// onDestroy acts on this saver.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			if (playlistFile != null) {
		
				try {
					playlistFile.save(this, fileName);
					
					updateStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
			        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");  
			        intent.addCategory(Intent.CATEGORY_DEFAULT);  
			        	
			        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
			        
			        // Sent only after the status is SAVED, so a receiver that calls readStatus
			        // sees the final state.
			        broadcastManager.sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
					
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);	
				}
			}
		}
	}
	
	/**
	 * Keeps the field and the preference in step. commit() writes synchronously, so the static
	 * readers see the new value as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences("com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager", 0);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
		
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// The preference key STATUS is the one readStatus looks up.
				editor.commit();
			}
		}
	}

	/**
	 * Takes the reason from the status field, so callers must call updateStatus before this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");  
        intent.addCategory(Intent.CATEGORY_DEFAULT);  
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
        
        if (fileName != null) {
        	intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
        }
        
        if (playlistId != null) {
        	intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * LOADING and EXPANDING stay stored until their job ends, so these checks hold for the whole
	 * time the job runs.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onCreate() {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader busy saving is not marked cancelled, so a save in progress is left to finish; a
		// pending or running load is cancelled, as is a pending or running expander.
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}				
		
		super.onDestroy();
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive one at a time on the worker thread. The status is set when a job starts,
		// and each job ends with a broadcast for the action's result or an error.
		if (intent != null) {
			String action = intent.getAction();
			if (("com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.action.LOAD").equals(action)) {

                // Change status
                updateStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
				// Without the extra a fixed default limit applies; intents from createLoadIntent
				// carry 0, which means no limit.
				final long maxAgeMilliSecs = intent.getLongExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					
					// A cancel by any route (the service flag, the loader or the expander) wins
					// over the load result and is reported as CANCELLED_LOADING.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
						
						if (playlist != null) {
					    	// Send a broadcast
							if (playlist != null) {
					            Intent bcastIntent = new Intent();
					            
					            bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");  
					            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
					        	
					        	// Stored as current before the broadcast, so receivers that call
					        	// getCurrentPlaylist get this playlist.
					        	Audio137678_PlaylistManager.setCurrentPlaylist(playlist);
					        	bcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);
					        	bcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        	broadcastManager.sendBroadcast(bcastIntent);
							}
						} else {
							Intent bcastIntent = new Intent();
				            bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");  
				            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
					        	
				            // Carries the reason, for example STALE, NOT_FOUND or ERROR_LOADING.
				            bcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS", status.name());
				            bcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", fileName);	

				        	broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);			
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);			
				}
			} else { if (("com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String playlistId = null;
				Playlist sourcePlaylist = Audio137678_PlaylistManager.getCurrentPlaylist();
				
				if (sourcePlaylist != null) {
					
					playlistId = sourcePlaylist.id;
					
					// The four ids name string arrays that addTracks reads together; a missing
					// extra gives 0.
					int filesId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
			        if (cancelled) {
						playlist = null;
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
						
			        } else {
			        	if (sourcePlaylist != null) {
			        		Resources res = getResources();
			        	
			        		if (res != null) {
			        			// The new playlist keeps the source's id, name, description,
			        			// author, category and version, then gets the tracks added from
			        			// the resource arrays.
			        			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
			        				
			        			if (expander != null) {
			        				String[] fileNames = res.getStringArray(filesId);
			        				String[] titles = res.getStringArray(titlesId);			        			
			        				String[] descriptions = res.getStringArray(descriptionsId);
			        				String[] trackTypes = res.getStringArray(trackTypesId);
			        			
			        				expander.description = sourcePlaylist.description;		        					
			        				expander.author = sourcePlaylist.author;
			        				expander.category = sourcePlaylist.category;
			        				expander.version = sourcePlaylist.version;
			        					
						        	playlist =
			        						expander.addTracks(fileNames, titles, descriptions, trackTypes)
			        						.build();
			        			}
			        		}
			        	}
			        }
			        
					// Cancelling the expander takes precedence over a built result, so a cancelled
					// expansion is reported as CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);			
					} else {
						if (playlist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							
							// The audio service is given the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);

				        	if (playlist != null) {
				    	       // Send a broadcast
				    	        Intent bcastIntent = new Intent();
				    	              
				    	        bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");  
				    	        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
				    	        	
				    	        Audio137678_PlaylistManager.setCurrentPlaylist(playlist);
				    	        bcastIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    	        broadcastManager.sendBroadcast(bcastIntent);
				        	}
				        	
				    		// Saving runs after the EXPANDED broadcast, so the stored status then
				    		// moves on to SAVING and SAVED or ERROR_SAVING.
				    		if (saveAfterExpanding) {				    			
				        		savePlaylist(playlist, fileName);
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

			} else { if (("com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.action.SAVE").equals(action)) {
				// SAVE writes whatever playlist is current; savePlaylist sets SAVING again and
				// handles a missing playlist.
				updateStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist =
						Audio137678_PlaylistManager.getCurrentPlaylist();
				final String fileName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME");
								
				savePlaylist(playlist, fileName);
				
			} else if (("com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand()
			}}}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a job is
	 * still running on the worker.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (("com.lorvaza.sfxclashroyale.Audio137678.PlaylistManager.action.CANCEL").equals(action)) {
				// The running job checks this flag, and the loader and expander states, after its
				// long calls finish.
				cancelled = true;

				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}				
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Asks the service to stop, so onDestroy cancels whatever work is still pending or
				// running.
				stopSelf();
			}
		}
		
		// CANCEL is still passed on and queued, so it also reaches onHandleIntent, which does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
