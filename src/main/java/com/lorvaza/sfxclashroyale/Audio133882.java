/*
 * Shows a soundboard list of audio tracks and drives playback through a bound audio service, using
 * service intents for play, pause, stop, previous and next. The track list is built straight from
 * string-array resources, or, when those resources mark it as expandable, loaded, expanded and
 * saved by a playlist manager service that reports back through local broadcasts. A cache service
 * tracks downloads, and a background task reconciles cache states with files on disk and with the
 * player. Row context menus set a track as ringtone, notification or alarm sound, share it, or
 * manage its cached copy. The ringtone path runs through a write-settings check, a storage
 * permission request and SetRingtoneService, with pendingRequestCode and pendingItemPosition
 * carrying the choice across the asynchronous callbacks. onStart binds the service and registers
 * receivers, and onStop undoes both, so broadcasts are only handled while the screen is started.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the list rows; refreshAdapter passes this instance to the
 * PlaylistAdapter in all three roles.
 */
public class Audio133882 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Set only when the service connection reports in, and cleared in onDestroy. Binding is
     * asynchronous, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * -1 means no source has been picked yet; onCreate then fills in AppNames.getDefaultIndex. The
     * share actions use it for their fallback text when no track text is available.
     */
    int listeningSourceId = -1;
    /**
     * Together with pendingItemPosition, remembers which ringtone action (request code 1 to 3) and
     * which row to finish once a permission or settings screen returns. -1 in either field means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused by setRepeatMode, so pressing the repeat button several times
     * quickly replaces the message instead of queuing one toast per press.
     */
    private Toast errorToast = null;
    private int unsetValue1 = -536870913;
    private int unsetValue2 = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks that a bindService call has been issued. onStart checks it so a second bind is not
     * made while the first is still connecting.
     */
    private boolean serviceStarted = false;
    /**
     * These three flags, together with shareAllowed, decide which context-menu entries are added,
     * and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share toolbar action.
     */
    private boolean shareActionVisible = false;
    /**
     * The visibility that the blinker will apply on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity. It is used to move dialog removal and display
     * off the call paths of onPrepareDialog and the fetch tasks' callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation captured in onCreate. onPause compares against it to tell a rotation
     * apart from the user leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once, by the
     * service connection or by refreshAdapter, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Filled by cacheServiceConnection. Cache actions fall back to sending intents to
     * AudioCacheService whenever this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Created in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null check in onStart prevents registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so it stops touching the activity once the screen is hidden.
     */
    private PlaylistStatusLoaderTask statusLoaderTask;
    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * This field and the trackInfo fields below are written to the saved-state bundle, so the info
     * dialog can be rebuilt with the same content after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only while a fetch is running or about
     * to start. It is saved in the bundle, and onCreate uses it to choose a playlist load age of
     * 0.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The uri last reported by StreamInfoTask2's onError. isBadHtmlChanged compares against it, so
     * a live stream that already failed is not fetched again and empty info is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources say the list is built by the playlist manager; this also
     * enables the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the service and the playlist are ready. onCreate resets
     * it to false, and it is cleared whenever it is acted on.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change
     * after onPause. It keeps onDestroy and onUserLeaveHint from stopping playback. onPause resets
     * it, so a plain leave still stops playback.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * shows it once the item is available.
     */
    private boolean refreshProgressActive;
    private boolean needRefreshAction;
    /**
     * The list currently shown. It is replaced wholesale by the service's playlist object or by
     * the manager's loaded or expanded result.
     */
    private Playlist playlist;
    private PlaylistLoader pendingPlaylistLoad;
    /**
     * These view references are looked up lazily on first use and set to null in onStop, so they
     * are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;

    /**
     * Reconciles this screen's playlist with whatever the service already holds, then runs any
     * auto-play that was waiting for the connection.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The service instance comes from the binder's serviceRef. A null result is tolerated
            // because the next check requires audioService to be non-null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already plays a non-empty playlist with the same identity, its
                // object is adopted so the rows show the service's current track. A different
                // non-empty playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio133882.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio133882.this.playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable playlist, so this screen's list is handed over,
                    // with player type 1 and auto-play off, as on the other hand-over paths.
                    audioService.setPlaylist(Audio133882.this.playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index from the launching intent takes precedence over the
                // generic start-at-track-0 request; the return keeps both from firing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file, then merges this activity's own cache file into it
            // and deletes the source.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio133882_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheServiceBound = false;
            // Any queued playlist load is dropped when the cache service goes away.
            pendingPlaylistLoad = null;
        }
    };

    /**
     * Flips the time label between VISIBLE and INVISIBLE. INVISIBLE keeps its space so the
     * row does not shift while blinking.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                // Toggled after being applied, so the label alternates on each tick: false shows
                // INVISIBLE, then true shows VISIBLE on the next tick.
                Audio133882.this.blinkVisible = !Audio133882.this.blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, and reschedules itself every
     * 1000 ms only while the service reports playing, so the loop ends on its own once playback
     * stops.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is still set and the label
                    // shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio133882.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only for a non-null uri that differs from the last failed one; a null uri yields false,
     * which makes onPrepareDialog show empty info.
     */
    private boolean isBadHtmlChanged(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the "listening to" text for one item. With a title, artist, album and year, each
     * present only when non-empty, are added in brackets. For example, title T with artist A and
     * year Y gives "T (A, Y)", and title T with only album B gives "T (B)". A remote item gets its
     * uri appended after a space. Without a title the uri alone is used, and with neither the text
     * is empty. The result is always passed through the R.string.listening_to format.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String label;
                // Without any of artist, album or year, the bare title is used with no brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        final StringBuilder builder = new StringBuilder().append(details);
                        String artistAndAlbum;
                        if (hasAlbum) {
                            artistAndAlbum = artist + ", " + album;
                        }
                        else {
                            artistAndAlbum = artist;
                        }
                        String withArtist = builder.append(artistAndAlbum).toString();
                        if (hasYear) {
                            withArtist = withArtist + ", " + year;
                        }
                        details = withArtist;
                    }
                    else if (hasAlbum) {
                        String withAlbum = details + album;
                        if (hasYear) {
                            withAlbum = withAlbum + ", " + year;
                        }
                        details = withAlbum;
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    label = details + ")";
                }
                else {
                    label = title;
                }
                String labelWithUri = label;
                if (audioItem.isRemote()) {
                    String prefix;
                    if (label.length() > 0) {
                        prefix = label + " ";
                    }
                    else {
                        prefix = label;
                    }
                    labelWithUri = prefix + audioItem.uri;
                }
                text = labelWithUri;
            }
            else {
                if (audioItem.uri != null) {
                    if (audioItem.uri.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 50, the write-settings screen opened by
        // requestWriteSettingsPermission, is handled. The result code is not read;
        // canWriteSettings is checked again instead. If access was granted and a choice is parked,
        // the flow continues to the storage-permission step. Otherwise the parked choice is
        // cleared.
        if (requestCode != 50) {}
        else if (this.canWriteSettings()) {
            if (this.pendingRequestCode != -1 && this.pendingItemPosition != -1) {
                this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemPosition);
            }
        }
        else {
            this.pendingRequestCode = -1;
            this.pendingItemPosition = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio133882_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Category label used with the analytics events logged by this screen.
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return Audio133882.parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Routes the transport buttons. Play hands the playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist. Pause and stop forward the service's
     * actions. Previous and next go to the service only when it plays this playlist; otherwise
     * they just move the local index and redraw the rows. Repeat cycles through its modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    // The intent targets the bound service's own class, with the action string the
                    // service reports for play.
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    // Records a "Play" event under the "Soundboard" category for this screen.
                    getSoundboardEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio133882");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // isPlayingOwnPlaylist also guarantees that audioService is non-null before it is
                // dereferenced.
                if (this.isPlayingOwnPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null) {
                    // Nothing is playing from this list, so only the highlighted row changes; the
                    // adapter redraw shows the new current index.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingOwnPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle mode is computed but not applied.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                }
                else {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }
            }
            else {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and toasts the matching
                // message each time. Any other value is left unchanged.
                if (id == R.id.indicator_repeat) {
                    final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The setup order matters: the broadcast manager must exist before onStart registers
     * receivers, and the recycler and layout manager must exist before refreshAdapter runs. Saved
     * state is restored before the playlist source is chosen, because the restored flags influence
     * the load age.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio133882_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only fills in the default when no source id is set yet.
        if (listeningSourceId == -1) {
            listeningSourceId = AppNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The bundle keys here, including the odd "LastBad7Html", must match those written in
            // onSaveInstanceState exactly, or the values come back null or false.
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Puts the restored status text back into the title label right away.
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            // A refresh progress indicator that was showing before recreation is requested again;
            // it appears once the menu is built.
            refreshProgressActive = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track was asked for.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is not already loading or expanding, the list source is
        // decided here. Otherwise a result broadcast is already on its way.
        if (!Audio133882_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio133882_track_types, R.array.Audio133882_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 0 ms when restoring during a track-info fetch or while the info
                // dialog is showing, and 86,400,000 ms (24 hours) on a normal start. For example,
                // a cold start with no bundle takes the 24-hour branch.
                final long maxAge = gettingTrackInfo ? 0L : (this.showingTrackInfo ? 0L : 86400000L);
                this.loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // For a non-expandable list, the playlist is built synchronously from the four
                // track resource arrays. It uses the same id, source and modes that expandPlaylist
                // uses, then is shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio133882/playlist_589630_617121_133882";
                final Playlist.PlaylistExpander withTracks = playlistExpander.withResources(this, R.array.Audio133882_track_files, R.array.Audio133882_track_titles, R.array.Audio133882_track_descriptions, R.array.Audio133882_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.className = this.getClass().getName();
                playlist = withTracks.build();
                this.refreshAdapter();
            }
        }
        else {
            // While the manager is busy, the expandable flags are recomputed only on a fresh
            // start; a restored bundle already carried them.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio133882_track_types, R.array.Audio133882_track_files);
            }
            // Only expansion shows progress here. A plain load in flight shows nothing until its
            // broadcast arrives.
            if (Audio133882_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the banner into the content ad container.
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The starting rotation is kept so onPause can recognise a later rotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog shown while info
     * is fetched. onPrepareDialog fills the first and starts the fetch for the second.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both closing paths clear the flag, so onSaveInstanceState no longer
                        // records the dialog as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and clears the item, so a
                        // later recreation does not restart it. removeDialog discards the dialog
                        // so it is rebuilt fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Share is pinned as an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) or removed from the
     * menu entirely. Refresh is kept only when needRefreshAction is set, and any progress
     * requested before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Completes menu setup through the base class's three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback stops when the activity is really destroyed, but not during a configuration change,
     * which retainingInstance marks. The fetch task is cancelled so it cannot call back into a
     * dead activity.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar and overflow items. Items not marked handled fall through to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, because the expanded list is shown through
                // refreshAdapter, which scrolls to the stored index.
                this.saveListIndex();
                this.expandPlaylist();
                getSoundboardEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio133882");
                handled = true;
                break;
            }
            // Menu-driven repeat changes pass a null message, so setRepeatMode shows no toast for
            // them; they need a playlist and otherwise fall through to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text is taken from the service when it is active. Its now-playing text is used
            // unless it is empty or the "no track" placeholder, and a remote item's uri is
            // appended. Without an active service, the local playlist's current item is used. If
            // nothing results, the app name for listeningSourceId fills in.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[] { nowPlayingText });
                    }
                    final AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppNames.getName(this, listeningSourceId) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            // Stop is reported as handled even when no service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * A pause that is not caused by a rotation stops playback, because the rotation captured in
     * onCreate still matches. The scroll position is stored each time, and retainingInstance is
     * reset, since a configuration change sets it again after onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                final int rotation = defaultDisplay.getRotation();
                // Only stop playback when the pause is not caused by a rotation.
                if (displayRotation == rotation) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        this.saveListIndex();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each optional section (artist, album, year, shoutcast, description) shows its
     * heading, divider and text only when its value is non-empty, and is GONE otherwise. For
     * dialog 3, preparing the dialog is what starts the fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        // A missing or empty title falls back to the "no title" string rather than
                        // hiding the row.
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the ScrollView has laid out the new
                            // text; scrolling before layout would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem gettingTrackInfoItem = this.gettingTrackInfoItem;
            if (gettingTrackInfoItem != null) {
                // Live streams use StreamInfoTask2, unless this uri is the one that failed last
                // time, in which case empty info is shown straight away.
                if (gettingTrackInfoItem.type.isLiveStream()) {
                    if (this.isBadHtmlChanged(gettingTrackInfoItem.uri)) {
                        this.gettingTrackInfoItem = gettingTrackInfoItem;
                        final StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
                            @Override
                            public final void onError(final String lastBadHtml, final int errorCode) {
                                Audio133882.this.lastBadHtml = lastBadHtml;
                            }

                            @Override
                            public final void onTrackInfo(final TrackInfo2 trackInfo2) {
                                Audio133882.this.showTrackInfo(gettingTrackInfoItem, trackInfo2);
                            }
                        });
                        trackInfoTask = streamInfoTask2;
                        streamInfoTask2.execute(new String[] { gettingTrackInfoItem.uri });
                        return;
                    }
                    this.showTrackInfo(gettingTrackInfoItem, TrackInfo2.empty());
                    return;
                }
                this.gettingTrackInfoItem = gettingTrackInfoItem;
                final TrackInfoListener trackInfoTaskDelegate = new Audio133882TrackInfoListener(this, gettingTrackInfoItem);
                // Bundled assets are opened with AssetManager.openFd under the playlist folder
                // when one is set. For example, folder "sounds" and uri "a.wav" gives
                // "sounds/a.wav"; with no folder, the uri is used as is.
                if (gettingTrackInfoItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskDelegate);
                    trackInfoTask = assetInfoTask;
                    try {
                        final String uri = gettingTrackInfoItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        String path;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + uri;
                        }
                        else {
                            path = uri;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio133882.this, String.format(Audio133882.this.getString(R.string.track_info_asset_not_found), gettingTrackInfoItem.title, gettingTrackInfoItem.uri), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read with StreamInfoTask.
                final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoTaskDelegate);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[] { gettingTrackInfoItem.uri });
                return;
            }
            // With no item to fetch, dialog 3 is removed on the next loop turn instead of inside
            // the preparation call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry for the stored mode. Any mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. An empty result array counts
        // as a denial. The pending values are cleared afterwards for every request code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingItemPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingItemPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingItemPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemPosition = -1;
    }

    /**
     * Coming back to an expandable list re-syncs it with the manager's last state. EXPANDED
     * triggers a fresh expansion, SAVED reloads with the 24-hour limit, and any other status
     * leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio133882_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only during a configuration change, which lets onDestroy keep playback going across it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fetch item only when one exists. The dialog scroll offset is captured only while
     * the info dialog is showing. Every key must match the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Player type is refreshed on each start. Binding uses the soundboard START action and flag 1
     * (BIND_AUTO_CREATE), so the service is created if needed. Three local receivers are
     * registered, each guarded against double registration: playback events, ringtone results and
     * playlist manager results.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            final Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            this.bindService(intent, audioServiceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            // The DEFAULT category is added to each filter, as well as the actions.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * The expandable list is saved unless the manager is already saving or expanding. The
     * background status task is cancelled. Unbinding also clears serviceStarted so the next
     * onStart binds again. The receivers are unregistered so no broadcast reaches a stopped
     * screen, and cached views are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio133882_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (statusLoaderTask != null) {
            statusLoaderTask.cancel(true);
            statusLoaderTask = null;
        }
        if (serviceBound) {
            this.unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int statusBarColor) {
        // -1 means no toolbar colour was produced; the previous value is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through the home key or a similar user action stops playback, except during a
        // configuration change.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Called from the fetch tasks' callbacks. The fetch state is cleared at once, and the rest is
     * posted to the main thread: the progress dialog is removed, the fields are filled, the scroll
     * is reset to the top, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem gettingTrackInfoItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio133882.this.removeDialog(3);
                    Audio133882.this.setTrackInfoFields(gettingTrackInfoItem, trackInfo);
                    Audio133882.this.trackInfoScrollY = 0;
                    Audio133882.this.showingTrackInfo = true;
                    Audio133882.this.showDialog(2);
                    Audio133882.this.isBadHtmlChanged(gettingTrackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Real stream info, meaning anything other than the shared empty instance (compared by
     * identity), appends the song title after a blank line and builds the shoutcast block. The
     * block has one line each for online/offline status, current and unique listeners, peak,
     * maximum and bitrate. For example, item "Radio" with song "Tune" gives "Radio", a blank line,
     * then "Tune". Artist, album and year are always cleared here, so those sections stay hidden.
     */
    private void setTrackInfoFields(final AudioItem item, final TrackInfo2 trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A non-zero status counts as online.
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, new Object[] { trackInfo.currentListeners, trackInfo.uniqueListeners }) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, new Object[] { trackInfo.peakListeners }) + lineSeparator
                    + getString(R.string.metadata_max_listeners, new Object[] { trackInfo.maxListeners }) + lineSeparator
                    + getString(R.string.metadata_bitrate, new Object[] { trackInfo.bitrate });
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds. The outcome arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        // Uses the same playlist file name as savePlaylist and expandPlaylist, so load, save and
        // expand all work on one stored copy.
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.action.LOAD", null, this, Audio133882_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio133882_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getSoundboardEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio133882");
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
     * id carries the row position; onContextItemSelected reads both back. The ringtone entry is
     * offered only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id, with the item id as the row position. Every handled group returns
     * true, even when the action is switched off or the lookup fails, so the click is always
     * consumed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Ringtone-type actions first need write-settings access. With it, the flow moves on
            // to the storage permission step; without it, the user is sent to the system settings
            // screen with the choice parked.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            // Shares the tapped row's formatted text. A toast explains when there is no playlist
            // or the row has no item.
            case 4: {
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            final String nowPlayingText = this.buildNowPlayingText(item);
                            String shareText;
                            if (nowPlayingText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { AppNames.getName(this, listeningSourceId) });
                            }
                            else {
                                shareText = nowPlayingText;
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Opening dialog 3 triggers the fetch through onPrepareDialog.
            case 6: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.gettingTrackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Download-then-play. A PendingIntent for AudioService's play action carries the track
            // index, playlist id, manager prefix and title, plus a nested PendingIntent that
            // reloads this playlist file. The cache service fires it once the file is ready.
            case 11: {
                if (playlist == null) {
                    return true;
                }
                final AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code. With flags 0, the system would
                    // otherwise hand back an earlier matching PendingIntent with its old extras.
                    final int requestCode = RequestCodes.next();
                    final Playlist playlist = this.playlist;
                    final String title = item.title;
                    final Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    if (playlist != null) {
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio133882_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio133882_PlaylistManager.createLoadIntent(this, "Audio133882_playlist.json");
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service takes the download directly. Otherwise an explicit
                    // DOWNLOAD intent carries the uri, the auto-play flag and the PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, true, pendingIntent);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(downloadIntent);
                    }
                    getSoundboardEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio133882");
                    return true;
                }
                return true;
            }
            // Queues a download without auto-play; live streams and non-cacheable items are
            // skipped.
            case 12: {
                if (playlist == null) {
                    return true;
                }
                final AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(item.uri);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                getSoundboardEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio133882");
                return true;
            }
            // Pause, and stop in the next group, only act when the service plays this playlist and
            // the row is its current track.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            // Restart from the beginning. For the row that is currently playing, the player seeks
            // to 0 and the saved progress is reset. For any other row, only the cached progress is
            // reset, which needs the cache service. Rows are redrawn when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Marks the row current and starts the service at that index, but only when the adapter has an
     * item there and the service is connected. Without a service nothing starts; the connection
     * callback handles autoPlayTrackIndex instead. A bind with the same play intent follows when
     * no binding is active.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropped so the next status update looks the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                this.bindService(intent, audioServiceConnection, 1);
            }
        }
    }

    /**
     * requestCode is a request code from 1 to 3 and position is a list position. Both are parked
     * first so the permission callback knows which item and type to finish.
     */
    private void setRingtoneWithPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemPosition = position;
        // If the permission is missing, a rationale dialog is shown when the system asks for one;
        // otherwise the permission is requested directly. In both cases the work finishes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio133882.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                return;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // With storage permission already granted, the work finishes here. Request code 3 maps to
        // type 4, matching getRingtoneTypeName, and the parked values are cleared.
        switch (requestCode) {
            case 1: {
                this.setRingtoneOrSound(position, 1);
                break;
            }
            case 2: {
                this.setRingtoneOrSound(position, 2);
                break;
            }
            case 3: {
                this.setRingtoneOrSound(position, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemPosition = -1;
    }

    /**
     * Requires mounted external storage, a playlist and a valid row. Live streams are refused, and
     * so is the ringtone type on devices without telephony. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type. Each refusal is explained with a toast that
     * names the type.
     */
    private void setRingtoneOrSound(final int position, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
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
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parks the choice, then asks the user. OK opens the system's write-settings screen for this
     * package with request code 50, which onActivityResult picks up. Cancel, the negative button
     * or dismissing the dialog clears the parked choice.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingItemPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        Audio133882.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * Accepts only types 1, 2 and 4; anything else throws IllegalArgumentException. The callers
     * here pass only those three values.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case 1: {
                stringId = R.string.ringtone;
                break;
            }
            case 2: {
                stringId = R.string.notification_sound;
                break;
            }
            case 4: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(stringId);
    }

    /**
     * The text is stored even when the view cannot be found, so it is still saved and restored.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise it checks the path
     * that the cache service reports for the file.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the which argument (-1
     * for positive).
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only when the service is connected and holds a playlist with the same identity as this
     * one.
     */
    private boolean isPlayingOwnPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Yields "soundboard_event".
     */
    private static String getSoundboardEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Puts a skeleton playlist with this list's id, source and modes into the manager's static
     * slot, then asks the manager to expand the four resource arrays and save the result to the
     * playlist file. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast. The
     * application context is used for the intent, and progress is shown until the result comes
     * back.
     */
    private void expandPlaylist() {
        final Context applicationContext = this.getApplicationContext();
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.action.EXPAND", null, applicationContext, Audio133882_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio133882/playlist_589630_617121_133882";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio133882_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio133882_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio133882_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio133882_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio133882_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio133882_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * The playlist must sit in the manager's static slot before the SAVE intent is sent, because
     * the manager reads it from there.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.action.SAVE", null, this, Audio133882_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio133882_playlist.json");
        Audio133882_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track if it plays the same playlist.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // When the service plays a playlist that does not match this one but has the same identity
        // as the new list, the current track is carried across. The service's index is kept if it
        // points at the item the service is actually playing. Otherwise the item is looked up in
        // the new list, first by equality and then by uri. For example, a service index of -1 with
        // the current item at row 5 of the new list gives index 5.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service plays some other playlist, so it is not touched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that could not be found (-1) leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback position moves to the new list whenever the service had a
                // playlist, and the list is then handed over.
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It scrolls to
     * the row stored by saveListIndex, defaulting to 0. Any pending auto-play starts only if the
     * service is stopped, or paused on a different playlist, so playback the user already started
     * is not interrupted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio133882));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(autoPlayTrackIndex);
                }
                // The explicit index is consumed even when it could not play, so it runs at most
                // once.
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name in the shared
     * "SoundBoardActivity" preferences, written synchronously with commit. A toast is shown only
     * for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (errorToast == null) {
                errorToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (errorToast != null) {
                errorToast.setText(message);
                errorToast.show();
            }
        }
    }

    /**
     * Reads the stored enum name, defaulting to OFF. Renaming a RepeatMode constant would make
     * valueOf throw for older stored values. The playlist, service and OFF fallbacks apply only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * The starting value is never null, so this always returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Stores the first fully visible row under "listIndex" in this activity's preferences, for
     * refreshAdapter to scroll back to. -1, as returned for an empty list or a row taller than the
     * screen, is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    edit.commit();
                }
            }
        }
    }

    /**
     * Before API 23 there is no write-settings permission to check, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as telephony present.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as a progress indicator when the item exists.
     * Otherwise the request is kept in refreshProgressActive for onCreateOptionsMenu to apply.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        refreshProgressActive = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Acts only while the service plays this screen's playlist. STATE_CHANGED redraws the rows.
     * POSITION_CHANGED moves the seek bar and time label to SEEK_POSITION, defaulting to 0. ERROR
     * shows the message in the title label.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingOwnPlaylist()) {
                return;
            }
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            else if (!"com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED adopts the manager's playlist and saves it
     * again. NOT_LOADED falls back to a fresh expansion. EXPANDED adopts the result without
     * saving, because the expand request already asked for a save, and hides progress. ERROR hides
     * progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updatePlaylist;
                // Checked before the playlist is replaced: the new list goes to the service only
                // if the service has none or plays the list being replaced.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updatePlaylist = true;
                }
                else {
                    updatePlaylist = false;
                }
                // The stored repeat and shuffle modes override whatever the loaded data carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio133882_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file is rebuilt from the track resources.
                expandPlaylist();
                return;
            }
            if ("com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaylist;
                if (Audio133882.this.audioService != null && (Audio133882.this.audioService.getPlaylist() == null || Audio133882.this.audioService.getPlaylist().isSamePlaylist(Audio133882.this.playlist))) {
                    updatePlaylist = true;
                }
                else {
                    updatePlaylist = false;
                }
                final Playlist.RepeatMode repeatMode = Audio133882.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio133882.this.getShuffleMode();
                final Playlist currentPlaylist = Audio133882_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio133882.this.playlist = currentPlaylist;
                    Audio133882.this.playlist.repeatMode = repeatMode;
                    Audio133882.this.playlist.shuffleMode = shuffleMode;
                    Audio133882.this.syncServicePlaylist(Audio133882.this.playlist);
                    Audio133882.this.refreshAdapter();
                    if (updatePlaylist) {
                        Audio133882.this.audioService.setPlaylist(Audio133882.this.playlist);
                        Audio133882.this.audioService.playerType = 1;
                    }
                }
                Audio133882.this.hideRefreshProgress();
                return;
            }
            if (!"com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvaza.sfxclashroyale.Audio133882.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must be a PlaylistStatus constant; valueOf throws for any
                    // other name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio133882.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles, off the UI thread, each playlist item's cache record with the files on disk and
     * with the player's state, and reports whether anything changed. The activity field must be
     * set before execute, because doInBackground reads the activity's fields directly.
     */
    final class PlaylistStatusLoaderTask extends AsyncTask {
        Audio133882 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Saved entries are confirmed only while NetworkState.isWifi() is true and the
                // file exists. Queued downloads are resumed only while NetworkState.isConnected()
                // is true.
                final boolean storageAvailable = NetworkState.isWifi();
                final boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    final boolean ownPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in as the
                    // current one, so no row matches as current.
                    final AudioItem currentItem = ownPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved entry whose file check fails is marked unsaved. A
                                // downloaded but unsaved entry becomes saved if its file exists,
                                // and is reset to NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ownPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Any other player state leaves it
                            // unchanged.
                            if (ownPlaylist && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the saved and downloaded flags are reconciled with
                    // the files; player states are not touched.
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // The rows are redrawn only when the task finished uncancelled, something changed, and
            // the list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
