/*
 * Shows one soundboard playlist in a RecyclerView and drives a bound playback service from list
 * taps, transport buttons, context menus and options menu items. The playlist is either built
 * directly from resource arrays or requested from Audio230803_PlaylistManager, which answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist, a list refresh and a
 * service update. Playback state and position flow back through AudioServiceReceiver and the
 * progressUpdater runnable into the seek bar, time view and row redraws. Binding and receiver
 * registration happen in onStart and are undone in onStop. The pendingRequestType and
 * pendingTrackIndex pair carries a "set as ringtone, notification or alarm" request across the
 * write-settings and storage permission steps until setRingtone hands it to SetRingtoneService.
 */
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
 * The three interfaces route UI events into this activity: onClick handles the play, pause, stop,
 * prev, next, shuffle and repeat controls, onItemClick plays a tapped row, and
 * onCreateItemContextMenu builds the long-press menu whose selections come back through
 * onContextItemSelected.
 */
public class Audio230803 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Reconciles each playlist track's cache record with the file on disk and with the playback
	 * service's live state, then redraws the list if any record changed. The activity field must
	 * be assigned before execute, because doInBackground dereferences it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio230803 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] arg0) {
			// Set whenever a cache record is rewritten, so onPostExecute redraws only when
			// something visible may have changed.
			boolean needsRefresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// File checks below only count a file as cached when this is true, so off Wi-Fi
				// every saved item is marked unsaved and every downloaded item is reset to NONE.
				// Example: a saved track with an existing file, checked while on mobile data,
				// leaves cached false and gets setItemSaved(uri, false).
				boolean cacheAllowed = NetworkState.isWifi();
				// Only governs re-queuing of QUEUED items, which needs any connection rather than
				// Wi-Fi.
				boolean autoCacheAllowed = NetworkState.isConnected();
				if (activity.audioService != null) {
					// When the service plays some other playlist, nowPlaying becomes the empty
					// item, so isSameAs fails for every track here and no row is marked as
					// playing.
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlaying = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// isCancelled is tested on each pass so the cancel(true) issued in onStop ends
					// the walk early instead of finishing the whole list.
					for (int i = 0; !isCancelled() && i < trackCount; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromURI = item.uri;
							boolean isNowPlaying = item.isSameAs(nowPlaying);
							if (activity.cacheService.hasItem(fromURI)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromURI);
								// A saved item keeps its saved flag only while its cache file name
								// is non-empty and the resolved file still exists.
								if (cacheItem.saved) {
									boolean cached = false;
									if (cacheAllowed && activity.cacheService != null) {
										String cachePath = cacheItem.fileName;
										if (cachePath != null && cachePath.length() > 0) {
											String cacheFilename = activity.cacheService.getFilePath(cachePath);
											File cacheFile = new File(cacheFilename);
											if (cacheFile.exists()) {
												cached = true;
											}
										}
									}
									if (!cached) {
										activity.cacheService.setItemSaved(fromURI, false);
										needsRefresh = true;
									}
								} else {
									// An unsaved item in DOWNLOADED state is promoted to saved
									// when its file is present, otherwise dropped back to NONE;
									// either way the row needs a redraw.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cached = false;
										if (cacheAllowed && activity.cacheService != null) {
											String cachePath = cacheItem.fileName;
											if (cachePath != null && cachePath.length() > 0) {
												String cacheFilename = activity.cacheService.getFilePath(cachePath);
												File cacheFile = new File(cacheFilename);
												if (cacheFile.exists()) {
													cached = true;
												}
											}
										}
										if (cached) {
											activity.cacheService.setItemSaved(fromURI, true);
										} else {
											activity.cacheService.setItemStatus(fromURI, CacheItem.CacheState.NONE);
										}
										needsRefresh = true;
									}
								}
								// QUEUED items are queued again once a connection exists, except
								// items that are not cacheable or are live streams. PLAYING or
								// STREAMING records that belong to a track no longer current in
								// this playlist are set to STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoCacheAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlaylistPlaying || !isNowPlaying) {
										activity.cacheService.setItemStatus(fromURI, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}
							// The track the service is on gets its status from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
							// service changes nothing here.
							if (isPlaylistPlaying && isNowPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(fromURI, CacheItem.CacheState.STREAMING);
										needsRefresh = true;
									} else {
										activity.cacheService.setItemStatus(fromURI, CacheItem.CacheState.PLAYING);
										needsRefresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(fromURI, CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service only the file-existence reconciliation
					// runs; no play-state statuses are written.
					int trackCount = activity.playlist.size();
					for (int i = 0; !isCancelled() && i < trackCount; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromURI = item.uri;
							if (activity.cacheService.hasItem(fromURI)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(fromURI);
								if (cacheItem.saved) {
									boolean cached = false;
									if (cacheAllowed && activity.cacheService != null) {
										String cachePath = cacheItem.fileName;
										if (cachePath != null && cachePath.length() > 0) {
											String cacheFilename = activity.cacheService.getFilePath(cachePath);
											File cacheFile = new File(cacheFilename);
											if (cacheFile.exists()) {
												cached = true;
											}
										}
									}
									if (!cached) {
										activity.cacheService.setItemSaved(fromURI, false);
										needsRefresh = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cached = false;
										if (cacheAllowed && activity.cacheService != null) {
											String cachePath = cacheItem.fileName;
											if (cachePath != null && cachePath.length() > 0) {
												String cacheFilename = activity.cacheService.getFilePath(cachePath);
												File cacheFile = new File(cacheFilename);
												if (cacheFile.exists()) {
													cached = true;
												}
											}
										}
										if (cached) {
											activity.cacheService.setItemSaved(fromURI, true);
										} else {
											activity.cacheService.setItemStatus(fromURI, CacheItem.CacheState.NONE);
										}
										needsRefresh = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Boxed so onPostExecute can read it back from the untyped AsyncTask result.
			return new Boolean(needsRefresh);
		}

		@Override
		protected final void onPostExecute(Object arg0) {
			// A cancelled task skips the redraw even if records changed.
			boolean needsRefresh = (Boolean) arg0;
			if (!isCancelled() && needsRefresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to playback broadcasts only while the bound service is playing this activity's
	 * playlist, so another playlist's position updates never move this seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
				int newPlayerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
				// Redraws every row so per-row state indicators pick up the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
				// onStop clears seekBar, so it is looked up again on the first position update
				// after a restart.
				if (seekBar == null) {
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					// The same value drives both the seek bar and the formatted time text, with 0
					// when the extra is absent.
					int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(seekPosition));
					}
				}
			} else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
				// Shown in the track title view; setStatusText also keeps it in statusText so it
				// survives a configuration change.
				String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the replies to LOAD, EXPAND and SAVE requests sent to Audio230803_PlaylistManager
	 * and installs the resulting playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: true only when the
				// service is bound and has no playlist or the same one, and only then is the
				// received playlist pushed into the service as well.
				boolean creating = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored repeat mode and the shuffle mode are applied on top of the received
				// playlist so a reload does not reset the user's choices.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the playlist through a static slot rather than the broadcast
				// intent; a null there leaves the current playlist untouched.
				Playlist received = Audio230803_PlaylistManager.getCurrentPlaylist();
				if (received != null) {
					playlist = received;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					// Only the loaded branch writes the list back through a SAVE request; the
					// expanded branch relies on SAVE_AFTER_EXPANDING set in expandPlaylist.
					savePlaylist();
					if (creating) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager could not load a stored list, the activity falls back to
				// building one from the resource arrays.
				expandPlaylist();
			} else if ("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean creating = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist received = Audio230803_PlaylistManager.getCurrentPlaylist();
				if (received != null) {
					playlist = received;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					if (creating) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// Ends the refresh action view started by expandPlaylist, even when no playlist
				// came back.
				stopRefreshing();
			} else if ("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status string that names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only an expansion error needs the refresh spinner stopped; load and save
					// errors leave the UI as it is.
					switch (status) {
					case ERROR_LOADING:
						// ... fall through
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshing();
						break;
					}
				}
			}
		}
	}

	static private boolean sEnabled = true;
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;

	int appIndex = -1;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission step is in progress,
	 * and -1 otherwise; every exit path of the permission flow resets it together with
	 * pendingTrackIndex.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * True from onServiceConnected until onStop unbinds; serviceBindRequested covers the gap
	 * between bindService and the callback so onStart does not bind twice.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true; 
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;

	private LocalBroadcastManager localBroadcastManager; 
	private AudioCacheService cacheService;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * True when the playlist comes from the playlist manager; it decides whether the refresh
	 * action exists, whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	AudioItem pendingTrackItem;
	/**
	 * Last stream URL whose info request failed with -1 or -3; a live stream with this URL skips
	 * the info query. Saved and restored across instance state.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private int toolbarSwatch;
	private String statusText;
	private boolean blinkVisible = false;
	TrackInfoTask trackInfoTask;
	private final Handler handler = new Handler();
	/**
	 * Rotation recorded in onCreate; onPause compares it with the current rotation to decide
	 * whether to stop playback.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed once both the
	 * playlist and the service are available.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so onDestroy and
	 * onUserLeaveHint can skip stopping playback while the activity is being recreated for a
	 * configuration change.
	 */
	private boolean isRetaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh started before the options menu existed; onCreateOptionsMenu replays
	 * startRefreshing once refreshMenuItem is found.
	 */
	private boolean progressPending; 
	private boolean needRefreshAction; 

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist; 
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Bound through onStart and playTrack; connects the activity's playlist with whatever the
	 * service already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice) {
			ServiceBinder binder = (ServiceBinder)iservice;
			// The binder exposes the service through serviceRef; if that reference has been
			// cleared, audioService is null and the playlist handoff below is skipped.
			audioService = (AudioService)binder.serviceRef.get();
			serviceConnected = true;
			if (playlist != null && audioService != null) {
				// Adopt the service's playlist if it is the same one, otherwise hand ours to the service
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this activity's playlist, with auto-play off so nothing
				// starts until asked.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else {
					// When the service already plays this same playlist, the service's instance is
					// adopted so the current index and playback state come from it, and the
					// adapter is rebound to that instance. A service holding a different non-empty
					// playlist is left alone.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				// Pending auto-play runs here when the service connects after the playlist was
				// built; a specific track takes precedence over playing the first one, and both
				// requests are cleared so they fire once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
		}
	};

	/**
	 * Selects the shared cache file and folds the per-activity cache file into it as soon as the
	 * cache service connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice) {
			ServiceBinder binder = (ServiceBinder)iservice;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio230803_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Disconnection also drops the playlist loader so it is not used against a gone
			// service.
			playlistLoader = null;
		}
	};

	/**
	 * Each tick shows or hides the time view and then flips blinkVisible, so consecutive ticks
	 * alternate visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once, then reposts itself after 1000 ms only while the service
	 * reports playing, so updates stop on pause or stop. A position of -1 is written to the seek
	 * bar as is and the time text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.format(seekPosition));
						}
					} else {
						seekBar.setProgress(seekPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one track. Example: title "Boom", artist "X", album "Y", no year
	 * gives "Boom (X, Y)"; a shareable item then gets a space and its URI appended. A track with
	 * no title uses its URI alone, and a null item leaves the title empty. The result is always
	 * wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String title = "";
		if (item != null) {
			String s = item.title;
			if (s != null && s.length() > 0) {
				title = s;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasDetails = hasArtist || hasAlbum || hasYear;
				String separator = ", ";
				if (hasDetails) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += separator + album;
						}
						if (hasYear) {
							title += separator + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += separator + year;
						}
					} else {
						if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				String url = item.uri;
				if (item.isShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += url;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. Without it, either a rationale
	 * dialog or a direct request follows, using the type as request code so
	 * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and alarm.
	 */
	private void setTrackAsSound(int type, int position) {
		pendingRequestType = type;
		pendingTrackIndex = position;
		String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int result = ContextCompat.checkSelfPermission(this, writePermission);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int action) {
						boolean proceed = false;
						switch (action) {
						case DialogInterface.BUTTON_POSITIVE:
							// request permission
							proceed = true;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							break;
						}
						// Cancel, negative button and any other button all abandon the request and
						// clear the pending pair.
						if (!proceed) {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							return;
						}
						// pendingRequestType equals the type passed in here, so it serves as the
						// request code read back in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(Audio230803.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// permission has already been granted -- proceed with action
			switch (pendingRequestType) {
			case 1:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

    /**
     * Asks the playlist manager to read the stored playlist file; maxAgeMillisecs is passed
     * through and the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
		Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.action.LOAD", null, this, Audio230803_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio230803_playlist.json");
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
    }

	/**
	 * Clears the task and pending item first, so the progress dialog's cancel listener no longer
	 * finds a task to cancel. The dialog work is posted to the handler, which was created with the
	 * activity, so it runs on that thread even when a background listener calls this.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null; 
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast = "";
					// With real stream info, the title gets two line breaks and the stream's song
					// title when that is non-empty, and a multi-line status block is built from
					// the online flag, listener counts and bitrate. A null or empty info shows the
					// item title only.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty( "line.separator" );
						String infoTitle = info.getSongTitle();
						boolean hasRuntimeTitle = infoTitle.length() > 0;
						trackInfoTitle = hasRuntimeTitle ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						shoutcast =
								getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + 
										getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
										getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
										getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections for this dialog.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE, the
	 * key getRepeatMode reads. A single Toast is reused so quick repeated taps replace the text
	 * instead of stacking toasts; a null or empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}			
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by the button constant it
	 * receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(
				android.R.string.ok, listener).setNegativeButton(
				android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A null URL gives false, so onPrepareDialog treats a live stream without a URL like a failed
	 * one and shows the title-only dialog.
	 */
	private boolean isNotLastBadHtml(String url) {
		// true when url is set and differs from the last url that gave bad html
		return url == null ? false : !url.equals(lastBadHtml);
	}

	/**
	 * Shows a confirmation first; on OK it opens the system write-settings screen for this package
	 * with request code 50, and onActivityResult resumes the pending request from there.
	 */
	private void requestWriteSettings(int type, int position) {
		pendingRequestType = type;
		pendingTrackIndex = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int action) {
				boolean proceed = false;
				switch (action) {
				case DialogInterface.BUTTON_POSITIVE:
					proceed = true;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					break;
				}
				if (!proceed) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					return;
				}
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
				startActivityForResult(intent, 50);
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can store it; the view is looked up
	 * again whenever the cached reference was cleared.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Requires recyclerView to be set, which onCreate does. The playlist's current index is moved
	 * first so the service starts at the right track, and nothing is sent when the adapter has no
	 * item at that position or the service is not bound.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
				startService(intent);
				// Cleared so the next setStatusText looks the title view up again.
				trackTitleView = null;
				// Binding reuses the play intent; serviceBindRequested stops onStart from issuing
				// a second bind before the callback.
				if (!serviceConnected) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Refuses, with a toast, when external storage is not mounted, when there is no playlist or
	 * item, when the item is a live stream, or when a ringtone is requested on a device without
	 * telephony. Otherwise the item, playlist folder and RingtoneManager type go to
	 * SetRingtoneService.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), 
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int labelId = -1;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	/**
	 * Lower-cases the tag, giving "soundboard_event".
	 */
	static private String getAnalyticsEvent() {
		String tag = "Soundboard";
		return tag.toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built from the expander without resource arrays through the manager's
	 * static slot, then sends the four resource array IDs so the manager fills it in.
	 * SAVE_AFTER_EXPANDING makes the manager store the result, and the reply comes as
	 * PLAYLIST_EXPANDED. The refresh spinner starts immediately and stops in the receiver.
	 */
	private void expandPlaylist() {
		Intent expandListIntent = new Intent("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio230803_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio230803/playlist_589630_617121_230803";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// handed to the playlist manager; read back with Audio230803_PlaylistManager.getPlaylist()
		Audio230803_PlaylistManager.setCurrentPlaylist(expander.build());
		expandListIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230803_track_files);
		expandListIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230803_track_titles);
		expandListIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230803_track_descriptions);
		expandListIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230803_track_types);
		expandListIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio230803_playlist.json");
		expandListIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandListIntent);
		startRefreshing(); 
	}

	/**
	 * Creates the adapter the first time and otherwise swaps its playlist, then scrolls to the row
	 * saved by saveListIndex. Pending auto-play only starts when the service is stopped, or paused
	 * on a different playlist. Example: service paused on this same playlist makes creating true,
	 * so nothing plays but autoPlayTrack is still cleared.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio230803);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// When the playlist or the service is missing, the auto-play requests stay pending for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean creating = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !creating)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean creating = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !creating)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Reads the stored mode name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException
	 * on a stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks
	 * apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Enum.valueOf(Playlist.RepeatMode.class, prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row under listIndex in the activity's private preferences, or
	 * 0 when none is fully visible; refreshList scrolls back to it.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			} 
		}
	}

	/**
	 * Also false while the service is unbound or no playlist exists.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no separate write-settings grant to check, so writing is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false, which
	 * blocks the ringtone option.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
	}

	/**
	 * If the menu is not built yet the request is remembered in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Always clears progressPending, so a stop before the menu exists also cancels a remembered
	 * start.
	 */
	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * The manager reads the playlist from its static slot, so it is set before the SAVE intent is
	 * sent.
	 */
	private void savePlaylist() {
		Intent saveListIntent = new Intent("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.action.SAVE", null, this,
				Audio230803_PlaylistManager.class);
		saveListIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio230803_playlist.json");
		// handed to the playlist manager; read back with Audio230803_PlaylistManager.getPlaylist()
		Audio230803_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveListIntent);
	}

	/**
	 * A service holding an unrelated playlist is left untouched. If the service holds the same
	 * playlist with different contents, its current track is carried over: its index is kept when
	 * it still points at the now-playing item, otherwise the item is searched in the new list by
	 * identity and then by URI. The playback position is copied before the service receives the
	 * new list.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track the service is on
					int currentTrack = audioPlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							currentTrack = newPlaylist.indexOf(nowPlaying);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		// Analytics: send play event
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio230803");
	}

	/**
	 * The group ID encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
	 * ID carries the row position; onContextItemSelected decodes both. The ringtone entry appears
	 * only on telephony devices, and nothing is added for an invalid position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230803_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		Context context = this;
		// Delegates to the shared static checker.
		return this.parentChecker.isReachable(context, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettings. The grant is re-read from the system
		// rather than from resultCode, and when granted the flow continues into setTrackAsSound
		// for the storage permission step.
		switch (requestCode) {
		case 50:
			boolean granted = canWriteSettings();
			if (granted) {
				// required permission (WRITE_SETTINGS) was granted -- proceed with action
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setTrackAsSound(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
			break;			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			// Play hands the playlist to the service and starts at the playlist's current index,
			// or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int selectedIndex;
					if (playlist == null) {
						selectedIndex = 0;
					} else {
						selectedIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", selectedIndex);
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
					startService(intent);
					// Analytics: send play event
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio230803");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next go through the service;
				// otherwise only the playlist's index moves and the rows are redrawn, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);					
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					String message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				default:
					break;
				}
			}
		}
	}
	
	// context menu
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID is the row position; -1 marks an item that does not belong to a row.
		int position = item.getItemId();
		if (position == -1) {
		return super.onContextItemSelected(item);
		}
		int type = item.getGroupId();
		// Group 6 opens the info progress dialog; onPrepareDialog reads pendingTrackItem to start
		// the info lookup.
		if (type == 6) {
			// info
			if (playlist != null) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null) {
					boolean isLiveStream = ai.type.isLiveStream();
					pendingTrackItem = ai;
					showDialog(3);
				}
			}
			return true;
		}
		// Groups 1 to 3 need the write-settings grant first and then storage permission through
		// setTrackAsSound; a disabled option falls through to the final return true.
		switch (type) {
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					// required permission (WRITE_SETTINGS) was granted -- proceed with action
					setTrackAsSound(type, position);
				} else {
					requestWriteSettings(type, position);
				}
				return true;
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					// required permission (WRITE_SETTINGS) was granted -- proceed with action
					setTrackAsSound(type, position);
				} else {
					requestWriteSettings(type, position);
				}
				return true;
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					// required permission (WRITE_SETTINGS) was granted -- proceed with action
					setTrackAsSound(type, position);
				} else {
					requestWriteSettings(type, position);
				}
				return true;
			}
			break;
		// Builds a plain-text share intent from formatNowPlaying, falling back to the app name
		// text; missing playlist or item shows a toast instead.
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				boolean showToastMessage = false;
				int message = -1;
				String shareSubject = "";
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null) {
						shareSubject = formatNowPlaying(item1);
						if (shareSubject.length() == 0) {
							shareSubject = getString(R.string.listening_to, AppNames.getName(this, appIndex));
						}
						String shareBody = shareSubject.length() > 0 ? 
								shareSubject : getString(R.string.listening_to, AppNames.getName(this, appIndex));
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
					} else {
						message = R.string.error_could_not_get_selected_item;
						showToastMessage = true;
					}
				} else {
					message = R.string.error_no_playlist;
					showToastMessage = true;
				}
				if (showToastMessage) {
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		// Groups 14 and 15 both simply play the row.
		case 14:	
		case 15:
			// play
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Play", "Audio230803");
			return true;
		// Pause and stop act only when the row is the current track of the playlist the service is
		// playing; otherwise the case breaks and the method still returns true.
		case 16:
		{
			if ((audioService != null) && (playlist != null)) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
				if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
		}
			break;
		case 17:
		{
			if ((audioService != null) && (playlist != null)) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
		}
			break;
		// Restarting seeks the service to 0 when the row is the current track, and otherwise only
		// resets the cached progress for that URI; rows are redrawn when anything changed.
		case 18:
		{
			boolean refresh = false;
			if ((audioService != null) && (playlist != null)) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
					}
					refresh = true;
				} else {
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						refresh = true;
					}
				}
			}
			if (refresh) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return true;
				}
			}
		}
			break;
		// Download then play: the play intent is wrapped in a PendingIntent that the cache side
		// fires after the download. A second PendingIntent lets the playlist be reloaded. Each
		// gets its own code from RequestCodes.next, since PendingIntents that share a request code
		// and matching intent would be treated as the same one.
		case 11:
		{
			// cache and play
			boolean autoplay = true;
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(position);
				if (item2 != null) {
					boolean downloadable = item2.isCacheable();
					if (downloadable && !item2.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist playlist2 = playlist;
						String title = item2.title;
						Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
						if (playlist2 != null) {
							playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist2.id);
						}
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio230803_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
						}
						Intent loadIntent = Audio230803_PlaylistManager.createLoadIntent(this, 
								"Audio230803_playlist.json");
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null) {
							// With the cache service unbound, the same download is requested by
							// starting AudioCacheService with a DOWNLOAD intent.
							if (cacheService != null) {
								cacheService.download(item2.uri, false, autoplay, pendingPlayIntent);
							} else {
								Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", autoplay);
								cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(cacheIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Soundboard", "Play", "Audio230803");
						return true;
					}
				}
			}
		}
			break;
		// Queues a download through the bound cache service or a DOWNLOAD intent without
		// auto-play; the inner break and the case end both lead to returning true.
		case 12:
		{
			// cache
			if (playlist != null) {
				AudioItem item3 = playlist.getItem(position);
				if (item3 != null) {
					boolean downloadable = item3.isCacheable();
					if (downloadable && !item3.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(item3.uri);
						} else {
							boolean autoplay = false;
							Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item3.uri);
							cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", autoplay);
							startService(cacheIntent);
						}
						break;
					}
				}
			}
		}
			return true;
		// Cancelling a download happens only through a bound cache service.
		case 13:
		{
			// remove
			if (playlist != null) {
				if (cacheService != null) {
					AudioItem item4 = playlist.getItem(position);
					if (item4 != null) {
						cacheService.cancelDownload(item4.uri);
					}
				}
			}
		}
			return true;
		// Deletes the cached file directly when the cache service is bound, or through a DELETE
		// intent otherwise.
		case 19:
		{
			// delete
			if (playlist != null) {
				AudioItem item5 = playlist.getItem(position);
				if (item5 != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(item5.uri);
					} else {
						Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item5.uri);
						startService(cacheIntent);
					}
				}
			}
		}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The toolbar and content view are set up by the superclass call, so the RecyclerView can
		// be found right after it.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio230803_activity_title);
		RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView = recyclerView;
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		layoutManager = llm;
		recyclerView.setLayoutManager(llm);
		if (appIndex == -1) {
			appIndex = AppNames.getDefaultIndex(this);
		}
		boolean wasShowingTrackInfo = false;
		// Restores the dialog and status state written by onSaveInstanceState; a pending info item
		// counts as the dialog having been shown.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			wasShowingTrackInfo = wasShowingTrackInfo || pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean restoreScrollPosition = false;
		Intent intent = getIntent();
		if (intent != null) {
			restoreScrollPosition = false;
			// AutoPlayTrack is -1 when absent, meaning no track is auto-played.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			restoreScrollPosition = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		boolean haveRunPlaylists = false;
		// When the manager is already loading or expanding, no new request is sent; the reply will
		// still reach PlaylistManagerReceiver once onStart registers it.
		haveRunPlaylists = Audio230803_PlaylistManager.isLoadingOrExpanding(this);
		if (!haveRunPlaylists) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio230803_track_types, R.array.Audio230803_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 0 when the track info dialog was open or pending, otherwise 86400000
				// ms, which is 24 hours.
				long maxAge = showingTrackInfo || wasShowingTrackInfo ? 0 : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// A list that needs no expansion is built here from the four resource arrays and
				// shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio230803/playlist_589630_617121_230803";
				expander = expander.withResources(this, R.array.Audio230803_track_files, R.array.Audio230803_track_titles,
						R.array.Audio230803_track_descriptions, R.array.Audio230803_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// Without saved state the flags are recomputed from the resources; a running expansion
			// shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio230803_track_types, R.array.Audio230803_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio230803_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Initial rotation for onPause's rotation check.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 2 is the track info dialog; dismissing it with OK or cancel clears
		// showingTrackInfo so it is not restored after a recreation.
		case 2:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder dialogBuilder =
					new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							});
			dialog = dialogBuilder.create();
			break;
		// Dialog 3 is the indeterminate "getting info" dialog; cancelling it cancels the running
		// info task and removes the dialog.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface arg0) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null; 
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// The share item is pinned to the toolbar only when showShareAction is set, and removed
		// otherwise.
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a refresh requested earlier is
		// replayed now that the item is available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}
	
	@Override
	protected void onDestroy() {
		// Leaving for good stops playback, but not while the activity is being retained for a
		// configuration change.
		if (audioService != null) {
			if (!isRetaining) {
				if (audioService != null && audioService.isPlaying()) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		// The scroll index is saved before expanding, so refreshList returns to the same row when
		// the new list arrives.
		case R.id.refresh:
			handled = true;
			saveListIndex();
			expandPlaylist();
			// Analytics: send refresh event
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Refresh", "Audio230803");
			break;
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// Repeat mode items count as handled only when a playlist exists; otherwise they go to the
		// superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				String message = null;
				setRepeatMode(repeatMode, message);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				String message = null;
				setRepeatMode(repeatMode, message);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				String message = null;
				setRepeatMode(repeatMode, message);
			}
			break;
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		// Share text comes from the service's now-playing text and the current item's URI when the
		// service is active, otherwise from the playlist's current item, and falls back to the app
		// name text when empty.
		case R.id.share:
			handled = true;
			String txt = "";
			if (audioService != null && audioService.isActive()) {
				String name = audioService.getNowPlayingText();
				if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
					txt += getString(R.string.listening_to, name);
				}
				AudioItem ai = audioService.getCurrentItem();
				if (ai != null && ai.isShareable()) {
					if (txt.length() > 0) {
						txt += " ";            		
					}
					txt += ai.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				txt = formatNowPlaying(playlist.getCurrentItem());
			}
			String msg = txt.length() > 0 ? txt :
					getString(R.string.listening_to, AppNames.getName(this, appIndex));
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_TEXT, msg);
			startActivity(i);            	
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent2);
			}
			break;
		default:
			break;
		}
		boolean result;
		// Unhandled items go to the superclass, whose result is returned.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback stops on pause unless the display rotation differs from the one recorded in
		// onCreate, in which case it keeps playing.
		if (audioService != null) {
			if (audioService.isPlaying()) {
				WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				if (display != null) {
					int newDisplayRotation = display.getRotation();
					// stop playback unless the pause comes from a rotation
					if (displayRotation == newDisplayRotation) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
		}
		// Scroll position is saved on every pause, and isRetaining resets so a later destroy not
		// caused by a configuration change stops playback.
		saveListIndex();
		isRetaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills dialog 2 from the trackInfo fields; each of the artist, album, year, status and
		// description sections is hidden with its heading and divider when its text is empty, and
		// an empty title shows track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String newTitleText = trackInfoTitle;
					if (newTitleText == null || newTitleText.length() == 0) {
						newTitleText = getString(R.string.track_has_no_title);
					}
					titleText.setText(newTitleText);
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);						
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);						
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);						
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);						
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);						
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);						
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);						
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);						
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);						
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the description has been laid
							// out; scrolling earlier could be clamped to the old content height.
							scrollView.post(new Runnable() { 
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);						
					}
				}
			}
		} else if (id == 3) {
			final AudioItem ai = pendingTrackItem;
			if (ai != null) {
				boolean isLiveStream = ai.type.isLiveStream();
				if (isLiveStream) {
					boolean isNotLastBadHtml = isNotLastBadHtml(ai.uri);
					if (!isNotLastBadHtml) {
						showTrackInfo(ai, TrackInfo2.empty());
					} else {
						// stream
						pendingTrackItem = ai; // keep for when info is needed later
						StreamInfoTask2.DownloadListener receiver = new StreamInfoTask2.DownloadListener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(ai, info);
							}

							@Override
							public void onError(String url, int errorCode) {
								// Only -3 and -1 keep the url, so that stream is not queried again.
								if (errorCode == -3 || errorCode == -1) {
									lastBadHtml = url;
								}
							}
						};
						
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(receiver);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(ai.uri);
					}
				} else {
					// asset
					pendingTrackItem = ai; // keep for when info is needed later
					TrackInfoListener receiver = new Audio230803TrackInfoListener(this, ai);
					if (ai.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
						trackInfoTask = assetInfoTask;
						try {
							String url = ai.uri;
							String folder = playlist != null ? playlist.folder : null;
							String searchString = folder;
							// A non-empty playlist folder is prefixed to the asset path; for
							// example folder "sfx" and URI "a.mp3" open "sfx/a.mp3".
							if (searchString != null && !"".equals(searchString)) {
								url = folder + "/" + url;
							}
							AssetFileDescriptor afd = getAssets().openFd(url);
							assetInfoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(ai, null);
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(ai.uri);
					}
				}
			} else {	
				// With no pending item there is nothing to fetch, so the dialog is removed in a
				// posted runnable rather than during its own preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	// called before the options menu is shown
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored repeat mode; any mode other than
		// ONE_TRACK and ALL_TRACKS checks the off entry.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedRepeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					selectedRepeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedRepeatModeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatSelectedMenuItem = repeatMenu.findItem(selectedRepeatModeId);
				if (repeatSelectedMenuItem != null) {
					repeatSelectedMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 mirror the pending types; a grant proceeds to setRingtone, a denial
		// does nothing more.
		switch (requestCode) {
		case 1:
		{
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (granted) {
				// required permission (WRITE_EXTERNAL_STORAGE) was granted -- proceed with action
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
		}
		break;
		case 2:
		{
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (granted) {
				// required permission (WRITE_EXTERNAL_STORAGE) was granted -- proceed with action
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		break;
		case 3:
		{
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (granted) {
				// required permission (WRITE_EXTERNAL_STORAGE) was granted -- proceed with action
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
		}
		break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared after every outcome, including request codes handled by the
		// superclass.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's last status decides the reload: EXPANDED expands
		// again from resources, SAVED loads the stored file with a 24-hour maximum age, and other
		// statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio230803_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destroy as part of a configuration change so onDestroy keeps playback
		// running.
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here are the ones onCreate reads, so a key renamed on one side must be
		// renamed on the other.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise the last
		// stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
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
	protected void onStart() {
		super.onStart();
		Context context = this;
		// Binds SoundboardService through audioConnection, which casts the bound service to
		// AudioService. Each receiver is created and registered only when its field is null, so a
		// repeated onStart does not register twice.
		playerType = PodcastPreferences.getPlayerType(context);
		if (!this.serviceConnected) {
			if (!this.serviceBindRequested) {
				this.serviceBindRequested = true;
				Intent bindIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
						SoundboardService.class);
				bindIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
				bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");			
			filter.addAction("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.broadcast.PLAYLIST_SAVED");			
			filter.addAction("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");			
			filter.addAction("com.lorvaza.sfxclashroyale.Audio230803.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is neither saving nor expanding, to avoid a
		// second write over its own.
		if (playlistExpandable && !Audio230803_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both binding flags so the next onStart binds again.
		if (serviceConnected) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped and looked up again later; the refresh spinner is stopped
		// because the menu may be rebuilt.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();  
	}

	@Override
	protected void onToolbarSwatchReady(int color, int index) {
		// A color of -1 leaves the stored swatch unchanged.
		if (color != -1) {
			toolbarSwatch = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Pressing Home or otherwise leaving the activity stops playback, except while it is being
		// retained for a configuration change.
		if (audioService != null) {
			if (!isRetaining) {
				if (audioService != null && audioService.isPlaying()) {
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
