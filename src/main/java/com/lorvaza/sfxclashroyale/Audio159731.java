/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound audio service, and
 * lets the user set a track as ringtone, notification or alarm sound, share it, cache it or view
 * its track info. The playlist is built here from string-array resources, or, when those resources
 * make it expandable, it is loaded or expanded by Audio159731_PlaylistManager, whose local
 * broadcasts replace the playlist field. Playback commands go to the service as started-service
 * intents, and the bound reference lets the activity share its Playlist object and read the player
 * state. Setting a sound is a chain of steps: a write-settings check, then the storage permission,
 * then SetRingtoneService, with the pending request and track index held in fields across dialogs
 * and callbacks. onStart binds the service and registers receivers, onStop undoes both, and
 * leaving the screen stops playback except across a configuration change.
 */
package com.lorvaza.sfxclashroyale;

import android.Manifest;
import android.app.Activity;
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

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener; refreshList passes this activity to the PlaylistAdapter in all three
 * roles.
 */
public class Audio159731 extends AndromoActivity
    implements View.OnClickListener,
		       PlaylistAdapter.ItemClickListener,
		       PlaylistAdapter.ContextMenuListener {

    // // // =====   Constants  ===== // // //

    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Request codes 1 to 3 are passed to requestPermissions and come back in
     * onRequestPermissionsResult, where each selects a RingtoneManager sound type. They are also
     * held in pendingRequestCode while the write-settings screen is open.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Result code for the system write-settings screen; onActivityResult resumes the pending sound
     * request only for this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs: onCreateDialog builds each one, and onPrepareDialog fills it
     * every time showDialog is called.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    public static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * File the playlist manager loads from and saves to for this screen; it is also named in the
     * reload PendingIntent attached to play-and-download.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio159731_playlist.json";
    /**
     * When the cache service connects it is switched to the shared cache file, and the older
     * per-screen file is merged into it and deleted.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILE_NAME = "Audio159731_cache.dat";

    /**
     * 1000 * 60 * 60 = 3,600,000 ms. Times 24 gives 86,400,000 ms, the playlist age passed to
     * loadPlaylist, which still fits in an int.
     */
    private static final int MILLISECS_PER_HOUR = 1000 * 60 * 60;

    /**
     * Preferences key for the first fully visible list row; saveListIndex writes it and
     * refreshList scrolls back to it.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    // // // =====   Static variables  ===== // // //

    private static boolean sAutoStartEnabled = true;

    /**
     * Checks parent reachability
     */
    private static AndromoActivity.ParentChecker sParentReachability = new AndromoActivity.ParentChecker();

    // // // =====   Member variables  ===== // // //

    private AudioService audioService;
    /**
     * Null until cacheConnection connects. While it is null, cache actions either do nothing or
     * start AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered in onStart only when its field is null, and is
     * unregistered and nulled in onStop, so registrations do not stack.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Background fetch for the track info dialog, kept so that cancelling the wait dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved only while the dialog is showing
     * and is reset to 0 for each new info dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * The item whose info is being fetched. A non-null value is saved, and after recreation it
     * makes onCreate treat track info as pending.
     */
    AudioItem trackInfoItem;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Written by the live-stream listener's onError and compared by isNewErrorHtml. It is volatile
     * so that a value written from the task's callback is visible on other threads.
     */
    volatile String lastErrorHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * True while DIALOG_TRACK_INFO is up. Its OK and cancel handlers clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. onDestroy and
     * onUserLeaveHint leave playback running while it is true.
     */
    private boolean retainingInstance;
    /**
     * True when the track resources make the playlist expandable; only then is the playlist
     * loaded, expanded and saved through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item, whose expanded action view serves as the
     * progress indicator during an expand.
     */
    private boolean needRefreshAction;
    /**
     * Set when expandRefreshAction runs before the menu exists, so that onCreateOptionsMenu
     * expands the refresh item once it is built.
     */
    private boolean progressWhenReady;
    /**
     * Requests playback of track 0 once the list or the service is ready; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private PlaylistLoader playlistLoadTask;
    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * -1 means not chosen yet. onCreate replaces it with AppNames' default index, which names the
     * app in share text.
     */
    int appNameId = -1;
    private int toolbarColor;

    /**
     * The sound request and track index carried across the write-settings screen and the
     * permission dialogs; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private int lastPositionMs = -536870913;
    private int lastDurationMs = -536870913;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect.
     * serviceBindRequested stops onStart from binding a second time while a bind is still in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;

    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation recorded in onCreate. onPause stops playback only when the rotation is unchanged,
     * so a rotation-driven restart keeps playing.
     */
    private int displayRotation = -1;
    /**
     * Track requested through the launching intent's AutoPlayTrack extra. -1 means none, and it is
     * reset after the first play attempt.
     */
    private int autoPlayTrackIndex = -1;

    // // // =====   Implementation of PlaylistAdapter.ItemClickListener  ===== // // //

    @Override
    public final void onItemClick( int position ) {
        // A negative position starts nothing and logs nothing.
        if (position < 0) {
            return;
        }
        // playTrack moves the playlist cursor and sends the play intent; the lines after it only
        // feed analytics.
        this.playTrack( position );
        getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent( "Soundboard", "Play", "Audio159731" );
    }

    // // // =====   Implementation of PlaylistAdapter.ContextMenuListener  ===== // // //

    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position ) {

        // Without a playlist no header or items are added, because both need the playlist.
        if (this.playlist == null) return;

        // no menu items for invalid positions
        if (!this.playlist.isValidIndex(position)) return;

        // Each item is added with its group id naming the action and its item id carrying the
        // playlist position, which onContextItemSelected reads back as the track index.
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null)
            menu.setHeaderTitle(audioItem.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs ringtoneEnabled and isWifiOnly(). isWifiOnly() is true when no
        // TelephonyManager is available or when the phone type is anything other than
        // PHONE_TYPE_NONE.
        if (this.ringtoneEnabled && this.isWifiOnly())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (this.notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (this.alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (this.shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    // // // =====   Overrides of AndromoActivity  ===== // // //

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString( R.string.Audio159731_activity_title );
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
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        return sParentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true;}

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // Only the write-settings screen's result is handled here; every request code still
        // reaches super.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // canWriteSettings is checked again instead of using resultCode. If access was granted
            // and a request is pending, the request resumes with its stored code and track;
            // otherwise the pending pair is dropped.
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.checkStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick( View view ) {
        // Dispatches on the view id; ids not listed below do nothing.
        if (view == null) return;
        int id = view.getId();

        if (id == R.id.play) {

            // Play does nothing until the service is bound. It first gives the service this
            // playlist object, so that the index sent below refers to it.
            if (this.audioService != null) {

                // hand the playlist to the service
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;

                // play the current track in the playlist
                Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
                // Without a playlist the index sent is 0.
                int index = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra( "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", index );
                intent.putExtra( "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1 );
                this.startService( intent );

                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent( "Soundboard", "Play", "Audio159731" );
            }

        } else if (id == R.id.pause) {

            if (this.audioService != null) {
                Intent intent = new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() );
                this.startService( intent );
            }

        } else if (id == R.id.stop) {

            if (this.audioService != null) {
                Intent intent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                this.startService( intent );
            }

        } else if (id == R.id.prev) {

            // isPlaylistPlaying implies audioService is non-null, so the service is told to go
            // back only when it holds this playlist. Otherwise only the local cursor moves, and
            // the list redraws to show it.
            if (this.isPlaylistPlaying()) {
                Intent intent = new Intent( this.audioService.getPreviousAction(), null, this, this.audioService.getClass() );
                this.startService( intent );
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText( Audio159731.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }

        } else if (id == R.id.next) {

            // Makes the same three-way choice as prev; when only the local cursor moves, it
            // advances with AdvanceReason.MANUAL.
            if (this.isPlaylistPlaying()) {
                Intent intent = new Intent( this.audioService.getNextAction(), null, this, this.audioService.getClass() );
                this.startService( intent );
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText( Audio159731.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.getString(R.string.audio_shuffle_is_on);
            } else {
                this.getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles the mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the
            // new mode and showing a toast that names it.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // set repeat mode to single track
                    this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song) );
                    break;
                case ONE_TRACK:
                    // set repeat mode to all tracks
                    this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs) );
                    break;
                case ALL_TRACKS:
                    // turn repeat off
                    this.setRepeatMode( Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off) );
                    break;
            }
        }

    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {

        // is this a context menu we recognize?
        int itemId = item.getItemId();
        // Item id -1 cannot be a playlist position, so the item is left to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected( item );
        }

        // The group id picks the action and itemId is the playlist position. Groups 1 to 3 start
        // the sound-setting chain: with write-settings access it goes straight to the storage
        // permission check; without it, the user is first offered the system write-settings
        // screen.
        int groupId = item.getGroupId();
        switch (groupId) {

            case 1:     // ringtone
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionAndSet(REQUEST_SET_RINGTONE, itemId);
                    } else {
                        this.requestWriteSettingsThen(REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;

            case 2:     // notification sound
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionAndSet( REQUEST_SET_NOTIFICATION, itemId );
                    } else {
                        this.requestWriteSettingsThen(REQUEST_SET_NOTIFICATION, itemId);
                    }
                }
                break;

            case 3:     // alarm sound
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionAndSet( REQUEST_SET_ALARM, itemId );
                    } else {
                        this.requestWriteSettingsThen(REQUEST_SET_ALARM, itemId);
                    }
                }
                break;

            case 4:     // Share...
                if (this.shareEnabled) {
                    Intent sendIntent = null;
                    int errId;
                    // Share builds its text with formatNowPlaying and falls back to the app name
                    // when that text is empty. A missing playlist or item shows a toast and sends
                    // nothing.
                    if (this.playlist != null) {
                        AudioItem item3 = this.playlist.getItem( itemId );
                        if (item3 != null) {
                            String playingString = formatNowPlaying(item3);
                            if (playingString.length() == 0) {
                                playingString = Audio159731.this.getString( R.string.listening_to, AppNames.getName( this, this.appNameId ) );
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType( "text/plain" );
                            sendIntent.putExtra( Intent.EXTRA_TEXT, playingString);
                        } else {
                            errId = R.string.error_could_not_get_selected_item;
                            Toast.makeText( this, errId, Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        errId = R.string.error_no_playlist;
                        Toast.makeText( this, errId, Toast.LENGTH_LONG ).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11:    // Play and download
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem( itemId );
                    if (item2 != null) {
                        // only remote items that are not live streams can be downloaded
                        if (item2.isRemote() && !item2.type.isLiveStream()) {
                            // Separate request codes are taken for the play PendingIntent and for
                            // the nested playlist-load PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item2.title;

                            // The play intent carries what the service needs to play the item on
                            // its own: the track index, player type 1, the playlist id, the
                            // manager's action prefix, the title when it is non-empty, and a
                            // PendingIntent that loads the playlist file.
                            Intent playIntent = new Intent( "com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class );
                            playIntent.putExtra( "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId );
                            playIntent.putExtra( "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1 );
                            if (currentPlaylist != null) {
                                playIntent.putExtra( "com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id );
                            }
                            playIntent.putExtra( "com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio159731_PlaylistManager.getActionPrefix() );
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra( "com.lorvaza.sfxclashroyale.extra.TITLE", title );
                            }
                            Intent loadIntent = Audio159731_PlaylistManager.createLoadIntent( this, PLAYLIST_FILE_NAME );
                            playIntent.putExtra( "com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );

                            PendingIntent intent = PendingIntent.getService( this, requestCode, playIntent, 0 );

                            // A bound cache service receives the download request and the play
                            // PendingIntent directly. When it is not bound, the same request is
                            // sent as a DOWNLOAD intent with AUTOPLAY set and the PendingIntent as
                            // an extra.
                            if (intent != null) {
                                // play the item immediately, then download it and cache it
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download( item2.uri, false, true, intent );
                                } else {
                                    Intent exposeIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    exposeIntent.putExtra( "com.lorvaza.sfxclashroyale.extra.FROM_URI", item2.uri );
                                    exposeIntent.putExtra( "com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true );
                                    exposeIntent.putExtra( "com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", intent );
                                    this.startService(exposeIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent( "Soundboard", "Play", "Audio159731" );
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                }
                break;

            case 12:    // Cache now
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.getItem( itemId );
                    if (item4 != null) {
                        // we can only cache an item if it is a valid remote item and not a live stream
                        if (item4.isRemote() && !item4.type.isLiveStream()) {
                            // Queued directly when the service is bound; otherwise sent as a
                            // DOWNLOAD intent with AUTOPLAY false, so nothing plays.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(item4.uri);
                            } else {
                                Intent saveIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                saveIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item4.uri);
                                saveIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                this.startService(saveIntent);
                            }
                        }
                    }
                }
                break;

            case 13:    // Cancel cache
                // Cancelling needs the bound cache service; this action has no intent fallback.
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem item5 = this.playlist.getItem( itemId );
                    if (item5 != null) {
                        this.audioCacheService.cancelDownload(item5.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen position.
            case 14:    // Play Now
            case 15:    // Play Now
                this.playTrack( itemId );

                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent( "Soundboard", "Play", "Audio159731" );
                break;

            case 16:    // Pause Now
                // Pause acts only when the service holds this playlist and the chosen row is its
                // current index; other rows are ignored. Auto play is switched off before the
                // pause intent goes out.
                if ((this.audioService != null) && (this.playlist != null)) {
                    if (this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        Intent controlIntent = new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() );
                        this.startService( controlIntent );
                    }
                }
                break;

            case 17:    // Stop Now
                if ((this.audioService != null) && (this.playlist != null)) {
                    if (this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        Intent controlIntent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                        this.startService( controlIntent );
                    }
                }
                break;

            case 18:    // Reset Position
                // For the current track of the service's playlist, the service seeks to 0 and the
                // cached progress is cleared. For any other row only the cached progress is reset,
                // which needs the cache service. The list redraws only if something was reset.
                boolean resetCurrent = false;
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean currentTrack = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
                    if (currentTrack && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        resetCurrent = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        resetCurrent = true;
                    }

                    if (resetCurrent) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:    // Delete cached
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // the service is not bound.
                if (this.playlist != null) {
                    AudioItem item6 = this.playlist.getItem( itemId );
                    if (item6 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item6.uri);
                        } else {

                            Intent clearIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            clearIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item6.uri);
                            this.startService(clearIntent);
                        }
                    }
                }
                break;

            case 6:     // metadata
                // Stream items and file items both record the item and open the wait dialog;
                // onPrepareDialog then starts the matching fetch.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem( itemId );
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            this.trackInfoItem = audioItem;
                            this.showDialog( Audio159731.DIALOG_WAIT_FOR_TRACK_INFO );
                        } else {
                            this.trackInfoItem = audioItem;
                            this.showDialog( Audio159731.DIALOG_WAIT_FOR_TRACK_INFO );
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected( item );
        }

        // Every recognised group reports the item as handled, even when a guard inside it skipped
        // the action.
        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Used in onStart and onStop to register and unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // // // ===== Initialization  ===== // // //

        this.setToolbarTitle(R.string.Audio159731_activity_title);

        // Initialize things for the list
        this.recyclerView = (RecyclerView) this.findViewById( R.id.recycler );
        // Tells the RecyclerView that item changes do not change its own size, so it can skip a
        // full relayout.
        this.recyclerView.setHasFixedSize( true );

        this.layoutManager = new LinearLayoutManager( this );
        this.recyclerView.setLayoutManager( this.layoutManager );

        if (this.appNameId == -1) {
            this.appNameId = AppNames.getDefaultIndex(this);
        }

        // Are we being re-instantiated after a configuration change?
        boolean trackInfoPending = false;
        // After recreation the dialog and status state is restored. A saved fetch item or an open
        // info dialog marks track info as pending, which changes the playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            trackInfoPending = this.showingTrackInfo;
            this.lastErrorHtml = savedInstanceState.getString( "LastBad7Html" );

            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // was an auto start requested?
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to play once both the list and the service are ready; -1
            // when the extra is absent.
            this.autoPlayTrackIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        this.autoPlayPending = false;

        // Initialize the playlist

        if (!Audio159731_PlaylistManager.isLoadingOrExpanding(this)) {
            // When no manager work is in progress, an expandable playlist is loaded from its saved
            // file; otherwise the playlist is built here from the four track arrays and shown at
            // once.
            this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio159731_track_types, R.array.Audio159731_track_files );
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The load normally passes a maximum age of 24 hours (86,400,000 ms), but 0 while
                // track info is showing or pending.
                long ageMillis = (!this.showingTrackInfo && !trackInfoPending) ? Audio159731.MILLISECS_PER_HOUR * 24 : 0;
                this.loadPlaylist( ageMillis );
            } else {
                // Builds the playlist with the saved repeat mode, the shuffle mode and this class
                // name, using the same id that expandPlaylist gives its builder.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.id = "Audio159731/playlist_589630_617121_159731";
                Playlist.PlaylistExpander trackExpander = expander.withResources( this, R.array.Audio159731_track_files, R.array.Audio159731_track_titles, R.array.Audio159731_track_descriptions, R.array.Audio159731_track_types );
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.className = this.getClass().getName();
                this.playlist = trackExpander.build();

                refreshList();
            }
        } else {
            // While the manager is already busy, the flags are recomputed only on a fresh start,
            // because a recreated activity restored them from saved state.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio159731_track_types, R.array.Audio159731_track_files );
            }

            // Is an expand in progress?
            if (Audio159731_PlaylistManager.isExpanding(this)) {
                // Yes.  Show the progress indicator until it's done.
                this.expandRefreshAction();
            }
        }

        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadBanner( this, (LinearLayout) this.findViewById( R.id.contentAdLayout ) );

        // Record the display rotation so we can tell later if it changes.
        WindowManager wm = (WindowManager) this.getSystemService( Context.WINDOW_SERVICE );
        // The rotation recorded here is compared in onPause.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog( int id ) {

        switch (id) {

            case DIALOG_TRACK_INFO:
                // Kept in a field because onPrepareDialog fills this view each time the dialog
                // shows and onSaveInstanceState reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            // Clearing the flag keeps the saved state from recording the dialog as
                            // open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_WAIT_FOR_TRACK_INFO:
                // Indeterminate wait dialog; the fetch itself starts in onPrepareDialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling abandons the fetch and forgets the item, and removeDialog
                        // discards the dialog so the next showDialog builds it again. Nothing
                        // happens when no task is set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio159731.this.removeDialog( Audio159731.DIALOG_WAIT_FOR_TRACK_INFO );
                        }
                    }
                });
                return dialog;
        }

	    return super.onCreateDialog( id );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate( R.menu.soundboard_list_options_menu, menu );

        // With showShareAction set, the share item is shown on the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (this.showShareAction) {
            MenuItem item = menu.findItem( R.id.share );
            if (item != null) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if (item != null) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only when needed. If an expand started before this menu
        // existed, progressWhenReady makes the item show progress now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.expandRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner( this, (LinearLayout) this.findViewById( R.id.contentAdLayout ) );
    }

    @Override
    protected void onDestroy() {
        // Stops playback when the activity is destroyed for good, but not during a configuration
        // change, when retainingInstance is true.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            // stop playback
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass() );
            startService(stopIntent);
        }

        // A running info fetch is cancelled so that its result does not reach a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.refresh:

                // The list position is saved first because expanding replaces the playlist and
                // refreshList later scrolls back to the saved index.
                this.saveListIndex();
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent( "Soundboard", "Refresh", "Audio159731" );

                break;

            case R.id.goto_current_track:
                Toast.makeText( Audio159731.this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent( this.audioService.getStopAction(), null, Audio159731.this, this.audioService.getClass() );
                    startService( stopIntent );
                }
                break;

            case R.id.share:
                String playingString = "";
                // With an active service, the share text is the service's now-playing text, unless
                // that text is the no_track placeholder, followed by the item's URI when the item
                // is remote. For example, text Boom on remote URI U gives listening_to(Boom)
                // followed by a space and U. Without an active service, the text comes from the
                // playlist's current item.
                if (this.audioService != null && this.audioService.isActive()) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals( this.getString( R.string.no_track ) )) {
                        playingString = this.getString( R.string.listening_to, title );
                    }

                    // include the URI for streams
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if ((item2 != null) && item2.isRemote()) {
                        if (playingString.length() > 0) {
                            playingString += " ";
                        }
                        playingString += item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    playingString = this.formatNowPlaying( this.playlist.getCurrentItem() );
                }

                // When nothing is known about the track, the share text names the app.
                if (playingString.length() == 0) {
                    playingString = this.getString( R.string.listening_to, AppNames.getName( this, this.appNameId ) );
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, playingString);
                this.startActivity(sendIntent);
                break;

            case R.id.repeat_mode_off:
                // set repeat mode to off
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    // Without a playlist the repeat items go to the base class.
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                // set repeat mode to all tracks
                if (this.playlist != null) {
                    this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                // set repeat mode to single track
                if (this.playlist != null) {
                    this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                } else {
                    processed = false;
                }
                break;

            // Shuffle items are not handled here and go to the base class.
            case R.id.shuffle_mode_off:
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                processed = false;
                break;

            default:
                processed = false;
                break;
        }

        if (!processed) {
            return super.onOptionsItemSelected( item );
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

	    // if we are still playing and the rotation of the screen
	    // did not change, halt playback
	    if (this.audioService != null && this.audioService.isPlaying()) {
            WindowManager wm = (WindowManager) this.getSystemService( Context.WINDOW_SERVICE );
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // A changed rotation means the screen is being recreated for the new orientation,
                // so playback is left running.
                if (this.displayRotation == rotation) {
                    // halt playback
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService( stopIntent );
                }
            }
        }

        // save the position in the list so we can return to it
        this.saveListIndex();

        // Cleared here so that only a retain request made after this pause protects the following
        // onDestroy.
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        if (id == Audio159731.DIALOG_TRACK_INFO) {
            // The info view is filled only when the dialog is meant to be showing. Each optional
            // section below shows its heading, separator line and text together when its text is
            // non-empty, and hides all three otherwise.
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {

                // Set the title
                TextView titleView = (TextView) this.trackInfoView.findViewById( R.id.title_text );
                if (titleView != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    String title = (this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ?
                        this.trackInfoTitle :
                        this.getString(R.string.track_has_no_title);
                    titleView.setText( title );
                }

                // Set the artist
                View artistHeading = this.trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = this.trackInfoView.findViewById( R.id.artist_line );
                TextView artistView = (TextView) this.trackInfoView.findViewById( R.id.artist_text );
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if (artistView != null) {
                        artistView.setText( this.trackInfoArtist );
                        artistView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility( View.GONE );
                    }
                    if (artistView != null) {
                        artistView.setVisibility( View.GONE );
                    }
                }

                // Set the album title
                View albumHeading = this.trackInfoView.findViewById( R.id.album_heading );
                View albumLine = this.trackInfoView.findViewById( R.id.album_line );
                TextView albumView = (TextView) this.trackInfoView.findViewById( R.id.album_text );
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if (albumView != null) {
                        albumView.setText( this.trackInfoAlbum );
                        albumView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility( View.GONE );
                    }
                    if (albumView != null) {
                        albumView.setVisibility( View.GONE );
                    }
                }

                // Set the album year
                View yearHeading = this.trackInfoView.findViewById( R.id.year_heading );
                View yearLine = this.trackInfoView.findViewById( R.id.year_line );
                TextView yearView = (TextView) this.trackInfoView.findViewById( R.id.year_text );
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if (yearView != null) {
                        yearView.setText( this.trackInfoYear );
                        yearView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility( View.GONE );
                    }
                    if (yearView != null) {
                        yearView.setVisibility( View.GONE );
                    }
                }

                // Set the shoutcast data
                View scHeading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
                View scLine = this.trackInfoView.findViewById( R.id.shoutcast_line );
                TextView scView = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text );
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (scHeading != null) {
                        scHeading.setVisibility( View.VISIBLE );
                    }
                    if (scLine != null) {
                        scLine.setVisibility( View.VISIBLE );
                    }
                    if (scView != null) {
                        scView.setText( this.trackInfoShoutcast );
                        scView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility( View.GONE );
                    }
                    if (scLine != null) {
                        scLine.setVisibility( View.GONE );
                    }
                    if (scView != null) {
                        scView.setVisibility( View.GONE );
                    }
                }

                // Set the description
                View descHeading = this.trackInfoView.findViewById( R.id.description_heading );
                View descLine = this.trackInfoView.findViewById( R.id.description_line );
                TextView descView = (TextView) this.trackInfoView.findViewById( R.id.description_text );
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility( View.VISIBLE );
                    }
                    if (descLine != null) {
                        descLine.setVisibility( View.VISIBLE );
                    }
                    if (descView != null) {
                        descView.setText( this.trackInfoDescription );
                        descView.setVisibility( View.VISIBLE );
                        // The saved scroll offset is applied in a posted runnable so that it runs
                        // after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById( R.id.scrollview );
                        if (scrollView != null) {
                            scrollView.post( new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, Audio159731.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility( View.GONE );
                    }
                    if (descLine != null) {
                        descLine.setVisibility( View.GONE );
                    }
                    if (descView != null) {
                        descView.setVisibility( View.GONE );
                    }
                }
            }
        } else if (id == Audio159731.DIALOG_WAIT_FOR_TRACK_INFO) {
            // Preparing the wait dialog is what starts the fetch, so each showDialog of it begins
            // a new fetch.
            AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {

                // Live streams use StreamInfoTask2, but only when the item's URI differs from
                // lastErrorHtml; when the two are equal, no task starts and the dialog is filled
                // from TrackInfo2.empty().
                if (audioItem.type.isLiveStream()) {
                    // get info for a live stream on a background task
                    if (this.isNewErrorHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        final AudioItem streamItem = audioItem;
                        StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo( TrackInfo2 infoObj ) {
                                Audio159731.this.showTrackInfo( streamItem, infoObj );
                            }

                            @Override
                            public void onError( String html, int errorCode ) {
                                // A non-null error body is stored in lastErrorHtml, the value
                                // isNewErrorHtml compares against.
                                if (html != null) {
                                    Audio159731.this.lastErrorHtml = html;
                                }
                            }
                        };

                        // The task is stored so that the cancel paths can stop it.
                        StreamInfoTask2 task = new StreamInfoTask2( listener );
                        this.trackInfoTask = task;
                        task.execute( new String[]{audioItem.uri} );
                    } else {
                        // When isNewErrorHtml returns false, no network task is started and the
                        // dialog is filled from TrackInfo2.empty().
                        Audio159731.this.showTrackInfo( audioItem, TrackInfo2.empty() );
                    }
                } else {
                    // File items use Audio159731TrackInfoListener. Assets are read through a file
                    // descriptor by AssetInfoTask, and other items by StreamInfoTask.
                    this.trackInfoItem = audioItem;
                    final AudioItem assetItem = audioItem;
                    TrackInfoListener listener = new Audio159731TrackInfoListener(this, assetItem);

                    // Assets are read through a file descriptor on a background task. Remote files
                    // go through StreamInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask( listener );
                        this.trackInfoTask = task;

                        try {
                            // Assets sit under the playlist's folder when one is set: for example,
                            // folder sounds and uri a.mp3 open sounds/a.mp3.
                            String fileName = audioItem.uri;
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            if ((audioFolder != null) && (!"".equals( audioFolder ))) {
                                fileName = audioFolder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd( fileName );
                            task.execute( new AssetFileDescriptor[]{afd} );
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // If the asset cannot be opened, the fetch is dropped and the info
                            // dialog is posted with null info, which shows only the item's title
                            // and description.
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio159731.this.showTrackInfo( assetItem, null );
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask( listener );
                        this.trackInfoTask = task;
                        task.execute( new String[]{audioItem.uri} );
                    }
                }
            } else {
                // With nothing to fetch, the wait dialog is removed from a posted runnable instead
                // of from inside its own prepare call.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio159731.this.removeDialog( DIALOG_WAIT_FOR_TRACK_INFO );
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode );
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                Playlist.RepeatMode mode = this.getRepeatMode();
                // The check mark follows the saved repeat mode; OFF, and any mode not listed,
                // marks repeat_mode_off.
                switch (mode) {

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;

                }

                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        // A granted result runs setAsSound for the stored track with the sound type that matches
        // the request code; a denial sets nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes handled by the base
        // class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status starts a new
        // expand, a SAVED status reloads with the 24-hour age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio159731_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist( MILLISECS_PER_HOUR * 24 );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle state ) {
        super.onRestoreInstanceState( state );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart so that onDestroy and onUserLeaveHint keep playback
        // running.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {

        super.onSaveInstanceState( outState );

        // AudioItem is Parcelable, so a pending fetch is still known after recreation.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written to the bundle.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // ensure that the broadcast receivers exist since we can get broadcasts from the service
        // even if we are not playing

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds once: serviceBindRequested blocks repeat binds until onStop unbinds. The START
        // intent with player type 1 goes to SoundboardService, and audioConnection reads the
        // service from its binder.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent( "com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class );
            intent.putExtra( "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1 );
            this.bindService( intent, this.audioConnection, Context.BIND_AUTO_CREATE );
        }

        // The receivers use LocalBroadcastManager, so only broadcasts sent within this app's
        // process reach them.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED" );
            filter.addAction( "com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.lorvaza.sfxclashroyale.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist
        if (this.playlistExpandable && !Audio159731_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved on leaving the screen, unless the manager is already saving or
            // expanding.
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            // A running cache sync is cancelled so that its loop stops at the next item check.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            // Detach our existing connection.
            this.unbindService( this.audioConnection );
            // Both flags are reset so that the next onStart binds again.
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached views are dropped so that they are looked up afresh after a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses any running refresh spinner and clears progressWhenReady.
        this.collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady( int color, int type ) {
        // -1 means no color, which keeps the last stored one.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {

        // When the user leaves by their own action, such as pressing Home, playback stops unless a
        // configuration change is under way.
        if (this.audioService != null) {
            if (!this.retainingInstance) {
                if (this.audioService.isPlaying()) {
                    Intent stopIntent = new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() );
                    startService( stopIntent );
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView( R.layout.audio_main );
    }

    // // // =====   Inner Classes  ===== // // //

    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be assigned before execute, because doInBackground reads the playlist and the
         * services through it without a null check.
         */
        Audio159731 activity;

        /**
         * Reconciles each playlist item's cache record with the files on disk and with what the
         * service is playing. It returns true when any record changed, so that onPostExecute
         * redraws the list.
         */
        @Override
        protected final Object doInBackground( Object... params ) {

            Playlist playlist = this.activity.playlist;
            boolean dirty = false;

            if ((playlist != null) && (this.activity.audioCacheService != null)) {
                // cacheEnabled is NetworkState.isWifi(). A file counts as present only when this
                // is true and the file exists, so off Wi-Fi saved records are unsaved and
                // downloaded ones are reset to NONE.
                boolean cacheEnabled = NetworkState.isWifi();
                boolean isConnected = NetworkState.isConnected();

                if (this.activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and playlistPlaying being false keeps the status step below from running.
                    boolean playlistPlaying = this.activity.playlist.isSamePlaylist( this.activity.audioService.getPlaylist() );
                    AudioItem currentItem = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = this.activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Cancellation is checked between items, so the cancel in onStop ends the
                        // loop early.
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // If the item is in the audio cache, perform maintenance on its status
                            if (this.activity.audioCacheService.hasItem( fileName )) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fileName);

                                // A saved record whose file is not found is unsaved. A downloaded
                                // but unsaved record becomes saved if its file exists, and NONE
                                // otherwise.
                                if (cacheItem.saved) {
                                    // unsave the item if its file no longer exists
                                    boolean saved = cacheEnabled && this.activity.cacheFileExists( cacheItem.fileName );
                                    if (!saved) {
                                        this.activity.audioCacheService.setItemSaved(fileName, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean saved = cacheEnabled && this.activity.cacheFileExists( cacheItem.fileName );
                                    if (saved) {
                                        this.activity.audioCacheService.setItemSaved(fileName, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // While connected, records still QUEUED are queued again for
                                // remote items that are not live streams. Records marked PLAYING
                                // or STREAMING for any row that is not the service's current item
                                // become STOPPED.
                                if (isConnected && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    if (!playlistPlaying || !isCurrentItem) {
                                        this.activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // show the playing, streaming or paused status of the current item
                            if (playlistPlaying && isCurrentItem) {
                                // The current row's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Any other service
                                // state leaves the record unchanged.
                                CacheItem.CacheState state;
                                if (this.activity.audioService.isPlaying()) {
                                    state = (this.activity.audioService.isStreaming()) ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                                } else if (this.activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                this.activity.audioCacheService.setItemStatus(fileName, state);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the saved and downloaded checks run; rows
                    // needing no change skip the dirty flag through continue.
                    int n = this.activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;

                            // if the item is in the audio cache, we need to perform some maintenance
                            if (this.activity.audioCacheService.hasItem( fileName )) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fileName);

                                if (cacheItem.saved) {
                                    // unsave the item if its file no longer exists
                                    if (cacheEnabled && this.activity.cacheFileExists( cacheItem.fileName )) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemSaved(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cacheFileExists( cacheItem.fileName )) {
                                        this.activity.audioCacheService.setItemSaved(fileName, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean( dirty );
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Object result ) {
            boolean dirty = ((Boolean) result).booleanValue();

            // The adapter is redrawn only if a record changed and the task was not cancelled.
            if (!this.isCancelled() && dirty) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

        }
    }

    /**
     * Receives the audio service's local broadcasts; the filter built in onStart lists the actions
     * handled here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();

            // if we are not playing our playlist, ignore the broadcasts
            if (!Audio159731.this.isPlaylistPlaying()) {
                return;
            }

            // A state change redraws the list so that each row can show its new status.
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals( action )) {
                intent.getStringExtra( "com.lorvaza.sfxclashroyale.extra.STATE" );
                intent.getIntExtra( "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0 );

                RecyclerView.Adapter adapter = Audio159731.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals( action )) {

                // The seek bar is looked up on first use and cached until onStop clears it; the
                // position updates both the bar and the time label.
                if (Audio159731.this.seekBar == null) {
                    Audio159731.this.seekBar = (SeekBar) Audio159731.this.findViewById( R.id.seekbar );
                }
                if (Audio159731.this.seekBar != null) {
                    int current = intent.getIntExtra( "com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0 );
                    Audio159731.this.seekBar.setProgress( current );
                    Audio159731.this.setCurrentTimeText( TimeFormatter.format( current ) );
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {

            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals( action )) {

            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals( action )) {
                // An error message replaces the track title text and is kept in statusText for
                // saving.
                String errorMsg = intent.getStringExtra( "com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE" );
                if (errorMsg != null) {
                    Audio159731.this.setStatusText( errorMsg );
                }
            }
        }
    }

    /**
     * Receives the playlist manager's local broadcasts for this screen and installs each loaded or
     * expanded playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {

                // only set the playlist on the service if it has none or already has this one
                boolean setPlaylist = (Audio159731.this.audioService != null) &&
                    ((Audio159731.this.audioService.getPlaylist() == null) ||
                        (Audio159731.this.audioService.getPlaylist()).isSamePlaylist(Audio159731.this.playlist));

                // setPlaylist was computed before the field is replaced, so it compares the
                // service's list with the old playlist. The new playlist keeps the current repeat
                // and shuffle modes.
                Playlist.RepeatMode repeatMode = Audio159731.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio159731.this.getShuffleMode();

                Playlist playlist = Audio159731_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    // After the swap the list is refreshed and the loaded playlist is saved back
                    // through the manager.
                    Audio159731.this.playlist = playlist;
                    Audio159731.this.playlist.repeatMode = repeatMode;
                    Audio159731.this.playlist.shuffleMode = shuffleMode;

                    Audio159731.this.applyPlaylistToService( Audio159731.this.playlist );

                    Audio159731.this.refreshList();
                    Audio159731.this.savePlaylist();

                    if (setPlaylist) {
                        Audio159731.this.audioService.setPlaylist(Audio159731.this.playlist);
                        Audio159731.this.audioService.playerType = 1;
                    }

                }

            } else if ("com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {

                // When the manager reports no loaded playlist, the playlist is expanded from the
                // track resources instead.
                Audio159731.this.expandPlaylist();

            } else if ("com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
                // only set the playlist on the service if it has none or already has this one
                boolean setPlaylist = (Audio159731.this.audioService != null) &&
                    ((Audio159731.this.audioService.getPlaylist() == null) ||
                        (Audio159731.this.audioService.getPlaylist()).isSamePlaylist(Audio159731.this.playlist));

                Playlist.RepeatMode repeatMode = Audio159731.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio159731.this.getShuffleMode();

                Playlist playlist = Audio159731_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    Audio159731.this.playlist = playlist;
                    Audio159731.this.playlist.repeatMode = repeatMode;
                    Audio159731.this.playlist.shuffleMode = shuffleMode;

                    Audio159731.this.applyPlaylistToService( Audio159731.this.playlist );

                    Audio159731.this.refreshList();

                    if (setPlaylist) {
                        Audio159731.this.audioService.setPlaylist(Audio159731.this.playlist);
                        Audio159731.this.audioService.playerType = 1;
                    }
                }

                // The spinner started by expandPlaylist is collapsed whether or not the manager
                // returned a playlist.
                Audio159731.this.collapseRefreshAction();
            } else if ("com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )) {

            } else if ("com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.broadcast.ERROR".equals( action )) {
                String statusString = intent.getStringExtra( "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS" );
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING changes the UI, by collapsing the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString );
                    switch (status) {

                        case ERROR_SAVING:

                            break;

                        case ERROR_EXPANDING:
                            Audio159731.this.collapseRefreshAction();
                            break;

                        case ERROR_LOADING:

                            break;

                    }

                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals( action )) {

            } else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals( action )) {

            }
        }
    }

    /**
     * Builds the share text: the title, then artist, album and year in parentheses, using only the
     * parts present, then the URI for remote items, all wrapped in the listening_to string. For
     * title Boom, artist A and album B, a remote item at U gives Boom (A, B) U. With no title, the
     * URI alone is used.
     */
    private String formatNowPlaying(AudioItem item) {

        String nowPlayingText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String album_year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasAlbumYear = (album_year != null) && (album_year.length() > 0);

                // track info
                nowPlayingText = item.title;

                // if we have none of the following items, don't show anything
                if (hasArtist || hasAlbum || hasAlbumYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasAlbumYear) {
                            nowPlayingText += ", " + album_year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasAlbumYear) {
                            nowPlayingText += ", " + album_year;
                        }
                    } else {
                        if (hasAlbumYear) {
                            nowPlayingText += album_year;
                        }
                    }
                    nowPlayingText += ")";
                }

                // for streams, append the URI
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request first so that the permission result and the dialog callbacks know what to
     * set.
     */
    private void checkStoragePermissionAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the confirm dialog explains first, and OK
            // requests the permission with the stored code. Cancel, dismissal or cancelling the
            // dialog drop the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {

                        switch (which) {

                            // OK
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio159731.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Audio159731.this.pendingRequestCode
                                );
                                break;

                            // CANCEL
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through

                            // Dialog dismissed
                            default:
                                Audio159731.this.pendingRequestCode = -1;
                                Audio159731.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio159731.this.pendingRequestCode = -1;
                        Audio159731.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The result arrives in onRequestPermissionsResult under this request code.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }
        } else {
            // The permission is already granted, so the sound is set now and the pending pair is
            // cleared.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the manager's LOAD action for this screen's playlist file, passing maxAgeMs as the
     * maximum-age extra. The outcome arrives in PlaylistManagerReceiver, whose filter lists the
     * LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist( long maxAgeMs ) {
        Intent intent = new Intent( "com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.action.LOAD", null, this, Audio159731_PlaylistManager.class );
        intent.putExtra( "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", Audio159731.PLAYLIST_FILE_NAME );
        intent.putExtra( "com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs );
        this.startService( intent );
    }

    // fills in the track info fields from the stream info, if there is any
    private void setStreamTrackInfo( AudioItem audioItem, TrackInfo2 info ) {
        // Fills the info dialog's fields. With stream info, the title gains the current song after
        // two line breaks, and the shoutcast section lists status, listeners, peak, maximum and
        // bitrate on five lines. Artist, album and year are blanked in both cases, so their
        // sections hide.
        String shoutcast;
        // Null, or a reference to the object returned by TrackInfo2.empty(), means no stream
        // info. The comparison is by identity, not equals.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String lineSep = System.getProperty( "line.separator" );

            // Set title
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSep + lineSep + info.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }

            // Any non-zero status counts as online.
            String status = (info.status != 0) ?
                this.getString( R.string.metadata_status_online ) :
                this.getString( R.string.metadata_status_offline );
            String currentListeners = this.getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners );
            String peakListeners = this.getString( R.string.metadata_peak_listeners, info.peakListeners );
            String maxListeners = this.getString( R.string.metadata_max_listeners, info.maxListeners );
            String bitrate = this.getString( R.string.metadata_bitrate, info.bitrate );

            shoutcast = status + lineSep + currentListeners + lineSep + peakListeners + lineSep + maxListeners + lineSep + bitrate;
        } else {
            // No stream info.  Just display the title.
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a fetch ends. The task and item are cleared at once to mark the fetch finished,
     * and the dialog work is posted to the handler so that it runs on the thread the activity was
     * created on.
     */
    void showTrackInfo( final AudioItem audioItem, final TrackInfo2 info ) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            this.handler.post( new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed before the info dialog is shown, and the scroll
                    // offset is reset so that each new info dialog opens at the top.
                    Audio159731.this.removeDialog( Audio159731.DIALOG_WAIT_FOR_TRACK_INFO );
                    Audio159731.this.setStreamTrackInfo( audioItem, info );
                    Audio159731.this.trackInfoScrollY = 0;
                    Audio159731.this.showingTrackInfo = true;
                    Audio159731.this.showDialog( Audio159731.DIALOG_TRACK_INFO );
                    Audio159731.this.isNewErrorHtml( audioItem.uri );
                }
            });
        }
    }

    /**
     * Sets the repeat mode
     * @param mode The repeat mode to set
     * @param toastMessage If not null or empty, display this string in a "toast" alert
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The mode goes to the service, to the playlist and to the shared preferences;
        // getRepeatMode reads the preferences first.
        if (this.audioService != null) {
            this.audioService.setRepeatMode( mode );
        }

        // remember the mode
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences( "com.lorvaza.sfxclashroyale.SoundBoardActivity", Activity.MODE_PRIVATE );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // A single Toast is reused, so quick taps update its text instead of queueing
                // several toasts.
                if (this.toast == null) {
                    this.toast = Toast.makeText( Audio159731.this, "", Toast.LENGTH_SHORT );
                }

                if (this.toast != null) {
                    this.toast.setText( toastMessage );
                    this.toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * for the file at the cache service's path for that name.
     */
    private boolean cacheFileExists( String fileName ) {
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File( this.audioCacheService.getFilePath( fileName ) ).exists();
    }

    /**
     * True only for a non-null string that differs from lastErrorHtml.
     */
    private boolean isNewErrorHtml( String html ) {
        boolean result = false;
        if (html != null) {
            if (!html.equals( this.lastErrorHtml )) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Stores the pending request, then offers to open the system write-settings screen for this
     * package; the answer returns to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsThen( int requestCode, final int trackIndex ) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String permissionsMessage = this.getString( R.string.write_settings_permission_request );
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.lorvaza.sfxclashroyale" ) );
                        Audio159731.this.startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Fall through;

                    default:
                        Audio159731.this.pendingRequestCode = -1;
                        Audio159731.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ) {
                Audio159731.this.pendingRequestCode = -1;
                Audio159731.this.pendingTrackIndex = -1;
            }
        };

        this.showConfirmDialog(permissionsMessage, dialogListener, cancelListener);
    }

    // hands the loaded playlist to the service, keeping the position of the item it is playing
    private void applyPlaylistToService( Playlist playlist ) {
        // Hands a newly loaded playlist to the service while keeping the service on the track it
        // is playing. A service without a playlist simply receives the new one.
        if ((this.audioService != null) && (playlist != null)) {

            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign this.playlist to the new list first, so this compares the
                // service's list with the new one. When they do not match and the service holds a
                // different playlist, nothing is handed over.
                if (!servicePlaylist.matches( this.playlist )) {
                    if (!servicePlaylist.isSamePlaylist( playlist )) {
                        return;
                    }

                    // The service's current index is used only if the item at that index is the
                    // one the service reports as current. Otherwise the playing item is searched
                    // for in the new list, first by item and then by URI; a result that is not a
                    // valid index leaves the new list's index unchanged.
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame( servicePlaylist.getItem(pos), this.audioService.getCurrentItem() )) {
                        // look for the playing item in the new playlist
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            // First, try to match the item
                            pos = playlist.indexOf( item );
                            if (pos == -1) {
                                // then try to match its URI
                                pos = playlist.indexOfUri( item.uri );
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    if (playlist.isValidIndex(pos)) {
                        playlist.setCurrentIndex(pos);
                    }
                }

                // The playback position is copied whenever the service already had a playlist.
                playlist.playbackPosition = this.audioService.getPlaybackPosition();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Also stored in statusText, which onSaveInstanceState saves.
     */
    private void setStatusText(String message) {
        this.statusText = message;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById( R.id.track_title );
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText( message );
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play that position. The item is read
     * from the adapter, so nothing plays until refreshList has set an adapter; without a bound
     * service only the cursor moves.
     */
    private void playTrack( int position ) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex( position );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null) {
            if (this.audioService != null) {
                // hand the playlist to the service
                this.audioService.setPlaylist(this.playlist);

                this.audioService.playerType = 1;
                this.audioService.setAutoPlay(false);

                // ping the service using the given intent
                Intent pingIntent = new Intent(
                    this.audioService.getPlayAction(),
                    null,
                    this,
                    this.audioService.getClass()
                );
                pingIntent.putExtra( "com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position );
                this.startService( pingIntent );

                // The title view is looked up again the next time it is needed.
                this.trackTitleView = null;

                // If the service is not bound, the play intent is reused to bind it, so that later
                // calls can reach the service.
                if (!this.serviceBound) {
                    this.serviceBindRequested = true;
                    this.bindService( pingIntent, this.audioConnection, Context.BIND_AUTO_CREATE );
                }
            }
        }
    }

    /**
     * Checks the item and hands it to SetRingtoneService: external storage must be mounted, the
     * position must be valid, and the item must not be a live stream. The ringtone type is refused
     * when isWifiOnly() is false. Each failure shows a toast.
     */
    private void setAsSound(int position, final int soundType) {
        String folderState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals( folderState )) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    // cannot set a live stream as a sound file
                    if (item.type.isLiveStream()) {
                        String message = this.getString( R.string.unable_to_set_live_stream, this.getSoundTypeName( soundType ) );
                        Toast.makeText( Audio159731.this, message, Toast.LENGTH_LONG ).show();
                    } else {
                        // ringtones can only be set on devices with telephony
                        boolean cantSet = !this.isWifiOnly() && (soundType == RingtoneManager.TYPE_RINGTONE);

                        if (!cantSet) {
                            Intent setRingtoneIntent = new Intent( Audio159731.this, SetRingtoneService.class );
                            setRingtoneIntent.putExtra( "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item );
                            setRingtoneIntent.putExtra( "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            setRingtoneIntent.putExtra( "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", soundType );
                            startService( setRingtoneIntent );
                        }
                        else {
                            Toast.makeText( Audio159731.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        }
                    }
                } else {
                    int errorMessageId = R.string.error_could_not_get_selected_item;
                    Toast.makeText( Audio159731.this, errorMessageId, Toast.LENGTH_LONG ).show();
                }
            } else {
                int errorMessageId = R.string.error_no_playlist;
                Toast.makeText( Audio159731.this, errorMessageId, Toast.LENGTH_LONG ).show();
            }
        } else {
            String soundTypeName = this.getSoundTypeName( soundType );
            String noSdCardMessage = this.getString( R.string.unable_to_set_no_external_storage, soundTypeName );
            Toast.makeText( Audio159731.this, noSdCardMessage, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( int type ) {
        int messageId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return this.getString( messageId );
    }

    /**
     * Returns soundboard_event.
     */
    private static String getEventName() {
        String typeStr = "Soundboard".toLowerCase();
        return typeStr + "_event";
    }

    /**
     * Sets a freshly built playlist, with the current modes and this class name, as the manager's
     * current playlist, then asks the manager to expand it from the four track arrays and save it
     * to the playlist file. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent( "com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio159731_PlaylistManager.class );

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( Audio159731.this );
        playlistExpander.id = "Audio159731/playlist_589630_617121_159731";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio159731_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );

        intent.putExtra( "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio159731_track_files );
        intent.putExtra( "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio159731_track_titles );
        intent.putExtra( "com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio159731_track_descriptions );
        intent.putExtra( "com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio159731_track_types );
        intent.putExtra( "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", Audio159731.PLAYLIST_FILE_NAME );
        intent.putExtra( "com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        this.startService( intent );
        this.expandRefreshAction();
    }

    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as its context and both listeners;
            // later calls only swap in the current playlist.
            this.recyclerView.setAdapter( new PlaylistAdapter( this, this, this, this.playlist, R.layout.audio_list_row_audio159731 ) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls to the index saved by saveListIndex, or to 0 if none was saved.
        SharedPreferences prefs = this.getPreferences( Activity.MODE_PRIVATE );
        if (prefs != null) {
            int pos = prefs.getInt( KEY_LIST_INDEX, 0 );
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition( pos );
            }
        }

        if (this.playlist != null && this.audioService != null) {
            boolean playlistPlaying;
            // An auto-play request plays when the service is stopped, or paused on another
            // playlist, and the requested index is then cleared in every case. With no request,
            // the method returns before touching autoPlayPending.
            if (this.autoPlayTrackIndex >= 0) {
                playlistPlaying = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistPlaying)) {
                    this.playTrack( this.autoPlayTrackIndex );
                }
                this.autoPlayTrackIndex = -1;
            } else if (this.autoPlayPending) {
                playlistPlaying = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistPlaying)) {
                    this.playTrack( 0 );
                }
            } else {
                return;
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Returns the playlist's repeat mode.
     * @return The repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads the saved mode name, defaulting to OFF; valueOf throws IllegalArgumentException
        // for a saved name that is not a RepeatMode. The later fallbacks run only if the
        // preferences could not be opened.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", Activity.MODE_PRIVATE);
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns the playlist's shuffle mode.
     * @return The shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Returns SEQUENTIAL, the value the mode starts with.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // stores the first completely visible list position in the preferences
    private void saveListIndex() {
        // -1 from findFirstCompletelyVisibleItemPosition, as when no row is fully visible, is
        // stored as 0.
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt( KEY_LIST_INDEX, index );
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds this playlist, whether or not it is playing.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService != null) &&
            (this.playlist != null) &&
            (this.playlist.isSamePlaylist( (this.audioService).getPlaylist() ));
    }

    /**
     * Below Android 6.0 (API level M) no grant is needed; from M on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite( this )) {
            return true;
        }

        return false;
    }

    /**
     * True when no TelephonyManager is available or when its phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isWifiOnly() {
        // ensure the device supports telephone
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, it sets
     * progressWhenReady so that onCreateOptionsMenu does this later.
     */
    private void expandRefreshAction() {
        this.progressWhenReady = false;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView( this.refreshMenuItem );
        } else {
            this.progressWhenReady = true;
        }
    }

    private void collapseRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView( this.refreshMenuItem );
        }
        this.progressWhenReady = false;
    }

    /**
     * Publishes the playlist to the manager's static current slot and starts the manager's SAVE
     * action for the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.lorvaza.sfxclashroyale.Audio159731.PlaylistManager.action.SAVE", null, this, Audio159731_PlaylistManager.class );
        intent.putExtra( "com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", Audio159731.PLAYLIST_FILE_NAME );
        Playlist playlist = this.playlist;
        Audio159731_PlaylistManager.setCurrentPlaylist( playlist );
        this.startService( intent );
    }

    private void setCurrentTimeText( String text ) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById( R.id.time_current );
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText( text );
        }
    }

    /**
     * On connect, an equal non-empty service playlist replaces this one so that both share one
     * object, and a service with a null or empty playlist receives this one. A different playlist
     * on the service is left alone. Any pending auto play runs afterwards.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder ) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Audio159731.this.audioService = (AudioService) serviceBinder.serviceRef.get();
            Audio159731.this.serviceBound = true;

            if (Audio159731.this.playlist != null && Audio159731.this.audioService != null) {
                Playlist servicePlaylist = Audio159731.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio159731.this.playlist.isSamePlaylist( servicePlaylist )) {
                        // The playlist is the same, so use the service's instance.
                        Audio159731.this.playlist = servicePlaylist;

                        Audio159731.this.audioService.playerType = 1;
                        Audio159731.this.audioService.setAutoPlay( false );

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio159731.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours.
                    Audio159731.this.audioService.setPlaylist(Audio159731.this.playlist);
                    Audio159731.this.audioService.playerType = 1;
                    Audio159731.this.audioService.setAutoPlay( false );
                }

                // start any requested auto play
                if (autoPlayTrackIndex >= 0) {
                    playTrack( autoPlayTrackIndex );
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            // Only the bound flag is cleared; audioService still refers to the last service.
            Audio159731.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected( ComponentName className, IBinder binder ) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Audio159731.this.audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            Audio159731.this.cacheServiceBound = true;

            // use the shared cache file and merge in the old per-activity one
            Audio159731.this.audioCacheService.selectCache(CACHE_FILE_NAME);
            Audio159731.this.audioCacheService.mergeAndDelete( OLD_CACHE_FILE_NAME );
        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            Audio159731.this.cacheServiceBound = false;
            // The load task reference is dropped along with the cache connection.
            Audio159731.this.playlistLoadTask = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible.
     */
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (Audio159731.this.currentTimeView != null) {
                Audio159731.this.currentTimeView.setVisibility(Audio159731.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio159731.this.blinkVisible = !Audio159731.this.blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and the time label, and re-posts itself one
     * second later while the service is playing; a position of -1 shows 0:00. It stops when there
     * is no service or no seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (Audio159731.this.audioService != null) {
                if (Audio159731.this.seekBar != null) {
                    int pos = Audio159731.this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        Audio159731.this.seekBar.setProgress( pos );
                        Audio159731.this.setCurrentTimeText( TimeFormatter.format( pos ) );
                    } else {
                        Audio159731.this.seekBar.setProgress( pos );
                        Audio159731.this.setCurrentTimeText( "0:00" );
                    }

                    if (Audio159731.this.audioService.isPlaying()) {
                        Audio159731.this.seekBar.postDelayed( Audio159731.this.progressUpdater, 1000L );
                    }
                }
            }
        }
    };

}
