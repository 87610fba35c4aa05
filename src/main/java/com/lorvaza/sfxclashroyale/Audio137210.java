package com.lorvaza.sfxclashroyale;

import android.Manifest;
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
 * Soundboard screen for one fixed playlist. It binds to the audio and cache services while
 * started, listens for their broadcasts, and keeps its playlist in step with the one the audio
 * service plays.
 */
public class Audio137210 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sFirstRun = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	int sourceId = -1; 	// the AppInfo source id for this app

	private CacheSyncTask lastCacheSyncTask;

	private Playlist playlist;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;

	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding
	 * covers a bind that is still pending.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean serviceBinding = false;
	private PlaylistLoader cacheObserver;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	private boolean timeBlinkOn = false;

	/**
	 * Created with the activity, so posted work runs on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * True only while the activity is being rebuilt for a configuration change. onUserLeaveHint
	 * and onDestroy read it so they do not stop playback on rotation.
	 */
	private boolean retainedForConfig;

	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private boolean refreshInProgress;
	private MenuItem refreshMenuItem;

	int infoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	TrackInfoTask activeTask;
	AudioItem pendingTrackItem;
	/**
	 * Written from the info task callback and read on the main thread.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private View infoDialogView;

	private String statusText;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private boolean autoPlayPending;
	/**
	 * -1 means no auto-play index or pending permission request.
	 */
	private int autoPlayIndex = -1;
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private Toast toast = null;

	private int customTextColor = -536870913;
	private int customBackgroundColor = -536870913;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareIconEnabled = false;

	// PlayerType.STREAM or PlayerType.POD, selected on start
	//
	private PlayerType playbackType = PlayerType.STREAM;

	private static final int PERMISSION_WRITE_RINGTONE = 1;
	private static final int PERMISSION_WRITE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_WRITE_ALARM_SOUND = 3;

	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static final int INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * The first three group ids share values with the permission request codes 1 to 3. Other
	 * groups must keep clear of 1 to 3.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = PERMISSION_WRITE_RINGTONE;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = PERMISSION_WRITE_NOTIFICATION_SOUND;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = PERMISSION_WRITE_ALARM_SOUND;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_RESUME = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// When the service holds a non-empty playlist that does not match ours, nothing is
			// handed over. The service keeps playing the other playlist and this screen shows its
			// own copy.
			if (playlist != null && audioService != null)
			{
				// adopt the service's copy if it holds this playlist, else hand ours to the service
				//
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Adopting the service's instance keeps its selection and state. From here on,
					// the adapter and the service share one Playlist object.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}

				// auto-play a requested track now that the service is available
				//
				if (autoPlayIndex >= 0)
				{
					// An explicit track index wins over autoPlayPending. The return skips the
					// pending play of track 0, so only one playTrack call is made.
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// Cache records are kept in two files: one shared by all screens and one for this
			// activity.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio137210_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheObserver = null;
		}
	};

	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				// Each tick shows or hides the time, then flips the flag, so the time blinks.
				timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				int pos = audioService.getCurrentPosition();
				// -1 means the service has no position. The bar gets -1 and the time reads "0:00".
				if (pos != -1)
				{
					// update seekbar
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}
				// if playing, set timer for next update
				//
				if (audioService.isPlaying())
				{
					// Updates repeat every 1000 ms only while playing. Pausing or stopping ends
					// the loop.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio137210_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Using this setting will improve performance if the changes in content do not
        // change the child layout size in the RecyclerView
        recyclerView.setHasFixedSize(true);

		// use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// -1 marks "not yet looked up".
		if (sourceId == -1)
		{
			sourceId = AppNames.getDefaultIndex(this);
		}

		boolean gettingInfo = false;
		if (savedInstanceState != null)
		{
			// restore track info variables
			//
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match onSaveInstanceState exactly, including "LastBad7Html". An
			// absent key restores null or false.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null item means an info fetch was running when state was saved.
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				gettingInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// restore status line text
			//
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the status line also sets statusText again through setTrackTitle.
			if (statusText != null)
				setTrackTitle(statusText);

			// restore menu state
			//
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check for a desire to auto-play a track when the playlist is ready
		//
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Despite the name, this holds isLoading. When the manager is already busy, no new load is
		// started, and the result arrives through PlaylistManagerReceiver once it is registered in
		// onStart.
		boolean isLoaded = Audio137210_PlaylistManager.isLoading(this);
		if (!isLoaded)
		{
			// determine if playlist supports expansion
			//
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio137210_track_types, R.array.Audio137210_track_files);

			// if it is expandable, attempt to load the playlist from file else construct
			// a new playlist
			//
			if (playlistExpandable)
			{
				// need refresh option visible if expandable
				//
				needRefreshAction = true;
				// Max age is one day, 24*60*60*1000 = 86,400,000 ms. It drops to 0 while track
				// info is being shown or fetched across a restart.
				refreshPlaylistFile(showingTrackInfo || gettingInfo ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				// A playlist that is not expandable is built synchronously from the resource
				// arrays, so no manager broadcast is involved.
				Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
				loader.id = "Audio137210/playlist_589630_617121_137210";
				Playlist.PlaylistExpander expander = loader.withResources(this, R.array.Audio137210_track_files, R.array.Audio137210_track_titles,
					R.array.Audio137210_track_descriptions, R.array.Audio137210_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Without saved state, the expandable flag is worked out again. With saved state, the
			// restored flags are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio137210_track_types, R.array.Audio137210_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The menu may not exist yet. showRefreshAction then records refreshInProgress, and
			// onCreateOptionsMenu replays it.
			if (Audio137210_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// make sure we get the proper volume while on the activity
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// trigger the content part of the ad to load
		//
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// remember the rotation so a pause caused by rotating does not stop playback
		//
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Without a display, the rotation stays -1. It then never equals a real rotation, so
		// onPause never stops playback.
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (shareIconEnabled)
		{
			// find the share menu item
			//
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				// always show it as an action
				//
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		}
		else
		{
			// disable the share menu option
			//
			menu.removeItem(R.id.share);
		}

		// if per-activity refresh display option is enabled
		//
		if (needRefreshAction)
		{
			// refreshMenuItem is null whenever the item is removed. show and hideRefreshAction
			// depend on that.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// let the base class add its stuff
		//
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only written when present. On restore, a missing key yields null and no fetch is
		// resumed.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// if currently showing info, get the scroll position
		//
		if (showingTrackInfo && infoDialogView != null)
		{
			// The scroll offset is saved only while the info dialog view exists. Otherwise the
			// restore falls back to 0.
			View view = infoDialogView.findViewById(R.id.scrollview);
			if (view != null)
			{
				infoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		// save track info info
		//
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		// save the refresh action state
		//
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// These are managed dialogs. onCreateDialog runs once per id until removeDialog is called,
		// while onPrepareDialog runs on every show. PROGRESS_DIALOG is removed after each use, so
		// it is built fresh each time.
		switch (id)
		{
			case PROGRESS_DIALOG:
				ProgressDialog fetchProgress = new ProgressDialog(this);
				fetchProgress.setMessage(getString(R.string.getting_track_info));
				fetchProgress.setIndeterminate(true);
				fetchProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only acts while a task runs. Clearing pendingTrackItem stops
						// a rebuilt dialog from restarting the fetch.
						if (activeTask != null)
						{
							activeTask.cancel(true);
							activeTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				ProgressDialog progress =fetchProgress;
				dialog = progress;
				break;
			case INFO_DIALOG:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
                    // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                    // dialog's children after it is built.
                    infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					dialog = builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(infoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
								}
							})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
							.create();
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case INFO_DIALOG:
				// The dialog is only filled while showingTrackInfo is true. Both of its dismiss
				// paths reset that flag.
				if (!showingTrackInfo || infoDialogView == null)
					 return;

				// update title
				//
				TextView titleText = (TextView)infoDialogView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

				// manage artist text
				//
				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistLine = infoDialogView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)infoDialogView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// manage album text
				//
				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumLine = infoDialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView)infoDialogView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				// manage year text
				//
				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearLine = infoDialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView)infoDialogView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				// manage shoutcast text
				//
				View shoutHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutLine = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutText = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (shoutHeading != null)
						shoutHeading.setVisibility(View.VISIBLE);
					if (shoutLine != null)
						shoutLine.setVisibility(View.VISIBLE);
					if (shoutText != null)
					{
						shoutText.setText(trackShoutcast);
						shoutText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutHeading != null)
						shoutHeading.setVisibility(View.GONE);
					if (shoutLine != null)
						shoutLine.setVisibility(View.GONE);
					if (shoutText != null)
						shoutText.setVisibility(View.GONE);
				}

				// manage track description text
				//
				View descHeading = infoDialogView.findViewById(R.id.description_heading);
				View descLine = infoDialogView.findViewById(R.id.description_line);
				TextView descText = (TextView)infoDialogView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (descHeading != null)
						descHeading.setVisibility(View.VISIBLE);
					if (descLine != null)
						descLine.setVisibility(View.VISIBLE);
					if (descText != null)
					{
						descText.setText(trackDescription);
						descText.setVisibility(View.VISIBLE);

						// restore the scroll position once the view is laid out
						//
						final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout. Scrolling earlier
							// would be clamped to the not-yet-measured height. It only happens
							// when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descHeading != null)
						descHeading.setVisibility(View.GONE);
					if (descLine != null)
						descLine.setVisibility(View.GONE);
					if (descText != null)
						descText.setVisibility(View.GONE);
				}
				break;

			case PROGRESS_DIALOG:
				// With no pending item, there is nothing to fetch.
				if (pendingTrackItem != null)
				{
					// if it is a stream, get stream info
					//
					if (pendingTrackItem.type.isLiveStream())
					{
						// if the HTML doc associated with last bad stream for this track is the
						// same as the one we are about to fetch information for, then don't fetch it again,
						// short circuit right to the fallback feedback mode of no info found
						//
						if (isNewBadHtml(pendingTrackItem.uri))
						{
							final AudioItem item = pendingTrackItem;

							// save this track item for later reference
							//
							pendingTrackItem = item;

							StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {
								@Override
								public void onError(String html, int errorCode)
								{
									// on failure, remember the HTML doc so it is not fetched again
									// The stored value is later compared with a track's file
									// name in isNewBadHtml. A request whose file name equals
									// it skips the network fetch.
									lastBadHtml = html;
								}

								@Override
								public void onTrackInfo(TrackInfo2 info)
								{
									// On failure, info is TrackInfo2.empty().
									// applyTrackInfo recognises that value by reference and falls
									// back to the item's own title.
									showTrackInfo(item, info);
								}
							};

							// start task to get stream info
							//
							StreamInfoTask2 task = new StreamInfoTask2(callback);
							activeTask = task;
							task.execute(pendingTrackItem.uri);
						}
						else
						{
							// this HTML page is a known invalid format so jump right to "no result found"
							//
							TrackInfo2 nullInfo = TrackInfo2.empty();
							showTrackInfo(pendingTrackItem, nullInfo);
						}
					}
					else // get asset or remote file info
					{
						final AudioItem item = pendingTrackItem;
						pendingTrackItem = item;
						TrackInfoListener callback = new Audio137210TrackInfoListener(this, item);

						// get info for an asset file if it is an asset
						//
						if (item.isAsset())
						{
							AssetInfoTask aTask = new AssetInfoTask(callback);
							activeTask = aTask;
							try
							{
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path is folder plus file name. For example, folder
								// "sounds" and "a.mp3" give "sounds/a.mp3". An empty or null
								// folder leaves the name as it is.
								if (folder != null && !"".equals(folder))
									fileName = folder + "/" + fileName;
								// openFd throws IOException when the asset is missing or stored
								// compressed. That is handled in the catch below.
								aTask.execute(getAssets().openFd(fileName));
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// These are cleared before the posted call, so a later request is
								// not blocked by a task that never ran.
								activeTask = null; // if execute fails, must clear task object
								pendingTrackItem = null;
								if (handler != null)
								{
									// A null info takes the fallback branch in applyTrackInfo,
									// which shows the item's title and description only.
									handler.post(new Runnable() {
										public void run()
										{
											showTrackInfo(item, null);
										}
									});
								}
							}

						}
						else // get info for remote file
						{
							StreamInfoTask task = new StreamInfoTask(callback);
							activeTask = task;
							task.execute(pendingTrackItem.uri);
						}
					}
				}
				else
				{
					// activity was killed, dialog should be closed state should be reset
					//
					if (handler != null)
					{
						// Removal is posted rather than done inline, so the dialog is not removed
						// while it is still being prepared for showing.
						handler.post(new Runnable() {
							public void run()
							{
								removeDialog(PROGRESS_DIALOG);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean done = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				// record refresh event
				//
				{
					String activityTitle = getActivityTitleForAnalytics();
					String eventName = getEventName();
					Analytics.logEvent("Soundboard", "Refresh", "Audio137210");
				}
				done = true;
				break;

			case R.id.goto_current_track:

				// This always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;

			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				break;

			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					done = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					done = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					done = true;
				}
				break;

			case R.id.share:
				{
					// share a text naming the track (and its link, if it has one)
					//
					String activePart = "";
					// The share text names the service's current track when it has one, plus its
					// link for web links. Otherwise it uses the local selection.
					if (audioService != null && audioService.isActive())
					{
						// if playing a track, get the track's name and link
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							activePart = getString(R.string.listening_to, title);

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isShareable())
						{
							if (activePart.length() > 0)
								activePart += " ";
							activePart += currentItem.uri;
						}
					}
					else
					{
						// if no track is playing then use the current selection
						if (playlist != null && playlist.getCurrentIndex() != -1)
						{
							activePart = buildTrackLabel(playlist.getCurrentItem());
						}
					}
					// An empty label falls back to "listening to" with the app name.
					String title = activePart.length() == 0
						? getString(R.string.listening_to, AppNames.getName(this, sourceId))
						: activePart;

					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, title);
					startActivity(sendIntent);
					done = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					// Stop is sent as a start command carrying the service's stop action,
					// addressed to the bound service's class.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				done = true;
				break;
		}

		boolean result = true;
		if (!done)
			result = super.onOptionsItemSelected(item) ? true : false;
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem settingsItem = menu.findItem(R.id.repeat_mode);
		if (settingsItem != null)
		{
			SubMenu submenu = settingsItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					// default sits before OFF, so any unexpected mode checks the "off" item.
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = submenu.findItem(id);
				if (item != null)
				{
					// mark the current repeat mode
					//
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (audioService != null && audioService.isPlaying())
		{
			// stop playback unless the pause comes from a rotation
			//
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
			{
				int rotation = display.getRotation();
				// Rotation is unchanged, so this pause is not a rotation and playback stops. A
				// configuration change that leaves the rotation value the same stops playback as
				// well.
				if (displayRotation == rotation)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
		}
		saveListPosition();
		// Only a retain call made after this pause counts. Android calls
		// onRetainCustomNonConfigurationInstance between onStop and onDestroy on a configuration
		// change, and that sets the flag again.
		retainedForConfig = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			// The playlist is reloaded or re-expanded according to its saved status. Other
			// statuses leave it as it is.
			AdManager.refresh();

			// reload or re-expand the playlist depending on its saved status
			//
			PlaylistStatus status = Audio137210_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				refreshPlaylistFile(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// reset the player type on start since there may be a pending change
		// in the preference
		//
		playbackType = PodcastPreferences.getPlayerType(this);

		// start service and and bind to it.
		//
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding covers the gap between bindService and onServiceConnected, so onStart
			// does not bind twice.
			serviceBinding = true;

			Intent startIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
				SoundboardService.class);
			startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
			// Binding passes this intent to onBind, not onStartCommand. The START action and
			// PLAYER_TYPE extra only matter if the service reads them there.
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// A null receiver field means "not registered". onStop unregisters each one and clears it,
		// so each start registers exactly once.
		if (audioReceiver == null)
		{
			IntentFilter playerStatusFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
			playerStatusFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerStatusFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
			playerStatusFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
			playerStatusFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
			playerStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, playerStatusFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter plFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plFilter.addAction("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plFilter.addAction("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plFilter.addAction("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plFilter.addAction("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager.broadcast.ERROR");
			plFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, plFilter);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The base result is returned unchanged. Only the flag matters here.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null)
		{
			// onUserLeaveHint fires when the user leaves on purpose, for example with Home.
			// Playback stops unless a configuration change is under way.
			if (!retainedForConfig && audioService.isPlaying())
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// if the playlist might have changed from when it was loaded,
		// save it.
		//
		if (playlistExpandable && !Audio137210_PlaylistManager.isSaving(this))
		{
			// The save is skipped while the manager is already saving. Only expandable playlists
			// are written to file.
			savePlaylist();
		}

		// terminate any sync between playlist and cache
		//
		if (lastCacheSyncTask != null)
		{
			// cancel(true) makes isCancelled true, which ends the task's loops and suppresses its
			// onPostExecute refresh.
			lastCacheSyncTask.cancel(true);
			lastCacheSyncTask = null;
		}

		// unbind from the service
		//
		if (serviceBound)
		{
			// Only a completed bind is undone. serviceBinding is reset so the next onStart binds
			// again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// unregister for broadcasts
		//
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are looked up again lazily; setTrackTitle re-finds the title view.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy()
    {
		if (audioService != null)
		{
			// if stopping completely
			//
			if (!retainedForConfig && audioService.isPlaying())
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		if (activeTask != null)
		{
			activeTask.cancel(true);
			activeTask = null;
		}
		// The pending item is dropped, so a recreated activity does not resume an info fetch.
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Playback starts at the playlist's current index, or at 0 when there is no
				// playlist.
				startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
				startService(startIntent);

				// record play event
				//
				{
					String activityTitle = getActivityTitleForAnalytics();
					String eventName = getEventName();
					Analytics.logEvent("Soundboard", "Play", "Audio137210");
				}
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{

			// prev and next go to the service only when it holds this playlist. Otherwise they
			// just move the local selection and redraw the rows.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				// if not playing this playlist, just select the previous track
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				// if not playing this playlist, just select the next track
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				String toastText = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				String toastText = getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// switch through the 3 different repeat modes: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF -> ...
			switch (getRepeatMode())
			{
				case OFF:
					// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its
					// toast.
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		// clicking always plays the track
		//
		playTrack(position);

		String activityTitle = getActivityTitleForAnalytics();
		String eventName = getEventName();
		Analytics.logEvent("Soundboard", "Play", "Audio137210");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is offered only on devices with telephony.
			if (ringtoneEnabled && hasTelephony())
			{
				// The item id carries the adapter position and the group id picks the action.
				// onContextItemSelected decodes both.
				MenuItem ringtoneItem = menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				MenuItem notificationItem = menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				MenuItem alarmItem = menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				MenuItem shareItem = menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// item.getItemId() is the position within the adapter
		//
		int position = item.getItemId();
		// An item id of -1 did not come from this adapter's context menu.
		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case CONTEXT_MENU_GROUP_SET_RINGTONE:
				if (ringtoneEnabled)
				{
					// The write-settings permission is checked first. Only after it is granted is
					// storage permission asked for.
					if (canWriteSettings())
						requestStoragePermissionAndSet(PERMISSION_WRITE_RINGTONE, position);
					else
						requestSettingsPermissionAndSet(PERMISSION_WRITE_RINGTONE, position);
					// Handled even when nothing was set yet. The rest continues through permission
					// callbacks.
					return true;
				}
				else
					break;

			case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSet(PERMISSION_WRITE_NOTIFICATION_SOUND, position);
					else
						requestSettingsPermissionAndSet(PERMISSION_WRITE_NOTIFICATION_SOUND, position);
					return true;
				}
				else
					break;

			case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStoragePermissionAndSet(PERMISSION_WRITE_ALARM_SOUND, position);
					else
						requestSettingsPermissionAndSet(PERMISSION_WRITE_ALARM_SOUND, position);
					return true;
				}
				else
					break;

			case CONTEXT_MENU_GROUP_SHARE:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							String activePart = buildTrackLabel(selectedItem);
							String title = activePart.length() == 0
								? getString(R.string.listening_to, AppNames.getName(this, sourceId))
								: activePart;

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						pendingTrackItem = selectedItem;
						// The fetch itself starts in onPrepareDialog for PROGRESS_DIALOG.
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);

					// only remote files that are not streams can be downloaded
					//
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code. Intents that differ only
						// in extras count as the same PendingIntent, so a shared code would reuse
						// the earlier track index and title.
						int requestCode = RequestCodes.next();
						Playlist pl = playlist;
						String title = selectedItem.title;

						// create an intent to cause the track to play
						Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
						if (pl != null)
							playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", pl.id);
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio137210_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);

						// let the service reload the playlist before playing
						//
						Intent loadPlaylistIntent = Audio137210_PlaylistManager.createLoadIntent(this, "Audio137210_playlist.json");
						// Flags 0 with an existing match keeps the old extras. The fresh
						// RequestCodes.next() value is what keeps this load intent separate from
						// earlier ones.
						PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", loadIntent);

						// download the file, then play it when done
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{

							// With the cache service bound, the download is requested directly.
							// Otherwise the same request goes as a start command.
							if (cacheService != null)
							{
								cacheService.download(selectedItem.uri, false, true, pendingIntent);
							}
							else
							{
								// start the service that will download the file
								Intent serviceIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
								serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// record play event
						//
						{
							String activityTitle = getActivityTitleForAnalytics();
							String eventName = getEventName();
							Analytics.logEvent("Soundboard", "Play", "Audio137210");
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.queueDownload(selectedItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
							serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_RESUME:
				playTrack(position);

				// record play event
				//
				{
					String activityTitle = getActivityTitleForAnalytics();
					String eventName = getEventName();
					Analytics.logEvent("Soundboard", "Play", "Audio137210");
				}
				break;

			case CONTEXT_MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null)
				{
					// Pause, stop and reset act on the service only when the row is the current
					// track of the playlist it is playing.
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent)
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent)
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_RESET:
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent)
					{
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						// seek to the start for the next play
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
					}

					// A row that is not current is only reset in the cache, and only when the
					// cache service is bound.
					if (!isCurrent && cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(position), 0);
					}

					// refresh the rows if anything was reset
					//
					boolean changed = (isCurrent || cacheService != null);

					// True whenever the cache service is bound, even if the position was already
					// 0.
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case CONTEXT_MENU_GROUP_DELETE:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(selectedItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the sound type, 1 to 3, matching the codes passed to
		// requestPermissions.
		switch (requestCode)
		{
			case PERMISSION_WRITE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_WRITE_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_WRITE_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every result, granted or not, including codes handled
		// by the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Set the given time text in the current time view.
	 */
	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Select the track at the given index and ask the audio service to play it.
	 * @param index
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// The item comes through the adapter. Without an adapter nothing plays, but the selection
		// has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			// store the current playlist in the audio service
			//
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);

			startService(playIntent);
			// The title view is looked up again on the next status update.
			trackTitleView = null;

			// bind to the service so it gets started and we can access it
			//
			if (!serviceBound)
			{
				// Binding with the play intent when not bound gives the activity a service
				// reference for later commands.
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Get a permission to try to set a ringtone, notification or alarm sound using the
	 * selected track. If the permission has not been granted, then we will ask first.
	 *
	 * @param type
	 * @param trackIndex
	 */
	private void requestStoragePermissionAndSet(int type, int trackIndex)
	{
		// save the request in case we get the permission and have to try again
		//
		pendingRequestCode = type;
		// The type and track are kept because the permission and settings callbacks only return a
		// request code.
		pendingTrackIndex = trackIndex;

		// if we do not have permission to write this setting then request it
		//
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// explain the request first if the user denied it before
			//
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE: {
									// The pending type doubles as the request code, so
									// onRequestPermissionsResult can tell which sound to set.
									ActivityCompat.requestPermissions(Audio137210.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:{
									// clear the set ringtone action
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}

								default: {
									// clear the set ringtone action
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// The rationale path and this direct path use the same code, so both results are
				// handled alike.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else  // already have permission to write this setting
		{
			// Maps the request type to its RingtoneManager type. Any other value sets nothing and
			// only clears the pending request.
			switch (type)
			{
				case PERMISSION_WRITE_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				case PERMISSION_WRITE_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_WRITE_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
			}

			// clear the set ringtone action
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Ask the user to allow writing system settings, then continue setting the
	 * ringtone, notification or alarm sound.
	 *
	 * @param type
	 * @param trackIndex
	 */
	private void requestSettingsPermissionAndSet(int type, int trackIndex)
	{
		// save the request in case we get the permission and have to try again
		//
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE: {
							Intent manage_settings_intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI must name this app, or the settings screen opens for
							// another package.
							manage_settings_intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
							startActivityForResult(manage_settings_intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:{
								// clear the set ringtone action
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							default: {
								// clear the set ringtone action
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// after returning from the write settings screen, continue the pending action
		// if the permission was granted, else drop it
		//
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			// The permission is checked again here, and resultCode is not used.
			if (canWriteSettings())
			{
				// Both values must still be set. Any dialog dismissal in between clears them.
				if (pendingRequestCode != -1 &&
					pendingTrackIndex != -1)
				{
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// clear the set ringtone action
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio137210_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// trigger the content part of the ad to load
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRGB, int swatchBody)
	{
		// -1 means no swatch, so the previous toolbar colour is kept.
		if (swatchRGB != -1)
			toolbarColor = swatchRGB;
	}

	/**
	 * Give the current playlist to the list adapter, restore the list position
	 * and start any pending auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// set the new playlist to the Adapter
		//

		if (recyclerView.getAdapter() == null)
		{
			// construct list adapter and fill the data
			//
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio137210);
			// The adapter is created on the first call. Later calls only swap the playlist.
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// scroll to saved list position
		int savedPlaylistPos = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// The position saved by saveListPosition. 0 when no value has been stored yet.
			savedPlaylistPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(savedPlaylistPos);
		}

		// auto-play could not happen until the playlist was ready
		//
		if (playlist == null || audioService == null)
			return;
		// Reaching here means both the playlist and the service are present. While either is
		// missing, the return above leaves autoPlayIndex and autoPlayPending set, so
		// onServiceConnected can act on them later.
		if (autoPlayIndex >= 0)
		{
			// play if nothing is playing, or if paused on a different playlist
			//
			boolean isLocal = playlist.isSamePlaylist(audioService.getPlaylist());
			// && binds tighter than ||. A track is played if the service is stopped, or if it is
			// paused on another playlist. A paused local playlist is left alone, and a playing
			// service is never interrupted.
			if (audioService.isStopped() || audioService.isPaused() && !isLocal)
				playTrack(autoPlayIndex);
			// The requested index is used up even when the track did not play.
			autoPlayIndex = -1;
		}
		else if (autoPlayPending)
		{
			boolean isLocal = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isLocal)
				playTrack(0);
		}
		else
		{
			return;
		}
		autoPlayPending = false;
	}

	private void saveListPosition()
	{
		// save the list position
		//
		if (layoutManager != null)
		{
			// Nothing fully visible, for example an empty list, yields NO_POSITION, stored as 0.
			int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPos == RecyclerView.NO_POSITION)
				listPos = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listPos);
					// commit writes synchronously, so the value is on disk before the activity may
					// be killed.
					editor.commit();
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		// store the repeat mode so we can re-load it on next start
		//
		SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is stored by enum name in a named preferences file. getRepeatMode reads
				// it back with valueOf, so renaming a constant breaks the stored value.
				editor.putString(("REPEAT_MODE"), mode.name());
				editor.commit();
			}
		}

		// if a message is supplied, show a toast
		//
		if (msg != null && msg.length() > 0)
		{
			if (msg != null && msg.length() > 0)
			{
				// One Toast is reused, so quick taps replace its text and do not queue several
				// toasts.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Get the saved repeat mode, falling back to the playlist's or the service's.
	 * @return the repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (mode == null)
		{
			mode = Playlist.RepeatMode.OFF;
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
		}
		return mode;
	}

	/**
	 * Get the shuffle mode; this activity always plays sequentially.
	 * @return the shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
		}
		return shuffleMode;
	}

	/** update the status text shown as the track title */
	private void setTrackTitle(String title)
	{
		// Kept in statusText so the line survives recreation through onSaveInstanceState.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private static String getEventName()
	{
		// Yields "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Save the current playlist w/state info (shuffle, repeat, selection, play position, etc.)
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager.action.SAVE", null, this, Audio137210_PlaylistManager.class);
		saveIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137210_playlist.json");
		// The playlist is handed over through a static slot, not the intent. It must be set before
		// startService, or the manager may read an older playlist.
		Audio137210_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// receives the playlist manager's load, expand, save and error broadcasts
	//
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// hand the new playlist to the service if it has none or holds this one
				//
				boolean autoPlay = false;
				// autoPlay is decided before the playlist field is replaced, so it is matched
				// against the old playlist.
				if (audioService != null)
				{
					Playlist current = audioService.getPlaylist();
					autoPlay = current == null || current.isSamePlaylist(playlist);
				}

				// keep the current repeat and shuffle settings
				//
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The repeat and shuffle modes were read before the swap, so the loaded file
				// cannot override the user's current settings.
				Playlist loadedPlaylist = Audio137210_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// sync up the current playlist with the service's
					//
					syncPlaylist(playlist);

					refreshPlaylistView();
					// The freshly loaded playlist is written straight back, so the saved file
					// carries the current repeat and shuffle modes.
					savePlaylist();

					// autoPlay can only be true when audioService was non-null above.
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// playlist was not found, expand it and save the expanded version for later use.
				//
				expandPlaylist();
			}
			else if ("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// hand the new playlist to the service if it has none or holds this one
				//
				boolean autoPlay = false;
				if (audioService != null)
				{
					Playlist current = audioService.getPlaylist();
					autoPlay = current == null || current.isSamePlaylist(playlist);
				}

				// keep the current repeat and shuffle settings
				//
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio137210_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// sync up the current playlist with the service's
					//
					syncPlaylist(playlist);

					refreshPlaylistView();
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// The refresh progress is hidden even when no expanded playlist is available.
				hideRefreshAction();
			}
			else if ("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							// the refresh is over, the user has to start another one
							//
							hideRefreshAction();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Give the service the reloaded playlist, keeping the service's current
	 * track selected when the service is playing this playlist.
	 * @param reference
	 */
	private void syncPlaylist(Playlist reference)
	{
		if (audioService != null && reference != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.prepare();
				// This is compared against the playlist field, not the reference argument. Both
				// callers pass the field itself. If the service already holds this exact object,
				// the index sync is skipped.
				if (!currentPlaylist.matches(playlist))
				{
					// if this is not the same playlist, do nothing
					if (!currentPlaylist.isSamePlaylist(reference))
						return;

					// sync the selected index, trying the item first and then its file name
					//
					int startIndex = currentPlaylist.getCurrentIndex();
					// The service's index is trusted only if its item is still the one being
					// played. Otherwise the item is looked up by identity first, then by file
					// name.
					if (startIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(startIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							startIndex = reference.indexOf(item);
							if (startIndex == -1)
								startIndex = reference.indexOfUri(item.uri);
						}
						else
						{
							startIndex = -1;
						}
					}
					// An index that is not found (-1) leaves the reference's selection unchanged.
					if (reference.isValidIndex(startIndex))
					{
						reference.setCurrentIndex(startIndex);
					}
				}
				// The playback position is carried over even when the objects are the same, so the
				// new playlist resumes where the service is.
				reference.playbackPosition = audioService.getPlaybackPosition();
			}

			// replace the player's current playlist
			audioService.setPlaylist(reference);
			// The service's playlist is replaced whenever it had none or held a matching one. A
			// non-matching playlist returned earlier.
			audioService.playerType = 1;
		}
	}

	private void refreshPlaylistFile(long maxAgeInMilliSecs)
	{
		Intent loadIntent = new Intent("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager.action.LOAD", null, this, Audio137210_PlaylistManager.class);
		loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137210_playlist.json");
		// The manager decides from this age whether the saved file is fresh enough.
		loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Start the PlaylistManager to expand the playlist from the track arrays
	 * and save the result, showing the refresh progress meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.lorvaza.sfxclashroyale.Audio137210.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio137210_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio137210/playlist_589630_617121_137210";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The expander's playlist goes through the same static slot. The resource array ids follow
		// as extras, so the manager can fill in the tracks.
		Audio137210_PlaylistManager.setCurrentPlaylist(expander.build());

		// provide all of the array Ids so they can be loaded.
		//
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137210_track_files);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137210_track_titles);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio137210_track_descriptions);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137210_track_types);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio137210_playlist.json");

		// save the expanded list
		//
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Progress shows only after the expand has been requested. If the menu does not exist yet,
		// showRefreshAction defers it through refreshInProgress.
		startService(expandIntent);

		// show the progress action
		showRefreshAction();
	}

	/**
	 * Show the refresh progress on the refresh action.
	 */
	private void showRefreshAction()
	{
		// refreshMenuItem is non-null only while the menu holds the refresh item.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

		// if invoked before the menu was created, remember to show the
		// progress once the menu item exists
		//
		refreshInProgress = refreshMenuItem == null;
	}

	// hide the refresh progress
	//
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// The flag is reset in every case, so a later onCreateOptionsMenu does not restart the
		// progress.
		refreshInProgress = false;
	}

	// check whether the audio service holds this activity's playlist
	//
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private String buildTrackLabel(AudioItem item)
	{
		// Example: title "Horn", album "Set", artist "Band" gives "Horn (Set, Band)". With no
		// title the file name is used, and a null item gives an empty name.
		String trackName = "";
		boolean hasTitle = false;
		if (item != null)
		{
			hasTitle = item.title != null && item.title.length() > 0;
			if (hasTitle)
			{
				String title = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// album/artist/year get appended in parentheses when present
				//
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// Web links get the link appended after a space.
				if (item.isShareable())
				{
					if (title.length() > 0)
						title += " ";
					String link = item.uri;
					title += link;
				}

				trackName = title;
			}
			else
			{
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
					trackName = item.uri;
			}
		}
		// The label is always wrapped in the "listening to" string.
		return getString(R.string.listening_to, trackName);
	}

	// show a dialog asking for a permission
	//
	private void showPermissionDialog(String requestText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceler)
	{
		// One listener handles both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(requestText)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(canceler)
			.create().show();
	}

	// return whether the cached copy of fileName exists
	private boolean isCachedFile(String fileName)
	{
		boolean isCached = false;
		// False when the cache service is not bound or the name is empty.
		if (cacheService != null && fileName != null && fileName.length() > 0)
		{
			String cachedUri = cacheService.getFilePath(fileName);
			File f = new File(cachedUri);
			boolean fileExists = f.exists();
			isCached = fileExists;
		}
		return isCached;
	}

	private boolean canWriteSettings()
	{
		// Before API 23, write-settings access is granted at install. canWrite only exists from
		// API 23.
		boolean hasPermission = true;

		// marshmallow protection
		//
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			hasPermission = Settings.System.canWrite(this);

		return hasPermission;
	}

	// returns true if the html doc is *not* the last bad one that we encountered,
	// so a page already known to be bad is not fetched again
	//
	private boolean isNewBadHtml(String html)
	{
		boolean isNew = false;
		if (html != null)
		{
			// A null file name counts as "not new", so the caller shows empty info without
			// starting a task.
			isNew = !html.equals(lastBadHtml);
		}
		return isNew;
	}

	// show the track info dialog for the item. info may be null if processing failed at the source
	//
	void showTrackInfo(AudioItem item, TrackInfo2 info)
	{
		// These are cleared at once, so a new info request can start even before the posted dialog
		// work runs.
		activeTask = null;
		pendingTrackItem = null;

		// Dialog calls are posted to this handler. It was built with the activity on the main
		// thread, so the task callbacks never touch dialogs directly.
		if (handler != null)
		{
			final AudioItem fItem = item;
			final TrackInfo2 fInfo = info;
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// dismiss the progress dialog if it is showing
					//
					removeDialog(PROGRESS_DIALOG);

					// update track info vars, which are displayed in the dialog
					//
					applyTrackInfo(fItem, fInfo);

					// no scrolling
					//
					infoScrollY = 0;

					showingTrackInfo = true;

					showDialog(INFO_DIALOG);

					isNewBadHtml(fItem.uri);
				}
			});
		}
	}

	// copy the track info into the fields shown by the info dialog
	//
	private void applyTrackInfo(AudioItem item, TrackInfo2 info)
	{
		// This compares references, not contents. A failed fetch reads as "no info" only when
		// TrackInfo2.empty() returns the same instance every time.
		if (info != null && info != TrackInfo2.empty())
		{
			// store other info in the member vars
			//
			String lineSep = System.getProperty("line.separator");
			// Example: item title "Radio" and stream title "Song" give "Radio", two line
			// separators, then "Song". An empty stream title leaves just "Radio".
			trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
			StringBuilder shoutcast = new StringBuilder();
			// Any non-zero status is shown as online. Zero is shown as offline.
			shoutcast.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			shoutcast.append(lineSep);
			shoutcast.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			shoutcast.append(lineSep);
			shoutcast.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			shoutcast.append(lineSep);
			shoutcast.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			shoutcast.append(lineSep);
			shoutcast.append(getString(R.string.metadata_bitrate, info.bitrate));
			trackShoutcast = shoutcast.toString();
		}
		else
		{
			// store some reasonable info in member vars
			trackTitle = item.title;
			trackShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides those rows. Only the
		// title, stream block and description can show.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

    private void setAsSound(int track, int type)
	{
		// avoid crashes if external storage is unavailable
		//
		String state = Environment.getExternalStorageState();
		// Setting a sound needs mounted external storage. Otherwise the user is told and nothing
		// is sent.
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

        // let the ringtone service set the track as the requested sound
        //
		if (playlist != null)
		{
			AudioItem currentItem = null;
			// An out-of-range index leaves currentItem null, which leads to the "could not get
			// selected item" toast.
			if (playlist.isValidIndex(track))
				currentItem = playlist.getItem(track);
			if (currentItem != null)
			{
				// if item is a stream, warn and exit, if there is no telephony and the request is for a ringtone, warn and exit
				if (currentItem.type.isLiveStream())
				{
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
					return;
				}
				else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					// A ringtone cannot be set without telephony. Notification and alarm sounds
					// still can.
					Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}
			}

			if (currentItem != null)
			{
				// The ringtone service needs the audio folder to find asset tracks.
				Intent serviceIntent = new Intent(this, SetRingtoneService.class);
				serviceIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", currentItem);
				serviceIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder); // need to know the folder for the asset
				serviceIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
				startService(serviceIntent);
			}
			else
			{
				Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type)
	{
		int stringId = -1;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types are valid. Callers pass nothing else.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private boolean hasTelephony()
	{
		// With no TelephonyManager, the device is treated as having telephony.
		boolean status = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
			status = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return status;
	}

	// receives the ringtone service's result broadcasts
	//
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// receives the audio service's state, position and error broadcasts
	//
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// only react to broadcasts about this activity's playlist
			//
			if (!isPlayingThisPlaylist())
				return;

			// Broadcasts arrive only after the isPlayingThisPlaylist check above, so they are
			// dropped while the service is unbound or on another playlist.
			if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
				intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null)
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					// A missing position extra moves the bar to 0.
					int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	// brings the cache records of the playlist's tracks in line with the files and the player state
	//
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] arguments)
		{
			boolean changed = false;
			// With no playlist or cache service there is nothing to sync, and the result is false.
			if (activity.playlist == null || activity.cacheService == null)
			{
				return new Boolean(changed);
			}

			// Off Wi-Fi, fileExists and realCached are always false. Every
			// cached flag is then cleared and downloaded records reset to NONE.
			boolean isWifi = NetworkState.isWifi();
			boolean isConnected = NetworkState.isConnected();
			if (activity.audioService != null)
			{
				// the selected item only counts if the service is playing this playlist
				boolean currentPlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// AudioItem.empty() stands in when the service plays another playlist, so no row
				// counts as selected.
				AudioItem currentSelectedItem = currentPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String trackUri = item.uri;
						boolean trackIsSelected = item.isSameAs(currentSelectedItem);
						if (activity.cacheService.hasItem(trackUri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
							if (cacheItem.saved)
							{
								// if the cached file is gone, drop the cached flag
								boolean fileExists = isWifi && activity.isCachedFile(cacheItem.fileName);
								// The cached flag is dropped when the file is gone or the check is
								// off.
								if (!fileExists)
								{
									activity.cacheService.setItemSaved(trackUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// cache says it is downloaded, does it really exist?
								//
								boolean realCached = isWifi && activity.isCachedFile(cacheItem.fileName);
								// A DOWNLOADED record always marks the result as changed, whether
								// it is reset or confirmed.
								if (!realCached)
								{
									activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								}
								else
								{
									activity.cacheService.setItemSaved(trackUri, true);
								}
								changed = true;
							}

							// start queued downloads, and stop any track that is not the current one
							//
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads start only when auto-download is on, and only for
							// remote tracks that are not live streams.
							if (isConnected && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && !item.type.isLiveStream())
									activity.cacheService.queueDownload(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylistIsPlaying || !trackIsSelected))
							{
								// Only the selected track of the playing playlist may stay PLAYING
								// or STREAMING.
								activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// the current track of the current playlist takes the player's state
						//
						if (currentPlaylistIsPlaying && trackIsSelected)
						{
							CacheItem.CacheState state;
							// The selected track takes the service's state: STREAMING, PLAYING or
							// PAUSED.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							}
							else if (activity.audioService.isPaused())
							{
								state = CacheItem.CacheState.PAUSED;
							}
							else
							{
								// When the service is stopped, the record keeps whatever the
								// earlier steps set.
								continue;
							}
							activity.cacheService.setItemStatus(trackUri, state);
							changed = true;
						}
					}
				}
			}
			else // no audio service
			{
				// With no service, only cached and downloaded flags are checked. Play states are
				// left as they are.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						String trackUri = item.uri;

						if (activity.cacheService.hasItem(trackUri))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(trackUri);
							if (cacheItem.saved)
							{
								// if the cached file is gone, drop the cached flag
								boolean fileExists = isWifi && activity.isCachedFile(cacheItem.fileName);
								if (!fileExists)
								{
									activity.cacheService.setItemSaved(trackUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// cache says it is downloaded, does it really exist?
								//
								boolean realCached = isWifi && activity.isCachedFile(cacheItem.fileName);
								if (!realCached)
								{
									activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								}
								else
								{
									activity.cacheService.setItemSaved(trackUri, true);
								}
								changed = true;
							}
						}
					}
				}
			}
			// The result tells onPostExecute whether the rows need redrawing.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			boolean changed = ((Boolean)result).booleanValue();
			// A cancelled task does not redraw, even if it changed records.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Must be set before execute. doInBackground reads the activity's fields from the worker
		 * thread.
		 */
		Audio137210 activity;
	}
}
