/*
 * Shows one playlist of sound tracks in a RecyclerView, plays them through a bound audio service,
 * and lets a row be set as ringtone, notification or alarm sound, shared, cached or inspected.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio138974_PlaylistManager to load or expand it, and the PlaylistManagerReceiver then swaps the
 * new list into the adapter and the audio service. onStart binds the service and registers three
 * local broadcast receivers, and onStop saves, unbinds and unregisters them, so these calls pair
 * up per visible period. Setting a sound passes through a write-settings check and a storage
 * permission request, and pendingRequestCode and pendingItemIndex carry the choice across those
 * steps. Track info is fetched by background tasks that report back through onTrackInfoLoaded,
 * which fills fields that the track info dialog displays.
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

import com.lorvaza.sfxclashroyale.Playlist.RepeatMode;
import com.lorvaza.sfxclashroyale.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Soundboard screen that lists the tracks of a playlist, plays them through the audio service
 * and lets a track be set as ringtone, notification sound or alarm sound.
 */
public class Audio138974 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister every
	 * receiver, so it must be set before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, or with the audio service's own instance on bind when both describe the same
     * playlist, so that both then share one current index.
     */
    private Playlist playlist;
	/**
	 * -1 means not chosen yet; onCreate fills it from AppNames.getDefaultIndex and the share
	 * actions use it for their fallback text.
	 */
	int appNameId = -1;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text that onPrepareDialog puts into the track info dialog;
	 * onTrackInfoLoaded fills them and the instance state bundle carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog's scroll view, read in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog is meant to be shown; the dialog's OK and cancel handlers
	 * clear it and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Compared against a live stream's uri by isNewHtml; when they are equal, no stream query is
	 * started and empty info is shown instead.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown
	 * because onPrepareDialog reads it to start the load, and it is cleared once info arrives or
	 * the dialog is cancelled.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	private static boolean sInitialized = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker sParentLookup
			= new AndromoActivity.ParentChecker();
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it differs
	 * from the codes 1 to 3 used for the storage permission request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Display rotation taken in onCreate; onPause compares against it to tell a rotation from the
	 * user leaving.
	 */
	private int initialRotation = -1;
	/**
	 * True when the resource arrays mark the playlist as one to load or expand; it gates saving in
	 * onStop and reloading in onRestart and is kept in the saved state.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When set and no explicit autoPlayTrack is pending, the first track is played once the
	 * service is bound or the adapter is refreshed; both paths clear it so this happens once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs after onPause during a
	 * configuration change, and cleared by the next onPause; while set, onDestroy and
	 * onUserLeaveHint leave playback running.
	 */
	private boolean retainingInstance;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and row remembered across the permission
	 * dialogs and the system settings screen; -1 means no request is pending and each outcome
	 * resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set when bindService is called and reset when unbinding in onStop, so onStart does not bind
	 * a second time while a connection is still on its way.
	 */
	private boolean serviceBindRequested;
	/**
	 * One Toast reused by setRepeatMode so repeated taps replace the shown text instead of queuing
	 * new toasts.
	 */
	private Toast toast = null;
	/**
	 * Last error text shown in the track title view; kept in the saved state and shown again in
	 * onCreate.
	 */
	private String statusText;

	/**
	 * Refresh menu item whose action view is expanded while a refresh runs; null before the menu
	 * exists or when refresh was removed from it.
	 */
	private MenuItem refreshItem;
	private boolean needRefreshAction;
	/**
	 * Records that a refresh started before the options menu existed, so onCreateOptionsMenu can
	 * start the progress once refreshItem is found.
	 */
	private boolean startProgressWhenReady;

	/**
	 * These flags decide which context menu entries are added and whether the matching actions in
	 * onContextItemSelected do anything; sharing is off by default.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;

	/**
	 * Toggles the visibility of the current time text.
	 */
	private boolean blinkVisible;

	/**
	 * Views looked up lazily on first use; onStop drops the seek bar so it is looked up again
	 * later.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;

	/**
	 * The color to apply to the toolbar.
	 */
	private int toolbarColor;

	/**
	 * Dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Background cache reconciliation task, cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private PlaylistLoader playlistLoader;
	/**
	 * Binds the cache service; the binder carries the service through ServiceBinder.serviceRef.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;

			// The cache service is now bound, so set the cache file names
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio138974_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The loader is dropped with the connection so it is not used after the service goes
			// away.
			playlistLoader = null;
		}
	};

	private int pendingSeekPosition = -536870913;
	private int pendingPlayPosition = -536870913;

	private boolean audioServiceBound = false;
	private AudioService audioService;
	/**
	 * Connection to the audio service; the binder carries the service through
	 * ServiceBinder.serviceRef.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioServiceBound = true;

			// An empty service takes this playlist; if it already holds the same playlist, its
			// instance is adopted and handed to the adapter so the rows show the service's current
			// track. A service holding a different playlist is left as it is.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				} else if(playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Starts a pending auto play after binding: an explicit index from the launching
				// intent's AutoPlayTrack extra wins, otherwise autoPlayPending plays track 0. With
				// AutoPlayTrack 3, playTrack(3) runs and autoPlayTrack returns to -1 so it will
				// not run again.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	/**
	 * Reacts to the audio service's broadcasts only while the service holds this screen's
	 * playlist, so playback started elsewhere does not move this screen's seek bar or status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(isPlayingPlaylist()) {
				if("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
					//noinspection UnusedDeclaration
					String stateName = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
					//noinspection UnusedDeclaration
					int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE",
							0);

					// A state change can alter any row's play indicator, so every row is redrawn.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if(seekBar != null) {
						// Position updates set the seek bar and the elapsed time text; the views
						// are looked up on first use because onStop clears them.
						int seekPosition = intent.getIntExtra(
								"com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPosition);

						if(timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}

						if(timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.format(seekPosition));
						}
					}
				} else if("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
				} else if("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
					// Errors are shown in the track title view through setStatusText, which also
					// keeps the text for the saved state.
					String errorMessage = intent.getStringExtra(
							"com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");

					if(errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's results for the load, expand and save actions that this
	 * screen starts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because isSamePlaylist
				// compares against the old list; true when the service has no playlist or holds
				// this screen's playlist.
				boolean needUpdateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// The current repeat and shuffle choices are stamped onto the loaded list so
				// loading does not undo them.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio138974_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The playlist field is assigned first because updateServicePlaylist compares
					// the service's list against that field.
					updateServicePlaylist(playlist);

					// Refresh the adapter
					refreshPlaylistAdapter();

					// Only the loaded case saves here; an expanded list is saved by the manager,
					// because expandPlaylist sends SAVE_AFTER_EXPANDING.
					savePlaylist();

					// Inform the audio service about the updated playlist
					if(needUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if("com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored list could be loaded, so the playlist is built again from the resource
				// arrays.
				expandPlaylist();
			} else if("com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needUpdateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio138974_PlaylistManager.getCurrentPlaylist();

				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					// Refresh the adapter
					refreshPlaylistAdapter();

					// Inform the audio service about the updated playlist
					if(needUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Ends the refresh animation started by expandPlaylist.
				stopRefreshProgress();
			} else if("com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
						"com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");

				if(statusName != null) {
					// valueOf throws IllegalArgumentException when the extra holds a name that is
					// not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch(status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							// No handling for now
							break;
						// Only an expanding error ends the refresh animation, since only
						// expandPlaylist starts it.
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created on the main thread with the activity, so work posted to it from background callbacks
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick applies the current blinkVisible value to the time text and then flips it, so the
	 * text alternates between visible and invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible
						? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Called by the info listeners when a fetch ends, possibly off the main thread, so task
	 * references are dropped at once and all view work is posted to handler. The title is the item
	 * title, followed by two line breaks and the song title when that is non-empty. With real info
	 * the status text lists online state, listener counts and bitrate, one per line; with null or
	 * the empty info only the title is set and the status section stays hidden. showingTrackInfo
	 * is set before showDialog so onPrepareDialog fills the view.
	 */
	void onTrackInfoLoaded(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String statusText;

					// Identity check against the shared empty instance returned by
					// TrackInfo2.empty().
					if(trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String endl = System.getProperty("line.separator");
						String title = trackInfo.getSongTitle();

						if(title.length() > 0) {
							trackInfoTitle = audioItem.title
									+ endl + endl + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// A non-zero status selects the online string, zero the offline one.
						statusText = getString(trackInfo.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ endl + getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners)
								+ endl + getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners)
								+ endl + getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners)
								+ endl + getString(R.string.metadata_bitrate,
								trackInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						statusText = "";
					}

					trackInfoShoutcast = statusText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Stores the first fully visible row under "listIndex" in the activity's own preferences so
	 * refreshPlaylistAdapter can scroll back to it; when no row is fully visible, for example on
	 * an empty list, 0 is stored. commit writes synchronously.
	 */
	private void saveListIndex() {
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if(editor != null) {
					editor.putInt("listIndex", index);
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service holds a playlist that isSamePlaylist matches with this
	 * screen's list.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so only newer versions ask
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; that hides
	 * the ringtone entry and makes setAsSound refuse ringtones.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager
				= (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Row to play once the list and service are ready, read from the AutoPlayTrack extra; -1 means
	 * none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for an item. Title, artist, album and year combine as title, then the
	 * non-empty parts in parentheses separated by commas: title "Horn", artist "Ann", no album,
	 * year "1999" gives "Horn (Ann, 1999)". A shareable item gets a space and its uri appended.
	 * Without a title the uri alone is used, and with neither the description stays empty; the
	 * result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String description = "";

		if(audioItem != null) {
			String title = audioItem.title;

			if(title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if(hasArtist || hasAlbum || hasYear) {
					StringBuilder stringBuilder = new StringBuilder(title).append(" (");

					if(hasArtist) {
						stringBuilder.append(artist);

						if(hasAlbum) {
							stringBuilder.append(", ").append(album);
						}

						if(hasYear) {
							stringBuilder.append(", ").append(year);
						}
					} else if(hasAlbum) {
						stringBuilder.append(album);

						if(hasYear) {
							stringBuilder.append(", ").append(year);
						}
					} else if(hasYear) {
						stringBuilder.append(year);
					}

					stringBuilder.append(")");
					title = stringBuilder.toString();
				}

				if(audioItem.isShareable()) {
					if(title.length() > 0) {
						title += " ";
					}

					description = title + audioItem.uri;
				} else {
					description = title;
				}
			} else {
				String path = audioItem.uri;

				if(path != null && path.length() > 0) {
					description = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Lowercases "Soundboard" and adds "_event", giving "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Both buttons share one click listener, so the listener tells them apart by the which
	 * argument; the cancel listener covers back presses and taps outside the dialog.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog
                = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
	}

	/**
	 * Asks the audio service to play one row: the service gets this playlist and a play intent
	 * carrying the index through startService, which keeps the service running beyond the binding.
	 * Nothing happens when there is no adapter, no item at that index or no bound service.
	 */
	private void playTrack(int trackIndex) {

		// Set the current track index so if the audio service serves up another copy of the same
		// playlist, the current index will be preserved
		//
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null
				? adapter.getItem(trackIndex)
				: null;
		if(audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false); // don't autoplay again

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);

			startService(playIntent);

			// Forces setStatusText to look the title view up again.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind it, and the
			// connection callback then syncs the playlist.
			if(!audioServiceBound) {
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private TextView trackTitleView;

	/**
	 * False for null and for the uri stored in lastBadHtml, true for anything else.
	 */
	private boolean isNewHtml(String description) {
		return description != null && !description.equals(lastBadHtml);
	}

	/**
	 * Maps the cache entry's name through getFilePath and checks the file on disk; false when the
	 * cache service is not bound or the name is null or empty.
	 */
	private boolean cachedFileExists(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Records the pending sound type and row, then asks through a confirm dialog. OK opens the
	 * system write-settings screen for this package and onActivityResult resumes with
	 * saveWithPermission; Cancel, any other button and dismissing clear the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:

								// Clear the pending request
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},

				// Handle cancelling the dialog as a Cancel
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Keeps the text for the saved state and shows it in the track title view, looking the view up
	 * on first use.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;

		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if(trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the row is
	 * played and an analytics play event is logged.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio138974");
	}

	/**
	 * The intent carries only the file name, so the list itself is handed to the manager through
	 * its static setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent
				= new Intent("com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.action.SAVE", null,
				this, Audio138974_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
				"Audio138974_playlist.json");
		Audio138974_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylistIntent);
	}

	/**
	 * Populates the specified menu with the context menu items.
	 *
	 * @param menu         The menu that will be populated.
	 * @param itemPosition The position of the item for which the menu will be
	 *                     displayed.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
		// Group ids 1 to 4 encode the action and the item id carries the row position;
		// onContextItemSelected decodes both. Invalid rows get no menu at all.
		Playlist playlist = this.playlist;
		if(playlist == null || !playlist.isValidIndex(itemPosition)) {
			return;
		}

		AudioItem rowSelected = playlist.getItem(itemPosition);
		if(rowSelected != null) {
			menu.setHeaderTitle(rowSelected.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs phone service, since a device without it cannot ring.
		if(ringtoneEnabled && hasPhoneService()) {
			menu.add(1, itemPosition, 0,
					R.string.audio_context_menu_ringtone);
		}

		if(notificationEnabled) {
			menu.add(2, itemPosition, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if(alarmEnabled) {
			menu.add(3, itemPosition, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if(shareEnabled) {
			menu.add(4, itemPosition, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Starts SetRingtoneService with the item, the playlist folder and a RingtoneManager type, but
	 * only when external storage is mounted, the row exists and is not a live stream, and, for
	 * ringtones, the device has phone service. Each refusal is reported with a long toast naming
	 * the sound type; the service's own outcome arrives as a broadcast for SetRingtoneReceiver.
	 */
	private void setAsSound(int audioItemIndex, int requestCode) {

		// Get the state of the external storage device
		// to determine if it is available and writable.
		String state = Environment.getExternalStorageState();

		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				AudioItem rowSelected = playlist.isValidIndex(audioItemIndex)
						? playlist.getItem(audioItemIndex)
						: null;

				if(rowSelected != null) {
					if(rowSelected.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(requestCode)),
								Toast.LENGTH_LONG).show();
					} else {
						if(!hasPhoneService()
								&& requestCode == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(Audio138974.this,
									SetRingtoneService.class);

							setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM",
									rowSelected);
							setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
									requestCode);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(requestCode)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value; setAsSound passes only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeNameResId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(typeNameResId);
	}

	/**
	 * Polls the service for its position and updates the seek bar and elapsed time, showing "0:00"
	 * when the position is -1. It reposts itself every 1000 ms only while the service is playing,
	 * so the loop ends on its own once playback stops and must be posted again to restart.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();

				if(position != -1) {
					seekBar.setProgress(position);

					if(timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}

					if(timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.format(position));
					}
				} else {
					seekBar.setProgress(position);

					if(timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}

					if(timeCurrentView != null) {
						timeCurrentView.setText("0:00");
					}
				}

				boolean isPlaying = audioService.isPlaying();

				if(isPlaying) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Receive messages about the status of the "set ringtone" service.
		 *
		 * @param context the context in which the receiver is running.
		 * @param intent  the intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as its click and context menu listener,
	 * and otherwise just swaps in the current playlist. It then scrolls to the row saved by
	 * saveListIndex. With a bound service, a pending auto play starts only when the service is
	 * stopped, or paused on another playlist, so playback of this list is not interrupted; the
	 * pending state is cleared either way. Without a service, the pending state is left for
	 * onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if(recyclerView == null) {
			return;
		}

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					Audio138974.this,
					this,
					this,
                    playlist,
					R.layout.audio_list_row_audio138974));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if(playlist != null && audioService != null) {
			// An explicit AutoPlayTrack index takes precedence over autoPlayPending and is
			// consumed even when nothing is played.
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped()
						|| (audioService.isPaused()
						&& !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if(!autoPlayPending) ;
			else {
				// Reached when autoPlayPending is set and no explicit index is pending; the first
				// track plays under the same stopped-or-paused rule.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped()
						|| (audioService.isPaused()
						&& !samePlaylist)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Reads the REPEAT_MODE key from the shared preferences file also written by setRepeatMode,
	 * defaulting to OFF. valueOf throws IllegalArgumentException for a stored name that is not a
	 * RepeatMode constant. Only if no preferences object is returned does it fall back to the
	 * playlist, then the service, then OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences preferences = getSharedPreferences(
				"com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);

		if(preferences != null) {
			String repeatModeName = preferences.getString(REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}

		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * The result is the SEQUENTIAL value assigned first; the playlist and service are consulted
	 * only when that value is null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if(shuffleMode == null) {

			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Hands the new list to the service while keeping the service's current track and playback
	 * position. Callers assign the playlist field first, since the match test uses that field.
	 * When the service holds a different playlist, the service is left untouched. Otherwise the
	 * current index comes from the service's list if it still points at the service's current
	 * item, else from searching the new list by item and then by uri: a service playing item X at
	 * index 4 with X at 6 in the new list leads to index 6.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist serviceCurrentPlaylist = audioService.getPlaylist();

			if(serviceCurrentPlaylist != null) {
				Playlist.prepare();

				if(!serviceCurrentPlaylist.matches(playlist)) {
					if(!serviceCurrentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// An equal playlist was loaded, so select the track of the service's
					// playlist in the loaded playlist.
					int index = serviceCurrentPlaylist.getCurrentIndex();

					if(index == -1
							|| !AudioItem.areSame(serviceCurrentPlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem serviceAudioItem = audioService.getCurrentItem();

						if(serviceAudioItem != null) {
							index = newPlaylist.indexOf(serviceAudioItem);

							if(index == -1) {
								index = newPlaylist.indexOfUri(serviceAudioItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that was not found (-1) leaves the new list's current index
					// unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Builds an empty playlist with this screen's id, MANUAL source, current modes and class name,
	 * sets it as the manager's current playlist, then sends the resource array ids for files,
	 * titles, descriptions and track types. SAVE_AFTER_EXPANDING makes the manager save the
	 * result, which arrives as PLAYLIST_EXPANDED. The refresh animation starts here and stops on
	 * that broadcast or on an expanding error.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent
				= new Intent("com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio138974_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio138974/playlist_589630_617121_138974";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio138974_PlaylistManager.setCurrentPlaylist(expander.build());

		expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio138974_track_files);
		expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio138974_track_titles);
		expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio138974_track_descriptions);
		expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio138974_track_types);
		expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
				"Audio138974_playlist.json");
		expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandPlaylistIntent);

		startRefreshProgress();
	}

	/**
	 * The item id carries the row and the group id the action: 1 to 3 set a sound, 4 shares, 11 to
	 * 19 are cache and playback actions and 6 starts the track info dialog. Handled groups return
	 * true even when their feature flag is off, so the selection is consumed; an item id of -1
	 * goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if(itemIndex != -1) {
			int groupId = item.getGroupId();
			if(groupId != 6) {
				switch(groupId) {
					case 1:
						// The request code passed on equals the group id; saveWithPermission and
						// onRequestPermissionsResult map 1, 2 and 3 to the RingtoneManager types.
						if(ringtoneEnabled) {
							if(!canWriteSettings()) {
								requestWriteSettingsPermission(1, itemIndex);
							} else {
								saveWithPermission(1, itemIndex);
							}
						}
						return true;
					case 2:
						if(notificationEnabled) {
							if(!canWriteSettings()) {
								requestWriteSettingsPermission(2, itemIndex);
							} else {
								saveWithPermission(2, itemIndex);
							}
						}
						return true;
					case 3:
						if(alarmEnabled) {
							if(!canWriteSettings()) {
								requestWriteSettingsPermission(3, itemIndex);
							} else {
								saveWithPermission(3, itemIndex);
							}
						}
						return true;
					case 4:

						// Show the share dialog for the context menu item
						if(shareEnabled) {
							// Shares plain text through ACTION_SEND; if the built text is empty,
							// the app name is used instead.
							Intent shareIntent = null;

							if(playlist != null) {
								AudioItem audioItem = playlist.getItem(itemIndex);

								if(audioItem != null) {
									String nowPlayingText = getNowPlayingText(audioItem);
									if(nowPlayingText.length() == 0) {
										nowPlayingText = getString(R.string.listening_to,
												AppNames.getName(Audio138974.this, appNameId));
									}

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if(shareIntent != null) {
								startActivity(shareIntent);
							}
						}

						return true;

					// Downloads the row and then plays it. The play intent carries the index,
					// player type 1, playlist id, the manager's action prefix, the title when
					// non-empty, and a pending intent that reloads the saved playlist file. Each
					// PendingIntent gets a fresh code from RequestCodes.next(), since Android
					// returns an existing PendingIntent for the same code and intent even when the
					// extras differ. A bound cache service is called directly; otherwise a
					// DOWNLOAD intent with AUTOPLAY true carries the pending play intent.
					case 11:
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);
							if(audioItem != null
									&& audioItem.isCacheable()
									&& !audioItem.type.isLiveStream()) {
								int requestCode = RequestCodes.next();
								Playlist playlist = this.playlist;
								String trackTitle = audioItem.title;

								Intent intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
										null, this, AudioService.class);
								intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
										itemIndex);
								intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

								if(playlist != null) {
									intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID",
											playlist.id);
								}

								intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
										Audio138974_PlaylistManager.getActionPrefix());

								if(trackTitle != null
										&& !trackTitle.isEmpty()) {
									intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", trackTitle);
								}

								Intent loadPlaylistIntent = Audio138974_PlaylistManager.createLoadIntent(this,
										"Audio138974_playlist.json");
								PendingIntent pendingLoadIntent = PendingIntent.getService(this,
										RequestCodes.next(), loadPlaylistIntent, 0);
								intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
										pendingLoadIntent);

								PendingIntent pendingIntent = PendingIntent.getService(this,
										requestCode, intent, 0);

								if(pendingIntent != null) {
									if(audioCacheService != null) {
										audioCacheService.download(
												audioItem.uri, false, true,
												pendingIntent);
									} else {
										Intent downloadIntent
												= new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);

										downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI",
												audioItem.uri);
										downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY",
												true);
										downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT",
												pendingIntent);
										startService(downloadIntent);
									}
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									return true;
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Soundboard", "Play", "Audio138974");
							}
						}

						return true;
					// Queues a download without playing it; rows that are not cacheable or are
					// live streams are skipped.
					case 12:
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);

							if(audioItem != null
									&& audioItem.isCacheable()
									&& !audioItem.type.isLiveStream()) {
								if(audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.uri);
								} else {
                                    Intent downloadIntent
											= new Intent(
											"com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra(
											"com.lorvaza.sfxclashroyale.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra(
											"com.lorvaza.sfxclashroyale.extra.AUTOPLAY",
											false);
									startService(downloadIntent);
								}
							}
						}
						return true;
					// Cancelling needs the bound cache service; otherwise the selection is
					// consumed without action.
					case 13:
						if(playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);

							if(audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						return true;
					case 14:
					case 15:
						playTrack(itemIndex);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Soundboard", "Play", "Audio138974");
						return true;
					// Pauses only when this row is the current track of this playlist in the
					// service; other rows are ignored.
					case 16:
						if(audioService != null && playlist != null) {
							boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

							if(samePlaylist && playlist.isCurrentIndex(itemIndex)) {
								audioService.playerType = 1;
								audioService.setAutoPlay(false); // don't autoplay
								startService(new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass()));
								return true;
							}
						}
						return true;
					// Stops under the same rule: only the current track of this playlist in the
					// service.
					case 17:
						if(audioService != null && playlist != null) {
							boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

							if(samePlaylist && playlist.isCurrentIndex(itemIndex)) {
								audioService.playerType = 1;
								audioService.setAutoPlay(false); // don't autoplay
								startService(new Intent(audioService.getStopAction(), null, this,
										audioService.getClass()));
								return true;
							}
						}
						return true;
					// Resets stored progress to 0. For the service's current track it also seeks
					// to 0; for other rows only the cache entry is reset, which needs the bound
					// cache service. Rows are redrawn only when something was reset.
					case 18:
						if(audioService != null && playlist != null) {
							boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean cleared = false;

							if(samePlaylist && playlist.isCurrentIndex(itemIndex)) {
								audioService.playerType = 1;
								audioService.setAutoPlay(false); // don't autoplay
								audioService.seekTo(0);

								if(audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
								}

								cleared = true;
							} else if(audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
								cleared = true;
							}

							if(cleared) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();

								if(adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						return true;
					// Deletes the cached file through the bound cache service, or through a DELETE
					// intent when it is not bound.
					case 19:
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(itemIndex);

							if(audioItem != null) {
								if(audioCacheService != null) {
									audioCacheService.deleteCachedFile(audioItem.uri);
								} else {
                                    Intent deleteIntent
											= new Intent(
											"com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
											null, getApplicationContext(),
											AudioCacheService.class);
									deleteIntent.putExtra(
											"com.lorvaza.sfxclashroyale.extra.FROM_URI",
											audioItem.uri);
									startService(deleteIntent);
								}
							}
						}
						return true;
					default:
						return super.onContextItemSelected(item);
				}
			} else if(playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if(audioItem != null) {
					audioItem.type.isLiveStream();
					gettingTrackInfo = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Applies the mode to the service and the playlist, stores it in the shared preferences file
	 * read by getRepeatMode, and shows toastText through the single reused Toast. The menu path
	 * passes null, which shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getSharedPreferences(
				"com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0) {
			if(toastText != null && toastText.length() > 0) {
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * The pending fields are set first so the permission result callback knows which row and sound
     * type to use. Without storage permission it either explains and then requests, or requests at
     * once, and the answer arrives in onRequestPermissionsResult with code 1 to 3. With permission
     * it maps 1, 2 and 3 to RingtoneManager types, calls setAsSound and clears the pending
     * request.
     */
    private void saveWithPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio138974.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        // Clear the pending request
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },

                        // Handle cancelling the dialog as a Cancel
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            return;
        }

        // Permission is already granted
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clear the pending request
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

	/**
	 * Codes 1 to 3 come from saveWithPermission and continue with the remembered row once the
	 * first result is granted; an empty results array, as when the request is interrupted, does
	 * nothing. Any other code goes to the base class, and the pending request is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch(requestCode) {
			case 1:
                if (results.length > 0
						&& PackageManager.PERMISSION_GRANTED == results[0]) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
				break;
			case 2:
                if (results.length > 0
						&& PackageManager.PERMISSION_GRANTED == results[0]) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
				break;
			case 3:
                if (results.length > 0
						&& PackageManager.PERMISSION_GRANTED == results[0]) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}

        // Clear the pending request
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

	/**
	 * Back from the system write-settings screen, the permission is checked again with
	 * canWriteSettings; if granted and a request is pending, the storage permission step
	 * continues, otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if(canWriteSettings()) {
					if(pendingRequestCode != -1
							&& pendingItemIndex != -1) {
						saveWithPermission(pendingRequestCode, pendingItemIndex);
					}
				} else {

					// Clear the pending request
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}

                break;
		}

        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio138974_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentLookup.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent screens come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Handles the player buttons. Play gives the service this playlist and starts at its current
	 * index, or 0 without a playlist. Previous and next go to the service while it plays this
	 * playlist; otherwise they only move the local playlist's current index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int viewId = view.getId();
			if(viewId == R.id.play) {
				if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

					Intent startIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio138974");
				}
			} else if(viewId == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if(viewId == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
			} else if(viewId == R.id.prev) {
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()));
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if(viewId == R.id.next) {
				if(isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass()));
				} else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if(viewId == R.id.indicator_shuffle) {
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if(viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast.
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The share item is forced to show in the toolbar when shareMenuVisible is set and removed
	 * otherwise; refresh is removed unless needRefreshAction, and a refresh started before the
	 * menu existed starts its animation now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if(shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(!needRefreshAction) {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshItem = menu.findItem(R.id.refresh);

			if(startProgressWhenReady) {
				startRefreshProgress();
			}
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Refresh saves the list position first so the refreshed list scrolls back to it. The repeat
	 * entries work only with a playlist. Share uses the service's now-playing text when the
	 * service is active, skipping the no_track placeholder and adding the uri of a shareable item;
	 * otherwise it uses the playlist's current item, and the app name when both give nothing.
	 * Unhandled items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Save the current position of the list before refreshing
				saveListIndex();

				expandPlaylist();
				handled = true;

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Refresh", "Audio138974");
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.share: {
				String nowPlayingText = "";

				if(audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();

					if(trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if(audioItem != null) {
						if(audioItem.isShareable()) {
							if(nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}

							nowPlayingText += audioItem.uri;
						}
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();

					nowPlayingText = getNowPlayingText(audioItem);
				}

				if(nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							AppNames.getName(Audio138974.this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);

				handled = true;
				break;
			}
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}

				handled = true;
				break;
			default:
				break;
		}

		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks the repeat submenu entry that matches the stored mode, with the off entry as default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		SubMenu subMenu = repeatMenuItem != null ? repeatMenuItem.getSubMenu() : null;

		if(subMenu != null) {
			int menuItemId = R.id.repeat_mode_off;
			RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode) {
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
			}

			MenuItem menuItem = subMenu.findItem(menuItemId);
			if(menuItem != null) {
				menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Sets up the list, restores the dialog and status state and reads the AutoPlayTrack extra.
	 * When the playlist manager is idle, an expandable playlist is loaded through it and any other
	 * playlist is built directly from the resource arrays. When the manager is busy, its broadcast
	 * will deliver the list, and a running expansion shows the refresh animation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio138974_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameId == -1) {
			appNameId = AppNames.getDefaultIndex(this);
		}

		boolean showingTrackInfo = false;

		if(savedInstanceState != null) {

			// The saved state keys, including "LastBad7Html", must match those written in
			// onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running at save time counts as showing track info.
			if(gettingTrackInfo != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if(intent != null) {

			// Get auto-play track index if it was sent, defaulting to not autoplaying
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// Only automatically play if the Audio138974_PlaylistManager is not already loading or expanding
		autoPlayPending = false;
		if(!Audio138974_PlaylistManager.isLoadingOrExpanding(this)) {

			// If the playlist is marked as dynamic, try to load or expand it
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio138974_track_types,
					R.array.Audio138974_track_files);
			if(playlistIsExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is one day, passed as the maximum playlist age; while a track info
				// dialog is being restored, 0 is passed instead.
				long maxPlaylistAge = !this.showingTrackInfo && !showingTrackInfo
						? 86400000L
						: 0L;
				loadPlaylist(maxPlaylistAge);
			} else {
				// A fixed playlist needs no service round trip: it is built from the four resource
				// arrays and shown at once, and refreshPlaylistAdapter handles any auto play.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio138974/playlist_589630_617121_138974";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this,
						R.array.Audio138974_track_files,
						R.array.Audio138974_track_titles,
						R.array.Audio138974_track_descriptions,
						R.array.Audio138974_track_types);
				trackExpander.source = Playlist.PlaylistSource.MANUAL;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.className = getClass().getName();
				this.playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start the expandable flag is worked out here; after recreation it came
			// from the saved state.
			if(savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Audio138974_track_types,
						R.array.Audio138974_track_files);
			}

			if(Audio138974_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if(display != null) {
			initialRotation = display.getRotation();
		}
	}

	/**
	 * Binds the soundboard service with a START action and player type 1 unless a binding exists
	 * or is pending, then registers the three receivers. Each is registered only while its field
	 * is null, and onStop nulls them, so every onStart registers a fresh set.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if(!audioServiceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent audioServiceIntent
					= new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START",
					null, this, SoundboardService.class);
			audioServiceIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the local broadcast receivers
		if(audioServiceReceiver == null) {
			IntentFilter filter
					= new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null) {
			IntentFilter filter
					= new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter managerIntentFilter
					= new IntentFilter("com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerIntentFilter.addAction("com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerIntentFilter.addAction("com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerIntentFilter.addAction("com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerIntentFilter.addAction("com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.broadcast.ERROR");
			managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, managerIntentFilter);
			}
		}
	}

	/**
	 * The scroll offset is read from the live view only while the track info dialog is shown;
	 * otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stops playback unless the activity is being recreated for a configuration change, cancels a
	 * running info task with interruption and drops the service reference; unbinding has already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if(audioService != null && !retainingInstance) {
			if(audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass()));
			}
		}

		// Cancel the trackInfoTask if it is still running
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfo = null;
        audioService = null;

		super.onDestroy();
	}

	/**
	 * Runs during configuration-change recreation after onPause, so the flag set here is still set
	 * when onDestroy checks it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A swatch color of -1 leaves toolbarColor as it was.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if(swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	/**
	 * The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and its OK and cancel handlers clear showingTrackInfo. The progress
	 * dialog is indeterminate; cancelling it stops the fetch only while a task is running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater
						.from(this)
						.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							// Removing the dialog makes the next showDialog create a fresh one
							// instead of reusing this instance.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills the track info dialog, or starts loading the track info for the selected item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_TRACK_INFO:
				// Each section is shown with its heading and divider only when its text is
				// non-empty and set to GONE otherwise, so no empty headings appear.
				if(showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if(titleText != null) {
						titleText.setText(trackInfoTitle != null
								&& trackInfoTitle.length() > 0
								? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					boolean notEmpty = trackInfoArtist != null
							&& trackInfoArtist.length() > 0;

					if(notEmpty) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if(artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					notEmpty = trackInfoAlbum != null
							&& trackInfoAlbum.length() > 0;

					if(notEmpty) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if(albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if(albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					notEmpty = trackInfoYear != null
							&& trackInfoYear.length() > 0;

					if(notEmpty) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if(yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if(yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					notEmpty = trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0;

					if(notEmpty) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if(shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if(shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					notEmpty = trackInfoDescription != null
							&& trackInfoDescription.length() > 0;

					if(notEmpty) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if(descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Scroll to the saved position in the scrollview.
							// (This allows proper restoration of position after rotation.)
							final ScrollView scrollView
									= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if(descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// For a live stream, StreamInfoTask2 queries the uri unless it equals lastBadHtml, in
			// which case empty info is shown at once. Assets are opened as file descriptors, with
			// the playlist folder prefixed when non-empty: folder "sounds" and uri "horn.mp3" open
			// "sounds/horn.mp3". Other items are queried by uri with StreamInfoTask. Without a
			// remembered item, an error task is posted.
			case DIALOG_GETTING_TRACK_INFO:
				AudioItem audioItem = gettingTrackInfo;

				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {

						// Getting shoutcast track info
						String trackUrl = audioItem.uri;

						if(isNewHtml(trackUrl)) {
							gettingTrackInfo = audioItem;
							TrackLoadListenerAdapter listener
									= new TrackLoadListenerAdapter(this, audioItem);
							StreamInfoTask2 backgroundTask
									= new StreamInfoTask2(listener);

							trackInfoTask = backgroundTask;

							backgroundTask.execute(trackUrl);
						} else {
							onTrackInfoLoaded(audioItem, TrackInfo2.empty());
						}
					} else {

						// Save the original item so the background process can verify
						// that its still current in the main thread before displaying the info.
						gettingTrackInfo = audioItem;
						TrackInfoListenerAdapter listener
								= new TrackInfoListenerAdapter(this, audioItem);

						if(audioItem.isAsset()) {
							AssetInfoTask backgroundTask = new AssetInfoTask(listener);

							trackInfoTask = backgroundTask;

							// Open the file descriptor for the current audio asset
							try {
								String fileUrl = audioItem.uri;
								String audioFolder = playlist != null ? playlist.folder : null;

								if(audioFolder != null && !"".equals(audioFolder)) {
									fileUrl = audioFolder + "/" + fileUrl;
								}

								AssetFileDescriptor afd = getAssets().openFd(fileUrl);

								backgroundTask.execute(afd);
							} catch(IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfo = null;

								// When the asset cannot be opened, the fetch state is cleared and
								// the dialog task is posted to the main thread.
								if(handler != null) {
									handler.post(new Audio138974ShowTrackDialogTask(this, audioItem));
								}
							}
						} else {
							StreamInfoTask backgroundTask = new StreamInfoTask(listener);

							trackInfoTask = backgroundTask;

							String trackUrl = audioItem.uri;
							backgroundTask.execute(trackUrl);
						}
					}
				} else {
					if(handler != null) {
						handler.post(new ShowTrackErrorTask(this));
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Runs when the user leaves through navigation such as the home button; playback is stopped
	 * unless the activity is being recreated.
	 */
	@Override
	protected void onUserLeaveHint() {
		if(audioService != null) {

			// Only autostop if the activity is not being recreated.
			if(!retainingInstance && audioService != null && audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * the cache task, unbinds the audio service, unregisters all three receivers and stops the
	 * refresh animation. serviceBindRequested is reset so the next onStart binds again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Make sure the playlist gets saved
		if(playlistIsExpandable && !Audio138974_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind audio service
		if(audioServiceBound) {
			unbindService(audioServiceConnection);

			audioServiceBound = false;
			serviceBindRequested = false;
		}

		// Unregister audio service receiver
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister set ringtone receiver
		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Stops playback when the rotation still equals the one taken in onCreate, so only a rotation
	 * keeps it playing: with 0 at creation and ROTATION_90 now, nothing is stopped. It then saves
	 * the list position and clears retainingInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if(audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager)
					getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			if(display != null) {
				int newRotation = display.getRotation();

				// Only autostop if the pause is not caused by a rotation.
				if(initialRotation == newRotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}

		saveListIndex();

		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * For an expandable playlist, refreshes ads and picks up the manager's last status: EXPANDED
	 * expands again, SAVED reloads with a maximum age of one day, and any other status does
	 * nothing.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();

		if(playlistIsExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio138974_PlaylistManager.readStatus(this);
			long maxAge = 86400000L; // 24 * 60 * 60 * 1000

			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(maxAge);
            }
		}
    }

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise
	 * startProgressWhenReady defers the start to onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean start;

		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			start = false;
		} else {

			// The menu item isn't there yet, so start once the options menu is created
			start = true;
		}

		startProgressWhenReady = start;
	}

	/**
	 * Collapses the refresh action view if present and drops any deferred start.
	 */
	private void stopRefreshProgress() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * The result comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent loadPlaylistIntent
				= new Intent("com.lorvaza.sfxclashroyale.Audio138974.PlaylistManager.action.LOAD", null,
				this, Audio138974_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
				"Audio138974_playlist.json");
		loadPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMs);

		startService(loadPlaylistIntent);
	}

	/**
	 * Reconciles the cache service's entries with this playlist and the audio service's state in
	 * the background, and returns whether any entry changed so onPostExecute redraws only when
	 * needed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			Playlist currentPlaylist = Audio138974.this.playlist;

			if(currentPlaylist != null && audioCacheService != null) {
				boolean hasInternet = NetworkState.isWifi();
				boolean autocacheAllowed = NetworkState.isConnected();

				if(audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, rows are compared with
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentAudioItem = samePlaylist
							? audioService.getCurrentItem()
							: AudioItem.empty();
					int itemCount = playlist.size();

					for(int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);

						if(audioItem != null) {
							String fromUri = audioItem.uri;
							boolean current = audioItem.isSameAs(currentAudioItem);

							if(audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

								// A saved entry stays saved only when hasInternet holds and its
								// file exists; a downloaded entry becomes saved under the same
								// condition and otherwise falls back to NONE.
								if(cacheItem.saved) {

									// The cached file is no longer usable
									if(!(hasInternet && cachedFileExists(cacheItem.fileName))) {
										audioCacheService.setItemSaved(fromUri, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(hasInternet && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setItemSaved(fromUri, true);
									} else {
										audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued entries are queued again when autocacheAllowed holds,
								// skipping rows that are not cacheable or are live streams.
								if(autocacheAllowed && state == CacheItem.CacheState.QUEUED) {
									if(audioItem.isCacheable()
											&& !audioItem.type.isLiveStream()) {
										audioCacheService.queueDownload(audioItem.uri);
									}
								} else if((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !current)) {
									audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mark the state of the item the audio service is working on
							if(samePlaylist && current) {
								if(audioService.isPlaying()) {
									audioCacheService.setItemStatus(fromUri,
											audioService.isStreaming()
													? CacheItem.CacheState.STREAMING
													: CacheItem.CacheState.PLAYING);
									changed = true;
								} else if(audioService.isPaused()) {
									audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the saved and downloaded states are
					// reconciled.
					int itemCount = playlist.size();

					for(int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);

						if(audioItem != null) {
							String fromUri = audioItem.uri;

							if(audioCacheService.hasItem(fromUri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

								if(cacheItem.saved) {
									if(!(hasInternet && cachedFileExists(cacheItem.fileName))) {
										audioCacheService.setItemSaved(fromUri, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(hasInternet && cachedFileExists(cacheItem.fileName)) {
										audioCacheService.setItemSaved(fromUri, true);
									} else {
										audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if(Audio138974.this.playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return new Boolean(changed);
        }

		@Override
		protected final void onPostExecute(Object resultChanged) {

			// Only refresh the list if the task was not cancelled
			Boolean cacheChanged = (Boolean)resultChanged;

			// A cancelled task or an unchanged cache leaves the list as it is.
			if(!isCancelled() && cacheChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
        }
    }
}
