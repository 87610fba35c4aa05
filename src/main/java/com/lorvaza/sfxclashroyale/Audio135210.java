/*
 * Soundboard screen that lists the tracks of one playlist in a RecyclerView and plays them through
 * a bound AudioService. The playlist is built straight from resource arrays in onCreate or, when
 * the track types mark it expandable, requested from Audio135210_PlaylistManager as a saved JSON
 * file; the manager answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist for both the adapter and the service. onStart binds the playback service and registers
 * three local receivers, and onStop unbinds, unregisters and saves the playlist, so the two must
 * stay paired. Long-pressing a row opens a context menu whose group ids select ringtone,
 * notification or alarm setting (behind a write-settings step and a storage-permission step),
 * sharing, cache downloads and playback commands. Playback stops when the user leaves the screen,
 * but a flag set during configuration changes keeps it running across a rotation.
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

public class Audio135210 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached under the "material" key.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();

	/**
	 * -1 means no app-name index has been chosen yet; onCreate replaces it with
	 * AppNames.getDefaultIndex, and the share actions use it for the fallback message when no
	 * track text is available.
	 */
	int appNameId = -1;
	
	/**
	 * The permission request codes share their values with the ACTION_ constants below, because
	 * setRingtoneWithPermission passes the media type itself as the request code;
	 * onRequestPermissionsResult then maps code 1, 2 or 3 back to ringtone, notification or alarm.
	 * Changing one set without the other breaks that mapping.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it must
	 * differ from the three permission codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Used as context-menu group ids in onCreateItemContextMenu and read back through getGroupId
	 * in onContextItemSelected, where the item id carries the track position.
	 */
	private static final int ACTION_RINGTONE = 1;
	private static final int ACTION_NOTIFICATION = 2;
	private static final int ACTION_ALARM = 3;
	private static final int ACTION_SHARE = 4;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing
	 * DIALOG_GETTING_TRACK_INFO is what starts the metadata fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Holds the requested sound type and track position while a permission dialog or the
	 * write-settings screen is open. -1 in either means nothing is pending, and each exit path of
	 * the permission flow resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Set by the two ServiceConnections below. audioService stays non-null after
	 * onServiceDisconnected and is cleared only in onDestroy, so serviceBound is the flag that
	 * tracks the live binding.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Read from PodcastPreferences in onStart; the intents and service fields in this file set the
	 * player type to 1 themselves.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound turns true only when the connection arrives, while bindRequested is set as soon
	 * as bindService is called, so onStart does not bind a second time while a connection is still
	 * pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which actions
	 * onContextItemSelected carries out; showShareAction separately controls the toolbar share
	 * item in onCreateOptionsMenu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;

	private TextView titleView;
	private TextView currentTimeView;

	/**
	 * The playlist shown in the list. After onServiceConnected adopts the service's playlist it is
	 * the same object the service holds, so cursor changes made here reach the service too.
	 */
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * True when the track-type array marks the playlist as expandable. It is saved in the instance
	 * state, and onStop uses it to save the playlist and onRestart to reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change, so that
	 * onDestroy and onUserLeaveHint leave playback running; onPause sets it back to false.
	 */
	private boolean exiting;
	/**
	 * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra (-1 for none) and
	 * takes precedence over autoPlayPending, which plays track 0. Both are consumed either when
	 * the service connects or in setupPlaylistView, whichever finds both the playlist and the
	 * service first.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Background reconciliation of cache records; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Reused for repeat-mode messages, so a new message replaces the text of the visible toast
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	private int unsetStateA = -536870913;
	private int unsetStateB = -536870913;

	/**
	 * Each run of blinkTask flips the current-time view between visible and invisible, using this
	 * flag to alternate.
	 */
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private int toolbarColor;
	/**
	 * Refresh toolbar item captured in onCreateOptionsMenu. It is null before the menu is built or
	 * when the refresh action was removed, and in that case refreshInProgress records that an
	 * animation is still owed.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;
	private boolean needRefreshAction;
	private String statusText;

/**
 * State of the track-info flow: pendingTrackItem is the row whose details are being fetched and
 * pendingTask is the running fetch; both are cleared when the result arrives or when the progress
 * dialog is cancelled.
 */
AudioItem  pendingTrackItem;
TrackInfoTask  pendingTask;
/**
 * Content view of the track-info dialog, created once in onCreateDialog and reused by
 * onPrepareDialog and by onSaveInstanceState to read the scroll position.
 */
private View trackInfoView;
boolean showingTrackInfo;
int trackInfoScrollY;
/**
 * URI of the last live stream whose metadata fetch failed. differsFromLastBad compares against it,
 * so reopening the same stream's info shows empty details without fetching again. volatile makes a
 * write from a task callback visible to later reads on other threads.
 */
volatile String  lastBadHtml;
/**
 * Values shown in the track-info dialog; they are kept in the saved instance state so the dialog
 * can be refilled after recreation.
 */
String  trackTitle;
String  trackAlbum;
String  trackArtist;
String  trackYear;
String  trackShoutcast;
String  trackDescription;
	/**
	 * Display rotation recorded at the end of onCreate; onPause compares it with the current
	 * rotation to tell a rotation apart from leaving the screen.
	 */
	private int rotationAtStart = -1;

	/**
	 * When the playback service connects, a non-empty service playlist that isSamePlaylist as ours
	 * is adopted, so the list shows the service's current index. A different non-empty one is left
	 * in place, and an empty or missing one is replaced by ours. A pending auto-play starts
	 * afterwards, because playTrack needs audioService.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Without a playlist from onCreate nothing is synchronised here, and any pending
			// auto-play waits for setupPlaylistView.
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();

				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(oldPlaylist)) {
						playlist = oldPlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(oldPlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}

				// Example: launched with AutoPlayTrack 4, track 4 plays and both auto-play markers
				// are cleared, so setupPlaylistView will not start it a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the flag changes; audioService keeps its last reference.
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service, selects the shared "audio_cache.dat" cache and only then passes
	 * the activity-specific file name to mergeAndDelete, so that second call works against the
	 * selected cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio135210_cache.dat");
		}

		// Losing the cache service also drops playlistLoader.
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Moves the seek bar and the elapsed-time text to the service position and, while the service
	 * reports playing, reschedules itself on the seek bar one second later. Once playback pauses
	 * or stops, or onStop releases the seek bar, the chain ends until something posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					// -1 means the service has no position; the bar gets -1 and the text resets to
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio135210.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Lowercases the type name, which gives "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio135210_activity_title);
	}

	/**
	 * Delegates to the shared ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 is treated as no color, which keeps the previous toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int statusBarColor) {
		if (color != -1)
			toolbarColor = color;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
@Override
protected boolean isDetailActivity() {
    return false;
}

@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the share text from the title, then a parenthesised, comma-separated list of
	 * whichever of artist, album and year are non-empty, then the URI when the item is shareable.
	 * Without a title only the URI is used. Example: title "Horn", empty artist, album "Arena",
	 * year "Y" gives "Horn (Arena, Y)", and a shareable item with URI "u" gives "Horn (Arena, Y)
	 * u". The result always goes through the listening_to format string; a null item passes an
	 * empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";

					if (hasArtist) {
						details += artist;

						if (hasAlbum) {
							details += ", " + album;
						}

						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;

						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}

					title = details + ")";
				}

				// A shareable item gets its URI appended after a single space.
				text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;

				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Installs the adapter on first use and afterwards only swaps its playlist, so the
	 * RecyclerView keeps one adapter instance. It then restores the scroll position saved by
	 * saveListIndex and starts a pending auto-play.
	 */
	private void setupPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio135210));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is private to this activity and is a different store from the repeat-mode
		// preferences file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play only starts when the service is stopped, or is paused on another playlist; a
		// paused track of this same playlist stays paused. Example: the service is paused in this
		// playlist and autoPlayTrack is 2, so nothing plays, but autoPlayTrack is still reset to
		// -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist curPlaylist = audioService.getPlaylist();
				boolean isOldPlaylist = playlist.isSamePlaylist(curPlaylist);

				if (audioService.isStopped()
					|| (audioService.isPaused() && !isOldPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist curPlaylist = audioService.getPlaylist();
				boolean isOldPlaylist = playlist.isSamePlaylist(curPlaylist);

				if (audioService.isStopped()
					|| (audioService.isPaused() && !isOldPlaylist)) {
					playTrack(0);
				}
			} else {
				// With no auto-play pending, the flags are left as they are.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Reads the persisted repeat mode from the preferences file shared under the
	 * SoundBoardActivity name, defaulting to OFF. valueOf throws IllegalArgumentException if the
	 * stored string is not a RepeatMode name. The playlist, then the service, then OFF are
	 * consulted only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(
			"com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;

		if (prefs != null) {
			String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
	 * Returns SEQUENTIAL; the playlist builders and the playlist receivers apply whatever this
	 * returns.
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
	 * Applies a repeat mode to the service and the local playlist, then persists its name with a
	 * synchronous commit so the next getRepeatMode sees it. A null or empty message skips the
	 * toast, and the options-menu paths rely on that.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences(
			"com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);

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
	 * Stores the first fully visible row for setupPlaylistView. The layout manager returns -1 when
	 * no row is fully visible, for example with an empty list, and that is saved as 0.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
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
	 * False when either the service or the playlist is missing; otherwise asks the local playlist
	 * whether the service's playlist is the same one. The answer decides whether prev, next and
	 * the service broadcasts act on this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}

		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; each accepted tap plays
	 * the row and logs a Play event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio135210");
	}

	/**
	 * Each entry uses an ACTION_ constant as group id and the row position as item id, which
	 * onContextItemSelected reads back. The ringtone entry appears only when isWifiOnlyDevice()
	 * returns true, the same condition setItemAsSound checks before it accepts a ringtone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isWifiOnlyDevice()) {
				menu.add(ACTION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(ACTION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(ACTION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player controls by view id. Play, pause and stop are sent as intents to the
	 * bound service's own class. Prev and next go to the service only while it plays this
	 * playlist; otherwise they move the local playlist cursor and redraw the rows, with a toast
	 * when no playlist exists.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play first hands the service this playlist, then starts it at the local current index,
		// or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Soundboard", "Play", "Audio135210");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}

			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}

			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
				return;
			}

			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			getString(R.string.audio_shuffle_is_off);
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Handles context-menu choices: the group id selects the action and the item id is the track
	 * position set in onCreateItemContextMenu. Most branches return true at once; only a started
	 * download-and-play and the play entries break out of the switch and reach the Play analytics
	 * event at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// An item id of -1 carries no track position, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);

				if (selectedItem != null) {
					selectedItem.type.isLiveStream();
					// The fetch itself starts in onPrepareDialog, which reads pendingTrackItem
					// when the progress dialog is shown.
					pendingTrackItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (groupId) {
		// Each sound action first checks the system write-settings permission. Without it the
		// choice is parked in the pendingPermission fields and the settings screen is offered, and
		// onActivityResult resumes from there.
		case ACTION_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(ACTION_RINGTONE, itemId);
				} else {
					requestWriteSettingsPermission(ACTION_RINGTONE, itemId);
				}
			}
			return true;

		case ACTION_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(ACTION_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsPermission(ACTION_NOTIFICATION, itemId);
				}
			}
			return true;

		case ACTION_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(ACTION_ALARM, itemId);
				} else {
					requestWriteSettingsPermission(ACTION_ALARM, itemId);
				}
			}
			return true;

		// Shares one track's text; buildNowPlayingText is tried first, and the app name is used
		// when it yields an empty string.
		case ACTION_SHARE: {
			if (shareAllowed) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);

					if (selectedItem != null) {
						String message = buildNowPlayingText(selectedItem);

						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppNames.getName(this, appNameId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		}

		// Downloads a cacheable, non-live track and plays it when done. The PLAY intent is wrapped
		// in a PendingIntent for the cache service to fire, and it carries a second PendingIntent
		// that reloads the playlist JSON. Each PendingIntent gets its own code from
		// RequestCodes.next, because PendingIntents whose intents differ only in extras are
		// otherwise matched as the same one.
		case 11: {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);

				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
						null, this, AudioService.class);
					playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);

					if (currentPlaylist != null) {
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
						Audio135210_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
					}

					Intent loadIntent = Audio135210_PlaylistManager.createLoadIntent(this, "Audio135210_playlist.json");
					playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

					// A null PendingIntent aborts with an error toast before any download starts.
					if (service == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service is called directly; otherwise the same request goes
					// out as a DOWNLOAD intent with AUTOPLAY true.
					if (cacheService != null) {
						cacheService.download(selectedItem.uri, false, true, service);
					} else {
						Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", service);
						startService(downloadIntent);
					}
					break;
				}
			}
			return true;
		}

		// Queues a download without auto-play, either directly or through a DOWNLOAD intent.
		case 12: {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);

				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.queueDownload(selectedItem.uri);
						return true;
					}

					Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
					downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			return true;
		}

		// Cancelling needs the bound cache service; without it nothing happens.
		case 13: {
			if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(itemId);

				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
			}
			return true;
		}

		case 14:
		case 15:
			playTrack(itemId);
			break;

		// Pause and stop act only when the row is the current track of the playlist the service is
		// playing, so they cannot stop a different track.
		case 16:
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			return true;

		case 17:
			if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 1;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;

		// Resets a track's progress. For the current track of the service's playlist it also seeks
		// to 0; for other tracks only the stored progress is cleared, which needs the cache
		// service. The rows are redrawn only when something was reset.
		case 18: {
			if (audioService != null && playlist != null) {
				boolean reset = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemId), 0);
					}

					reset = true;
				} else if (cacheService != null) {
					cacheService.setItemProgress(playlist.getUri(itemId), 0);
					reset = true;
				}

				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}

		// Deletes the cached file, either directly or through a DELETE intent to the cache
		// service.
		case 19: {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(itemId);

				if (selectedItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(selectedItem.uri);
						return true;
					}

					Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", selectedItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			return true;
		}

		default:
			return super.onContextItemSelected(item);
		}

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Soundboard", "Play", "Audio135210");
		return true;
	}

	/**
	 * Sets up the list and restores the track-info and refresh state, then chooses where the
	 * playlist comes from. A non-expandable playlist is built synchronously from resource arrays;
	 * otherwise the playlist manager loads it, and the result arrives through
	 * PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio135210_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean startPlaying = false;

		if (appNameId == -1) {
			appNameId = AppNames.getDefaultIndex(this);
		}

		// These keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingTrackItem means a track-info fetch was under way, which also
			// forces an immediate playlist reload below.
			startPlaying = pendingTrackItem != null;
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

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Only the AutoPlayTrack extra is kept. autoPlayPending is reset, so a fresh start
			// does not play track 0 on its own.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, expandability is recomputed from the resource
		// arrays.
		if (!Audio135210_PlaylistManager.isLoading(this)) {
			boolean hasPlaylistType = Playlist.isExpandable(this, R.array.Audio135210_track_types, R.array.Audio135210_track_files);
			playlistExpandable = hasPlaylistType;

			if (!hasPlaylistType) {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio135210/playlist_589630_617121_135210";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio135210_track_files,
					R.array.Audio135210_track_titles,
					R.array.Audio135210_track_descriptions,
					R.array.Audio135210_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				setupPlaylistView();
			} else {
				needRefreshAction = true;

				// The maximum age is 0 while a track-info dialog is showing or being fetched,
				// otherwise 86400000 ms, which is 24 hours.
				long maxTimeMs = showingTrackInfo || startPlaying ? 0 : 86400000;
				loadPlaylistIfStale(maxTimeMs);
			}
		} else {
			// The manager is busy. On a fresh start the flags are recomputed, while after
			// recreation the saved flags are kept; a running expansion restarts the refresh
			// animation.
			if (savedInstanceState == null) {
				boolean hasPlaylistType = Playlist.isExpandable(this, R.array.Audio135210_track_types,
					R.array.Audio135210_track_files);
				playlistExpandable = hasPlaylistType;
				needRefreshAction = hasPlaylistType;
			}

			if (Audio135210_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adView);
		// Rotation at creation, compared later in onPause.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotationAtStart = display.getRotation();
		}
	}

/**
 * Creates each managed dialog once; later showDialog calls reuse it until removeDialog discards
 * it. The track-info dialog's view is kept in trackInfoView so onPrepareDialog can fill it.
 */
@Override
protected Dialog onCreateDialog(int id)
{
    switch (id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing the flag keeps a recreated activity from reopening the dialog.
                        showingTrackInfo = false;
                    }
                }
            )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
        }

        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // request builds a fresh one.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return dialog;
        }
    }
    return super.onCreateDialog(id);
}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist and passes the maximum
	 * accepted age in milliseconds. This activity listens for PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED broadcasts as the outcome.
	 */
	private void loadPlaylistIfStale(long time) {
		Intent intent = new Intent(
			"com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager.action.LOAD",
			null, this,
			Audio135210_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
			"Audio135210_playlist.json");
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", time);
		startService(intent);
	}

	/**
	 * The same click listener serves OK and Cancel, so it tells them apart by the which argument;
	 * cancelHandler covers dismissal by back button or outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, handler)
			.setNegativeButton(android.R.string.cancel, handler)
			.setOnCancelListener(cancelHandler)
			.create().show();
	}
/**
 * True only for a non-null string that differs from lastBadHtml. Example: with lastBadHtml "s1",
 * "s2" gives true, while "s1" and null give false.
 */
private boolean differsFromLastBad(String content)
{
    if (content != null) {
        if (!content.equals(lastBadHtml)) {
            return true;
        }
    }
    return false;
}

	/**
	 * False without a bound cache service or without a non-empty name; otherwise the name is
	 * mapped through getFilePath and checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Builds the toolbar menu. The share item is pinned as an action or removed, and the refresh
	 * item is kept only when needRefreshAction is set. Keeping refreshMenuItem lets the start and
	 * stop animation methods reach it later, and a refresh flagged before the menu existed starts
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the repeat submenu entry that matches the persisted repeat mode; a mode with no case
	 * leaves the OFF id.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;

				switch (repeatMode) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				}

				MenuItem item = subMenu.findItem(repeatModeId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles toolbar items; any item not marked handled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// The scroll position is saved before expanding, so setupPlaylistView can restore it when
		// the expanded playlist arrives.
		case R.id.refresh:
			saveListIndex();
			expandPlaylist();
			handled = true;

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Soundboard", "Refresh", "Audio135210");
			break;

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		}

		break;

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		break;

		// The repeat entries act only when a playlist exists, and they pass no message, so no
		// toast appears.
		case R.id.repeat_mode_off:

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);

				handled = true;
			}

			break;

		case R.id.repeat_mode_single:

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

				handled = true;
			}

			break;

		case R.id.repeat_mode_all:

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

				handled = true;
			}

			break;

		// The share text uses the active service's now-playing text unless it equals the no_track
		// string, plus the current item's URI when it is shareable. An idle service falls back to
		// the local current item, and an empty result falls back to the app name.
		case R.id.share: {
			String message = "";

			if (audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isShareable()) {
					if (message.length() > 0) {
						message += " ";
					}

					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				message = buildNowPlayingText(currentItem);
			}

			if (message.length() == 0) {
				String appName = AppNames.getName(this, appNameId);
				message = getString(R.string.listening_to, appName);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
		}

		break;

		// Stop counts as handled even when there is no service.
		case R.id.stop:

if (audioService != null) {
    Intent intent = new Intent(audioService.getStopAction(), null,
                               this, audioService.getClass());
    startService(intent);
}
handled = true;

			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise it sets
	 * refreshInProgress, so onCreateOptionsMenu starts the animation once the item is created; the
	 * flag is also saved as StartProgressWhenActionReady.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Collapses the refresh action if it exists, and clears the pending flag in either case.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshInProgress = false;
	}

	/**
	 * Requests a fresh expansion. A playlist carrying only the id, source, modes and class name
	 * becomes the manager's current playlist, then the EXPAND intent names the four resource
	 * arrays and the JSON file and asks for saving afterwards. The reply is a PLAYLIST_EXPANDED or
	 * an ERROR broadcast.
	 */
	private void expandPlaylist() {
		final Context context = getApplicationContext();

		Intent intent = new Intent(
			"com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager.action.EXPAND",
			null, context, Audio135210_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio135210/playlist_589630_617121_135210";
		playlistExpander.source = Playlist.PlaylistSource.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio135210_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio135210_track_files);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio135210_track_titles);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio135210_track_descriptions);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio135210_track_types);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
			"Audio135210_playlist.json");
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The manager's current playlist is set before the SAVE intent is sent, because the intent
	 * itself names only the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager.action.SAVE",
			null, this,
			Audio135210_PlaylistManager.class);
		intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
			"Audio135210_playlist.json");
		Audio135210_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's place. If the service holds a
	 * playlist that no longer matches ours but is the same playlist as newPlaylist, its current
	 * index is carried over, and the playback position is copied whenever the service had a
	 * playlist. A service holding some other playlist is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is trusted only when its item equals the service's
					// current item; otherwise the current item is looked up in newPlaylist, first
					// by equality and then by URI. Example: service index 3 points at X while Y is
					// playing, and Y sits at 5 in newPlaylist, so 5 becomes current.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index that was not found (-1) leaves newPlaylist's cursor unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Only reached when the service had a playlist. The playback position is carried over
				// before the service is handed newPlaylist.
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Records the request, then sets the sound at once and clears the record when storage
	 * permission is held. Otherwise it asks for the permission, after a rationale dialog when the
	 * platform says one is due, and uses the media type as request code so
	 * onRequestPermissionsResult knows which sound to set.
	 */
	private void setRingtoneWithPermission(int mediaType, int adapterPosition) {
		pendingPermissionType = mediaType;
		pendingPermissionItem = adapterPosition;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (mediaType) {
			case ACTION_RINGTONE:
				setItemAsSound(adapterPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case ACTION_NOTIFICATION:
				setItemAsSound(adapterPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ACTION_ALARM:
				setItemAsSound(adapterPosition, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog,
							int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio135210.this,
									new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									},
									pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					mediaType);
			}
		}
	}
/**
 * Parks the request and, after confirmation, opens the system screen that grants this package
 * write-settings access; onActivityResult resumes the request under REQUEST_WRITE_SETTINGS.
 * Declining or cancelling clears it.
 */
private void requestWriteSettingsPermission(int mediaType, int adapterPosition)
{
    pendingPermissionType = mediaType;
    pendingPermissionItem = adapterPosition;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
    );
}

	/**
	 * Before API 23 (M) there is no runtime write-settings grant to check, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Maps the request code back to a sound type. An empty grantResults, as for an interrupted
	 * request, counts as denied. The pending request is cleared afterwards whatever the outcome,
	 * including for codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_RINGTONE_PERMISSION:

			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionItem,
					RingtoneManager.TYPE_RINGTONE);
			}

			break;

		case REQUEST_NOTIFICATION_PERMISSION:

			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionItem,
					RingtoneManager.TYPE_NOTIFICATION);
			}

			break;

		case REQUEST_ALARM_PERMISSION:

			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Back from the settings screen, a granted permission resumes the parked request through
	 * setRingtoneWithPermission, which still checks storage permission; a refusal clears the
	 * request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		Intent resultIntent) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:

			if (canWriteSettings()) {
				if (pendingPermissionType != -1
					&& pendingPermissionItem != -1) {
					setRingtoneWithPermission(pendingPermissionType,
						pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}

			break;
		}

		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	/**
	 * Maps a RingtoneManager type to its display string for error messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundSettingsType) {
		int soundTypeStringId;

		switch (soundSettingsType) {
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeStringId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeStringId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			soundTypeStringId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: "
				+ soundSettingsType);
		}

		return getString(soundTypeStringId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream and, for ringtones, that isWifiOnlyDevice() returns true; each
	 * failure shows its own toast. On success SetRingtoneService receives the item, the playlist
	 * folder and the type, and the outcome comes back as broadcasts to SetRingtoneReceiver.
	 */
	private void setItemAsSound(int adapterPosition, int soundSettingsType) {
		String errorMessage;
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(adapterPosition)) {
					item = playlist.getItem(adapterPosition);
				}

				if (item == null) {
					errorMessage = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				} else if (item.type.isLiveStream()) {
					errorMessage = getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(soundSettingsType));
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				} else if (!isWifiOnlyDevice()
					&& soundSettingsType == RingtoneManager.TYPE_RINGTONE) {
					errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				} else {
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent
					.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					serviceIntent
					.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE",
						soundSettingsType);
					startService(serviceIntent);
				}
			} else {
				errorMessage = getString(R.string.error_no_playlist);
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			}
		} else {
			errorMessage = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundSettingsType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the text so onSaveInstanceState keeps it. The title view is looked up lazily because
	 * onStop and playTrack reset the cached reference.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

	/**
	 * Looks up the time view only when no reference is cached.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor first, then asks the adapter for the row; with no adapter item or
	 * no service nothing is sent. Otherwise the service gets this playlist and a PLAY intent with
	 * the index, and if it is not bound yet the same intent is used to bind. recyclerView must
	 * already exist, so this depends on onCreate having run.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
				audioService.getPlayAction(),
				null, this,
				audioService.getClass());
			intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);

			}
		}
	}

	/**
	 * Returns true when no TelephonyManager is available or when the phone type is anything other
	 * than PHONE_TYPE_NONE.
	 */
	private boolean isWifiOnlyDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadBanner(this, adView);
	}

	/**
	 * Leaving the screen by user action, such as pressing Home, stops playback unless a
	 * configuration change is in progress.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !exiting && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null,
				this, audioService.getClass());
			startService(intent);
		}

	}

	/**
	 * Binds to SoundboardService once per start and registers the service, ringtone and playlist
	 * receivers on the local broadcast manager. Each receiver is created only after onStop
	 * released the previous one, so registration is never doubled.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this,
				SoundboardService.class);
			intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * For expandable playlists returning from the background, an EXPANDED status triggers a new
	 * expansion and a SAVED status triggers a load that accepts files up to 86400000 ms (24 hours)
	 * old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio135210_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	/**
	 * Stops playback when the screen pauses and the display rotation is unchanged since onCreate,
	 * so a rotation keeps the sound going. It also saves the list position.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			if (display != null) {
				int rotation = display.getRotation();

				// Only stop when the pause is not caused by a rotation
				if (rotationAtStart == rotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}

		saveListIndex();
		exiting = false;
	}

	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is already saving,
	 * cancels the cache sync, unbinds, unregisters and nulls the receivers so onStart registers
	 * fresh ones, and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio135210_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
{
    super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Stops playback unless the destruction is part of a configuration change, cancels any track-info
 * fetch and drops the service reference.
 */
@Override
protected void onDestroy()
{
    if (audioService != null && !exiting && audioService.isPlaying()) {
        Intent intent = new Intent(audioService.getStopAction(), null,
                                   this, audioService.getClass());
        startService(intent);
    }

    if (pendingTask != null) {
        pendingTask.cancel(true);
        pendingTask = null;
    }

    pendingTrackItem = null;

    audioService =
    null;

    super.onDestroy();
}

	/**
	 * Called while the activity is recreated for a configuration change; setting exiting here
	 * keeps onDestroy from stopping playback.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		exiting = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the track-info and refresh state under the keys onCreate reads. The scroll offset is
	 * taken from the live dialog only while it is showing; otherwise that key is not written and
	 * onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);

			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Fills dialogs just before they are shown. For track info, each of artist, album, year,
	 * stream details and description shows its heading, line and text only when the value is
	 * non-empty, and hides all three otherwise; an empty title shows track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleText != null) {
						titleText.setText((trackTitle != null && trackTitle.length() > 0)
							? trackTitle : getString(R.string.track_has_no_title));
					}

				View artistTitleSeparator = trackInfoView.findViewById(R.id.artist_heading);
				View artistIconTextSeparator = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistTitleSeparator != null) {
						artistTitleSeparator.setVisibility(View.VISIBLE);
					}

					if (artistIconTextSeparator != null) {
						artistIconTextSeparator
							.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTitleSeparator != null) {
						artistTitleSeparator.setVisibility(View.GONE);
					}

					if (artistIconTextSeparator != null) {
						artistIconTextSeparator.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}


				View albumTitleSeparator = trackInfoView.findViewById(R.id.album_heading);
				View albumIconTextSeparator = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumTitleSeparator != null) {
						albumTitleSeparator.setVisibility(View.VISIBLE);
					}

					if (albumIconTextSeparator != null) {
						albumIconTextSeparator.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumTitleSeparator != null) {
						albumTitleSeparator.setVisibility(View.GONE);
					}

					if (albumIconTextSeparator != null) {
						albumIconTextSeparator.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}


				View yearTitleSeparator = trackInfoView.findViewById(R.id.year_heading);
				View yearIconTextSeparator = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackYear != null && trackYear.length() > 0) {
					if (yearTitleSeparator != null) {
						yearTitleSeparator.setVisibility(View.VISIBLE);
					}

					if (yearIconTextSeparator != null) {
						yearIconTextSeparator.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearTitleSeparator != null) {
						yearTitleSeparator.setVisibility(View.GONE);
					}

					if (yearIconTextSeparator != null) {
						yearIconTextSeparator.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}


				View shoutcastTitleSeparator = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastIconTextSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastTitleSeparator != null) {
						shoutcastTitleSeparator
							.setVisibility(View.VISIBLE);
					}

					if (shoutcastIconTextSeparator != null) {
						shoutcastIconTextSeparator
							.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastTitleSeparator != null) {
						shoutcastTitleSeparator.setVisibility(View.GONE);
					}

					if (shoutcastIconTextSeparator != null) {
						shoutcastIconTextSeparator.setVisibility(
							View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}


				View descriptionTitleSeparator = trackInfoView.findViewById(R.id.description_heading);
				View descriptionIconTextSeparator = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackDescription != null
					&& trackDescription.length() > 0) {
					if (descriptionTitleSeparator != null) {
						descriptionTitleSeparator
							.setVisibility(View.VISIBLE);
					}

					if (descriptionIconTextSeparator != null) {
						descriptionIconTextSeparator
							.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the newly set text has
						// been laid out.
						final ScrollView scrollView =
						(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						}
						);
						}
					}
				} else {
					if (descriptionTitleSeparator != null) {
						descriptionTitleSeparator.setVisibility(
							View.GONE);
					}

					if (descriptionIconTextSeparator != null) {
						descriptionIconTextSeparator.setVisibility(
							View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
	}

	// Starts the metadata fetch for pendingTrackItem when the progress dialog appears. Live
	// streams use StreamInfoTask2 unless the URI is the last one that failed, asset items are read
	// from the app assets with AssetInfoTask, and all other items use StreamInfoTask on the URI.
	// With no item the progress dialog is removed through the handler.
	case DIALOG_GETTING_TRACK_INFO: {
		final AudioItem item = pendingTrackItem;

		if (item != null) {
			if (item.type.isLiveStream()) {
				if (differsFromLastBad(item.uri)) {
					pendingTrackItem = item;
					StreamInfoTask2 task = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							// A null result marks the URI as failed so that reopening skips the
							// fetch; empty details are shown either way.
							if (info == null) {
								lastBadHtml = item.uri;
								showTrackInfo(item, TrackInfo2.empty());
							} else {
								showTrackInfo(item, info);
							}
						}

						@Override
						public void onError(String url, int errorCode) {
							// Error codes -1 and -3 also mark the URI as failed.
							if (errorCode == -1 || errorCode == -3) lastBadHtml = url;
						}
					});
					pendingTask = task;
					task.execute(new String[] { item.uri });
					return;
				}

				showTrackInfo(item, TrackInfo2.empty());
				return;
			}

			pendingTrackItem = item;
			TrackInfoListener infoListener = new TrackInfoListener() {
				@Override
				public void onTrackInfo(final TrackInfo info) {
					// Each field is null when no info was returned. The UI changes are posted
					// through the handler, which was created with the activity.
					final String title = info != null ? info.title : null, artist = info != null ? info.artist : null,
						album = info != null ? info.album : null, year = info != null ? info.year : null;
					pendingTask = null;
					pendingTrackItem = null;

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								// Falls back to the item's own title when the fetched one is null
								// or empty; the stream details are cleared for non-live items.
								trackTitle = title != null && title.length() > 0 ? title : item.title;
								trackArtist = artist;
								trackAlbum = album;
								trackYear = year;
								trackShoutcast = "";
								trackDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
				}
			};

			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(infoListener);
				pendingTask = task;

				try {
					// The asset path is folder/file when the playlist has a non-empty folder,
					// otherwise the bare URI. Example: folder "sfx" and URI "horn.mp3" open
					// "sfx/horn.mp3".
					String playlistFilename = item.uri;
					String playlistFolder = playlist != null ? playlist.folder : null;
					String assetPath = playlistFolder != null && !"".equals(playlistFolder)
						? playlistFolder + "/" + playlistFilename : playlistFilename;

					task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					return;
				} catch (IOException ex) {
					ex.printStackTrace();

					pendingTask = null;
					pendingTrackItem = null;

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								fillTrackInfo(item, null);
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					}
					return;
				}
			}

			StreamInfoTask task = new StreamInfoTask(infoListener);
			pendingTask = task;
			task.execute(new String[] { item.uri });
			return;
		}

		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
		}

		break;
	}
}
}

/**
 * Fills the dialog fields for a live stream. Real metadata makes the title the item title, a blank
 * line and the current song, and writes a five-line stream summary (status, current and unique
 * listeners, peak, maximum, bitrate) into trackShoutcast. Otherwise only the item title and an
 * empty summary are used. Artist, album and year are cleared in both cases. Example: item "Radio"
 * with song "Tune" gives "Radio", two separators, then "Tune".
 */
private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
    String description;

    // Compared by reference with TrackInfo2.empty(). Any other object is treated as real stream
    // metadata.
    if (metadata != null && metadata != TrackInfo2.empty()) {
        String ls = System.getProperty("line.separator");
        trackTitle = metadata.getSongTitle().length() > 0
            ? item.title + ls + ls + metadata.getSongTitle() : item.title;

        StringBuilder descriptionBuilder = new StringBuilder();
        // A status of 0 reads as offline, and any other value as online.
        descriptionBuilder.append(getString(metadata.status != 0
            ? R.string.metadata_status_online
            : R.string.metadata_status_offline));
        descriptionBuilder.append(ls);
        descriptionBuilder.append(getString(R.string.metadata_current_listeners,
            metadata.currentListeners,
            metadata.uniqueListeners));
        descriptionBuilder.append(ls);
        descriptionBuilder.append(getString(R.string.metadata_peak_listeners,
            metadata.peakListeners));
        descriptionBuilder.append(ls);
        descriptionBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
        descriptionBuilder.append(ls);
        descriptionBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
        description = descriptionBuilder.toString();
    } else {
        trackTitle = item.title;
        description = "";
    }

    trackShoutcast = description;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
}

/**
 * Clears the pending fetch at once, then swaps the progress dialog for the filled track-info
 * dialog on the handler's thread.
 */
void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
    pendingTask = null;
    pendingTrackItem = null;

    if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(item, metadata);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                differsFromLastBad(item.uri);
            }
        });
    }
}

/**
 * Background pass that reconciles the cache service's records with the files on disk and with what
 * the service is playing. It returns whether any record changed, so onPostExecute redraws the
 * list. The activity field must be assigned before execute, because doInBackground dereferences it
 * without a check.
 */
final class CacheSyncTask extends AsyncTask<java.lang.Object, java.lang.Object, java.lang.Object> {

		Audio135210 activity;

		@Override
		protected Object doInBackground(Object... args) {
			Playlist playlist = activity.playlist;
			boolean updated = false;

			if (playlist != null && activity.cacheService != null) {
				// storageReady takes NetworkState.isWifi() and downloadAllowed takes
				// NetworkState.isConnected(); a saved record stays saved only while storageReady
				// holds and its file exists.
				boolean storageReady = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isConnected();

				if (activity.audioService != null) {
					// When the service plays this playlist, its current item is the running item
					// whose state is refreshed below.
					final boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem runningItem = isPlayingCurrentPlaylist
						? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();

					// Cancellation is checked before each item, so onStop's cancel ends the loop
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String itemUrlString = item.uri;
							boolean runningIsItem = item.isSameAs(runningItem);

							if (activity.cacheService.hasItem(itemUrlString)) {
								CacheItem cacheItem =
								activity.cacheService.getCacheItem(itemUrlString);

								// A saved item loses its saved mark when the file is gone. A
								// downloaded but unsaved item becomes saved if its file exists;
								// otherwise its state resets to NONE.
								if (cacheItem.saved) {
									if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemSaved(itemUrlString,
													   false);
										updated = true;
									}
								} else if (cacheItem.state
										   == CacheItem.CacheState
										   .DOWNLOADED) {
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemSaved(itemUrlString, true);
									} else {
										activity.cacheService.setItemStatus(itemUrlString,
													   CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// QUEUED items are queued again when a connection exists, and
								// PLAYING or STREAMING records for anything other than the running
								// item are set to STOPPED.
								if (downloadAllowed
									&& state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
														   || state == CacheItem.CacheState.STREAMING)
									&& (!isPlayingCurrentPlaylist
										|| !runningIsItem)) {
									activity.cacheService.setItemStatus(itemUrlString,
												   CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The running item gets STREAMING or PLAYING from the service, or
							// PAUSED; a stopped service leaves its record alone.
							if (isPlayingCurrentPlaylist && runningIsItem) {
								if (activity.audioService.isPlaying()) {
									boolean streaming = activity.audioService.isStreaming();
									CacheItem.CacheState state = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setItemStatus(itemUrlString, state);
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(itemUrlString, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service only the saved and downloaded checks run; records in other
					// states are skipped and do not count as updates.
					final int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String itemUrlString = item.uri;

							if (activity.cacheService.hasItem(itemUrlString)) {
								CacheItem cacheItem =
								activity.cacheService.getCacheItem(itemUrlString);

								if (cacheItem.saved) {
									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									activity.cacheService.setItemSaved(itemUrlString, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemSaved(itemUrlString, true);
									} else {
										activity.cacheService.setItemStatus(itemUrlString, CacheItem.CacheState.NONE);
									}
								}

								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(updated);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws the list only if the pass was not cancelled and changed something.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean updated = (Boolean) result;

			if (!isCancelled()) {
				if (updated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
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
	 * Reacts to playback broadcasts only while the service plays this playlist. A state change
	 * redraws the rows, a position change moves the seek bar (looked up lazily) and the time text,
	 * and an ERROR with a message becomes the status text; now-playing and track-change broadcasts
	 * have no effect here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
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
				if (seekBar == null) {
					seekBar = (SeekBar) findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

				return;
			}

			if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}

			// This condition holds exactly for ERROR, since an ERROR action is never
			// TRACK_CHANGED.
			if (!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
				&& "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's replies. A loaded or expanded playlist replaces the local
	 * one, takes the activity's repeat and shuffle modes, and is synced into the service and
	 * shown; a failed load falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before playlist is replaced: the service switches only if it has
				// no playlist or was playing the old local one.
				boolean switchToNewPlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio135210_PlaylistManager.getCurrentPlaylist();

				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					// A loaded playlist is saved straight back. The expanded branch below does not
					// call this, because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();

					if (switchToNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				return;
			}

			if ("com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
				expandPlaylist();
				return;
			}

			if ("com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
				boolean switchToNewPlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist()
					.isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist managerPlaylist = Audio135210_PlaylistManager.getCurrentPlaylist();

				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();

					if (switchToNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				// Ends the refresh animation that expandPlaylist started.
				stopRefreshAnimation();
				return;
			}

			if ("com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			// Only ERROR_EXPANDING has an effect, stopping the refresh animation. valueOf throws
			// IllegalArgumentException for a status string that is not a PlaylistStatus name.
			if ("com.lorvaza.sfxclashroyale.Audio135210.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						return;

					default:
						return;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
