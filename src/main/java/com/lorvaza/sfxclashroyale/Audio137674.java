/*
 * Shows a list of sound tracks, plays them through a bound audio service, and lets the user set a
 * track as ringtone, notification or alarm sound. On creation it either builds the playlist
 * straight from resource arrays or asks a playlist manager service to load or expand a saved
 * playlist file, and a local broadcast receiver installs whatever the manager returns. onStart
 * binds the audio service and registers three local receivers; onStop saves the playlist, unbinds
 * and unregisters them, so these steps must stay paired. Track info dialogs are filled by
 * background metadata tasks whose results are posted back through mainHandler. Setting a sound
 * passes through a write-settings check and then a storage-permission check, with
 * pendingRingtoneRequest and pendingRingtoneType carrying the choice across those callbacks.
 */
package com.lorvaza.sfxclashroyale;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio137674
 */
public class Audio137674 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen for the
	 * "material" key can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * Set only when trackServiceConnection connects and cleared in onDestroy, so it is null until
	 * binding completes; every use below checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Kept in step with the cache connection callbacks; audioCacheService itself is the field the
	 * rest of the code tests before calling the cache directly.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache check; onStop cancels it so it does not run against a stopped activity.
	 */
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Inflated once per dialog 2 creation and read later by onPrepareDialog and
	 * onSaveInstanceState, so both must check it for null.
	 */
	private View trackInfoView;
	
	// Instance state to save
	int trackInfoScrollY;
	/**
	 * The trackInfo* values are written to the bundle in onSaveInstanceState and read back in
	 * onCreate, so dialog 2 can be refilled after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata dialog 3 is fetching; saved as "GettingTrackInfo" so onCreate knows a
	 * fetch was under way and onPrepareDialog can start it again.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared once its result is shown.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Url of the last stream whose status query failed with code -3 or -1; written from a task
	 * callback, and isNewBadHtml uses it to avoid querying that stream again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is managed by the playlist manager service; it gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the service and the playlist are ready;
	 * onServiceConnected and refreshList consume it and reset it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance, which runs between onStop and onDestroy
	 * on a configuration change, and reset in onPause; while true, onDestroy and onUserLeaveHint
	 * keep playback running.
	 */
	private boolean isRetained;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, or when that item was removed;
	 * showRefreshAction relies on this to know whether it must defer.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it and
	 * it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is showing; its buttons and cancel clear it, and it is saved so the
	 * dialog is refilled after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistManagerTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Updated from onToolbarSwatchReady only when a real swatch color arrives.
	 */
	private int toolbarColor;
	private String statusText; // error message shown in the track title view
	
	int appNameId = -1; // -1 = unset
	
	// Context menu request codes (for permission check)
	private int pendingRingtoneRequest = -1;
	/**
	 * Holds the list position (the itemId from the context menu) that pendingRingtoneRequest
	 * applies to; -1 means no pending request.
	 */
	private int pendingRingtoneType = -1;
	
	/**
	 * Refreshed from the stored player-type preference on every onStart.
	 */
	private PlayerType preferenceMode = PlayerType.STREAM;
	private android.widget.Toast toast = null;
	private int textColor = -536870913;
	private int backgroundColor = -536870913;
	/**
	 * serviceBound and bindRequested together stop onStart from binding twice while a connection
	 * is still pending; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	private boolean blinkVisible = false;
	/**
	 * Built when the activity instance is constructed, so it uses the main thread's looper and the
	 * runnables posted from task callbacks run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Rotation at creation time; onPause compares the current rotation with it to tell a device
	 * turn from leaving the screen.
	 */
	private int lastRotation = -1;
	/**
	 * Track position from the "AutoPlayTrack" intent extra, or -1 for none; played once and then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * On connection, adopts the service's playlist when it is the same list (its index and
	 * position may be newer), otherwise pushes this activity's playlist to the service, then
	 * starts any requested auto play.
	 */
	private ServiceConnection trackServiceConnection = new ServiceConnection() {
		@Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // We've bound to the audio service, cast the IBinder and get its instance
	        ServiceBinder binder = (ServiceBinder) service;
	        audioService = (AudioService) binder.serviceRef.get();
	        serviceBound = true;
	        updatePlayerViews();
	        
	        // While the playlist is still loading only the bound flag is set;
	        // PlaylistManagerReceiver later hands the loaded list to the service through
	        // syncServicePlaylist.
	        if ((playlist != null) && (audioService != null)) {
	        	Playlist service_playlist = audioService.getPlaylist();
	        	if ((service_playlist != null) && (service_playlist.size() != 0)) {
	        		// Service already has a playlist, use it in case newer
	        		if (playlist.isSamePlaylist(service_playlist)) {
	        			// Replacing the field with the service's instance makes the activity and
	        			// the service share one Playlist object, so index changes made by either
	        			// are seen by both.
	        			playlist = service_playlist;
	        			audioService.playerType = 1;
	        			// updateCacheViews always returns false, so auto play on the service is
	        			// switched off here.
	        			audioService.setAutoPlay(updateCacheViews());
	        			updateCacheViews();
	        			
		        		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		        		if (adapter != null) {
		        			adapter.setPlaylist(service_playlist);
		        		}
	        		}
	        	} else {
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 1;
	        		audioService.setAutoPlay(updateCacheViews());
	        	}
	        	updateCacheViews();
	        	
	        	// Start auto play if set
	        	if (autoPlayTrack >= 0) {
	        		playTrack(autoPlayTrack);
		        	autoPlayTrack = -1;
		        	pendingAutoPlay = false;
		        	return;
	        	}
	        	if (pendingAutoPlay) {
	        		playTrack(0);
	        		pendingAutoPlay = false;
	        	}
	        }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        // Only the flag is cleared; audioService keeps its reference until onDestroy.
	        serviceBound = false;
	    }
	};
	
	/**
	 * Connection callbacks for the cache service; on connect it selects the "audio_cache.dat"
	 * cache, hands the per-activity cache file name to mergeAndDelete and redraws cache state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio137674_cache.dat");
			updateCacheViews();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropping the task reference on disconnect means a later load starts fresh.
			playlistManagerTask = null;
			updateCacheViews();
		}
	};
	
	// Blinks the current time text
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips visibility and then the flag, so successive timer ticks alternate
			// shown and hidden; does nothing until setCurrentTimeText has looked up the view.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	// Updates the seek bar and current time while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the bar still receives -1 and
					// the time text falls back to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself every 1000 ms only while playing, so the updates stop on
					// pause or stop and must be posted again to restart.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio137674.this.seekBarUpdater, 1000L);
					}
					return;
				}
				// With no seek bar found yet, the player views are refreshed instead of updating
				// the bar.
				updatePlayerViews();
			}
		}
	};
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio137674_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		// Chooses the layout that holds the recycler, seek bar, time and title views looked up
		// later.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Restores saved dialog and menu state, then chooses one of three playlist paths: request
        // a load from the manager, build the list directly from resources, or wait for a load
        // already running.
        super.onCreate(savedInstanceState);
        
        // Get the local broadcast manager
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    	
        // Set title in collapsing toolbar, if there is one
        setToolbarTitle(R.string.Audio137674_activity_title);

        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the index as unset; it is replaced by the default app-name index used in share
        // text.
        if (appNameId == -1) {
        	appNameId = AppNames.getDefaultIndex(this);
        }
        
        // True when a metadata fetch was interrupted by recreation; it turns off the one-day age
        // limit below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	
        	// Bundle keys here must match those written in onSaveInstanceState exactly, including
        	// "LastBad7Html".
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		gettingTrackInfo = true;
        	}
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
        	// A restored error message is written straight back into the track title view.
        	if (statusText != null) {
        		setStatusText(statusText);
        	}
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	boolean beenExpanded = savedInstanceState.getBoolean("PlaylistIsExpandable");
        	playlistExpandable = beenExpanded;
        }
        
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which means no auto play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
        pendingAutoPlay = false;

        // The manager is only asked to load when it is not already loading for this playlist.
        if (!Audio137674_PlaylistManager.isLoading(this)) {
        	boolean beenExpanded = Playlist.isExpandable(this,
        			R.array.Audio137674_track_types, R.array.Audio137674_track_files);
        	playlistExpandable = beenExpanded;
        	if (beenExpanded) {
            	needRefreshAction = true;
            	// The one-day limit (86400000 ms = 24 h) is passed only when no track info dialog
            	// is open or being fetched; otherwise 0 is passed as the maximum age.
            	long expirationMillis = (!showingTrackInfo && !gettingTrackInfo)
            			? 86400000L
            			: 0L;
            	refreshPlaylist(expirationMillis);
        	} else {
        		// No playlist file, build it directly from the resources
        		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        		// Same id string that expandPlaylist uses, so the resource-built list and the
        		// expanded list carry the same id.
        		builder.id = "Audio137674/playlist_589630_617121_137674";
        		builder = builder.withResources(this,
        				R.array.Audio137674_track_files,
        				R.array.Audio137674_track_titles,
        				R.array.Audio137674_track_descriptions,
        				R.array.Audio137674_track_types);
        		builder.source = Playlist.PlaylistSource.MANUAL;
        		builder.shuffleMode = loadShuffleMode();
        		builder.repeatMode = loadRepeatMode();
        		builder.className = getClass().getName();
        		playlist = builder.build();
        		// Installs the adapter and handles auto play now, since no load broadcast will
        		// follow on this path.
        		refreshList();
        	}
        } else { // waiting for playlist
        	// On a fresh start the flags are recomputed; after recreation the values restored from
        	// the bundle are kept.
        	if (savedInstanceState == null) {
        		boolean beenExpanded = Playlist.isExpandable(this,
        				R.array.Audio137674_track_types, R.array.Audio137674_track_files);
        		playlistExpandable = beenExpanded;
        		needRefreshAction = beenExpanded;
        	}
        	
        	// Restores the progress spinner while an expansion started earlier is still running.
        	if (Audio137674_PlaylistManager.isExpanding(this)) {
        		showRefreshAction();
        	}
        }
        
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		// Initialize ad manager
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
		
		// Remember rotation for detecting a real device turn
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay may give null, in which case lastRotation stays -1.
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The inflated view is kept in a field because onPrepareDialog fills it every time
				// dialog 2 is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the fetch and removes dialog
						// 3, so the next request builds a fresh dialog instead of reusing this
						// one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							Audio137674.this.removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		
		// Share becomes an always-visible action only when showShareAction is set; otherwise the
		// item is removed from the menu.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only while refresh is needed; a spinner requested before the menu
		// existed is started now through progressPending.
		if (needRefreshAction) {        
			// Point refreshMenuItem to it
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
        final boolean showLabels = true;
		
		// The superclass overload receives the showLabels flag along with the menu.
		return super.onCreateOptionsMenu(inflater, menu, showLabels);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		
		int id = item.getItemId();
		boolean result = true;
		
		switch (id) {        
			// The shuffle items leave result false, so the superclass handles them.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				result = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				result = false;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			// Always answers with the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stopping is requested by an intent carrying the service's own stop action
					// rather than a direct method call.
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
				break;
			case R.id.refresh:
				// Expand the playlist file
				saveListPosition();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", "Audio137674");
	        	break;
			case R.id.share:
				// Share text is built in order: the service's now-playing text plus the item uri
				// for remote items, else a label of the playlist's current item, else the app
				// name.
				String info = "";

				// Get info on what's now playing on the audio service
				if ((audioService != null) && audioService.isActive()) {
					String text = audioService.getNowPlayingText();
					// The service's "no track" placeholder counts as no text.
					if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
						info = getString(R.string.listening_to, text);
					}
					
					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && item2.isRemote()) {
						if (info.length() > 0) {
							info = info + " ";
						}
						info = info + item2.uri;
					}
				} else {
					// Not playing - get it from playlist, if available
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						info = buildTrackLabel(playlist.getCurrentItem());
					}
				}
				
				// If still not got anything, use the app name
				String shareText = (info.length() == 0)
						? getString(R.string.listening_to, AppNames.getName(this, appNameId))
						: info;
	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	            startActivity(shareIntent);
				
				break;
			default:
				result = false;
				break;
		}
		
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Selects a new repeat mode. Can be Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK or
	 * Playlist.RepeatMode.ALL_TRACKS
	 * @param mode the new repeat mode
	 * @param toastText text to show in a toast, or null for none
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null) {
			if ((toastText != null) && (toastText.length() > 0)) {
				// One Toast instance is reused, so quick repeated taps replace its text instead of
				// stacking toasts.
				if (toast == null) {
					toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int lightColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Send event to audio service (pass it the playlist)
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent playServiceIntent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
					// Falls back to track 0 when there is no playlist.
					playServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					playServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
					startService(playServiceIntent);
										
					Audio137674.getEventName();
					Audio137674.this.getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio137674");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseServiceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
			} else if (id == R.id.prev) {
				// isPlayingPlaylist has already checked audioService for null, so it is safe to
				// use in this branch.
				if (isPlayingPlaylist()) {
					Intent prevServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevServiceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextServiceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					String toastText = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					String toastText = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a stored
				// ALL_TRACKS becomes OFF and shows the repeat-off toast.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						String toastText = getString(R.string.repeating_current_song);
						setRepeatMode(mode, toastText);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						toastText = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, toastText);
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						toastText = getString(R.string.repeat_is_off);
						setRepeatMode(mode, toastText);
						break;
					default:
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				boolean changed = false;
				// Inside the inner switch a plain break falls through to the "Play" analytics
				// event, while break groups leaves the outer switch and skips it; both end by
				// returning true.
				groups: switch (groupId) {
					case 1:
						if (ringtoneEnabled) {
							// Sound groups 1 to 3 need write-settings access first and storage
							// permission second; the group number doubles as the permission
							// request code.
							if (canWriteSettings()) {
								ensureStoragePermissionThenSet(1, itemId);
								return true;
							}
							requestWriteSettingsThenSet(1, itemId);
							return true;
						}
						break;
					case 2:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								ensureStoragePermissionThenSet(2, itemId);
								return true;
							}
							requestWriteSettingsThenSet(2, itemId);
							return true;
						}
						break;
					case 3:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								ensureStoragePermissionThenSet(3, itemId);
								return true;
							}
							requestWriteSettingsThenSet(3, itemId);
							return true;
						}
						break;
					case 4:
						if (shareEnabled) {
							if (playlist != null) {
								AudioItem selected = playlist.getItem(itemId);
								if (selected != null) {
									// buildTrackLabel wraps its text in the listening-to format;
									// the app name is used only if that result is empty.
									String label = buildTrackLabel(selected);
									String shareText = (label.length() == 0)
											? getString(R.string.listening_to, AppNames.getName(this, appNameId))
											: label;
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					default: {
						switch (groupId) {
							case 11:
								// Download the item, then play it
								if (playlist != null) {
									AudioItem selected = playlist.getItem(itemId);
									if ((selected != null) && selected.isRemote() && !selected.type.isLiveStream()) {
										// Each PendingIntent gets its own request code so the play
										// intent and the nested load intent are not merged into
										// one by the platform.
										int requestCode = RequestCodes.next();
										Playlist list = playlist;
										String title = selected.title;
										Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
										if (list != null) {
											playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", list.id);
										}
										playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
												Audio137674_PlaylistManager.getActionPrefix());
										if ((title != null) && !title.isEmpty()) {
											playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
										}
										// A load request for the playlist file is wrapped in its
										// own PendingIntent and handed to the play intent as an
										// extra.
										Intent loadIntent = Audio137674_PlaylistManager.createLoadIntent(this,
												"Audio137674_playlist.json");
										playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
										// The play intent is wrapped so the cache service can fire
										// it after the download finishes.
										PendingIntent servicePendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (servicePendingIntent != null) {
											// When the cache service is bound the download is
											// started directly; otherwise the service is started
											// with a DOWNLOAD intent carrying the uri and the same
											// autoplay intent.
											if (audioCacheService != null) {
												audioCacheService.download(selected.uri, false, true, servicePendingIntent);
												break;
											}
											Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selected.uri);
											downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
													servicePendingIntent);
											startService(downloadIntent);
											break;
										}
										// Reached only when getService returned null.
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							case 12:
								// Download the item
								if (playlist != null) {
									AudioItem selected = playlist.getItem(itemId);
									// Only remote items that are not live streams can be
									// downloaded; others fall through with no action.
									if ((selected != null) && selected.isRemote() && !selected.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.queueDownload(selected.uri);
											return true;
										}
										Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selected.uri);
										downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break groups;
							case 13:
								// Cancel the download
								if ((playlist != null) && (audioCacheService != null)) {
									AudioItem selected = playlist.getItem(itemId);
									if (selected != null) {
										audioCacheService.cancelDownload(selected.uri);
										return true;
									}
								}
								break groups;
							case 14:
							case 15:
								playTrack(itemId);
								break;
							case 16:
								// Pause
								if ((audioService != null) && (playlist != null)
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.playerType = 1;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
									return true;
								}
								break groups;
							case 17:
								// Stop
								if ((audioService != null) && (playlist != null)
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
									audioService.playerType = 1;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
									return true;
								}
								break groups;
							case 18:
								// Rewind to the start
								if ((audioService != null) && (playlist != null)) {
									if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
										audioService.playerType = 1;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (audioCacheService != null) {
											audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
										}
										changed = true;
									} else if (audioCacheService != null) {
										audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
										changed = true;
									}
									if (changed) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							case 19:
								// Delete the downloaded file
								if (playlist != null) {
									AudioItem selected = playlist.getItem(itemId);
									if (selected != null) {
										if (audioCacheService != null) {
											// With a bound cache service the file is deleted
											// directly; otherwise a DELETE intent is sent to start
											// the service.
											audioCacheService.deleteCachedFile(selected.uri);
											return true;
										}
										Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selected.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(item);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Soundboard", "Play", "Audio137674");
						return true;
					}
				}
			} else if (playlist != null) {
				// Track info
				AudioItem selected = playlist.getItem(itemId);
				// Only stores the item and shows progress dialog 3; onPrepareDialog then starts
				// the fetch that fills it.
				if (selected != null) {
					selected.type.isLiveStream();
					pendingItem = selected;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();		

		// Request the service and bind to it
		preferenceMode = PodcastPreferences.getPlayerType(this);
		
		// BIND_AUTO_CREATE creates the service if needed; bindRequested blocks a second bind until
		// onServiceConnected or onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent startIntent = new Intent(
					"com.lorvaza.sfxclashroyale.soundboard.action.START",
					null,
					this,
					SoundboardService.class);
			startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
			bindService(startIntent, trackServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Set up receiver if needed
		if (audioServiceReceiver == null) {    		
			// Set up an IntentFilter that will receive broadcast intents from the audio service
			IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
	    }
				
		// Set up ringtone, notification, and alarm receiver
		if (setRingtoneReceiver == null) {    		
			IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
	    }
		
		// Set up the playlist manager receiver
		if (playlistManagerReceiver == null) {    		
			IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
	    }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save playlist if we can
		if (playlistExpandable && !Audio137674_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		// Unbind from the audio service
		if (serviceBound) {
			unbindService(trackServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if ((audioServiceReceiver != null)) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ((setRingtoneReceiver != null)) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if ((playlistManagerReceiver != null)) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Views are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio137674_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	// Handle cache service messages
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any cache broadcast only triggers a redraw of the cache-dependent views.
			updateCacheViews();
		}
	}
	
	// Handle audio service messages
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than this one are ignored.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
				intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is looked up lazily, since onStop clears it.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				updatePlayerViews();
				return;
			}
			if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				updateNowPlayingText();
				return;
			}
			// Only ERROR gets past this condition; TRACK_CHANGED and unknown actions end here with
			// no effect.
			if (!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}
	
	// Handle ringtone-setting service messages
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	
			if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	// Handle playlist manager service messages
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Installs a playlist the manager loaded or expanded, requests an expansion when no
			// saved list exists, and hides the spinner when an expansion ends or fails.
			String action = intent.getAction();
			boolean autoPlay = false;
	
			if ("com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Save current AudioService auto-play status
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					autoPlay = true;
				}
				
				// Get preserved states
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				// Set the current playlist and refresh the list
				Playlist loadedList = Audio137674_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded list is written back right away; the expanded branch skips this
					// because expansion was requested with SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					updatePlaylistViews();
					updatePlayerViews();
					updateCacheViews();
				}
			} else if ("com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Load the playlist
				expandPlaylist();
			} else if ("com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Save current AudioService auto-play status
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
					autoPlay = true;
				}

				// Get preserved states
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				
				// Set the current playlist and refresh the list
				Playlist expandedList = Audio137674_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					updateCacheViews();
				}

				hideRefreshAction();
			} else if (!"com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The status string must be the exact name of a PlaylistStatus constant;
					// Enum.valueOf throws IllegalArgumentException otherwise.
					PlaylistStatus parsedStatus = PlaylistStatus.valueOf(status);
					switch (parsedStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	final class CacheRefreshTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground reads through it without a null
		 * check.
		 */
		Audio137674 activity;
		
	    @Override
	    protected final Object doInBackground(Object[] params) {
	    	// Check the playlist items against the cache and update their states
	    	Playlist list = activity.playlist;
	    	boolean result = false;
	    	if ((list != null) && (activity.audioCacheService != null)) {
	    	    // A saved file counts as present only when NetworkState.isWifi() is true and the
	    	    // file exists; online controls requeuing of queued downloads.
	    	    boolean cacheAvailable = NetworkState.isWifi();
	    	    boolean online = NetworkState.isConnected();
	    	    
	    	    if (activity.audioService != null) {
	    	    	boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	    	    	AudioItem playingItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
	    	    	int n = activity.playlist.size();
	    	    	result = false;
	    	    	// The loop stops early once the task is cancelled.
	    	    	for (int i = 0; (i < n) && !isCancelled(); i++) {
	    	    		AudioItem item = activity.playlist.getItem(i);
	    	    		if (item != null) {
	    	    			String uri = item.uri;
	    	    			boolean isPlayingItem = item.isSameAs(playingItem);
	    	    			if (activity.audioCacheService.hasItem(uri)) {
	    	    				CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
	    	    				// Saved entries whose file is no longer present are marked
	    	    				// unsaved; downloaded but unsaved entries become saved when the
	    	    				// file is present, or are reset to NONE.
	    	    				if (cacheItem.saved) {
	    	    					// Playing a cached file that is no longer available
	    	    					if (!(cacheAvailable && activity.localFileExists(cacheItem.fileName))) {
	    	    						activity.audioCacheService.setItemSaved(uri, false);
	    	    						result = true;
	    	    					}
	    	    				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	    	    					if (cacheAvailable && activity.localFileExists(cacheItem.fileName)) {
	    	    						activity.audioCacheService.setItemSaved(uri, true);
	    	    					} else {
	    	    						activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
	    	    					}
	    	    					result = true;
	    	    				}
	    	    				CacheItem.CacheState cacheState = cacheItem.state;
	    	    				// Queued remote items that are not live streams are queued again
	    	    				// while online.
	    	    				if (online && (cacheState == CacheItem.CacheState.QUEUED)) {
	    	    					if (item.isRemote() && !item.type.isLiveStream()) {
	    	    						activity.audioCacheService.queueDownload(item.uri);
	    	    					}
	    	    				} else if (((cacheState == CacheItem.CacheState.PLAYING)
	    	    						|| (cacheState == CacheItem.CacheState.STREAMING))
	    	    						&& (!isPlayingList || !isPlayingItem)) {
	    	    					activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
	    	    					result = true;
	    	    				}
	    	    			}
	    	    			// The service's current item gets STREAMING, PLAYING or PAUSED; when
	    	    			// the service is neither playing nor paused, the loop skips to the
	    	    			// next item.
	    	    			if (isPlayingList && isPlayingItem) {
	    	    				CacheItem.CacheState newState;
	    	    				if (activity.audioService.isPlaying()) {
	    	    					newState = activity.audioService.isStreaming()
	    	    							? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
	    	    				} else {
	    	    					if (!activity.audioService.isPaused()) {
	    	    						continue;
	    	    					}
	    	    					newState = CacheItem.CacheState.PAUSED;
	    	    				}
	    	    				activity.audioCacheService.setItemStatus(uri, newState);
	    	    				result = true;
	    	    			}
	    	    		}
	    	    	}
	    	    } else {
	    	    	// Without an audio service only the saved and downloaded reconciliation is
	    	    	// done.
	    	    	int n = activity.playlist.size();
	    	    	result = false;
	    	    	for (int i = 0; (i < n) && !isCancelled(); i++) {
	    	    		AudioItem item = activity.playlist.getItem(i);
	    	    		if (item != null) {
	    	    			String uri = item.uri;
	    	    			if (activity.audioCacheService.hasItem(uri)) {
	    	    				CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
	    	    				if (cacheItem.saved) {
	    	    					if (cacheAvailable && activity.localFileExists(cacheItem.fileName)) {
	    	    						continue;
	    	    					}
	    	    					activity.audioCacheService.setItemSaved(uri, false);
	    	    				} else {
	    	    					if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
	    	    						continue;
	    	    					}
	    	    					if (cacheAvailable && activity.localFileExists(cacheItem.fileName)) {
	    	    						activity.audioCacheService.setItemSaved(uri, true);
	    	    					} else {
	    	    						activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
	    	    					}
	    	    				}
	    	    				result = true;
	    	    			}
	    	    		}
	    	    	}
	    	    }
	    	} else if (activity.playlist != null) {
	    		AudioCacheService service = activity.audioCacheService;
	    	}
	    	
	    	return new Boolean(result);
	    }
	    
	    @Override
	    protected final void onCancelled() {
	    }
	    
	    @Override
	    protected final void onPostExecute(Object b) {
	    	Boolean result = (Boolean) b;
    		// The list is redrawn only when something changed and the task was not cancelled.
    		if (!isCancelled() && result && (activity.recyclerView != null)) {
            	RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
            }
    	}
	}
	
	/**
	 * Plays the given track through the audio service.
	 * @param trackIndex for the track to play
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		// The adapter installed by refreshList is a PlaylistAdapter, so this cast holds once the
		// list has been set up.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			
			Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
			startService(playServiceIntent);
			
			// Dropped so the title view is looked up again for the new track.
			titleView = null;
			// If not bound yet, the play intent is reused to bind so the connection callback can
			// sync the playlist.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playServiceIntent, trackServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
    
    /**
     * Builds a track label string from the details given.
     * @param item the item object with track and artist strings
     * @return the label
     */
    private String buildTrackLabel(AudioItem item) {    	
    	String info = "";
    	if ((item != null)) {
    		String text_track = item.title;
    		if ((text_track != null) && (text_track.length() > 0)) {    			
	    		// Get more info from release fields
		    	String text_album = item.album;
		    	String text_artist = item.artist;
		    	String text_year = item.year;

		    	boolean hasAlbum = (text_album != null) && (text_album.length() > 0);
		    	boolean hasArtist = (text_artist != null) && (text_artist.length() > 0);
		    	boolean hasYear = (text_year != null) && (text_year.length() > 0);
		    	boolean anyValues = hasAlbum || hasArtist || hasYear;
		    	if (anyValues) {
		    		info = text_track + " (";
			    	if (hasAlbum) {
			    		info = info + text_album;
			    		if (hasArtist) {
			    			info = info + ", " + text_artist;
			    		}
			    		if (hasYear) {
			    			info = info + ", " + text_year;
			    		}
			    	} else if (hasArtist) {
			    		info = info + text_artist;
			    		if (hasYear) {
			    			info = info + ", " + text_year;
			    		}
			    	} else if (hasYear) {
			    		info = info + text_year;
			    	}
			    	info = info + ")";
			    } else {
			    	info = text_track;
		    	}

				// Append the uri for feed items
		    	if (item.isRemote()) {
		    		if (info.length() > 0) {
		    			info = info + " ";
		    		}
		    		info = info + item.uri;
		    	}
	    	} else {
	    		// Use the uri instead
	    		String text_uri = item.uri;
	    		if ((text_uri != null) && (text_uri.length() > 0)) {
	    			info = item.uri;
	    		}
	    	}
    	}
    	
    	return getString(R.string.listening_to, info);
    }
    
    /**
     * Sends the context menu's checked audio track to the ringtone service,
     * after checking storage permission status.
     * @param requestId the request code for the permission requests
     * @param itemId the clicked item's id
     */
    private void ensureStoragePermissionThenSet(int requestId, int itemId) {
    	pendingRingtoneRequest = requestId;
    	pendingRingtoneType = itemId;    	
		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final int permissionCode = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCode != PackageManager.PERMISSION_GRANTED) {        	
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        		String message = getString(R.string.file_save_permission_request);
        		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int id) {
	        			switch (id) {
		        			case DialogInterface.BUTTON_POSITIVE:
		        				String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		        				// pendingRingtoneRequest holds the same value as requestId here,
		        				// so onRequestPermissionsResult receives the matching code.
		        				ActivityCompat.requestPermissions(
		                				Audio137674.this,
		            			        new String[]{permission},
		            			        pendingRingtoneRequest);
		        				break;
		        			case DialogInterface.BUTTON_NEGATIVE:
		        			default:
		        				// Reset pending request
		        				pendingRingtoneRequest = -1;
		        				pendingRingtoneType = -1;
		        				break;
	        			}
	        		}
        		};
        		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        			@Override
        			public void onCancel(DialogInterface dialog) {
        				// Reset pending request
        				pendingRingtoneRequest = -1;
        				pendingRingtoneType = -1;
        			}
        		};
        		
        		showConfirmDialog(message, okListener, cancelListener);
        	} else {
        		ActivityCompat.requestPermissions(
        				this, new String[]{permission}, requestId);
        	}
        } else {
        	// Already got permission to write shared files
        	switch (requestId) {
        		case 1:
        			setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
        			break;
        		case 2:
        			setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
        			break;
        		case 3:
        			setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
        			break;
        		default:
        			break;
        	}
        	// The pending values are cleared here only for the granted path; the other paths leave
        	// them for the permission callbacks to use and clear.
        	pendingRingtoneRequest = -1;
        	pendingRingtoneType = -1;
        }
    }
    
    /**
     * Starts the playlist manager to load the playlist file.
     * @param maxAgeMillis the maximum age of the saved playlist
     */
    private void refreshPlaylist(long maxAgeMillis) {
    	Intent refreshIntent = new Intent("com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.action.LOAD",
				null, this, Audio137674_PlaylistManager.class);
		refreshIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
				"Audio137674_playlist.json");
		refreshIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(refreshIntent);
    }
    
    /**
     * Starts the playlist manager to expand the playlist from the resources.
     */
    private void expandPlaylist() {
    	Intent expandIntent = new Intent("com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.action.EXPAND",
    			null, getApplicationContext(), Audio137674_PlaylistManager.class);
    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    	builder.id = "Audio137674/playlist_589630_617121_137674";
    	builder.source = Playlist.PlaylistSource.MANUAL;
    	builder.shuffleMode = loadShuffleMode();
    	builder.repeatMode = loadRepeatMode();
    	builder.className = getClass().getName();
    	Audio137674_PlaylistManager.setCurrentPlaylist(builder.build());
    	expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
    			R.array.Audio137674_track_files);
    	expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
    			R.array.Audio137674_track_titles);
    	expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    			R.array.Audio137674_track_descriptions);
    	expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    			R.array.Audio137674_track_types);
    	expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137674_playlist.json");
    	expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(expandIntent);
    	showRefreshAction();
    }
    
    /**
     * Sets up the list adapter for the current playlist, restores the list position,
     * and starts auto play if requested.
     */
    private void refreshList() {
    	if (recyclerView == null) {
    		return;
    	}
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio137674));
    	} else {
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    		}
    	}
    	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    	if (preferences != null) {
    		int listIndex = preferences.getInt("listIndex", 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(listIndex);
    		}
    	}
    	if ((playlist != null) && (audioService != null)) {
    		if (autoPlayTrack >= 0) {
    			boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			// Auto play starts only when the service is stopped, or is paused on a different
    			// list, so a paused track from this list is not restarted.
    			if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
    				playTrack(autoPlayTrack);
    			}
    			// The requested track is consumed even when playback was not started.
    			autoPlayTrack = -1;
    		} else {
    			if (!pendingAutoPlay) {
    				return;
    			}
    			boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
    				playTrack(0);
    			}
    		}
    		pendingAutoPlay = false;
    	}
    }
    
    /**
     * Hands the given playlist to the audio service, keeping the selected track and state
     * of the service's current playlist where it matches.
     * @param newList the new playlist
     */
    private void syncServicePlaylist(Playlist newList) {
    	if ((audioService != null) && (newList != null)) {
    		Playlist currentList = audioService.getPlaylist();
    		if (currentList != null) {
    			Playlist.prepare();
    			if (!currentList.matches(playlist)) {
    				if (!currentList.isSamePlaylist(newList)) {
    					return;
    				}
    				int currentTrackIndex = currentList.getCurrentIndex();
    				// For example, when the service's item sat at index 3 but is at index 5 in the
    				// new list, indexOf finds 5 and that becomes the current index.
    				if ((currentTrackIndex == -1) ||
    						!AudioItem.areSame(currentList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
    					// Get index by matching the current item, if not found, then by uri
    					AudioItem serviceItem = audioService.getCurrentItem();
    					if (serviceItem != null) {
    						currentTrackIndex = newList.indexOf(serviceItem);
    						if (currentTrackIndex == -1) {
    							currentTrackIndex = newList.indexOfUri(serviceItem.uri);
    						}
    					} else {
    						currentTrackIndex = -1;
    					}
    				}
    				// An index of -1 or one outside the new list leaves the new list's own current
    				// index as it is.
    				if (newList.isValidIndex(currentTrackIndex)) {
    					newList.setCurrentIndex(currentTrackIndex);
    				}
    			}
    			newList.playbackPosition = audioService.getPlaybackPosition();
    		}
    		audioService.setPlaylist(newList);
    		audioService.playerType = 1;
    	}
    }
    
    /**
     * Shows the track info dialog for the given item and stream metadata.
     * @param item the audio item
     * @param info the stream metadata
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Audio137674.this.removeDialog(3);
					// With no stream data only the item title is shown and the stream section
					// stays empty.
					if ((info == null) || (info == TrackInfo2.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Store it in instance variables
						String lineSeparator = System.getProperty("line.separator");
				        // A non-empty song title goes below the item title after two line
				        // separators.
				        trackInfoTitle = (info.getSongTitle().length() > 0)
				        		? item.title + lineSeparator + lineSeparator
				        				+ info.getSongTitle() : item.title;
				        
				        // A non-zero status selects the online text, zero the offline text.
				        int resId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
				        String status_format = Audio137674.this.getString(resId);
				        
				        String listener_format = Audio137674.this.getString(R.string.metadata_current_listeners,
				        		info.currentListeners, info.uniqueListeners);
				        String peak_format = Audio137674.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
				        String max_format = Audio137674.this.getString(R.string.metadata_max_listeners, info.maxListeners);
				        String bitrate_format = Audio137674.this.getString(R.string.metadata_bitrate, info.bitrate);
				        
				        trackInfoShoutcast = status_format
			        			+ lineSeparator + listener_format + lineSeparator + peak_format
			        			+ lineSeparator + max_format + lineSeparator + bitrate_format;
					}
			        
			        // Stream items have no artist, album or year, so those sections are emptied
			        // and onPrepareDialog hides them.
			        trackInfoArtist = "";
			        trackInfoAlbum = "";
			        trackInfoYear = "";
			        
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio137674.this.showDialog(2);
					
					Audio137674.this.isNewBadHtml(item.uri);
				}
			});
		}
    }
    
    /**
     * The same click listener serves both buttons and tells them apart by the button id it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
    		DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
    }
    
    /**
     * Returns true if the given source differs from the last one that failed to load.
     * @param source the source text
     * @return true if it is new
     */
    private boolean isNewBadHtml(String source) {
    	return ((source != null) && !source.equals(lastBadHtml));
    }
    
    /**
     * Returns true if the cached file at the given path exists.
     */
    private boolean localFileExists(String path) {
    	return (audioCacheService != null) && (path != null) && (path.length() > 0)
    			&& new File(audioCacheService.getFilePath(path)).exists();
    }
    
    private static String formatTime(int millis) {
    	return TimeFormatter.format(millis);
    }
    
    /**
     * Always yields "soundboard_event".
     */
    private static String getEventName() {
    	return "Soundboard".toLowerCase() + "_event";
    }
    
    /**
     * These update helpers touch no views and return false, so a call such as
     * setAutoPlay(updateCacheViews()) passes false.
     */
    private static boolean updatePlayerViews() {
    	return false;
    }
    
    private static boolean updateNowPlayingText() {
    	return false;
    }
    
    private static boolean updateCacheViews() {
    	return false;
    }
    
    private static boolean updatePlaylistViews() {
    	return false;
    }
	
	/** 
	 * Displays the given status message in the track title view. 
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
    }
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Asks for permission to change system settings, to set the given item as a
	 * ringtone, notification, or alarm afterwards.
	 * @param requestId a unique code for the request
	 * @param itemId the position of the item to set as a sound
	 */
	private void requestWriteSettingsThenSet(int requestId, int itemId) {					
		// Save request used after permission granted
		pendingRingtoneRequest = requestId;
		pendingRingtoneType = itemId;
		
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int id) {
    			switch (id) {
        			case DialogInterface.BUTTON_POSITIVE:
        				Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        				permissionIntent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
        				Audio137674.this.startActivityForResult(permissionIntent, 50);
        				break;
        			case DialogInterface.BUTTON_NEGATIVE:
        			default:
        				// Reset pending request
        				pendingRingtoneRequest = -1;
        				pendingRingtoneType = -1;
        				break;
    			}
    		}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Reset pending request
				pendingRingtoneRequest = -1;
				pendingRingtoneType = -1;
			}
		};
		
		showConfirmDialog(message, okListener, cancelListener);
	}
    
    /**
     * True only when the service exists and holds the same playlist as this screen.
     */
    private boolean isPlayingPlaylist() {
    	return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
	
	/**
	 * Checks for write permission to the system settings, on platforms that need it
	 * @return true if write settings is permitted or unnecessary on this platform
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Before the menu exists the request is remembered in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		progressPending = pending;
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}
	
	/**
	 * Called back after the write settings screen
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
	        case 50:	            
	            boolean settingsWriteable = canWriteSettings();
	            if (settingsWriteable) {
	            	int requestId = this.pendingRingtoneRequest;
	            	int itemId = this.pendingRingtoneType;
		            if ((requestId != -1) && (itemId != -1)) {
		            	ensureStoragePermissionThenSet(requestId, itemId);
	            	}
	            } else {
		        	pendingRingtoneRequest = -1;
					pendingRingtoneType = -1;
	            }
	            
	            break;
	        default:
	        	break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
	
    /**
     * Called back from the permission manager, for storage write permission check
     */
	@Override
    public void onRequestPermissionsResult(
    		final int requestCode,
    		final String permissions[], final int[] grantResults) {
    	switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }                
            } break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }                
            } break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }                
            } break;
            default: {
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
    	}
    	
    	// Clear request
    	pendingRingtoneRequest = -1;
    	pendingRingtoneType = -1;
    }
	
	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int typeId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeId);
	}
	
    /**
     * Sends the given audio track to the ringtone service.
     * @param listIndex the position of the item in the current playlist
	 * @param ringtoneType a RingtoneManager constant for the type of sound
     */
    private void setTrackAsSound(int listIndex, int ringtoneType) {
    	// Check external storage mounted
    	boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    	if (mounted) {    		
    		if (playlist != null) {
	    		AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
	    		if (item != null) {
	    			if (item.type.isLiveStream()) {
	    				// Disallow streams
	    				String ringtoneTypeName = getSoundTypeName(ringtoneType);
		    			String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
		    			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		    			return;
	    			}
	    			
	    			// Disallow ringtone on devices without telephony
	    			boolean hasTelephony = hasTelephony();
	    			if (!hasTelephony && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
	    				String message = getString(R.string.unable_to_set_ringtone_on_wifi);
		    			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	    				return;
	    			}
	    			
	    			// Let a service set it
	    			Intent serviceIntent = new Intent(this, SetRingtoneService.class);
	    			serviceIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
	    			serviceIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    			serviceIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	    			this.startService(serviceIntent);
	    		} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();	    			
	    		}
	    	} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	    		
	    	}
    	} else {
    		String message = getString(R.string.unable_to_set_no_external_storage,
    				getSoundTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    	}
    }

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Audio137674.this.playTrack(position);
		Audio137674.getEventName();
		Audio137674.this.getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio137674");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			// Get item from play list rather than view
			AudioItem item = playlist.getItem(position);
        	if (item != null) {
        		menu.setHeaderTitle(item.title);
        	} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}

          	if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
          	}
            if (notificationEnabled) {
            	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
            	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				// The scroll position is restored only when the description section is shown, and
				// it is posted so it runs after the dialog lays out.
				if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
						trackInfoDescription)) {
					// Restore the scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is queried only when its url has not failed before; otherwise
					// an empty result is shown at once.
					if (isNewBadHtml(item.uri)) {
						this.pendingItem = item;
						StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int errorCode) {
								// Only -3 and -1 keep the url, so that stream is not queried again.
								if (errorCode == -3 || errorCode == -1) {
									lastBadHtml = url;
								}
							}
						});
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				this.pendingItem = item;
				TrackInfoListener metadataListener = new TrackInfoListener() {
					@Override
					public void onTrackInfo(final TrackInfo info) {
						// A null result leaves every field null, so the title falls back to the
						// item's own title.
						final String title = (info != null) ? info.title : null;
						final String artist = (info != null) ? info.artist : null;
						final String album = (info != null) ? info.album : null;
						final String year = (info != null) ? info.year : null;
						pendingTask = null;
						pendingItem = null;
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								Audio137674.this.removeDialog(3);
								trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								Audio137674.this.showDialog(2);
							}
						});
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					pendingTask = assetTask;
					try {
						String track = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is prefixed by the playlist folder when one is set, e.g.
						// folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + track : track;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						this.pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackInfo2.empty());
								}
							});
						}
						return;
					}
				}
				// Items that are neither live streams nor assets are read from their uri.
				StreamInfoTask urlTask = new StreamInfoTask(metadataListener);
				pendingTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Audio137674.this.removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * Shows or hides one heading, divider and text group of the track info dialog.
	 * @return true if the text was set and shown
	 */
	private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		if ((text != null) && (text.length() > 0)) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
				return true;
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		return false;
	}
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		// Repeat mode radio group
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
					case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
					default: break;
				}
				MenuItem item = repeatSubmenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * mode starts as SEQUENTIAL, so the fallback branch is skipped and SEQUENTIAL is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Reads the mode stored by setRepeatMode, defaulting to OFF; a stored string that is not a
	 * RepeatMode name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	@Override
	protected void onDestroy() {
		if ((audioService != null) && !isRetained && audioService.isPlaying()) {
			Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopServiceIntent);
		}
		
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
		if ((audioService != null) && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
			    int rotation = display.getRotation();
			    // Stop unless the device was only turned
			    if (lastRotation == rotation) {
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
			    }
			}
		}

		saveListPosition();
		
		// Reset here so that only the retain call made after this pause, during a configuration
		// change, can set it before onDestroy.
		isRetained = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    final boolean retain = true;
	    
	    isRetained = retain;
	    
	    return retain ? super.onRetainCustomNonConfigurationInstance() : null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

		// Save the current TrackInfo task's item
		if (pendingItem != null) {
        	outState.putParcelable("GettingTrackInfo", pendingItem); 
		}
		
		outState.putString("LastBad7Html", lastBadHtml);		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && (trackInfoView != null)) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	        	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * The intent carries only the file name, so the playlist itself is handed to the manager
	 * through its static setter before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.lorvaza.sfxclashroyale.Audio137674.PlaylistManager.action.SAVE",
				null, this, Audio137674_PlaylistManager.class);
		saveIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137674_playlist.json");
        Audio137674_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
    @Override
    protected void onUserLeaveHint() {
		if ((audioService != null) && !isRetained && audioService.isPlaying()) {
			Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopServiceIntent);
		}
    }

    /**
     * Stores the first fully visible row under "listIndex" for refreshList; -1, meaning no row is
     * fully visible, is stored as 0.
     */
    private void saveListPosition() {
        // Save the first fully visible list position
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

}
