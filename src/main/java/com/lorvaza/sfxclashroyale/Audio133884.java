/*
 * Runs a soundboard screen: a RecyclerView of playlist tracks, where a tap plays a track through a
 * bound playback service and a long-press menu can set a track as ringtone, notification or alarm
 * sound, share it, or manage its cached copy. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio133884_PlaylistManager through started-service intents,
 * with results returned as local broadcasts to PlaylistManagerReceiver. onStart binds the service
 * and registers the receivers, and onStop undoes both, so paths that use audioService check it for
 * null. Setting a sound may first pass through a write-settings screen and a storage permission
 * prompt, and pendingRequestType and pendingTrackIndex carry the chosen action and row across that
 * round trip. Track details are fetched by a background task behind progress dialog 3 and then
 * shown in info dialog 2.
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
 * setupListAdapter passes the activity to PlaylistAdapter three times, as the context and as both
 * listener interfaces, so row taps arrive in onItemClick and long-presses in
 * onCreateItemContextMenu.
 */
public class Audio133884 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * One Toast is reused by setRepeatMode, so quick repeat-mode changes replace the text of a
	 * single toast instead of queueing several.
	 */
	private Toast toast = null;
	/**
	 * Feature switches for the long-press menu. Each one gates both whether its entry is added and
	 * whether the matching group does anything in onContextItemSelected; the ringtone entry also
	 * needs a cellular radio.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean contextShareEnabled = false;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar.
	 */
	private boolean toolbarShareEnabled = false;

	/**
	 * True when the resource arrays need expanding by the playlist manager. In that case the
	 * playlist arrives later by broadcast instead of being built in onCreate, and the flag also
	 * makes onStop save and onRestart reload.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to show refresh progress made before refreshItem existed;
	 * onCreateOptionsMenu replays it once the menu item is available.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshItem;
	private boolean blinkOn = false;
	/**
	 * Created when the activity is constructed, on the main thread, and used to post dialog and
	 * field updates from task callbacks back onto that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation captured in onCreate; onPause compares the current rotation against it to tell a
	 * rotation apart from leaving the screen.
	 */
	private int displayRotation = -1;

	/**
	 * Last status or error message shown in the title view, kept so it can be saved and shown
	 * again after recreation.
	 */
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private PlaylistLoader playlistLoader;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in playlistConnection.onServiceConnected and set to null in onDestroy; null means no
	 * service commands can be sent.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound becomes true only in the connection callback. bindRequested is set as soon as a
	 * bind is issued, so onStart does not issue a second bind while the first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;

	private Playlist playlist;
	private View trackInfoView;

	/**
	 * Contents of track-info dialog 2. They are filled before showDialog(2), read in
	 * onPrepareDialog, and saved in onSaveInstanceState so the dialog shows the same text after
	 * recreation.
	 */
	String trackTitle;
	String trackDescription;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	/**
	 * The running info lookup and the item it is for. Cancelling dialog 3 or onDestroy cancels the
	 * task; pendingItem is also saved, so a restored progress dialog can start its lookup again.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingItem;
	/**
	 * URI of the last live stream whose info lookup failed or came back empty. isNewHtml returns
	 * false for it, so dialog 3 skips the network lookup and shows empty info right away.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the description in dialog 2. It is read from the live view in
	 * onSaveInstanceState, applied again in onPrepareDialog, and reset to 0 on each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * True while dialog 2 should be filled and shown; the OK button and cancel clear it, and
	 * onPrepareDialog fills the fields only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Row to play from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
	 * once, by whichever of onServiceConnected or setupListAdapter first runs with both a playlist
	 * and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played once a playlist and service are both available; onCreate starts
	 * it as false.
	 */
	private boolean autoPlayPending;
	private CacheSyncTask cacheSync;
	private int toolbarColor;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is
	 * recreated for a configuration change, so onDestroy does not stop playback then; onPause
	 * resets it.
	 */
	private boolean retainingConfig;
	/**
	 * Index passed to AppNames; -1 until onCreate stores the default index.
	 */
	int appNameId = -1;
	/**
	 * The pending set-as request: type 1 ringtone, 2 notification, 3 alarm, plus the row. Both are
	 * -1 when nothing is pending and are always set or cleared together.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private int rowTextColor = -536870913;
	private int rowBackgroundColor = -536870913;
	private static boolean sFirstRun = true;
	/**
	 * Static, so all instances share one checker; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

	/**
	 * Builds share text: the title, then whichever of album, artist and year are non-empty,
	 * comma-separated in parentheses, then the URI for remote items, all passed into the
	 * listening_to string. Example: title "Laugh", no album, artist "Crew", year "2016" gives
	 * "Laugh (Crew, 2016)". Without a title the URI alone is used. A null item, or one with empty
	 * title and URI, passes an empty name into the format.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String nameStr = "";
		if (audioItem != null) {
			String titleStr = audioItem.title;
			if (titleStr != null && titleStr.length() > 0) {
				String albumStr = audioItem.album;
				String artistStr = audioItem.artist;
				String yearStr = audioItem.year;
				boolean hasAlbum = (albumStr != null && albumStr.length() > 0);
				boolean hasArtist = (artistStr != null && artistStr.length() > 0);
				boolean hasYear = (yearStr != null && yearStr.length() > 0);

				// The parenthesis is opened only when at least one detail exists, so a bare title
				// never gets an empty "()".
				if (hasAlbum || hasArtist || hasYear) {

					titleStr = titleStr + " (";

					if (hasAlbum) {
						titleStr = titleStr + albumStr;
						if (hasArtist) {
							titleStr = titleStr + ", " + artistStr;
						}
						if (hasYear) {
							titleStr = titleStr + ", " + yearStr;
						}
					} else if (hasArtist) {
						titleStr = titleStr + artistStr;
						if (hasYear) {
							titleStr = titleStr + ", " + yearStr;
						}
					} else if (hasYear) {
						titleStr = titleStr + yearStr;
					}

					titleStr = titleStr + ")";
				}

				// Remote items also carry their address, so whoever receives the shared text can
				// open the stream.
				if (audioItem.isRemote()) {
					if (titleStr.length() > 0) {
						titleStr = titleStr + " ";
					}
					titleStr = titleStr + audioItem.uri;
				}
				nameStr = titleStr;
			} else {
				String uriStr = audioItem.uri;
				if (uriStr != null && uriStr.length() > 0) {
					nameStr = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nameStr);
	}

	/**
	 * A negative position is ignored before anything touches the playlist; otherwise the row is
	 * played and a Soundboard Play event is logged.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		Audio133884.getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio133884");
	}

	/**
	 * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * its item id carries the row position, so onContextItemSelected can recover both from the
	 * chosen MenuItem.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// With no playlist or an out-of-range row, the menu is left empty.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null) {
			contextMenu.setHeaderTitle(audioItem.title);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			// Devices without a cellular radio never get the ringtone entry; setAsRingtoneOrSound
			// applies the same check again.
			if (hasCellularRadio()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (contextShareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio133884_activity_title);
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
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened in
	 * requestWriteSettingsAndSetAs. The outcome is read again from canWriteSettings rather than
	 * from resultCode. If writing is now allowed and a request is pending, the flow moves on to
	 * the storage permission step; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (pendingRequestType != -1 && this.pendingTrackIndex != -1) {
					requestStorageAndSetAs(pendingRequestType, this.pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons. Play, pause and stop go to the service as start commands aimed
	 * at its runtime class. Previous and next move the service when it holds this playlist;
	 * otherwise they move only the local cursor and redraw the rows so the highlight follows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);

					// Play starts at the playlist's current index, or 0 when there is no playlist,
					// with player type 1 both on the service and in the intent.
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
					startService(intent);
					Audio133884.getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio133884");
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
				// isPlayingPlaylist is true only with a non-null audioService, which covers the
				// audioService use on the next line.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
				// toasting each new mode.
				Playlist.RepeatMode playListRepeatMode = getRepeatMode();
				switch (playListRepeatMode) {
				case OFF:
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
	}

	/**
	 * The item id is the row position and the group id selects the action. An item id of -1 goes
	 * straight to super, as do groups not listed below. Each handled group returns true even when
	 * it ends up doing nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Group 6 starts the track-info flow: it stores the item and shows progress dialog 3, and
		// onPrepareDialog for that dialog starts the lookup.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioFile = playlist.getItem(itemId);

				if (audioFile != null) {
					audioFile.type.isLiveStream();
					pendingItem = audioFile;
					showDialog(3);
				}
			}
			return true;
		}
		int requestCode;
		AudioItem audioFile;
		switch (groupId) {
		// Groups 1 to 3 go straight to the storage permission step when settings are already
		// writable, and through the write-settings screen first otherwise. These request types 1,
		// 2 and 3 later become ringtone types 1, 2 and 4.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSetAs(1, itemId);
				} else {
					requestWriteSettingsAndSetAs(1, itemId);
				}
			}
			return true;
		case 2: {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSetAs(2, itemId);
				} else {
					requestWriteSettingsAndSetAs(2, itemId);
				}
			}
			return true;
		}
		case 3: {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSetAs(3, itemId);
				} else {
					requestWriteSettingsAndSetAs(3, itemId);
				}
			}
			return true;
		}
		// Shares the row's label as plain text through ACTION_SEND, using an app-name label when
		// the built label is empty, and shows a toast naming the missing playlist or item
		// otherwise.
		case 4: {
			if (contextShareEnabled) {
				Intent sendIntent = null;
				int messageId = 0;
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						String trackLabel = buildTrackLabel(trackItem);
						if (trackLabel.length() == 0) {
							trackLabel = getString(R.string.listening_to, AppNames.getName(this, appNameId));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
					} else {
						messageId = R.string.error_could_not_get_selected_item;
					}
				} else {
					messageId = R.string.error_no_playlist;
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
					return true;
				} else {
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			}
			return true;
		}
		// Download and play: a PendingIntent aimed at AudioService PLAY carries the row, playlist
		// id, manager prefix, title and a nested PendingIntent that reloads the saved playlist,
		// and it goes to the cache service together with the download request, with autoplay set.
		case 11: {
			if (playlist != null) {
				audioFile = playlist.getItem(itemId);
				// Missing, non-cacheable and live-stream items are skipped, but the event still
				// counts as handled.
				if (audioFile == null || !audioFile.isCacheable() || audioFile.type.isLiveStream()) {
					return true;
				}

				// PendingIntents that differ only in extras are otherwise treated as the same one,
				// so each gets its own request code from RequestCodes.next().
				requestCode = RequestCodes.next();
				Playlist playlist = this.playlist;
				String title = audioFile.title;

				Intent autoPlayIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this,
						AudioService.class);

				autoPlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
				autoPlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
				if (playlist != null) {
					autoPlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist.id);
				}
				autoPlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
						Audio133884_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					autoPlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
				}
				Intent loadIntent = Audio133884_PlaylistManager.createLoadIntent(this, "Audio133884_playlist.json");
				autoPlayIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

				PendingIntent playIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
				if (playIntent != null) {
					if (cacheService != null) {
						cacheService.download(audioFile.uri, false, true, playIntent);
					} else {
						Intent i = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioFile.uri);
						i.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
						i.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", playIntent);
						startService(i);
					}

					Audio133884.getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Soundboard", "Play", "Audio133884");
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			return true;
		}
		// Queues a background download of the row without autoplay, with the same eligibility
		// checks as group 11.
		case 12: {
			if (playlist != null) {
				audioFile = playlist.getItem(itemId);
				if (audioFile == null || !audioFile.isCacheable() || audioFile.type.isLiveStream()) {
					return true;
				}

				if (cacheService != null) {
					cacheService.queueDownload(audioFile.uri);
				} else {
					Intent i = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioFile.uri);
					i.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
					startService(i);
				}
			}
			return true;
		}
		// Cancelling needs the bound cache service; with it unbound nothing happens.
		case 13: {
			if (playlist != null) {
				if (cacheService != null) {
					audioFile = playlist.getItem(itemId);
					if (audioFile != null) {
						cacheService.cancelDownload(audioFile.uri);
					}
				}
			}
			return true;
		}
		// Groups 14 and 15 both play the row, the same as a tap.
		case 14:
		case 15: {
			playTrackAt(itemId);

			Audio133884.getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Play", "Audio133884");
			return true;
		}

		// Pause acts only when the service holds this playlist and the row is its current track,
		// so pausing another row never stops what is playing.
		case 16: {
			boolean playlistMatches = false;
			if (audioService != null && playlist != null) {
				playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playlistMatches && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		}
		// Stop has the same guard as pause: it acts only on the service's current track within
		// this playlist.
		case 17: {
			boolean playlistMatches = false;
			if (audioService != null && playlist != null) {
				playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playlistMatches && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		}
		// Rewind: for the current row of the playing list it seeks the service to 0 and clears
		// stored progress; for any other row it only clears the cache service's stored progress.
		// The rows are redrawn only when one of these happened.
		case 18: {
			boolean playlistMatches = false;
			boolean didSeek = false;
			if (audioService != null && playlist != null) {
				playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playlistMatches && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
					}
					didSeek = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(itemId), 0);
					didSeek = true;
				}

				if (didSeek) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}
		// Deletes the row's cached copy directly through the bound cache service, or through a
		// DELETE start intent when it is unbound.
		case 19: {
			if (playlist != null) {
				audioFile = playlist.getItem(itemId);
				if (audioFile != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioFile.uri);
					} else {
						Intent i = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						i.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioFile.uri);
						startService(i);
					}
				}
			}
			return true;
		}
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up the list, restores saved fields, reads the auto-play extra and then chooses how to
	 * get the playlist. Expandable playlists are loaded from saved JSON, fixed ones are built from
	 * resource arrays straight away, and if the manager is already busy the screen waits for its
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio133884_activity_title);
		// A local copy of the flag, also set when a track-info lookup was in progress, which makes
		// the load below ignore any cached age.
		boolean showingTrackInfo = false;
		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppNames.getDefaultIndex(this);
		}
		// Keys match onSaveInstanceState one for one, including "LastBad7Html".
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is not already loading or expanding, the expandable case starts a load:
		// max age 0 while a track-info dialog is being restored, otherwise 86400000 ms (24 hours).
		// The fixed case builds the playlist synchronously and attaches the adapter.
		if (!Audio133884_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio133884_track_types,
					R.array.Audio133884_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad((showingTrackInfo || pendingItem != null) ? (long) 0 : (long) 86400000);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio133884/playlist_589630_617121_133884";
				Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio133884_track_files,
						R.array.Audio133884_track_titles, R.array.Audio133884_track_descriptions,
						R.array.Audio133884_track_types);
				tracksExpander.source = Playlist.PlaylistSource.MANUAL;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.className = getClass().getName();
				playlist = tracksExpander.build();
				setupListAdapter();
			}
		} else {
			// After recreation these flags came from the bundle, so they are recomputed only on a
			// fresh start; the spinner is shown again if an expansion is still running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio133884_track_types,
						R.array.Audio133884_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio133884_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// "window" is the value of Context.WINDOW_SERVICE; the rotation recorded here is what
		// onPause compares against.
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows track details, and both its OK button and cancel clear showingTrackInfo so it
	 * is not refilled or saved as open. Dialog 3 is an indeterminate progress dialog; cancelling
	 * it cancels the running lookup and removes the dialog so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case 2: // track info

			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			return dialog;

		case 3:

			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;

		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is shown as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) only when
	 * toolbar sharing is on. The refresh item is kept only when needRefreshAction is set; it is
	 * captured in refreshItem, and any spin requested before the menu existed is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inf = this.getMenuInflater();
		inf.inflate(R.menu.soundboard_list_options_menu, menu);
		if (toolbarShareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inf, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops playback unless the activity is being recreated for a configuration change, cancels
	 * any info lookup, and drops the service reference so no later callback sends it commands.
	 */
	@Override
	protected void onDestroy() {
		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(audioIntent);
		}
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position and then expands the playlist again. The repeat items set
	 * the mode without a toast. The shuffle items leave handled false, so they are passed on to
	 * super. Stop always counts as handled, even with no service.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();

			Audio133884.getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Refresh", "Audio133884");

			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// Share prefers the service's now-playing text when the service is active, skipping the
		// no_track placeholder and adding the URI for remote items. Failing that it uses the label
		// of the playlist's current item, and finally an app-name label.
		case R.id.share: {
			String label = "";
			if (audioService != null && audioService.isActive()) {
				String itemTitle = audioService.getNowPlayingText();
				if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
					label = getString(R.string.listening_to, itemTitle);
				}

				AudioItem audioFile = audioService.getCurrentItem();
				if (audioFile != null && audioFile.isRemote()) {
					if (label.length() > 0) {
						label = label + " ";
					}
					label = label + audioFile.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem trackItem = playlist.getCurrentItem();
				label = buildTrackLabel(trackItem);
			}
			if (label.length() == 0) {
				label = getString(R.string.listening_to, AppNames.getName(this, appNameId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, label);
			startActivity(sendIntent);

			handled = true;
		}
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * While the service is playing, a pause with the same rotation as recorded in onCreate stops
	 * playback. When the rotation differs, playback keeps going. The scroll position is always
	 * saved.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {

			Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
			if (display != null) {
				int currentRotation = display.getRotation();
				if (displayRotation == currentRotation) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
		saveScrollPosition();

		// Cleared here so that only a retain call made after this pause counts for the next
		// onDestroy.
		retainingConfig = false;
	}

	/**
	 * Dialog 2 is refilled from the track fields each time it is shown. Each optional section
	 * (artist, album, year, stream stats, description) shows its heading, divider and text when
	 * the value is non-empty and hides all three otherwise. Dialog 3 starts the lookup for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle
							: getString(R.string.track_has_no_title));
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out; before
						// layout the ScrollView has no content height to scroll into.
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
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				return;
			}
			break;

		// With no item to look up, such as a restored progress dialog whose item was lost, the
		// dialog is removed by a posted runnable rather than during preparation.
		case 3: // getting track info
			final AudioItem audioItemForTask = pendingItem;
			if (audioItemForTask == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
			// Live streams not marked bad are queried by StreamInfoTask2. An empty result, or
			// error code -1 or -3, marks the URI as bad so the next request skips the network. A
			// URI already marked bad gets empty info straight away.
			if (audioItemForTask.type.isLiveStream()) {
				if (isNewHtml(audioItemForTask.uri)) {
					pendingItem = audioItemForTask;
					StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
						@Override
						public void onTrackInfo(TrackInfo2 trackInfo) {
							if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
								lastBadHtml = audioItemForTask.uri;
							}
							onTrackInfoLoaded(audioItemForTask, trackInfo);
						}

						@Override
						public void onError(String url, int errorCode) {
							if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
						}
					});
					pendingTask = shoutcastTask;
					shoutcastTask.execute(new String[] { audioItemForTask.uri });
					return;
				}
				onTrackInfoLoaded(audioItemForTask, TrackInfo2.empty());
				return;
			}
			pendingItem = audioItemForTask;
			// Shared by the asset and stream tasks: it clears the pending state and then, on the
			// main thread, closes the progress dialog, fills the fields (metadata title, or the
			// item title when that is empty) and opens dialog 2. Null metadata gives empty artist,
			// album and year.
			TrackInfoListener metadataListener = new TrackInfoListener() {
				@Override
				public void onTrackInfo(final TrackInfo metadata) {
					pendingTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								if (metadata != null) {
									trackTitle = (metadata.title != null && metadata.title.length() > 0)
											? metadata.title : audioItemForTask.title;
									trackAlbum = metadata.album;
									trackArtist = metadata.artist;
									trackYear = metadata.year;
								} else {
									trackTitle = audioItemForTask.title;
									trackAlbum = "";
									trackArtist = "";
									trackYear = "";
								}
								trackShoutcast = "";
								trackDescription = audioItemForTask.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
			};
			// Asset items are opened inside the playlist folder: folder "sounds" and URI "a.mp3"
			// give "sounds/a.mp3"; an empty or missing folder uses the URI as it is. If opening
			// fails, the pending state is cleared and a toast replaces the dialog.
			if (audioItemForTask.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
				pendingTask = assetTask;
				try {
					String path = audioItemForTask.uri;
					String folder = playlist != null ? playlist.folder : null;
					String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + path : path;
					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					return;
				} catch (IOException e) {
					e.printStackTrace();
					pendingTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Audio133884.this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						});
					}
					return;
				}
			}
			// Any other item is read from its URI by StreamInfoTask.
			StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
			pendingTask = streamTask;
			streamTask.execute(new String[] { audioItemForTask.uri });
			break;
		}
	}

	/**
	 * Checks the repeat submenu entry that matches the stored mode; OFF and any unlisted mode map
	 * to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem subItem = submenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the pendingRequestType values 1, 2 and 3 used by
	 * requestStorageAndSetAs, and they map to ringtone types 1, 2 and 4. A denied or empty result
	 * does nothing. Pending state is cleared afterwards for every code, including codes handed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestType, String permissions[], int[] grantResults) {
		switch (requestType) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(pendingTrackIndex, 1);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(pendingTrackIndex, 2);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtoneOrSound(pendingTrackIndex, 4);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestType, permissions, grantResults);

		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable screen, an EXPANDED status triggers a new expansion and a SAVED
	 * status a load that accepts a copy up to 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {

			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio133884_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad((long) 86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called only when the activity is torn down for a configuration change; the flag it sets
	 * stops onDestroy from stopping playback.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The description scroll offset is read from the live view only while dialog 2 is up.
	 * Otherwise no offset is written, and onCreate reads it back as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service once and registers the three local-broadcast receivers, each
	 * guarded by a null check so a repeated onStart adds no second copy. onStop unbinds and
	 * unregisters all of them.
	 */
	@Override
	protected void onStart() {
		IntentFilter filter;
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// bindRequested blocks a second bind while an earlier one is still waiting for
		// onServiceConnected.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
						SoundboardService.class);
				intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioReceiver == null) {

			filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {

			filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {

			filter = new IntentFilter(
					"com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters all receivers, forgets cached views so they are looked up
	 * again, and stops the refresh spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio133884_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSync != null) {
			cacheSync.cancel(true);
			cacheSync = null;
		}
		if (serviceBound) {
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * -1 means no color was found, and the earlier toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int backgroundColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	/**
	 * When the user leaves the screen, for example with Home, playback stops unless a
	 * configuration change is under way.
	 */
	@Override
	protected void onUserLeaveHint() {

		if (audioService != null && !retainingConfig && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this screen's playlist. STATE_CHANGED
	 * redraws the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR shows the
	 * message as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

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
			} else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
				// Views are looked up again here because onStop clears seekBar and titleView.
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						String timeString = TimeFormatter.format(position);
						currentTimeView.setText(timeString);
					}
				}
			} else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {

				String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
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
	 * LOADED and EXPANDED both install the manager's current playlist, keeping the stored repeat
	 * and shuffle modes, passing it to the service and rebinding the adapter. NOT_LOADED falls
	 * back to expanding from resources. An expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction)) {

				boolean playlistMatches = false;
				if (audioService != null) {
					Playlist referencePlaylist = audioService.getPlaylist();

					// Computed before the field is replaced, so it compares against the old list.
					// It is true when the service has no playlist or holds the one being replaced.
					playlistMatches = (referencePlaylist == null || referencePlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio133884_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupListAdapter();

					// A freshly loaded list is saved again; the EXPANDED branch does not do this,
					// because the expand intent already asks the manager to save after expanding.
					savePlaylist();

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction)) {

				expandPlaylist();
			} else if ("com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction)) {

				boolean playlistMatches = false;
				if (audioService != null) {
					Playlist referencePlaylist = audioService.getPlaylist();

					playlistMatches = (referencePlaylist == null || referencePlaylist.isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio133884_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupListAdapter();

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				stopRefreshProgress();
			} else if ("com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(intentAction)) {
			} else if ("com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.broadcast.ERROR"
					.equals(intentAction)) {

				// A status string that names no PlaylistStatus constant makes valueOf throw.
				String playlistStatusString = intent
						.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						// ERROR_EXPANDING falls through to the shared break after stopping the
						// spinner; loading and saving errors change nothing here.
						stopRefreshProgress();

					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track when it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list differs from the activity's but is the same playlist, the new
		// list's current index is matched to the service's track. It uses the service list's own
		// index if that still points at the service's current item, else a lookup by item, then by
		// URI. Example: service on an item that moved from index 3 to 5 gives setCurrentIndex(5).
		// The playback position is copied whenever the service had a list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// A different playlist in the service makes the method return early without
					// replacing it.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int playIndex = servicePlaylist.getCurrentIndex();
					if (playIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							playIndex = newPlaylist.indexOf(serviceItem);
							if (playIndex == -1) {
								playIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							playIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playIndex)) {
						newPlaylist.setCurrentIndex(playIndex);
					}
				}
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Moves the cursor, then only when the adapter has an item at that row and a service is
	 * connected hands the playlist to the service and sends PLAY with the row index. If the
	 * service is not bound yet, the same intent is also used to bind it.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);

			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
			startService(intent);
			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Only ringtone types 1, 2 and 4 are valid, and anything else throws. Callers must first
	 * convert request type 3 (alarm) to 4.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Refuses with a toast when external storage is not mounted, the row is invalid, the item is a
	 * live stream, or a ringtone is asked for on a device without a cellular radio. Otherwise it
	 * sends the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void setAsRingtoneOrSound(int listIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(listIndex)) {
				audioItem = playlist.getItem(listIndex);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if (hasCellularRadio() || ringtoneType != 1) {
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// Connection to the playback service: syncs its playlist with ours and starts any pending auto-play.
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, final IBinder service) {

			// The binder holds a reference to the service, from which the AudioService instance is
			// taken.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already holds a non-empty copy of the same playlist, the
				// activity adopts the service's instance so both share one current index. An empty
				// service list is replaced by the activity's. A different non-empty list is left
				// alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);

					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}

				// Any auto-play request is used here once, ahead of setupListAdapter's check.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it points the cache service at the shared cache file and merges this screen's own
	 * cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, final IBinder service) {

			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio133884_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each run flips the visibility of the current-time text, so repeated runs make it blink.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Shows the service's position once a second while it plays. A position of -1 shows "0:00".
	 * The runnable reschedules itself only while isPlaying is true, so the loop ends after a pause
	 * or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);

						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							String timeString = TimeFormatter.format(position);
							currentTimeView.setText(timeString);
						}
					} else {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							String timeString = "0:00";
							currentTimeView.setText(timeString);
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
	 * Reconciles cache records with files on disk and with playback state off the main thread, and
	 * returns whether anything changed so onPostExecute redraws the rows. Everything goes through
	 * the audio field, which must reference the activity before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio133884 audio;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean didUpdate = (Boolean) obj;

			if (!isCancelled() && didUpdate) {
				if (audio.recyclerView != null) {
					RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] arr) {
			boolean hasChanges = false;
			if (audio.playlist != null && audio.cacheService != null) {
				// allowDownloads is true only on Wi-Fi, and hasFile needs it, so off Wi-Fi every
				// saved item is unsaved and every downloaded item reset to NONE.
				boolean allowDownloads = NetworkState.isWifi();
				boolean allowPrefetch = NetworkState.isConnected();

				// With no service connected, only the saved and downloaded states are reconciled,
				// and no playback state is set.
				if (audio.audioService == null) {
					int trackCount = audio.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem item2 = audio.playlist.getItem(trackIndex);
						if (item2 != null) {
							String uri2 = item2.uri;

							if (audio.cacheService.hasItem(uri2)) {
								CacheItem item = audio.cacheService.getCacheItem(uri2);
								if (item.saved) {
									boolean hasFile = (allowDownloads && audio.hasCachedFile(item.fileName));
									if (!hasFile) {
										audio.cacheService.setItemSaved(uri2, false);
										hasChanges = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = (allowDownloads && audio.hasCachedFile(item.fileName));
									if (hasFile) {
										audio.cacheService.setItemSaved(uri2, true);
									} else {
										audio.cacheService.setItemStatus(uri2, CacheItem.CacheState.NONE);
									}
									hasChanges = true;
								}
							}
						}
					}
					return new Boolean(hasChanges);
				}
				boolean playlistMatches = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				// When the service holds another playlist, an empty item is used, so no row counts
				// as playing.
				AudioItem playingItem = (playlistMatches) ? audio.audioService.getCurrentItem() : AudioItem.empty();
				int trackCount = audio.playlist.size();
				for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
					AudioItem item2 = audio.playlist.getItem(trackIndex);
					if (item2 != null) {
						String uri2 = item2.uri;
						boolean isPlayingItem = item2.isSameAs(playingItem);

						if (audio.cacheService.hasItem(uri2)) {
							CacheItem item = audio.cacheService.getCacheItem(uri2);
							if (item.saved) {
								boolean hasFile = (allowDownloads && audio.hasCachedFile(item.fileName));
								if (!hasFile) {
									audio.cacheService.setItemSaved(uri2, false);
									hasChanges = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean hasFile = (allowDownloads && audio.hasCachedFile(item.fileName));
								if (hasFile) {
									audio.cacheService.setItemSaved(uri2, true);
								} else {
									audio.cacheService.setItemStatus(uri2, CacheItem.CacheState.NONE);
								}
								hasChanges = true;
							}

							CacheItem.CacheState state = item.state;
							// When connected, queued items that are cacheable and not live streams
							// are queued again. PLAYING or STREAMING records for any row other
							// than the one now playing are set to STOPPED.
							if (allowPrefetch && state == CacheItem.CacheState.QUEUED) {
								if (item2.isCacheable()) {
									if (!item2.type.isLiveStream()) {
										audio.cacheService.queueDownload(item2.uri);
									}
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!playlistMatches || !isPlayingItem) {
									audio.cacheService.setItemStatus(uri2, CacheItem.CacheState.STOPPED);
									hasChanges = true;
								}
							}
						}

						// The row the service is on is marked STREAMING, PLAYING or PAUSED to
						// match the service's state.
						if (playlistMatches && isPlayingItem) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.cacheService.setItemStatus(uri2, CacheItem.CacheState.STREAMING);
								} else {
									audio.cacheService.setItemStatus(uri2, CacheItem.CacheState.PLAYING);
								}
								hasChanges = true;
							} else if (audio.audioService.isPaused()) {
								audio.cacheService.setItemStatus(uri2, CacheItem.CacheState.PAUSED);
								hasChanges = true;
							}
						}
					}
				}
				return new Boolean(hasChanges);
			} else if (audio.playlist != null) {
				AudioCacheService audioCacheService = audio.cacheService;
			}
			return new Boolean(hasChanges);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists at the
	 * path the service gives for it.
	 */
	private boolean hasCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Shows stream info in dialog 2. A non-empty result adds the song title under the item title
	 * after two line separators and builds a stats block from the online status, the listener
	 * counts and the bitrate. Artist, album and year are always blank here.
	 */
	void onTrackInfoLoaded(final AudioItem originalItem, final TrackInfo2 trackInfo) {
		pendingTask = null;
		pendingItem = null;

		final String property = System.getProperty("line.separator");
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					String shoutcastText;
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						if (trackInfo.getSongTitle().length() > 0) {
							trackTitle = originalItem.title + property + property + trackInfo.getSongTitle();
						} else {
							trackTitle = originalItem.title;
						}
						shoutcastText = getString((trackInfo.status != 0) ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + property
								+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
										trackInfo.uniqueListeners)
								+ property
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + property
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + property
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackTitle = originalItem.title;
						shoutcastText = "";
					}

					trackShoutcast = shoutcastText;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = originalItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(originalItem.uri);
				}
			});
		}
	}

	/**
	 * False for a null URL or the URL last marked as failing, so each bad stream is skipped until
	 * another URL fails.
	 */
	private boolean isNewHtml(String aUrl) {
		return (aUrl != null && !(aUrl.equals(lastBadHtml)));
	}

	/**
	 * True only when a service is connected and it holds the same playlist as this screen; it
	 * decides whether commands go to the service or only change the local cursor.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Reads REPEAT_MODE from a preferences file shared under the SoundBoardActivity name,
	 * defaulting to OFF. A stored name that matches no constant makes valueOf throw. The playlist
	 * and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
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

	/**
	 * Always yields SEQUENTIAL, since the starting value is non-null.
	 */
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
	 * Before API 23, writing system settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Records the pending request first. Without WRITE_EXTERNAL_STORAGE it shows a rationale
	 * dialog or asks directly, using the request type as the request code that comes back to
	 * onRequestPermissionsResult. With the permission already granted it maps 1, 2 and 3 to
	 * ringtone types 1, 2 and 4, acts at once and clears the pending request.
	 */
	private void requestStorageAndSetAs(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener alertClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads pendingRequestType when the button is clicked, so the code
							// matches what onRequestPermissionsResult expects.
							ActivityCompat.requestPermissions(Audio133884.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, alertClickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}
		} else {
			switch (pendingRequestType) {
			case 1:
				setAsRingtoneOrSound(pendingTrackIndex, 1);
				break;

			case 2:
				setAsRingtoneOrSound(pendingTrackIndex, 2);
				break;

			case 3:
				setAsRingtoneOrSound(pendingTrackIndex, 4);
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains why the permission is needed, then on OK opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult handles. Cancel, any other button
	 * or dismissing the dialog drops the pending request.
	 */
	private void requestWriteSettingsAndSetAs(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener alertClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, alertClickListener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Gives "soundboard_event".
	 */
	private static String getEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Applies the mode to the service and the playlist and stores it under REPEAT_MODE, where
	 * getRepeatMode reads it; commit writes synchronously. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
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

	/**
	 * Creates the adapter on the first call and only swaps its playlist on later calls, then
	 * scrolls to the row saved under listIndex (default 0). Auto-play is used up either way, but
	 * it plays only when the service is stopped, or paused on a different playlist, so it never
	 * interrupts current playback of this list.
	 */
	private void setupListAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio133884));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int startIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(startIndex);
			}
		}

		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistMatches)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistMatches)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * maxAgeMillis is forwarded as MAX_AGE_MILLISECS; onCreate passes 0 when a track-info dialog
	 * is being restored, and both onCreate and onRestart otherwise pass 86400000 (24 hours).
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent loadPlaylistIntent = new Intent("com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.action.LOAD",
				null, this, Audio133884_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
				"Audio133884_playlist.json");

		loadPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Stores the first fully visible row for setupListAdapter; -1, meaning no row is fully
	 * visible, is stored as 0.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int currentScrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentScrollIndex == -1) {
				currentScrollIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentScrollIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * The intent carries only the filename, so the playlist is handed over through
	 * setCurrentPlaylist before the save service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.action.SAVE", null,
				this, Audio133884_PlaylistManager.class);
		saveIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
				"Audio133884_playlist.json");

		Audio133884_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands the manager a playlist built with only the id, source and modes, plus the ids of the
	 * four resource arrays to expand from, asks it to save the result, and starts the refresh
	 * spinner until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent(
				"com.lorvaza.sfxclashroyale.Audio133884.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio133884_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio133884/playlist_589630_617121_133884";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio133884_PlaylistManager.setCurrentPlaylist(expander.build());
		expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio133884_track_files);
		expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio133884_track_titles);
		expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio133884_track_descriptions);
		expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio133884_track_types);
		expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
				"Audio133884_playlist.json");
		expandPlaylistIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandPlaylistIntent);

		startRefreshProgress();
	}

	/**
	 * Assumes a radio when no TelephonyManager is returned; otherwise a phone type of NONE means
	 * there is none.
	 */
	private boolean hasCellularRadio() {
		boolean hasCellularRadio = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasCellularRadio = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasCellularRadio;
	}

	/**
	 * Without the menu item yet, the request is remembered in refreshSpinning and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Clears the remembered request too, so a menu created later does not start spinning.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Keeps the message for onSaveInstanceState, and looks up the title view again if onStop has
	 * cleared it.
	 */
	private void setStatusText(String message) {
		statusText = message;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(message);
		}
	}

	/**
	 * Supplies the audio_main layout, which holds the recycler, seek bar, time and title views
	 * this class looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
