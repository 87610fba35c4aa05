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

public class Audio137466 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * One checker is shared by every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The cache service selects this shared file on connect, then merges CACHE_FILENAME into it
	 * and deletes CACHE_FILENAME.
	 */
	private final static String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * File name handed to the playlist manager for load, save and expand requests, and inside the
	 * load intent given to the autoplay download.
	 */
	private final static String PLAYLIST_FILENAME = "Audio137466_playlist.json";
	private final static String CACHE_FILENAME = "Audio137466_cache.dat";

	/**
	 * Bundle keys for the track-info dialog text, written in onSaveInstanceState and read back in
	 * onCreate so an open dialog survives recreation.
	 */
	private final static String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String INSTANCE_TRACK_INFO_SHOUT = "TrackInfoShoutcast";
	private final static String INSTANCE_TRACK_INFO_DESC = "TrackInfoDescription";

	/**
	 * Bundle keys for the status line and the refresh-menu flags, saved and restored the same way
	 * as the track-info keys.
	 */
	private static final String INSTANCE_STATUS_TEXT = "StatusText";
	private static final String INSTANCE_PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String INSTANCE_NEED_REFRESH = "NeedRefreshAction";
	private static final String INSTANCE_IS_EXPANDABLE = "PlaylistIsExpandable";

	private final static String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * -1 means not yet chosen; onCreate replaces it with AppNames.getDefaultIndex, and the share
	 * text falls back to the app name at this index.
	 */
	int appNameId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	private AudioService audioService;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
	 * onServiceConnected or updateAdapter plays it and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 starts once the service is available; autoPlayTrack takes precedence, and
	 * both paths clear this flag after use.
	 */
	private boolean playFirstOnConnect;

	/**
	 * The request code is 1, 2 or 3 (ringtone, notification, alarm, as in the context-menu groups)
	 * and the item index is the chosen track; -1 in both means nothing is pending. They outlive
	 * the permission dialogs, the settings screen and the permission callback, which has no other
	 * way to know the track.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private int toolbarSwatch;

	/**
	 * playlistExpandable is true when the resource arrays must go through the playlist manager;
	 * needRefresh decides whether the refresh menu item is kept; progressPending remembers that
	 * the refresh spinner should appear once that menu item exists.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh;
	private boolean progressPending;
	private MenuItem refreshItem;

	private String statusText;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause; onUserLeaveHint leaves
	 * playback running while it is set.
	 */
	private boolean retainingInstance;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int flagsA = -536870913;
	private int flagsB = -536870913;

	/**
	 * serviceBinding marks a bind call already issued, so onStart does not bind twice before
	 * onServiceConnected sets serviceBound.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the long-press menu entries and the share options item; only share starts
	 * disabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;

	/**
	 * Display rotation captured in onCreate; onPause compares it with the current rotation to tell
	 * a rotation apart from leaving the screen.
	 */
	private int rotation = -1;

	private boolean blinkOn = false;
	private final Handler handler = new Handler();

	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Reconciles the activity's playlist with the one the service already holds, so both end up
	 * pointing at one shared instance where possible.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder only carries a reference; its get() may yield null, which the check below
			// covers before any use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null)
			{
				Playlist peerPlaylist = audioService.getPlaylist();
				// Three outcomes: the service holds the same non-empty playlist, so the activity
				// adopts the service's instance and repoints the adapter; it holds a different
				// non-empty one, which is left playing; or it holds none or an empty one, so this
				// playlist is handed over.
				if (peerPlaylist != null && peerPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(peerPlaylist))
					{
						playlist = peerPlaylist;
						// playerType 1 and autoplay off are set with this handover, as with the
						// other handovers in this class.
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(peerPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				// A pending autoplay index wins over playFirstOnConnect; both are cleared so a
				// later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
					return;
				}
				if (playFirstOnConnect)
				{
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, selects the shared cache file and folds this screen's own cache file into it; a
	 * disconnect also drops playlistLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
			
			String cacheFilename = CACHE_FILENAME;
			audioCacheService.mergeAndDelete(cacheFilename);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			playlistLoader = null;
		}
	};
	
	// Toggles the current time label on each tick
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				// Visibility follows the flag before it flips, so the label alternates between
				// shown and hidden on successive ticks.
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service for the playback position and reposts itself every 1000 ms while playing,
	 * so polling ends on its own when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				// A position of -1 shows "0:00" instead of going through TimeFormatter.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	public final void onItemClick(int index)
	{
		// Negative indices are ignored; otherwise the row is played and a "Play" event is logged
		// under fixed names.
		if (index < 0)
			return;
		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio137466");
	}

	/**
	 * Each menu entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and its item id carries the track index, so onContextItemSelected reads both back from the
	 * MenuItem. For a long-press on row 5 with default switches, the entries are (1,5), (2,5) and
	 * (3,5).
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(index))
			return;
		AudioItem item = playlist.getItem(index);
		if (item != null)
			menu.setHeaderTitle(item.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneEnabled)
		{
			// The ringtone entry appears only on devices with a phone radio, matching the refusal
			// in setAsSound.
			if (isPhoneDevice())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Records the request, then either asks for the storage permission, with the outcome arriving
	 * in onRequestPermissionsResult, or, if the permission is already held, applies the sound at
	 * once and clears the pending fields.
	 */
	private void checkStoragePermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio137466.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or cancelling clears the pending fields so a later
								// permission result does not act on this track.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showPermissionDialog(message, clickListener, cancelListener);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
		}
		else
		{
			// Maps request code to RingtoneManager type; any code other than 1, 2 or 3 applies
			// nothing but still clears the pending fields.
			switch (requestCode)
			{
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio137466_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	private static String getEventName()
	{
		// Always yields "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Reconciles the cache service's entries with the tracks of activity.playlist in the
	 * background and reports whether anything changed; it reads every field through activity, so
	 * that field must refer to the owning activity before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio137466 activity;
		
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Saved files are honoured only on Wi-Fi, while queued downloads restart on any
				// connection.
				boolean canUseCache = NetworkState.isWifi();
				boolean canDownload = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					// When the service plays another playlist, current is AudioItem.empty(), so no
					// track here counts as the one playing.
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = null;
					if (samePlaylist)
						current = activity.audioService.getCurrentItem();
					else
						current = AudioItem.empty();

					int itemCount = activity.playlist.size();
					// Checking isCancelled on each pass lets onStop's cancel(true) end the loop
					// early.
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean sameTrack = item.isSameAs(current);
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A saved entry loses its saved mark when the cached file is
								// missing or the device is not on Wi-Fi; a downloaded but unsaved
								// entry becomes saved if its file exists on Wi-Fi and is otherwise
								// reset to NONE.
								if (cacheItem.saved)
								{
									boolean mustShare = canUseCache
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (!mustShare)
									{
										activity.audioCacheService.setItemSaved(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean mustShare = canUseCache
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (mustShare)
										activity.audioCacheService.setItemSaved(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries are queued again only when online and the item is
								// cacheable and not a live stream.
								boolean mustDownload = canDownload && status == CacheItem.CacheState.QUEUED;
								if (mustDownload)
								{
									if (item.isCacheable())
									{
										if (!item.type.isLiveStream())
											activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark left on a track that is no
									// longer the service's current one is turned into STOPPED.
									if (!samePlaylist || !sameTrack)
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status is rewritten from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused; in any other state
							// the entry is left as is.
							if (samePlaylist && sameTrack)
							{
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										newStatus = CacheItem.CacheState.STREAMING;
									else
										newStatus = CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
									newStatus = CacheItem.CacheState.PAUSED;
								else
									continue;
								activity.audioCacheService.setItemStatus(url, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the saved and downloaded reconciliation runs; play
					// states are not touched.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								boolean mustShare = canUseCache
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
								// Same rules as above: a saved entry with its file present on
								// Wi-Fi is kept, an unsaved entry not in DOWNLOADED is skipped,
								// and every other handled entry counts as a change.
								if (cacheItem.saved)
								{
									if (mustShare)
										continue;
									activity.audioCacheService.setItemSaved(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (mustShare)
										activity.audioCacheService.setItemSaved(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				if (activity.audioCacheService != null)
				{
				}
			}
			return new Boolean(changed);
		}
		
		@Override
		protected void onPostExecute(Object param)
		{
			Boolean result = (Boolean) param;
			// Rows are redrawn only when the sync changed something and was not cancelled in the
			// meantime.
			if (!isCancelled() && result)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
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

	/**
	 * Handles playback broadcasts from the service, but only while it is playing this screen's
	 * playlist; all others are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
				intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);

				// A state change redraws every row so the play indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is looked up again here because onStop clears the cached reference.
				if (seekBar == null)
				{
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action))
			{
				// Errors with a message replace the status line, which setStatusText also keeps
				// for the saved state.
				String error = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
				if (error != null)
					setStatusText(error);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies playlist-manager results: a loaded or expanded playlist replaces the current one, an
	 * unloadable one triggers an expansion, and errors stop the refresh spinner where relevant.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean refreshAvailable;
			String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares the service's playlist
				// with the one shown before the load: true when the service has none or holds that
				// same playlist.
				refreshAvailable = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					refreshAvailable = true;

				// The saved repeat and shuffle modes are applied to the loaded playlist, so they
				// win over whatever the file stored.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio137466_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					updateAdapter();

					// Saved straight away after a load; an expansion is not saved here since the
					// expand request already asks the manager to save afterwards.
					savePlaylist();

					if (refreshAvailable)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No stored playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				refreshAvailable = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					refreshAvailable = true;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio137466_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					updateAdapter();
					if (refreshAvailable)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				hideRefresh();
			}
			else if ("com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else if ("com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is parsed with valueOf, which throws for a name that is not a
				// PlaylistStatus constant. Only ERROR_EXPANDING hides the spinner, as it is the
				// error shown while the refresh spinner runs.
				String statusText = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service already holds this very instance, only playbackPosition is refreshed.
				// A service playing an unrelated playlist is not switched over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// When the service's own index does not point at the item it is really
					// playing, that item is looked up in the new playlist, first as an item and
					// then by URI. Example: the service plays "b.mp3", found at index 3 of the new
					// playlist, so index 3 becomes current; if it is absent, index stays -1 and
					// the current index is not changed.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback position is carried over whenever it held any playlist,
				// including when it held this very instance.
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Routes the transport buttons: play, pause and stop go to the service, previous and next go
	 * to the service only when it is playing this playlist, and the indicators cycle modes.
	 */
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
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist the play request still names track 0.
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
				startService(intent);
				
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio137466");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			boolean samePlaylist = isPlayingThisPlaylist();
			// When the service is busy with another playlist, previous and next only move this
			// playlist's cursor and redraw the rows, leaving that playback alone.
			if (!samePlaylist)
			{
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
			else
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.next)
		{
			boolean samePlaylist = isPlayingThisPlaylist();
			if (!samePlaylist)
			{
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
			else
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
			// matching toast.
			switch (repeatMode)
			{
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	private void setTimeText(String timeText)
	{
		// Looked up lazily so the label is found even if it was not available when first needed.
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	/**
	 * Applies the repeat mode to the service and playlist and stores it under "REPEAT_MODE", the
	 * key getRepeatMode reads back; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// A null or empty message, as passed from the options menu, shows no toast. One Toast is
		// reused, so rapid taps replace its text instead of queueing several toasts.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The group id picks the action and the item id is the track index set in
	 * onCreateItemContextMenu; -1 goes straight to the base class, unknown groups reach the
	 * default branch, and a group whose case ends in break still returns true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;
		id = item.getItemId();
		int group = item.getGroupId();
		switch (group)
		{
			case 1:
				if (ringtoneEnabled)
				{
					// Setting a sound needs write-settings access first and the storage permission
					// second; without the first, the settings screen is requested and
					// onActivityResult continues the chain.
					if (canWriteSettings())
						checkStoragePermission(1, id);
					else
						requestWriteSettings(1, id);
					return true;
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						checkStoragePermission(2, id);
					else
						requestWriteSettings(2, id);
					return true;
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						checkStoragePermission(3, id);
					else
						requestWriteSettings(3, id);
					return true;
				}
				break;
			case 4:
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							String listeningText = buildListeningText(audioItem);
							// Falls back to "listening to" plus the app name when the built text
							// is empty.
							if (listeningText.length() == 0)
							{
								listeningText = getString(R.string.listening_to, AppNames.getName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// The play and load PendingIntents each take their own code from
						// RequestCodes.next(). PendingIntent identity ignores extras, so with
						// flags 0 a reused code and equal intent would return an earlier
						// PendingIntent still carrying another track's index.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
								Audio137466_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
						}
						Intent loadIntent = Audio137466_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// Uses the bound cache service directly when available, otherwise
							// starts it with a DOWNLOAD intent carrying the same URI and autoplay
							// request.
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Soundboard", "Play", "Audio137466");
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Queues a download without autoplay, directly or through a DOWNLOAD intent, only for
			// cacheable items that are not live streams.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
						else
						{
							Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						return true;
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the call falls through to break
			// and returns true.
			case 13:
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio137466");
				return true;
			// Pause and stop act only when this track is the current one in the service's
			// playlist.
			case 16:
				if (audioService != null)
				{
					boolean samePlaylist = false;
					if (playlist != null)
					{
						samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(id))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				break;
			case 17:
				if (audioService != null)
				{
					boolean samePlaylist = false;
					if (playlist != null)
					{
						samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(id))
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				break;
			// Resets a track's saved progress to 0; the track playing now is also sought to the
			// start. Rows are redrawn when the adapter exists.
			case 18:
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean deleted = false;
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isNowPlaying = samePlaylist && playlist.isCurrentIndex(id);
						if (isNowPlaying)
						{
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(id), 0);
							}
							deleted = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
							deleted = true;
						}
						if (deleted)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						else
						{
							Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
							return true;
						}
					}
				}
				break;
			// gettingTrackInfoItem must be set before showDialog(3), since onPrepareDialog reads
			// it to start the fetch.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class calls setContentView, so the views looked up below already exist at this
		// point.
		super.onCreate(savedInstanceState);
		
		localBroadcast = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio137466_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameId == -1)
			appNameId = AppNames.getDefaultIndex(this);
		
		boolean wasShowingTrackInfo = false;
		// Restores the track-info state; a restored in-progress item counts as a dialog that was
		// showing, which later makes the playlist load use an age limit of 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUT);
			trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESC);
			trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean(INSTANCE_PROGRESS_PENDING);
			needRefresh = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(INSTANCE_IS_EXPANDABLE);
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFirstOnConnect = false;
		
		// If playlist manager is already loading or has loaded the current playlist
		if (Audio137466_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				// If first time through
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio137466_track_types,
						R.array.Audio137466_track_files);
			}
			if (Audio137466_PlaylistManager.isExpanding(this))
			{
				showRefresh();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio137466_track_types, R.array.Audio137466_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, passed as the maximum age of the stored
				// playlist.
				long maxAgeMilliseconds = 24 * 60 * 60 * 1000; // One day
				if (showingTrackInfo || wasShowingTrackInfo)
					maxAgeMilliseconds = 0;
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio137466/playlist_589630_617121_137466";
				// The four resource arrays describe tracks by position, so each array's nth entry
				// belongs to the same track.
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio137466_track_files,
						R.array.Audio137466_track_titles,
						R.array.Audio137466_track_descriptions,
						R.array.Audio137466_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				updateAdapter();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The starting rotation is kept for onPause's comparison.
		Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null)
		{
			rotation = disp.getRotation();
		}
	}

	/**
	 * Reads the saved repeat mode, defaulting to "OFF". valueOf throws rather than return null, so
	 * the fallback below runs only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Every call returns SEQUENTIAL, so playlists built or loaded here never start shuffled.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * False when either side is missing. Otherwise the playlists are compared with isSamePlaylist().
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService == null || playlist == null)
			return false;
		Playlist audioPlaylist = audioService.getPlaylist();
		return playlist.isSamePlaylist(audioPlaylist);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// When visible, share is pinned to the toolbar with an icon; otherwise it is removed from
		// the menu.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshItem is captured only when refresh is wanted, so showRefresh and hideRefresh can
		// reach it; a spinner requested before the menu existed is shown now.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefresh();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Dialog 2 fills the track-info view from the trackInfo fields; dialog 3 starts the background
	 * fetch for gettingTrackInfoItem, whose result later replaces 3 with 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section, artist, album, year, stream status and description, is shown
					// only when its text is non-empty and hidden with GONE otherwise, so no empty
					// heading remains.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null)
							{
								// Posted so the scroll runs after layout; restores the offset
								// saved in onSaveInstanceState.
								scroller.post(new Runnable() {

									@Override
									public void run()
									{
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				final AudioItem info = gettingTrackInfoItem;
				// Without an item there is nothing to fetch; the error toast is posted to the
				// handler and the progress dialog stays up.
				if (info == null)
				{
					final Handler handler = this.handler;
					if (handler != null)
						handler.post(new Runnable() {

							@Override
							public void run()
							{
								Toast.makeText(Audio137466.this, R.string.error_track_details, Toast.LENGTH_LONG)
										.show();
							}
						});
					return;
				}
				if (info.type.isLiveStream())
				{
					// A stream URL that failed last time is not fetched again; it gets empty
					// details at once.
					if (isNewBad7Html(info.uri))
					{
						gettingTrackInfoItem = info;
						StreamInfoTask2.DownloadListener callback = new StreamInfoTask2.DownloadListener() {

							@Override
							public void onError(final String message, final int errorCode)
							{
								// Only failures of the status page itself mark the URL as failed.
								// The empty details follow in onTrackInfo.
								if (errorCode == -1 || errorCode == -3)
									lastBad7Html = info.uri;
							}

							@Override
							public void onTrackInfo(TrackInfo2 result)
							{
								showTrackInfoAsync(info, result);
							}
						};

						StreamInfoTask2 task = new StreamInfoTask2(callback);
						trackInfoTask = task;
						task.execute(new String[] { info.uri });
					}
					else
					{
						showTrackInfoAsync(info, TrackInfo2.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = info;
					final TrackInfoListener callback = new Audio137466TrackInfoListener(this, info);
					// Asset tracks are opened from the APK assets, prefixed by the playlist
					// folder: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
					if (info.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							String filename = info.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable() {

									@Override
									public void run()
									{
										removeDialog(3);
										String message = getString(R.string.error_track_details);
										new android.support.v7.app.AlertDialog.Builder(Audio137466.this).setMessage(
												message).setPositiveButton(
												android.R.string.ok, null).create().show();
									}
								});
						}
						return;
					}
					StreamInfoTask task = new StreamInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { info.uri });
				}
				break;
		}
	}

	/**
	 * Builds the dialog text for a track, adding stream status lines when real stream info is
	 * present.
	 */
	private void showTrackInfo(AudioItem itemInfo, TrackInfo2 streamInfo)
	{
		String newline = System.getProperty("line.separator");
		// An info object that is the same reference as TrackInfo2.empty() counts as no info.
		if (streamInfo != null && streamInfo != TrackInfo2.empty())
		{
			// A non-empty song title is appended after a blank line, e.g. "Radio One", blank line,
			// "Song".
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? itemInfo.title + newline + newline
					+ streamInfo.getSongTitle() : itemInfo.title;
			trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners),
							Integer.valueOf(streamInfo.uniqueListeners))
					+ newline
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))
					+ newline
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))
					+ newline + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
		}
		else
		{
			trackInfoTitle = itemInfo.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so dialog 2 hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = itemInfo.description;
	}

	private boolean isNewBad7Html(String url)
	{
		// False for a null URL or for the URL that failed last, which skips a repeat fetch.
		return url != null && !url.equals(lastBad7Html);
	}

	/**
	 * Text shown by dialog 2, set by showTrackInfo and kept across recreation through the
	 * INSTANCE_TRACK_INFO keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * showingTrackInfo is true while dialog 2 is up, gettingTrackInfoItem while dialog 3 fetches,
	 * and trackInfoTask is the running fetch that cancelling dialog 3 stops.
	 */
	boolean showingTrackInfo;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a URL written by the StreamInfoTask2 error callback is visible to later reads
	 * on any thread.
	 */
	volatile String lastBad7Html;
	int trackInfoScrollY;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Dismissing with OK or cancelling clears showingTrackInfo, so a later save does not
			// record the dialog as open.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
						trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0)
					{
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
				// builds a new one and prepares a new fetch.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface arg0)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Checks, in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for ringtones a phone device; each failure shows its own toast, otherwise
	 * SetRingtoneService is started with the item, folder and type.
	 */
	private void setAsSound(int itemIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, leaving the
	 * pending fields for onActivityResult to continue with.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.lorvaza.sfxclashroyale");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showPermissionDialog(message, clickListener, cancelListener);
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before Android 6 write-settings access is not checked at runtime, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener click,
			DialogInterface.OnCancelListener cancel)
	{
		// One listener serves both buttons; it tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(Audio137466.this).setMessage(message).setPositiveButton(
				android.R.string.ok, click).setNegativeButton(
				android.R.string.cancel, click).setOnCancelListener(cancel).create().show();
	}

	private boolean isPhoneDevice()
	{
		// Defaults to true when no TelephonyManager is returned; otherwise a phone type of NONE
		// means no phone radio.
		boolean result = true;
		TelephonyManager tel_manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tel_manager != null)
		{
			result = tel_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private String getSoundTypeName(int type)
	{
		int stringId = R.string.ringtone;
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by setAsSound are accepted.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
		// PlaylistManagerReceiver.
		Intent loadPlaylistIntent = new Intent("com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.action.LOAD",
				null, this, Audio137466_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadPlaylistIntent);
	}

	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			int savedIndex = 0;
			// -1 means no row is fully visible, which saves 0; updateAdapter scrolls back to this
			// row.
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex != -1)
				savedIndex = itemIndex;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", savedIndex);
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent savePlaylistIntent = new Intent("com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.action.SAVE",
				null, this, Audio137466_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The intent carries only the file name, so the playlist itself is handed over through the
		// manager's static setter before the service starts.
		Audio137466_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio137466_PlaylistManager.class);
		// This local playlist, built from settings only, shadows the field; the field changes only
		// when the PLAYLIST_EXPANDED broadcast arrives.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio137466/playlist_589630_617121_137466";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist playlist = expander.build();
		Audio137466_PlaylistManager.setCurrentPlaylist(playlist);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio137466_track_files);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio137466_track_titles);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio137466_track_descriptions);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio137466_track_types);
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to save once expanded, which is why the EXPANDED handler does not save.
		expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		showRefresh();
	}

	/**
	 * Creates the adapter on first use or repoints it, restores the saved scroll row, then may
	 * start a pending track once the service is available.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio137466));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int scrollIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollIndex);
		}
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist peerPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(peerPlaylist);
				// isStopped() is stored under the name peerActive and used as is in the condition
				// below.
				boolean peerActive = audioService.isStopped();
				// The pending track starts only if the service is stopped, or is paused on a
				// different playlist. A pause on this same playlist is left for the user to
				// resume. The request is dropped either way.
				if (peerActive || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending autoplay request, track 0 starts only when playFirstOnConnect
				// was set, under the same stopped-or-paused condition.
				if (!playFirstOnConnect)
				{
					return;
				}
				
				Playlist peerPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(peerPlaylist);
				boolean peerActive = audioService.isStopped();
				if (peerActive || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			// Reached after the autoplay branch, or when playFirstOnConnect was set, so the flag
			// is cleared only after it has been acted on.
			playFirstOnConnect = false;
		}
	}

	private void setStatusText(String text)
	{
		// Kept in the field so onSaveInstanceState can restore the line after recreation.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Clears the fetch state at once, then posts the UI work to the handler, created on the main
	 * thread with the activity, so dialogs change on that thread.
	 */
	void showTrackInfoAsync(final AudioItem itemInfo, final TrackInfo2 streamInfo)
	{
		final AudioItem info = itemInfo;
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		Handler handler = Audio137466.this.handler;
		if (handler != null)
			handler.post(new Runnable() {

				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog opens, and the scroll
					// resets to the top for new details.
					Audio137466.this.removeDialog(3);
					showTrackInfo(info, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio137466.this.showDialog(2);
					isNewBad7Html(info.uri);
				}
			});
	}

	private void playTrack(int index)
	{
		AudioItem audioItem = null;
		PlaylistAdapter adapter;

		// The current index is set before the lookup, so the playlist given to the service already
		// points at the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		audioItem = adapter != null ? adapter.getItem(index) : null;
		// An index the adapter cannot resolve stops here without contacting the service.
		if (audioItem == null)
			return;
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropped so the next setStatusText looks the title view up again.
			trackTitleView = null;
			// When not bound, the play intent is also used to bind, so the connection callback can
			// reconcile playlists.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem repeatModeSection = menu.findItem(R.id.repeat_mode);
		if (repeatModeSection != null)
		{
			SubMenu submenu = repeatModeSection.getSubMenu();
			if (submenu != null)
			{
				// Ticks the submenu entry for the saved repeat mode; any mode other than ONE_TRACK
				// or ALL_TRACKS ticks "off".
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem = submenu.findItem(repeatModeItemId);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = false;
		switch (id)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.share:
				handled = true;
				String text = "";
				// With an active service the share text uses its now-playing title, unless it is
				// the "no track" text, plus the shareable item URI; otherwise the playlist's
				// current item is described.
				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable())
					{
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					text = buildListeningText(audioItem);
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppNames.getName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The visible row is saved first so updateAdapter can scroll back after the
				// expanded playlist arrives.
				saveListIndex();
				expandPlaylist();
				handled = true;
				
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", "Audio137466");
				break;
			default:
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Describes a track as its title with artist, album and year in brackets when present, plus
	 * the URI if shareable. Title "Boom", artist "A", album "B" gives "Boom (A, B)". Without a
	 * title the URI alone is used, and the result is always wrapped in the "listening to" string.
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String name = "";

		if (audioItem != null)
		{
			if (audioItem.title != null && audioItem.title.length() > 0)
			{
				boolean haveArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean haveAlbum = audioItem.album != null && audioItem.album.length() > 0;
				boolean haveYear = audioItem.year != null && audioItem.year.length() > 0;
				name = audioItem.title;
				if (haveArtist || haveAlbum || haveYear)
				{
					name += " (";
					if (haveArtist)
					{
						name += audioItem.artist;
						if (haveAlbum)
							name += ", " + audioItem.album;
						if (haveYear)
							name += ", " + audioItem.year;
					}
					else if (haveAlbum)
					{
						name += audioItem.album;
						if (haveYear)
							name += ", " + audioItem.year;
					}
					else if (haveYear)
						name += audioItem.year;
					name += ")";
				}
				if (audioItem.isShareable())
				{
					if (name.length() > 0)
						name += " ";
					name += audioItem.uri;
				}
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0)
			{
				name = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, name);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Playback stops only when the service is playing and the rotation is unchanged, so
		// rotating the device keeps the sound going.
		boolean stopPlayer = true;
		if (audioService != null)
		{
			if (!audioService.isPlaying())
				stopPlayer = false;
		}
		else
			stopPlayer = false;
		if (stopPlayer)
		{
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
			{
				int currentRotation = display.getRotation();
				if (rotation == currentRotation)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		saveListIndex();
		// Cleared here so onUserLeaveHint stops playback unless a retain call happens after this
		// pause.
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Picks up work the manager finished while the screen was stopped: an EXPANDED status runs
		// the expansion again, and a SAVED one reloads with the one-day limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio137466_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAgeMilliseconds = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMilliseconds);
			}
		}
	}

	/**
	 * The inflated content of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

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
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while dialog 2 is showing; otherwise onCreate reads
		// the default 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null)
				{
					trackInfoScrollY = view.getScrollY();
					outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(INSTANCE_TRACK_INFO_SHOUT, trackInfoShoutcast);
		outState.putString(INSTANCE_TRACK_INFO_DESC, trackInfoDescription);
		outState.putBoolean(INSTANCE_PROGRESS_PENDING, progressPending);
		outState.putBoolean(INSTANCE_NEED_REFRESH, needRefresh);
		outState.putBoolean(INSTANCE_IS_EXPANDABLE, playlistExpandable);
		outState.putString(INSTANCE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The player type is refreshed from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bound service class is SoundboardService, but audioConnection casts what it receives
		// to AudioService.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// them, so each start registers them once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio137466.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving it.
		if (playlistExpandable)
		{
			if (!Audio137466_PlaylistManager.isSaving(this))
				savePlaylist();
		}
		// Cancelling with interruption lets the sync loop stop at its next isCancelled check.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the serviceConnection
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so later updates look them up again in the current layout.
		trackTitleView = null;
		seekBar = null;
		hideRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
	{
		if (primaryColor != -1)
			toolbarSwatch = primaryColor;
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Pressing Home or switching apps stops playback, but not while a configuration change is
		// retaining the instance.
		if (audioService != null && !retainingInstance)
		{
			if (audioService.isPlaying())
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The permission result carries only the request code, so the track comes from
		// pendingItemIndex; an empty result array, as on an interrupted request, does nothing. The
		// pending fields are cleared in every case.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0)
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0)
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0)
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// 50 is the code used by requestWriteSettings. If access is now granted and a request
			// is pending, the storage check follows; otherwise the pending fields are cleared. The
			// case falls through into default, which only breaks.
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1)
					{
						if (pendingItemIndex != -1)
						{
							checkStoragePermission(pendingRequestCode, pendingItemIndex);
						}
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showRefresh()
	{
		// Without the menu item yet, progressPending is set so onCreateOptionsMenu shows the
		// spinner once the item exists.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefresh()
	{
		// progressPending is cleared even when no menu item exists, so a spinner requested earlier
		// is not shown later.
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}
}
