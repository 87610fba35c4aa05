/*
 * Runs a soundboard screen that lists tracks and plays them through a bound soundboard audio
 * service. It also lets the user set a track as ringtone, notification or alarm sound, or share
 * it. The playlist is either built directly from resource arrays or loaded and expanded by a
 * playlist manager service. That service reports back through local broadcasts, which swap the new
 * playlist into the activity, the adapter and the audio service. onStart binds the audio service
 * and registers the broadcast receivers, and onStop undoes both, so all service-driven updates
 * arrive only while the screen is started. The pending request code and track index fields carry
 * the chosen item across the write-settings screen and the storage permission prompt. The repeat
 * mode is kept in shared preferences so the playlist, the service and the menus agree on it.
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

import java.io.File;
import java.io.IOException;

public class Audio141681 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained once in onCreate; all three receivers are registered and unregistered through it,
     * so they only hear broadcasts sent inside this app.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist shown in the list. It can be replaced by the audio service's copy when both
     * have the same identity, or by the playlist manager's result on load or expand; it is null
     * until one of those paths supplies it.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;
    /**
     * When true, the first track is played as soon as the service connects or the adapter is
     * refreshed with a service present; both of those paths reset it to false.
     */
    private boolean autoPlayPending;
    /**
     * Cancelled and dropped in onStop, so a background cache check never outlives the started
     * state of the screen.
     */
    private PlaylistCacheTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; every playback action
     * checks it for null first, because the bind is asynchronous.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Cache actions use it directly when it is present, and
     * otherwise send an equivalent intent through startService.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    /**
     * Running info task for the info progress dialog. The progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it once a result is posted.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose details are being fetched. It is saved as a parcelable, so after re-creation
     * onCreate treats a non-null value as an info request still in progress.
     */
    AudioItem gettingInfoItem;
    /**
     * Last stream URL whose status query failed with error -3 or -1. isNewBadHtml compares against
     * it so that URL is not queried again. It is volatile, so a write from one thread is visible
     * to readers on another.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the track info dialog. It is read from the live view when state is saved
     * and reapplied by a posted scroll once the description is shown.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The six track info strings fill the sections of the track info dialog and survive
     * re-creation through the saved state bundle; an empty or null value hides that section.
     */
    String trackTitle;
    String trackDescription;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;

    /**
     * Last status or error text shown in the title view; it is saved and shown again after
     * re-creation.
     */
    private String statusText;

    /**
     * serviceBound follows the connection callbacks. serviceBindRequested stops onStart from
     * issuing a second bindService while a first one is still waiting for onServiceConnected.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean audioCacheBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Wraps a runnable that flips the current-time view between visible and invisible on each
     * tick.
     */
    private BlinkTimer blinkTimer;
    /**
     * Self-scheduling seek bar refresher; see the constructor for how it stops.
     */
    private Runnable updateSeekBarRunnable;

    /**
     * Both are static, so they are shared by every instance of this activity in the process rather
     * than reset on re-creation.
     */
    private static boolean sFirstLaunch = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no station has been picked yet; onCreate replaces it with the default index from
     * AppNames, and the share paths use it for the fallback label.
     */
    int stationId = -1;
    private int noValue = -536870913;
    private int noValueAlt = -536870913;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none; it is
     * consumed and reset to -1 by the first path that plays it.
     */
    private int autoPlayTrackIndex;
    /**
     * playlistExpandable says whether the track arrays need the playlist manager to expand them.
     * needRefreshAction controls whether the refresh menu item is kept. startProgressWhenReady
     * remembers a progress start requested before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    private int toolbarColor;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause. onDestroy and
     * onUserLeaveHint check it so that a configuration change does not stop playback.
     */
    private boolean configurationChanging;
    /**
     * Refreshed from preferences in each onStart; the intents built here still pass a literal
     * player type of 1.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private final Handler handler = new Handler();
    private Toast toast = null;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and list position waiting for a
     * permission answer; -1 in both means nothing is pending. Every cancel, deny and completion
     * path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Per-action switches. They decide both which context menu entries are added and whether a
     * selected entry acts. With shareAllowed false the share entry is never added, and with
     * shareAsAction false the toolbar share item is removed.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareAsAction = false;

    /**
     * Display rotation captured in onCreate; onPause compares against it to tell a rotation apart
     * from leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;

    private boolean blinkOn;

    /**
     * Builds the two service connections and the two runnables once per instance, so the same
     * connection object can be passed to both bindService and unbindService.
     */
    public Audio141681() {
        autoPlayTrackIndex = -1;
        serviceBound = false;
        serviceBindRequested = false;
        audioCacheBound = false;

        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder service) {
                // The binder holds a reference to the service, and the cast assumes it is an
                // AudioService.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // Nothing is synced or auto-played if the activity has no playlist yet; in that
                // case autoplay waits for refreshPlaylistAdapter after the playlist arrives.
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // An empty or absent service playlist is simply replaced by ours. A
                        // service already holding the same playlist keeps its own instance, and
                        // the activity and adapter adopt it, so the current index and progress
                        // seen by the list match what the service is playing.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                        }
                        else if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                            if (pa != null) {
                                pa.setPlaylist(servicePlaylist);
                            }
                        }

                        // An explicit autoplay index wins over the generic autoplay flag. Both are
                        // reset after use so a later reconnect does not restart playback.
                        if (autoPlayTrackIndex >= 0) {
                            playTrack(autoPlayTrackIndex);
                            autoPlayTrackIndex = -1;
                            autoPlayPending = false;
                        }
                        else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName className) {
                // Only the flag is cleared. audioService keeps its last reference until onDestroy,
                // so the null checks elsewhere still see a service object after an unexpected
                // disconnect.
                serviceBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // On connect, the service is pointed at the shared cache file and then told to
                // fold this activity's own cache file into it. This happens in that order, so the
                // merge lands in the selected cache.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                audioCacheBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio141681_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                audioCacheBound = false;
                // Dropping pendingLoader here ties its lifetime to the cache connection.
                pendingLoader = null;
            }
        };

        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick shows the view when blinkOn is true and hides it otherwise, then flips
                // the flag. Two ticks therefore give one full blink, and nothing happens before
                // the time view has been looked up.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                        (blinkOn) ?
                            View.VISIBLE :
                            View.INVISIBLE
                    );
                    blinkOn = !blinkOn;
                }
            }
        });

        updateSeekBarRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        // A position of -1 from the service resets the bar with that value and
                        // shows "0:00". Any other value is shown on the bar and formatted as
                        // elapsed time.
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // Reposts itself one second later only while the service reports playing.
                        // As soon as playback pauses or stops, the loop ends until something posts
                        // it again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(updateSeekBarRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio141681_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // user granted the permission there, the saved action resumes at the storage permission
        // step; otherwise the pending pair is discarded.
        switch (requestCode) {
            case 50: {
                if (canWriteSystemSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        // Dispatches on the clicked view's id; views other than those handled below fall through
        // to the empty default.
        if (v == null) {
            return;
        }

        final int viewId = v.getId();
        switch (viewId) {
            case R.id.play: {
                if (audioService != null) {
                    // The service is handed our playlist before the play intent, and the intent
                    // carries the playlist's current index, or 0 without a playlist. That way the
                    // play request refers to the list the user sees.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                            .putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0))
                            .putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    // The two calls before the log have no effect on the event; the event is
                    // logged with fixed category, action and label strings.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio141681");
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev: {
                // When the service plays this playlist, previous is delegated to it. Otherwise
                // only the local cursor moves and the list is redrawn, so the highlight changes
                // without starting playback.
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.next: {
                // Same split as previous: the service advances when it plays this playlist, and
                // otherwise the local playlist advances with a MANUAL reason and the list redraws.
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    getString(R.string.audio_shuffle_is_off);
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode. For example, two taps starting from OFF end at ALL_TRACKS.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }

            default: break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context items encode the list position in the item id and the action in the group id, as
        // added by populateItemMenu. An id of -1 is not one of ours and goes to the superclass.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                // Sound-setting groups 1 to 3 follow one pattern. With write-settings access, they
                // continue to the storage permission step. Without it, they first send the user to
                // the system settings screen, and onActivityResult resumes with the stored code
                // and position.
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        setAsSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        setAsSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        setAsSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }

            case 4: {
                // Builds a plain-text share of the item's label. If the label comes back empty it
                // falls back to the current station's name. Missing playlist or item only shows a
                // toast and starts nothing.
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackLabel = buildTrackLabel(audioItem);
                            if (trackLabel.length() == 0) {
                                String stationName = AppNames.getName(this, stationId);
                                trackLabel = getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            case 6: {
                // Only records the item and shows the progress dialog. The fetch itself starts in
                // onPrepareDialog, which reads gettingInfoItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Live streams and non-cacheable items are skipped. For others, a PLAY intent for this
            // position is wrapped in a PendingIntent and handed to the cache download as its
            // autoplay action. It also carries the playlist id, the playlist manager's action
            // prefix, the title, and a PendingIntent that reloads the saved playlist file.
            case 11: { // save offline, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two fresh request codes are taken so this PendingIntent and the nested
                        // load PendingIntent do not share a request code.
                        int autoPlayRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio141681_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio141681_PlaylistManager.createLoadIntent(this, "Audio141681_playlist.json");
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service gets a direct download call. Otherwise the
                            // same request travels as a DOWNLOAD intent with the source URI, the
                            // autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        autoPlayIntent
                                    );
                            }
                            else {
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                        .putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri)
                                        .putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true)
                                        .putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            // Breaks out of the switch instead of returning, so this path reaches
                            // the play analytics event at the end of the method.
                            break;
                        }
                        // Reached only when the autoplay PendingIntent could not be created;
                        // nothing is downloaded.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Queues the download without autoplay. It takes the direct call when the
                    // cache service is bound and a DOWNLOAD intent otherwise; live streams and
                    // non-cacheable items are ignored.
                    if (audioItem != null && audioItem.isCacheable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class)
                                        .putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri)
                                        .putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                return true;
            }

            case 13: {
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }

            case 16:
            case 17: {
                // Groups 16 and 17 only act on the item the service is currently playing from this
                // playlist: 17 sends stop and 16 sends pause. Any other item is ignored.
                if (audioService != null) {
                    boolean currentlyPlaying = isPlayingOurPlaylist() && playlist.isCurrentIndex(position);
                    if (currentlyPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = (groupId == 17) ?
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()) :
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            case 18: {
                // Rewinds the saved progress of the item to 0. For the currently playing item it
                // also seeks the player to 0. The list is redrawn whenever some progress was
                // reset, so the progress display updates.
                if (audioService != null && playlist != null) {
                    boolean currentlyPlaying = isPlayingOurPlaylist() && playlist.isCurrentIndex(position);
                    boolean reposition = false;
                    if (currentlyPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        reposition = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        reposition = true;
                    }
                    if (reposition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }

            case 14:
            case 15: {
                // Playing from the context menu breaks rather than returns, so it is counted by
                // the analytics event below.
                playTrack(position);
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached file of the item, through the bound cache service or
                        // a DELETE intent when the service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class)
                                .putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Only the cases that break out of the switch reach this point: the download-and-play path
        // and the two play groups.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio141681");

        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The superclass call comes first, since findViewById and the toolbar setup below need the
        // content view in place.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio141681_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppNames.getDefaultIndex(this);
        }

        boolean needTrackInfo = false;

        // Restores the track info fields, the status text and the menu progress flags. A saved
        // gettingInfoItem means an info request was in flight, which forces an immediate playlist
        // reload below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = (gettingInfoItem != null);

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is read on every create; refreshPlaylistAdapter or
            // onServiceConnected plays it once and resets it.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Only one create may start a load: if the manager is already loading or expanding, its
        // broadcast will deliver the playlist later. Otherwise, expandable arrays request a load
        // with a maximum age of 0 while track info is involved. In all other cases the maximum age
        // is one day, 24 × 3600 × 1000 = 86,400,000 ms.
        boolean managerLoadingOrExpanding = Audio141681_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio141681_track_types, R.array.Audio141681_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(showingTrackInfo || needTrackInfo ? 0l : 24l * 3600l * 1000l);
            }
            else {
                // Non-expandable arrays are turned into a playlist right here, from the file,
                // title, description and type arrays. It gets a fixed id, a MANUAL source and the
                // stored shuffle and repeat modes. Because it is ready at once, the adapter is
                // filled directly.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio141681/playlist_589630_617121_141681";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Audio141681_track_files,
                        R.array.Audio141681_track_titles,
                        R.array.Audio141681_track_descriptions,
                        R.array.Audio141681_track_types
                    );
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is busy, the expandable flag is only recomputed on a fresh create,
            // since a re-created activity has it from the saved state. If the manager is
            // expanding, the refresh progress is shown, or deferred until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio141681_track_types, R.array.Audio141681_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean managerExpanding = Audio141681_PlaylistManager.isExpanding(this);
            if (managerExpanding) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The starting rotation is stored for onPause, which uses it to tell a rotation apart from
        // leaving the screen.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog;

        // Dialog 2 shows the gathered track info and dialog 3 is the indeterminate wait shown
        // while the info is fetched. Dialogs are created once and refilled in onPrepareDialog, so
        // any content must be set there, not here.
        switch (dialogId) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // saving the dialog's scroll and the dialog is not treated as open
                                // after re-creation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the wait stops the running task and forgets the item. The
                        // dialog is removed so the next request builds a fresh one. If no task is
                        // running, cancelling changes nothing else.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then appends the URI for
     * shareable items. The result is wrapped in the listening_to string. For example, title "Boom"
     * with album "Pack" and no artist or year gives "Boom (Pack)". Without a title the URI alone
     * is used, and a null item gives an empty label inside the wrapper.
     */
    private String buildTrackLabel(final AudioItem curAudio) {
        String trackLabel = "";
        if (curAudio != null) {
            String title = curAudio.title;
            boolean hasTitle = (title != null && title.length() > 0);
            if (hasTitle) {
                String artist = curAudio.artist;
                String album = curAudio.album;
                String year = curAudio.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    // The parenthesis is opened only when at least one of artist, album or year
                    // exists, so a bare title gets no empty "()".
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                boolean hasContentUrl = curAudio.isShareable();
                if (hasContentUrl) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += curAudio.uri;
                }

                trackLabel = title;
            }
            else {
                String url = curAudio.uri;
                if (url != null && url.length() > 0) {
                    trackLabel = curAudio.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    private boolean canWriteSystemSettings() {
        // Write-settings access is a runtime grant from API 23 on; earlier releases need no grant,
        // so this reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops playback when the activity is really finishing. During a configuration change
        // configurationChanging is true and the stop is skipped.
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        // The info task is cancelled so it does not post results to a destroyed activity; the
        // service reference is dropped for the same reason.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        // Every branch that consumes the item sets handled; anything left unhandled, including the
        // shuffle items, goes to the superclass.
        switch (item.getItemId()) {
            case R.id.refresh: {
                savePlaylistScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio141681");
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.share: {
                String trackLabel = "";

                // An active service supplies its now-playing text, unless that text is empty or
                // equals the no_track string, and the URI of its current item when shareable.
                // Without an active service the label comes from the playlist's current item, and
                // an empty result falls back to the station name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, title);
                    }

                    AudioItem curAudio = audioService.getCurrentItem();
                    if (curAudio != null) {
                        boolean hasContentUrl = curAudio.isShareable();
                        if (hasContentUrl) {
                            if (trackLabel.length() > 0) {
                                trackLabel += " ";
                            }
                            trackLabel += curAudio.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem curAudio = playlist.getCurrentItem();
                        trackLabel = buildTrackLabel(curAudio);
                    }
                }

                if (trackLabel.length() == 0) {
                    String stationName = AppNames.getName(this, stationId);
                    trackLabel = getString(R.string.listening_to, stationName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(intent);

                handled = true;
                break;
            }

            // Each repeat choice applies only with a playlist loaded and shows no toast; the
            // checked state is set later in onPrepareOptionsMenu.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // The superclass call runs first; the stop, scroll save and flag reset follow.
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // The same rotation as at creation means the pause is not part of a rotation, so
                // playback is stopped. During a rotation the display already reports the new angle
                // and playback keeps going.
                if (initialRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        savePlaylistScrollPosition();

        // Cleared here so a later real exit, seen in onDestroy or onUserLeaveHint, stops playback
        // again.
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                // The item is copied to a final local so the listeners below refer to the item
                // captured at prepare time, even if the field changes later.
                final AudioItem item = gettingInfoItem;
                if (item != null) {
                    // Live streams get a status query unless their URL is the one that last
                    // failed, in which case the dialog opens at once with empty info. The onError
                    // listener remembers failing URLs only for codes -3 and -1.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            gettingInfoItem = item;
                            StreamInfoTask2.DownloadListener listener = new StreamInfoTask2.DownloadListener() {
                                @Override
                                public void onTrackInfo(final TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Only -3 and -1 keep the url, so that stream is not queried again.
                                    if (errorCode == -3 || errorCode == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(listener);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        // Non-live items are read either from the app's assets or from their URL.
                        // Results go through the activity-specific listener built with this
                        // activity and the item.
                        gettingInfoItem = item;
                        TrackInfoListener listener = new Audio141681TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String url = item.uri;
                                // Asset paths are relative to the playlist's folder when it has
                                // one. For example, folder "sounds" and URI "a.mp3" open
                                // "sounds/a.mp3"; with no folder, "a.mp3" is opened as is.
                                String playlistFolder = (playlist != null) ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    url = playlistFolder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch(IOException e) {
                                // If the asset cannot be opened, the task never starts, so its
                                // state is cleared and an empty info dialog is posted instead of
                                // leaving the wait dialog up.
                                e.printStackTrace();

                                infoTask = null;
                                gettingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no item to fetch, the wait dialog is removed through a posted runnable,
                    // so the removal runs after onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }

            case 2: {
                // Refills the reused info dialog from the track fields. Each optional section,
                // made of its heading, divider and text, is shown only when its value is non-empty
                // and set to GONE otherwise. A missing title shows the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackTitle != null && trackTitle.length() > 0) ?
                                trackTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted so it runs after the newly set description
                                // has been laid out; scrolling earlier would be limited by the old
                                // content height.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Checks the submenu entry for the stored repeat mode; OFF, and any mode without
                // its own entry, checks repeat_mode_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: modeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: modeId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem menuItemToCheck = repeatSubMenu.findItem(modeId);
                if (menuItemToCheck != null) {
                    menuItemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 come from the ringtone, notification and alarm entries. A grant
        // continues with setAsSound for the stored position, while a denial or an empty result
        // array does nothing.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after any result, granted or not, so a stale position cannot
        // be reused by a later prompt.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to a stopped screen an expandable playlist is refreshed. An EXPANDED status
        // triggers a fresh expansion, and a SAVED status triggers a load if the file is older than
        // one day.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus state = Audio141681_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24l * 3600l * 1000l);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destroy as a configuration change so onDestroy does not stop playback;
        // onPause clears the mark again.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only while a fetch is running. onCreate reads its presence as a
        // signal to restart the info request.
        if (gettingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type from preferences, although the bind intent below passes a fixed
        // type of 1.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already waiting for a bind, so repeated onStart calls
        // do not create duplicate bindings.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                final Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class)
                        .putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when the field is null, and onStop
        // unregisters and nulls it. Registration therefore always comes in pairs with
        // unregistration.
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.broadcast.ERROR");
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

        // Saves an expandable playlist when the screen stops, unless the manager is already saving
        // or expanding, which would overlap with a second save.
        if (playlistExpandable && !Audio141681_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both bind flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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

        // View references are dropped so the next broadcast or status update looks them up again
        // in the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int background, final int title) {
        // -1 leaves the current toolbar colour unchanged.
        if (background != -1) {
            toolbarColor = background;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves the screen by their own action, for example with the home
        // button; playback stops unless a configuration change is in progress.
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    private void populateItemMenu(final ContextMenu menu, final int contextPosition) {
        // Invalid positions or a missing playlist produce an empty menu. Otherwise the header is
        // the item's title, or a generic title when the item is missing.
        if (playlist == null || !playlist.isValidIndex(contextPosition)) {
            return;
        }

        AudioItem contextItem = playlist.getItem(contextPosition);
        if (contextItem != null) {
            menu.setHeaderTitle(contextItem.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Each entry uses its action number as group id and the list position as item id;
        // onContextItemSelected decodes both. The ringtone entry is offered only on devices with
        // telephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, contextPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, contextPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, contextPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, contextPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int contextPosition) {
        populateItemMenu(menu, contextPosition);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager is treated as telephony present; only a reported phone type
        // of NONE counts as no telephony.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, which the adapter may report when no row applies, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio141681");
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; back
        // or an outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isNewBadHtml(final String url) {
        // A null URL is never considered new, so a live stream without a URL gets the empty info
        // dialog.
        return (url != null && !url.equals(lastBadHtml));
    }

    private void loadPlaylistIfStale(long staleInMillis) {
        // Asks the playlist manager to load the saved playlist file if it is not older than the
        // given age. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast.
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.action.LOAD", null, this, Audio141681_PlaylistManager.class)
                .putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141681_playlist.json")
                .putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", staleInMillis);
        startService(intent);
    }

    private void playTrack(final int position) {
        if (playlist != null) {
            // The playlist cursor moves even when the adapter cannot supply the item, so the
            // highlight follows the tap.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (pa != null) ? pa.getItem(position) : null;
        if (audioItem == null) {
            return;
        }

        // Playback needs a connected service. The playlist is pushed first so the TRACK_INDEX in
        // the play intent refers to it. Without a service the tap only moves the cursor.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                    .putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            // If the service object is known but the connection is down, the play intent is also
            // used to bind again, so the next connection callback restores the service reference.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // The pending pair is stored before the dialog, because the settings screen is another
        // activity and onActivityResult needs it to resume.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        // Opens the system write-settings screen for this package with request
                        // code 50, which onActivityResult watches for.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    private void setAsSoundWithPermission(int requestCode, int position) {
        // Stores the pending pair before any prompt. Without external storage write permission, it
        // shows a rationale dialog first when the system says one is due, or else asks directly.
        // With permission, it sets the sound at once.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The stored request code is used as the permission request code,
                                // so onRequestPermissionsResult can map the answer back to
                                // ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(
                                        Audio141681.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                );
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        }
        else {
            switch (requestCode) {
                case 1: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // A sound set without any prompt finishes here, so the pending pair is cleared here
            // too.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsSound(final int position, final int ringtoneType) {
        // The checks run in order: mounted external storage, a loaded playlist, a valid item, not
        // a live stream, then telephony for ringtones. Each failure shows a toast naming the sound
        // type, and only a full pass starts the SetRingtoneService.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String label = getSoundTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, label);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed on any device, but a ringtone needs
                // telephony.
                if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class)
                            .putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", audioItem)
                            .putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                            .putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeLabel(final int ringtoneType) {
        // Only the three RingtoneManager types have a label; any other value throws
        // IllegalArgumentException.
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        }
        else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        }
        else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about other playlists are ignored, so this list only reacts while the
            // service plays the playlist it shows.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                // A state change redraws the whole list so row play/pause indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time view are looked up on first use and again after onStop
                // clears them; the position extra defaults to 0.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int currentSeekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentSeekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String time = TimeFormatter.format(currentSeekPosition);
                        currentTimeView.setText(time);
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title view and kept in statusText so they
                // survive re-creation.
                String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The task fields are cleared at once, but all view and dialog work is posted to the
        // main-thread handler, because this method can be called from task callbacks.
        infoTask = null;
        gettingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast;
                    // TrackInfo2.empty() is compared by reference. Only a real result adds the
                    // stream status lines.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String inter = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title + inter + inter + trackInfo.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        // Any non-zero status counts as online; 0 shows the offline text.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + inter +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + inter +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + inter +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + inter +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }
                    trackShoutcast = shoutcast;

                    // Artist, album and year are always cleared here, so their sections are hidden
                    // in the info dialog; the description comes from the playlist item itself.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // Scroll is reset for new content before the dialog is shown, and
                    // onPrepareDialog then fills dialog 2 from these fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void showStatusText(String statusText) {
        this.statusText = statusText;
        // The title view is looked up lazily and may be absent from the layout; the text is stored
        // either way so it can be shown after re-creation.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        // The mode is applied to the service, the local playlist and preferences in that order.
        // getRepeatMode reads preferences first, so the stored value is what menus and new
        // playlists use.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Store repeating status in preferences for later use
        final SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One toast is reused, so quick successive mode changes replace its text instead
                // of queueing several toasts.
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
     * Reconciles cache entries of the playlist with files on disk, the network state and the
     * service's playback. It returns whether anything changed so the list can be redrawn. The
     * activity field must be set before execute, since doInBackground dereferences it without a
     * null check.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio141681 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();

                // With a service present the loop also fixes play states. Only the current item of
                // the same playlist may stay PLAYING or STREAMING; any other item in those states
                // becomes STOPPED.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a different playlist an empty item is used, so the isSameAs check below
                    // marks no entry as current.
                    AudioItem curAudio = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentItem = audioItem.isSameAs(curAudio);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A saved item stays saved only on Wi-Fi with its file present. A
                                // downloaded but unsaved item is promoted to saved under the same
                                // conditions and otherwise reset to NONE.
                                if (cacheItem.saved) {
                                    if (!wifi || !fileExists(activity.audioCacheService, cacheItem)) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && fileExists(activity.audioCacheService, cacheItem)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are handed to the downloader again only while a
                                // connection exists, and only for cacheable, non-live items.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else {
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                        if (!samePlaylist || !currentItem) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When it is neither, the loop
                            // moves on without setting changed for this step.
                            if (samePlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the saved and downloaded reconciliation runs. Entries
                    // that need no change are skipped with continue, so changed stays false for
                    // them.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (!wifi || !fileExists(activity.audioCacheService, cacheItem)) {
                                        activity.audioCacheService.setItemSaved(url, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                else {
                                    if (wifi && fileExists(activity.audioCacheService, cacheItem)) {
                                        activity.audioCacheService.setItemSaved(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        private boolean fileExists(AudioCacheService cacheService, CacheItem cacheItem) {
            // A missing or empty file name counts as no file; otherwise the service resolves the
            // name to a path that is checked on disk.
            return (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) ?
                    new File(cacheService.getFilePath(cacheItem.fileName)).exists() :
                    false;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // A cancelled task never redraws; otherwise the adapter is refreshed only when some
            // entry changed.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter pa = activity.recyclerView.getAdapter();
                    if (pa != null) {
                        pa.notifyDataSetChanged();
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

    private void savePlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.action.SAVE", null, this, Audio141681_PlaylistManager.class)
                .putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141681_playlist.json");
        // The playlist goes through the manager's static slot before the SAVE intent, so the
        // service finds it when it handles the request.
        Audio141681_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistScrollPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible;
            // refreshPlaylistAdapter scrolls back to it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio141681_PlaylistManager.class);
        // The expander carries only the identity and modes. The manager fills it from the four
        // resource arrays given as extras and, with SAVE_AFTER_EXPANDING set, is asked to save the
        // result to the playlist file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio141681/playlist_589630_617121_141681";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio141681_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio141681_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio141681_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio141681_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio141681_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio141681_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops
        // it.
        startRefreshProgress();
    }

    private boolean isPlayingOurPlaylist() {
        // True only when the service holds a playlist with the same identity as the one shown,
        // which gates the service-dependent buttons and broadcasts.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and only re-pointed at the new playlist
        // afterwards. After that the saved row, default 0, is scrolled into view.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio141681));
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay proceeds only if it will not interrupt other playback: the service must
                // be stopped, or paused on a different playlist. Either way the request is
                // consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track where possible.
    private void updateServicePlaylist(final Playlist newPlaylist) {
        // When the service plays a different copy than the one shown but with the same identity,
        // its current track is carried over into the new playlist. The track is found by item,
        // then by URI. For example, a service on index 4 whose item moved to index 2 in the new
        // list sets the new list to index 2. A playlist with another identity is left alone and
        // nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newCurrentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if it still names the item
                    // being played; otherwise the item is searched for, and -1 results when there
                    // is no current item.
                    if (newCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
                        if (audioServiceCurrentItem != null) {
                            newCurrentIndex = newPlaylist.indexOf(audioServiceCurrentItem);
                            if (newCurrentIndex == -1) {
                                newCurrentIndex = newPlaylist.indexOfUri(audioServiceCurrentItem.uri);
                            }
                        }
                        else {
                            newCurrentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newCurrentIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }
                // The playback position is copied into the new playlist whenever the service had a
                // playlist, so a resumed track continues from its place.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences supply the mode, defaulting to OFF's name, and valueOf throws
        // IllegalArgumentException for an unknown stored name. The playlist, service and OFF
        // fallbacks apply only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences preferences = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Starts at SEQUENTIAL, so the method returns SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share item is pinned to the toolbar with an icon only when shareAsAction is set and
        // is removed from the menu otherwise.
        if (shareAsAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A progress start requested
        // before the menu existed is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    private void startRefreshProgress() {
        // Before the menu is built there is no item to expand, so the request is remembered and
        // onCreateOptionsMenu starts it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred flag is cleared even without a menu item, so a stopped refresh is not
        // restarted when the menu is created.
        startProgressWhenReady = false;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Loaded and expanded playlists are handled alike. Before the swap, the code notes
            // whether the service has no playlist or the same one. It then adopts the manager's
            // playlist with the stored repeat and shuffle modes, syncs the service, refreshes the
            // list and, in the first case, hands the new playlist to the service.
            if ("com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intent.getAction())) {
                boolean playingOurPlaylist = (audioService != null && (audioService.getPlaylist() == null || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio141681_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // After a load the playlist is written back with a fresh save request.
                    savePlaylist();

                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                // A missing or too old file falls back to expanding the resource arrays.
                expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intent.getAction())) {
                boolean playingOurPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio141681_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (playingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Called outside the null check, so the spinner stops even when the manager has no
                // playlist to hand over.
                stopRefreshProgress();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intent.getAction())) {
            }
            else if ("com.lorvaza.sfxclashroyale.Audio141681.PlaylistManager.broadcast.ERROR".equals(intent.getAction())) {
                String status = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes anything here, by stopping the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }
}
