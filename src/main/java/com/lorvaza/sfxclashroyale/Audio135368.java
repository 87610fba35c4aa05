/*
 * A soundboard screen that lists the tracks of one playlist in a RecyclerView, plays them through
 * a bound AudioService and can hand a track to SetRingtoneService as ringtone, notification or
 * alarm sound. The playlist is either built at once from resource arrays or, when those arrays
 * make it expandable, requested from Audio135368_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. Receivers and the service binding are set up in onStart
 * and torn down in onStop. Fields such as playlist, audioService,
 * pendingSoundType/pendingItemPosition and pendingItem/trackInfoTask carry state between lifecycle
 * callbacks, permission round trips and the two managed track-info dialogs. Playback is stopped
 * when the user leaves or the activity is destroyed, but not when the pause comes from a rotation
 * or a retained configuration change.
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

import com.lorvaza.sfxclashroyale.CacheItem.CacheState;
import com.lorvaza.sfxclashroyale.Playlist.RepeatMode;
import com.lorvaza.sfxclashroyale.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own listener for the transport buttons (onClick), row taps (onItemClick) and row
 * long presses (onCreateItemContextMenu), so the adapter and layout call straight back into this
 * activity.
 */
public class Audio135368 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static so one checker is shared by every instance; isParentReachable asks it whether the
     * "material" parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Stays -1 until onCreate asks AppNames for the default index; the share paths use it to name
     * the app when no track text is available.
     */
    int appId = -1;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null exactly while registered with broadcastManager; onStart registers it and onStop
     * unregisters and clears it, so the null check prevents double registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Decided from the track type and file resource arrays in onCreate (or restored from the
     * bundle). When true the playlist comes from the manager service and is saved in onStop and
     * reloaded or re-expanded in onRestart; when false it is built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs before onDestroy on a
     * configuration change, so onDestroy and onUserLeaveHint leave playback running; onPause
     * resets it for the next cycle.
     */
    private boolean retainingInstance;
    /**
     * Together with pendingItemPosition this remembers which system sound (1 ringtone, 2
     * notification, 3 alarm) was asked for on which row while a permission or settings screen is
     * open; -1 in either means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingItemPosition = -1;
    /**
     * When true, the first track is played once both the service and the playlist are ready;
     * onCreate starts it false and the two places that act on it reset it after use.
     */
    private boolean startFromFirstTrack;
    /**
     * Cached lookup of the track title view; cleared in onStop and after starting playback so
     * setTrackTitle finds it again.
     */
    private TextView titleView;
    /**
     * Local broadcast manager on which all three receivers are registered, so only in-process
     * broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These four flags gate both which context menu entries are added and whether
     * onContextItemSelected acts on them; ringtoneAllowed is further combined with isPhoneDevice.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Controls whether the toolbar share item is kept (and pinned as an action) or removed in
     * onCreateOptionsMenu.
     */
    private boolean shareVisible = false;
    private boolean cacheServiceBound;
    /**
     * True while the track info dialog is showing; saved in the instance state so the dialog
     * content survives recreation, and it also makes onCreate request the playlist with a max age
     * of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog to fill the
     * dialog, and saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the "getting track info" progress dialog
     * should start or continue a fetch, and saved under "GettingTrackInfo" so the fetch can resume
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled and cleared in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo once a result is shown.
     */
    TrackInfoTask trackInfoTask;


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the one requestWriteSettings uses for the system write-settings
        // screen; resultCode is not trusted, the permission is checked again with canWriteSettings
        // instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; for example a request for a notification
                // sound on row 5 resumes as requestSystemSound(2, 5), which then goes on to the
                // storage permission step.
                if (pendingSoundType != -1 && pendingItemPosition != -1) {
                    requestSystemSound(pendingSoundType, pendingItemPosition);
                }
            } else {
                // The user came back without granting the permission, so the pending request is
                // dropped.
                pendingSoundType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

   /**
    * Second step of setting a system sound, after write-settings is granted: it also needs storage
    * permission. The pending values are stored first because the permission answer arrives
    * asynchronously in onRequestPermissionsResult, which reads pendingItemPosition.
    */
   private void requestSystemSound(int soundType, int position) {
       pendingSoundType = soundType;
       pendingItemPosition = position;
       // With storage permission already granted the sound is applied at once below; otherwise the
       // method asks for it and returns.
       if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
           // When the platform says a rationale should be shown, an OK/Cancel alert explains the
           // request before asking again.
           if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
               String message = getString(R.string.file_save_permission_request);
               showCancelableAlert(message, new DialogInterface.OnClickListener() {
                            @Override
                           public final void onClick(DialogInterface dialog, int which) {
                         switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingItemPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                       // The request code is the sound type (1, 2 or 3), which is
                                       // what onRequestPermissionsResult switches on to pick the
                                       // system sound to set.
                                       ActivityCompat.requestPermissions(Audio135368.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        break;

                                    default:
                                        pendingSoundType = -1;
                                       pendingItemPosition = -1;
                                      break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                           @Override
                            public final void onCancel(DialogInterface dialog) {
                              pendingSoundType = -1;
                                pendingItemPosition = -1;
                            }
                        }
                );
            } else {
                // Same request code convention as above, using soundType directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
            // The sound is applied later, in onRequestPermissionsResult, so the pending values
            // must stay set here.
            return;
        }
        // Maps the menu sound types to the type codes setSystemSound and getSoundTypeName use: 1
        // to 1 (ringtone), 2 to 2 (notification) and 3 to 4 (alarm sound).
        switch (soundType) {
            case 1:
                setSystemSound(position, 1);
                break;
            case 2:
                setSystemSound(position, 2);
                break;
            case 3:
                setSystemSound(position, 4);
                break;
        }
       // The request is complete, so the pending state is cleared to keep a later settings result
       // from replaying it.
       pendingSoundType = -1;
       pendingItemPosition = -1;
    }
    /**
     * Produces "soundboard_event" by lowercasing the literal and appending the suffix.
     */
    private static String getEventPrefix() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Row tap handler from PlaylistAdapter.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored, so a tap reported without a valid adapter position does
        // nothing.
        if (position < 0) {
            return;
        }
        playItem(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        // Records a "Play" analytics event for this screen after starting the track.
        Analytics.logEvent("Soundboard", "Play", "Audio135368");
    }

    /**
     * Asks Audio135368_PlaylistManager to load "Audio135368_playlist.json" with the given
     * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The action, target class and extras must match what Audio135368_PlaylistManager reads;
        // the same filename is used when saving in persistPlaylist.
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.action.LOAD",
                null, this, Audio135368_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135368_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the share text for one item. With a title it appends the non-empty album, artist and
     * year in parentheses, separated by commas, then the uri if the item is shareable; without a
     * title it falls back to the uri. For example title "Intro", no album, artist "B" gives "Intro
     * (B)".
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Shareable items get their uri appended after a space, so the shared text links
                // to the track.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text is passed through the listening_to format string, so the returned
        // string comes from that resource.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets up the list, restores saved state, reads the autoplay request and then either starts
     * loading the playlist through the manager service or builds it directly from resources.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be obtained before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio135368_activity_title);
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate on this instance fills appId; a value set earlier is kept.
        if( appId == -1 ) {
            appId = AppNames.getDefaultIndex( this );
        }

        // Becomes true when a track-info fetch was pending before recreation; it then decides the
        // playlist max age below.
        boolean toShowTrackInfo = false;

        // Restores everything onSaveInstanceState wrote; the key strings must stay identical in
        // both methods.
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restoring lastBadHtml keeps isNewHtml from starting a fresh fetch for a stream that
            // already failed.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means the progress dialog will be re-shown and
            // onPrepareDialog will restart the fetch for that item.
            toShowTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status line (for example the last playback error) is put back on screen
            // right away.
            if( statusText != null ) {
                setTrackTitle( statusText );
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // "AutoPlayTrack" asks for a track index to start once the service and playlist are ready;
        // -1 means no autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirstTrack = false;
        // If the manager is already loading, no second load is started; its result still arrives
        // as a broadcast to PlaylistManagerReceiver once it is registered in onStart.
        if (!Audio135368_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio135368_track_types, R.array.Audio135368_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh action in the toolbar.
                needRefreshAction = true;
                // A max age of 0 is passed while track info is showing or being fetched; otherwise
                // 86400000 ms, that is one day.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !toShowTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the remembered shuffle and repeat modes, so the list can be filled
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio135368/playlist_589630_617121_135368";
                expander = expander.withResources(this, R.array.Audio135368_track_files, R.array.Audio135368_track_titles,
                        R.array.Audio135368_track_descriptions, R.array.Audio135368_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshRecycler();
            }
        } else {
            // A load is in progress: on a fresh start the expandable flag and refresh action are
            // worked out here; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio135368_track_types, R.array.Audio135368_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh indicator is shown; startRefreshIndicator
            // defers it until the menu exists.
            if (Audio135368_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        // The rotation at creation is stored so onPause can tell a rotation-driven pause from the
        // user leaving.
        WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Stops playback when the activity really goes away; on a retained configuration change
     * retainingInstance is true and playback continues.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !retainingInstance) {
            boolean playing = audioService.isPlaying();
            if (playing) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                       null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        // Cancelling the info task keeps its result from arriving after the activity is gone.
        if( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        pendingItem = null;

        // Drops the service reference; the binding itself is released in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stops playback when the activity is paused while the display still has the rotation recorded
     * in onCreate. For example recorded rotation 0 and device turned to 1: onPause sees 1, so
     * playback keeps running for the new instance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if( audioService != null ) {
            boolean playing = audioService.isPlaying();
            if (playing) {
                final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (defaultDisplay != null) {
                    final int rotation = defaultDisplay.getRotation();
                    if (displayRotation == rotation) {
                        Intent actionIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(actionIntent);
                    }
                }
            }
        }
        // Saves the scroll position so refreshRecycler can restore it next time.
        saveListIndex();
        // Cleared here so that a later onDestroy or onUserLeaveHint only keeps playing if a new
        // retain happened after this pause.
        retainingInstance = false;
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
     * Called during a configuration change before onDestroy; the flag tells onDestroy and
     * onUserLeaveHint not to stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and refresh state that onCreate reads back; every key here has a
     * matching read there.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState( savedInstanceState );
        // Written only when a fetch is pending, so on restore the missing key reads as null and no
        // fetch restarts.
        if( pendingItem != null ) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem );
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml );
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is not written.
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText );
    }

    /**
     * Binds the playback service and registers the three local receivers; onStop undoes each of
     * these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preference value replaces the PlayerType.STREAM default on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested prevents a second bind while the first is still connecting;
        // serviceBound is only set in onServiceConnected.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            // Player type 1 is the value this screen sets on the service everywhere it touches it.
            startIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver fields are null exactly when unregistered, which keeps each one from being
        // registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for every playlist manager outcome: loaded, not loaded, saved, expanded and
        // error.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves the playlist, cancels background work, unbinds the service and unregisters the
     * receivers registered in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved through the manager unless a save is already running.
        if (playlistExpandable && !Audio135368_PlaylistManager.isSaving(this)) {
            persistPlaylist();
        }
        // The cache sync task reads this activity's fields in the background, so it is cancelled
        // before the activity stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both binding flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Cached views are dropped; setTrackTitle, setTimeText and position broadcasts look them up
        // again, and the seek bar updater skips while seekBar is null.
        titleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * Called when the user leaves by their own action, such as pressing Home; playback is stopped
     * unless the instance is being retained across a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * Checks the repeat submenu item that matches the current repeat mode; OFF and any other value
     * fall through to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if( repeatMenuItem != null ) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if( subMenu != null ) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch( repeatMode ) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem( itemId );
                if( item != null ) {
                    item.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removes the share and refresh items when they do not apply and keeps a reference to the
     * refresh item so its progress view can be expanded later.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        boolean visible = shareVisible;
        if( visible ) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        visible = needRefreshAction;
        if( visible ) {
            // If startRefreshIndicator ran before the menu existed, startProgressWhenActionReady
            // is set and the indicator is started now.
            refreshMenuItem =  menu.findItem(R.id.refresh);
            if(startProgressWhenActionReady) {
                startRefreshIndicator();
            }
        } else {
            // Clearing the reference makes startRefreshIndicator and stopRefreshIndicator do
            // nothing with the removed item.
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles toolbar actions; items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            // Share text prefers what the service is playing: its now-playing text unless it is
            // the no_track string, then the item uri if shareable. Without an active service it
            // uses the playlist's current item, and with nothing at all it names the app.
            case R.id.share:
                String listeningTo = "";
                if( audioService != null && audioService.isActive() ) {
                    String title = audioService.getNowPlayingText();
                    if( title != null && title.length() > 0 && title.compareTo( getString(R.string.no_track) ) != 0 ) {
                        listeningTo = getString(R.string.listening_to, title );
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if( audioItem != null && audioItem.isShareable() ) {
                        if( listeningTo.length() > 0 ) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem  audioItem = playlist.getCurrentItem();
                    listeningTo = getListeningToText( audioItem );
                }
                if( listeningTo.length() == 0 ) {
                    listeningTo = getString( R.string.listening_to, AppNames.getName( this, appId ) );
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo );
                startActivity(shareIntent);
                handled = true;
                break;
            // This screen has no current-track view to go to, so the action only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Repeat changes apply only when a playlist exists; text is null so setRepeatMode
            // shows no toast.
            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null );
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                mode = ShuffleMode.SEQUENTIAL;
                break;

            // Saves the scroll position first, then rebuilds the playlist from resources through
            // the manager and logs a "Refresh" event.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio135368");
                handled = true;
                break;
            }

            // Stop is sent to the service as an intent; without a service nothing happens but the
            // item still counts as handled.
            case R.id.stop:
                if( audioService != null ) {
                    Intent actionIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(actionIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Falls back to the superclass, which returns whether it handled the item.
        if(!handled) {
            if(super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    /**
     * The menu item id carries the row position and the group id selects the action, which is how
     * onContextItemSelected knows what to do on which row.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is only offered on devices with a phone radio.
            if( ringtoneAllowed && isPhoneDevice() ) {
                contextMenu.add( 1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if( notificationAllowed ) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if( alarmAllowed ) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if( shareAllowed ) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context menu actions by group id: 1 to 3 set system sounds, 4 shares, 6 shows
     * track info, 11 to 19 control caching and playback for the row whose position is the item id.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int selectedItem = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (selectedItem != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch( groupId ) {
                    // Each system sound first needs permission to write settings; without it the
                    // user is sent to the settings screen and the request resumes in
                    // onActivityResult.
                    case 1:
                        if( ringtoneAllowed ) {
                            if( canWriteSettings() ) {
                                requestSystemSound(1, selectedItem);
                            } else {
                                requestWriteSettings( 1, selectedItem );
                            }
                            return true;
                        }
                        break;

                    case 2:
                        if( notificationAllowed ) {
                            if( canWriteSettings() ) {
                                requestSystemSound(2, selectedItem);
                            } else {
                                requestWriteSettings( 2, selectedItem );
                            }
                            return true;
                        }
                        break;

                    case 3:
                        if( alarmAllowed ) {
                            if( canWriteSettings() ) {
                                requestSystemSound(3, selectedItem);
                            } else {
                                requestWriteSettings( 3, selectedItem );
                            }
                            return true;
                        }
                        break;

                    case 4:
                        if( shareAllowed ) {
                            // Shares the listening-to text of the chosen row; toasts report a
                            // missing item or playlist and nothing is started then.
                            Intent shareIntent = null;
                            if( this.playlist != null ) {
                                AudioItem playlistItem = this.playlist.getItem(selectedItem);
                                if( playlistItem != null ){
                                    String shareText = getListeningToText( playlistItem );
                                    if( shareText.length() == 0 ) {
                                        shareText = getString( R.string.listening_to , AppNames.getName( this, appId ) );
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText );
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if( shareIntent != null ) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    // Downloads the item into the cache with autoplay. The play PendingIntent
                    // targets AudioService at this track index and playlist, and a load
                    // PendingIntent for "Audio135368_playlist.json" rides along in the play
                    // intent.
                    case 11: {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(selectedItem);
                            // Only cacheable items that are not live streams can be downloaded.
                            if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                                // The play PendingIntent and the load PendingIntent each get their
                                // own request code from RequestCodes.next().
                                int requestCode = RequestCodes.next();
                                Playlist p = playlist;
                                String title = item1.title;
                                Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", selectedItem);
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                                if (p != null) {
                                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", p.id);
                                }
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio135368_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);
                                }
                                final Intent loadIntent = Audio135368_PlaylistManager.createLoadIntent(this, "Audio135368_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // download is requested by intent with the autoplay extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item1.uri, false, true, pendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item1.uri);
                                        cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Soundboard", "Play", "Audio135368");
                                    return true;
                                }
                                // Reached only when the play PendingIntent could not be created.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    }

                    // Queues a download of the row without autoplay, through the bound cache
                    // service when present or by intent otherwise.
                    case 12: {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(selectedItem);
                            if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item1.uri);
                                    return true;
                                } else {
                                    Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                    return true;
                                }
                            }
                        }
                        break;
                    }

                    // Cancelling needs the bound cache service; without it the menu action falls
                    // through to the default return.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item1 = playlist.getItem(selectedItem);
                            if (item1 != null) {
                                audioCacheService.cancelDownload(item1.uri);
                                return true;
                            }
                        }
                        break;
                    }

                    // Both groups simply play the row and log a "Play" event.
                    case 14:
                    case 15:
                        playItem( selectedItem );
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio135368");
                        return true;

                    // Pauses only when the service is playing this playlist and the row is its
                    // current track.
                    case 16: {
                        AudioService service = audioService;

                        if (service != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(service.getPlaylist()) && this.playlist.isCurrentIndex(selectedItem)) {
                                service.playerType = 1;
                                service.setAutoPlay(false);
                                Intent pauseIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                        }
                        break;
                    }

                    // Stops only when the service is playing this playlist and the row is its
                    // current track.
                    case 17: {
                        AudioService service = audioService;

                        if (service != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(service.getPlaylist()) && this.playlist.isCurrentIndex(selectedItem)) {
                                service.playerType = 1;
                                service.setAutoPlay(false);
                                Intent stopIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                                startService(stopIntent);
                                return true;
                            }
                        }
                        break;
                    }

                    // Rewinds a row: the current track of this playlist is seeked to 0 and its
                    // stored progress cleared; any other row only has its stored progress cleared.
                    // The rows are redrawn when something changed.
                    case 18: {
                       AudioService service = audioService;
                        boolean changed = false;
                        if (service != null && this.playlist != null) {
                            if (this.playlist.isSamePlaylist(service.getPlaylist()) && this.playlist.isCurrentIndex(selectedItem)) {
                                service.playerType = 1;
                                service.setAutoPlay(false);
                                service.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(this.playlist.getUri(selectedItem), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(this.playlist.getUri(selectedItem), 0);
                                changed = true;
                            }
                            if( changed ) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }

                    // Deletes the cached file of the row, through the bound cache service or by a
                    // DELETE intent.
                    case 19: {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(selectedItem);
                            if (item1 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item1.uri);
                                    return true;
                                } else {
                                    Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", item1.uri);
                                    startService(cacheIntent);
                                    return true;
                                }
                            }
                        }
                        break;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if( playlist != null ) {
                AudioItem item1 = playlist.getItem(selectedItem);
                if( item1 != null ) {
                    item1.type.isLiveStream();
                    pendingItem = item1;
                    showDialog( GETTING_TRACK_INFO_DIALOG );
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Reconciles the cache service's entries with the playlist in the background and reports
     * whether any entry changed. It reads activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
         Audio135368 activity;

        @Override
        protected final Object doInBackground( Object[]  arg0) {
            boolean changed = false;
            if( activity.playlist != null ) {
                if( activity.audioCacheService != null ) {
                    // Saved files are kept only while on Wi-Fi; queued downloads are restarted
                    // only while connected.
                    boolean keepOnWiFi = NetworkState.isWifi();
                    boolean missingPlay = NetworkState.isConnected();
                    boolean ok2Keep = false;
                    // ok2Keep is true when the service is playing this playlist; then the
                    // service's current item is compared against each row, otherwise an empty item
                    // that no row should match.
                    if( activity.audioService != null ) {
                        ok2Keep = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                        AudioItem cachedAudioItem = ok2Keep ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int playlistSize = activity.playlist.size();
                        int playlistIndex;
                        // The loop checks isCancelled so onStop's cancel ends it early.
                        for( playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); playlistIndex++ ) {
                            AudioItem playlistItem = activity.playlist.getItem( playlistIndex );
                            if( playlistItem != null ) {
                                String uriString = playlistItem.uri;
                                boolean isCachedItem = playlistItem.isSameAs( cachedAudioItem );
                                if( activity.audioCacheService.hasItem( uriString ) ) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem( uriString );
                                    // A saved entry loses its saved flag when off Wi-Fi or when
                                    // its file is gone from the cache folder.
                                    if( cacheItem.saved ) {
                                        if( !keepOnWiFi || !activity.isCachedFile( cacheItem.fileName ) ) {
                                            activity.audioCacheService.setItemSaved( uriString, false );
                                            changed = true;
                                        }
                                    } else if( cacheItem.state == CacheState.DOWNLOADED ) {
                                        if( keepOnWiFi && activity.isCachedFile( cacheItem.fileName ) ) {
                                            activity.audioCacheService.setItemSaved( uriString, true );
                                        } else {
                                            activity.audioCacheService.setItemStatus( uriString, CacheState.NONE );
                                        }
                                        changed = true;
                                    }
                                    // Download queued content if enabled
                                    CacheState state = cacheItem.state;
                                    // The state read from the entry before the updates above
                                    // decides this step; queued entries are handed back to the
                                    // downloader when connected and still eligible.
                                    if( missingPlay && state == CacheState.QUEUED ) {
                                        if( playlistItem.isCacheable() && !playlistItem.type.isLiveStream() ) {
                                            activity.audioCacheService.queueDownload( playlistItem.uri );
                                        }
                                    } else {
                                        // Stop item that's no longer playing
                                        if( state == CacheState.PLAYING || state == CacheState.STREAMING ) {
                                            if( !ok2Keep || !isCachedItem ) {
                                                activity.audioCacheService.setItemStatus( uriString, CacheState.STOPPED );
                                                changed = true;
                                            }
                                        }
                                    }
                                }
                                // The service's current item gets STREAMING, PLAYING or PAUSED
                                // from the service state; a stopped service leaves the entry
                                // unchanged.
                                if( ok2Keep ) {
                                    if( isCachedItem ) {
                                        CacheState newState = CacheState.NONE;
                                        if( activity.audioService.isPlaying() ) {
                                            if( activity.audioService.isStreaming() ) {
                                                newState = CacheState.STREAMING;
                                            } else {
                                                newState = CacheState.PLAYING;
                                            }
                                        } else if( activity.audioService.isPaused() ) {
                                            newState = CacheState.PAUSED;
                                        } else {
                                            newState = CacheState.NONE;
                                        }
                                        if( newState != CacheState.NONE ) {
                                            activity.audioCacheService.setItemStatus( uriString, newState );
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        int playlistSize = activity.playlist.size();
                        int playlistIndex;
                        for( playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); playlistIndex++ ) {
                            AudioItem playlistItem = activity.playlist.getItem( playlistIndex );
                            if( playlistItem != null ) {
                                String uriString = playlistItem.uri;
                                if( activity.audioCacheService.hasItem( uriString ) ) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                                    if (cacheItem.saved) {
                                        if (!keepOnWiFi || !activity.isCachedFile(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemSaved(uriString, false);
                                            changed = true;
                                        }
                                    } else {
                                        if (cacheItem.state == CacheState.DOWNLOADED) {
                                            if (keepOnWiFi && activity.isCachedFile( cacheItem.fileName ) ) {
                                                activity.audioCacheService.setItemSaved( uriString, true );
                                            } else {
                                                activity.audioCacheService.setItemStatus( uriString, CacheState.NONE );
                                            }
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf( changed );
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if( changed && !isCancelled() && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
    /**
     * True when a service is bound and holds the same playlist as this screen; transport buttons
     * and the audio receiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Before Android M apps may write system settings without asking, so only M and later check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWrite = Settings.System.canWrite( this );
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules it out.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * True when the cache service is bound and the named file exists in its folder; a null or
     * empty name is false.
     */
    private boolean isCachedFile( String fileName ) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    /**
     * Marks the row as current in the playlist, then asks the service to play that index with this
     * playlist. Without a bound service only the current index changes.
     */
    private void playItem( int trackIndex ){
        if( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }
        // The item is looked up through the adapter; a null adapter or item means playback is not
        // started.
        PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
        AudioItem item = null;
        if( adapter != null ) {
            item = adapter.getItem( trackIndex );
        }
        if( item != null ) {
            if( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.playerType = 1;
                audioService.setAutoPlay( false );
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                    startService(playIntent);
                    // The title view is looked up again later, so a layout change after playback
                    // starts is picked up.
                    titleView = null;
                    // If the service is not bound yet, binding with the play intent lets
                    // onServiceConnected hand over the playlist.
                    if(!serviceBound) {
                        serviceBindRequested = true;
                        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                    }
                }
        }
    }

    /**
     * The intent carries only the filename; the playlist object itself is passed through
     * setCurrentPlaylist before the service starts.
     */
    private void persistPlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.action.SAVE", null, this, Audio135368_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135368_playlist.json");
        Audio135368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row; -1 (nothing fully visible) is saved as 0. getPreferences
     * is private to this activity and commit writes synchronously.
     */
    private void saveListIndex() {
        if( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( index == -1 ) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if( sharedPreferences != null ) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index );
                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches the adapter once and afterwards only swaps its playlist, restores the saved scroll
     * position and then handles any pending autoplay.
     */
    private void refreshRecycler() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio135368));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

            }
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if( sharedPreferences != null ) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(index);
            }
        }
            // Autoplay needs both a playlist and a service; otherwise the request stays for
            // onServiceConnected.
            if (playlist != null && audioService != null ) {
                // An explicit autoplay index wins over startFromFirstTrack, and it only starts
                // when the service is stopped or paused on another playlist, so running playback
                // is not interrupted. The index is consumed either way.
                if (autoPlayTrack >= 0 ) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist( servicePlaylist );
                    if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playItem(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (startFromFirstTrack ) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist( servicePlaylist );
                    if( audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playItem(0);
                    }
                } else {
                    // Nothing requested, so startFromFirstTrack is left as it is.
                    return;
                }
                startFromFirstTrack = false;
            }
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder( this )
                    .setTitle( R.string.track_info_dialog_title )
                    .setView( trackInfoView )
                    .setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the dialog by OK or cancel clears showingTrackInfo so its
                            // state is no longer saved as showing.
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialogInterface ) {
                            showingTrackInfo = false;
                        }
                    }) .create();
                return dialog;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage( getString( R.string.getting_track_info ) );
                    progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the fetch and removes the dialog, so it is rebuilt
                // fresh the next time.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialogInterface ) {
                            if( trackInfoTask != null ) {
                                trackInfoTask.cancel( true );
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog( GETTING_TRACK_INFO_DIALOG );
                            }
                        }
                    }  );
                return progressDialog;
        }
        return super.onCreateDialog( id );
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the info fetch for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        switch(id) {
            case TRACK_INFO_DIALOG:
                // The info dialog is only filled while showingTrackInfo is set and its view
                // exists.
                if( !showingTrackInfo || trackInfoView == null ) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if( textView != null ) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(R.string.track_has_no_title);
                    }
                }
                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                // Each optional field hides its heading, line and text when empty, so only known
                // details take space.
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 ){
                    if( artistHeading != null ) {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if( artistLine != null ) {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if( textView != null ) {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( artistHeading != null ) {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if( artistLine != null ) {
                        artistLine.setVisibility( View.GONE );
                    }
                    if( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ){
                    if( albumHeading != null ) {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if( albumLine != null ) {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if( textView != null ) {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( albumHeading != null ) {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if( albumLine != null ) {
                        albumLine.setVisibility( View.GONE );
                    }
                    if( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if( trackInfoYear != null && trackInfoYear.length() > 0 ){
                    if( yearHeading != null ) {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if( yearLine != null ) {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if( textView != null ) {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( yearHeading != null ) {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if( yearLine != null ) {
                        yearLine.setVisibility( View.GONE );
                    }
                    if( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ){
                    if( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }
                    if( shoutcastLine != null ) {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }
                    if( textView != null ) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility( View.GONE );
                    }
                    if( shoutcastLine != null ) {
                        shoutcastLine.setVisibility( View.GONE );
                    }
                    if( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if( trackInfoDescription != null && trackInfoDescription.length() >  0 ){
                    if( descriptionHeading != null ) {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if( descriptionLine != null ) {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }
                    if( textView != null ) {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );
                        // The saved scroll offset is applied after layout via post, because the
                        // content height is not known yet when the text is set.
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
                    if( descriptionHeading != null ) {
                        descriptionHeading.setVisibility( View.GONE );
                    }
                    if( descriptionLine != null ) {
                        descriptionLine.setVisibility( View.GONE );
                    }
                    if( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
                break;
            // Starts the info fetch for pendingItem: live streams with a new url use
            // StreamInfoTask2; other items use AssetInfoTask for assets or StreamInfoTask for
            // uris. Results end in showTrackInfo.
            case GETTING_TRACK_INFO_DIALOG:
                if( pendingItem != null ) {
                    if( pendingItem.type.isLiveStream() ) {
                        if( isNewHtml( pendingItem.uri ) ) {
                            final AudioItem cachedItem = pendingItem;
                            final android.os.Handler handler = this.handler;
                            // Callbacks can arrive off the main thread, so they post to handler
                            // before touching the UI.
                            StreamInfoTask2.DownloadListener streamInfoListener = new StreamInfoTask2.DownloadListener() {
                                @Override
                                public void onTrackInfo(final TrackInfo2 trackInfo) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                                                    showTrackInfo(cachedItem, trackInfo);
                                                } else {
                                                    showTrackInfo(cachedItem, TrackInfo2.empty());
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(final String html, int errorCode) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The error string is stored in lastBadHtml, which
                                                // isNewHtml later compares against item uris.
                                                lastBadHtml = html;
                                                showTrackInfo(cachedItem, TrackInfo2.empty());
                                            }
                                        });
                                    }
                                }
                            };
                            StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(streamInfoListener);
                            pendingItem = cachedItem;
                            trackInfoTask = streamInfoTask2;
                            streamInfoTask2.execute(new String[]{cachedItem.uri});
                        } else {
                            // Same url as the last failure: the dialog shows only the item's own
                            // details, without a fetch.
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    } else {
                        final AudioItem cachedItem = pendingItem;
                        final android.os.Handler handler = this.handler;
                        TrackInfoListener assetInfoListener = new Audio135368TrackInfoListener(this, cachedItem);
                        pendingItem = cachedItem;
                        if( cachedItem.isAsset() ) {
                            AssetInfoTask assetInfoTask2 = new AssetInfoTask(assetInfoListener);
                            trackInfoTask = assetInfoTask2;
                            try {
                                String fileName = cachedItem.uri;
                                // Asset names are resolved inside the playlist folder when it is
                                // set; for example folder "sounds" and uri "a.mp3" open
                                // "sounds/a.mp3".
                                String assetDirectory = playlist != null ? playlist.folder : null;
                                if( assetDirectory != null && !assetDirectory.equals( "" ) ) {
                                    fileName = assetDirectory + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask2.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if( handler != null ) {
                                    final AudioItem cachedItem2 = cachedItem;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(cachedItem2, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(assetInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{cachedItem.uri});
                        }
                    }
                } else {
                    if( handler != null ) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog( GETTING_TRACK_INFO_DIALOG );
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Saved and restored with the instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * False for a null url or one equal to lastBadHtml, which keeps failed streams from being
     * fetched again.
     */
    private boolean isNewHtml( String url ) {
        return !( url == null || url.equals( lastBadHtml ) );
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * info dialog. With stream info the title becomes the item title, two line separators and the
     * song title, for example "Radio", blank line, "Song", plus a status and listeners summary.
     */
    void showTrackInfo( final AudioItem item, final TrackInfo2 trackInfo ) {
        pendingItem = null;
        trackInfoTask = null;
        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog( GETTING_TRACK_INFO_DIALOG );
                    String shoutcastInfo = "";
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String separator = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? (item.title + separator + separator + trackInfo.getSongTitle()) : item.title;
                        shoutcastInfo = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString( R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners ) + separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator + getString( R.string.metadata_bitrate, trackInfo.bitrate );
                    } else {
                        trackInfoTitle  = item.title;
                    }
                    // Artist, album and year are cleared here, so the dialog shows only title,
                    // stream details and description.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // skips filling when it is false.
                    showingTrackInfo = true;
                    showDialog( TRACK_INFO_DIALOG );
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Transport buttons; play starts the playlist's current index, and prev or next either go to
     * the service or just move the local cursor.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service takes this playlist before the play intent, so the index refers
                    // to it.
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio135368");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist the previous action goes to it;
                // otherwise only the list's current index moves and the rows are redrawn.
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                    startService(prevIntent);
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
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(nextIntent);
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
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        String text = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, text);

                        break;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, text);
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, text);
                        break;
                }
            }
        }
    }
    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * REPEAT_MODE, which getRepeatMode reads first. A non-empty text is shown in one reused toast,
     * so quick taps replace the message.
     */
    private void setRepeatMode( RepeatMode mode, String text ) {
        if( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if( playlist != null ) {
            playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences( "com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE );
        if( sharedPreferences != null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            if( toast == null ) {
                toast = Toast.makeText(Audio135368.this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {
                toast.setText( text );
                toast.show();
            }
        }
    }
    /**
     * Ids for showDialog and onCreateDialog; each one selects one managed dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * The stored REPEAT_MODE wins; since the default is OFF's name, the fallbacks below only apply
     * when the preferences are unavailable. valueOf throws for a stored name that is not a
     * RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences( "com.lorvaza.sfxclashroyale.SoundBoardActivity", Context.MODE_PRIVATE);
        // First get the mode the user has selected:
        if( sharedPreferences != null ) {
            mode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if( mode == null ) {
            // Not set so get it:
            // First from the playlist:
            if (playlist != null) {
                mode = playlist.repeatMode;
             } else {
                // No playlist so get it from the audio service:
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    // Use the default:
                    mode = RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Seeds the shuffle mode of the playlists built in onCreate and expandPlaylist and of those
     * received in PlaylistManagerReceiver.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        if( mode == null ) {
            // Not set so get it:
            // First from the playlist:
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                // No playlist so get it from the audio service:
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    // Use the default:
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * serviceBound is set on connection; serviceBindRequested is set before bindService. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private String statusText;

    private AudioCacheService audioCacheService;

    /**
     * On connection, an empty service playlist is replaced by this one; if the service already
     * holds the same playlist, this screen adopts the service's instance so the current index and
     * state match. Then any pending autoplay starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null ) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if(playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playItem(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirstTrack = false;
                } else {
                    if (startFromFirstTrack ) {
                        playItem(0);
                        startFromFirstTrack = false;
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file, then merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache( "audio_cache.dat" );
            audioCacheService.mergeAndDelete( "Audio135368_cache.dat" );
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The listener is dropped with the connection.
            audioCacheListener = null;
        }
    };

    private Toast toast = null;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private int lastKnownPosition = -536870913;
    private int lastKnownDuration = -536870913;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; task callbacks post UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current time view between visible and invisible, making it blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if( currentTimeView != null ) {
                int visibility = View.INVISIBLE;
                if( blinkOn ) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility( visibility );
                blinkOn = !blinkOn;
            }
        }
    } );

    // Updates the seek bar and current time once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00".
                    if( position != -1 ) {
                        seekBar.setProgress( position );
                        setTimeText( TimeFormatter.format( position ) );
                    } else {
                        seekBar.setProgress( position );
                        setTimeText( "0:00" );
                    }
                    // Reschedules itself one second later only while playing, so updates stop
                    // after pause or stop.
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed( seekBarUpdater, 1000L );
                    }
                }
            }
        }
    };

    /**
     * Keeps the text in statusText so it survives recreation, and looks the view up lazily because
     * onStop drops the cached one.
     */
    private void setTrackTitle( String title ) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and the text dropped if the layout has no such view.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Whether the refresh action is offered; true for expandable playlists and saved with the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a start request made before the refresh menu item existed; onCreateOptionsMenu
     * acts on it.
     */
    private boolean startProgressWhenActionReady;
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh item's action view as a busy indicator, or defers until the menu is
     * created.
     */
    private void startRefreshIndicator() {
        if( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }
    /**
     * Collapses the indicator and clears any deferred start.
     */
    private void stopRefreshIndicator() {
        if( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Before a new playlist instance replaces the service's, this keeps the service's current
     * track. If the two differ but describe the same playlist, the service's index is kept when it
     * still points at its current item; otherwise the item is searched by identity then by uri.
     * The playback position is then copied and the playlist handed to the service.
     */
    private void syncAudioPlaylist( Playlist playlist ) {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if ( audioServicePlaylist != null) {
                Playlist.prepare();
                if( !audioServicePlaylist.matches( this.playlist ) ) {
                    // A different playlist is left alone, so the service keeps playing what it
                    // has.
                    if( !audioServicePlaylist.isSamePlaylist( playlist ) ) {
                        return;
                    }
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || (!AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem cachedItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (cachedItem != null) {
                            trackIndex = playlist.indexOf(cachedItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(cachedItem.uri);
                            }
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist( playlist );
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the pending request and asks the user to open the system screen that grants this app
     * write-settings permission; the answer comes back in onActivityResult under request code 50.
     */
    private void requestWriteSettings( int soundType, int position ) {
        pendingSoundType = soundType;
        pendingItemPosition = position;
        String message = getString( R.string.write_settings_permission_request );
        showCancelableAlert( message, new DialogInterface.OnClickListener(){
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.lorvaza.sfxclashroyale");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingItemPosition = -1;
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemPosition = -1;
            }
        });
    }

    /**
     * The request code is the sound type from requestSystemSound, mapped to setSystemSound types
     * as there (3 becomes 4). The pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch( requestCode ) {
            case 1:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setSystemSound( pendingItemPosition, 1 );
                }
                break;
            case 2:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setSystemSound( pendingItemPosition, 2 );
                }
                break;
            case 3:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setSystemSound( pendingItemPosition, 4 );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingSoundType = -1;
        pendingItemPosition = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value; back or
     * outside taps go to cancelListener.
     */
    private void showCancelableAlert( String alertText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage( alertText );
        builder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener( cancelListener ).create().show();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio135368_activity_title );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no toolbar color was found, so the previous color is kept.
     */
    @Override
    protected void onToolbarSwatchReady( int toolbar, int palette ) {
        if( toolbar != -1 ) {
            toolbarColor = toolbar;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Loads the banner again into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner( this, layout );
    }

    private int toolbarColor;

    /**
     * -1 until onCreate reads the display rotation; onPause compares against it.
     */
    private int displayRotation = -1;

    /**
     * -1 means no autoplay; set from the launching intent and consumed by onServiceConnected or
     * refreshRecycler.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds an empty shell with this screen's playlist id, source and modes, and publishes it
     * through setCurrentPlaylist. The intent names the track resource arrays to fill it from and
     * asks for a save to "Audio135368_playlist.json" afterwards. The id matches the one used for
     * the manual build in onCreate. The application context keeps the request from being tied to
     * this activity.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio135368_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio135368/playlist_589630_617121_135368";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist p = expander.build();
        Audio135368_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio135368_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio135368_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio135368_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio135368_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio135368_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The indicator is stopped again when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        startRefreshIndicator();
    }
    /**
     * On return to this screen an expandable playlist is refreshed according to the manager's last
     * status: EXPANDED re-expands and SAVED reloads with a one-day max age; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio135368_PlaylistManager.readStatus( this );
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private PlaylistLoader audioCacheListener;

    /**
     * Hands one track to SetRingtoneService as the given type (1 ringtone, 2 notification, 4
     * alarm). It refuses with a toast when external storage is not mounted, the item is a live
     * stream, or a ringtone is asked for on a device without a phone radio.
     */
    private void setSystemSound(int trackIndex, int type) {
        boolean isVisible = "mounted".equals( Environment.getExternalStorageState() );
        if (!isVisible) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(Audio135368.this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(Audio135368.this, message, Toast.LENGTH_LONG).show();
                } else {
                    if( !isPhoneDevice() && type == 1 ){
                        Toast.makeText(Audio135368.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent( Audio135368.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder goes along so the service can locate asset tracks.
                        setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }
            } else {
                Toast.makeText(Audio135368.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio135368.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other value, such as the menu's 3, throws
     * IllegalArgumentException, so callers must map menu types first.
     */
    private String getSoundTypeName( int type ) {
        int soundTypeId = 0;
        switch( type ) {
            case 4:
                soundTypeId = R.string.alarm_sound;
                break;
            case 2:
                soundTypeId = R.string.notification_sound;
                break;
            case 1:
                soundTypeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return getString( soundTypeId );
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if( !"com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals( action );
            }
        }
    }
    /**
     * LOADED and EXPANDED adopt the manager's current playlist with the remembered modes, sync the
     * service and redraw. NOT_LOADED falls back to expanding from resources. Among errors only
     * ERROR_EXPANDING stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if( "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                boolean refresh = false;
                // The refresh decision compares the service against the old playlist before it is
                // replaced below.
                if( audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist )) ) {
                    refresh = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio135368_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioPlaylist(playlist);
                    refreshRecycler();
                    // Saved again right after loading, through persistPlaylist.
                    persistPlaylist();
                    if (refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if( "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                expandPlaylist();
            } else if( "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                boolean refresh = false;
                if( audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist )) ) {
                    refresh = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio135368_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioPlaylist(playlist);
                    refreshRecycler();
                    // No save here, because expandPlaylist already asks the manager to save after
                    // expanding.
                    if (refresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshIndicator();
            } else if( "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            } else if( "com.lorvaza.sfxclashroyale.Audio135368.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // valueOf throws if the status string is not a PlaylistStatus name.
                action = intent.getStringExtra( "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS" );
                if( action != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf( action );
                    switch( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Reacts to service broadcasts only while the service is playing this playlist, so another
     * screen's playback does not change this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if( "com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals( action ) ) {
                String state = intent.getStringExtra( "com.lorvaza.sfxclashroyale.extra.STATE" );
                int playerType = intent.getIntExtra( "com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0 );
                // Any state change redraws all rows so their play state icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals( action )){
                // The seek bar is looked up again after onStop cleared it.
                if( seekBar == null ) {
                    seekBar = (SeekBar) findViewById( R.id.seekbar );
                }
                if( seekBar != null ) {
                    int progress = intent.getIntExtra( "com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( progress );
                    String text = TimeFormatter.format( progress );
                    setTimeText( text );
                }
            } else if( "com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
            } else if( "com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals( action ) ){
            } else {
                // Playback errors replace the track title text, which also stores them in
                // statusText.
                if( "com.lorvaza.sfxclashroyale.broadcast.ERROR".equals( action ) ) {
                    String error = intent.getStringExtra( "com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE" );
                    if( error != null ) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Supplies the layout that the superclass installs; onCreate looks up the recycler and ad
     * views in it.
     */
    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

}
