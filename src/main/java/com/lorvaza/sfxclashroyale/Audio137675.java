/*
 * Shows a list of sounds in a RecyclerView, plays the tapped one through a bound audio service,
 * and lets a long press set a sound as the ringtone, notification sound or alarm through
 * SetRingtoneService. The list is built in one of two ways. It is either made directly from
 * string-array resources, or, when Playlist.isExpandable says so, obtained by asking
 * Audio137675_PlaylistManager to load, expand and save it, with the results arriving as local
 * broadcasts. The service is bound in onStart and unbound in onStop, and the three broadcast
 * receivers are registered and unregistered in the same pair. Playback is stopped when the user
 * leaves, unless the activity is only being recreated for rotation. Track info is fetched by
 * background tasks behind progress dialog 3 and then shown in dialog 2, whose fields go into the
 * saved state so a rotation can rebuild it.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Soundboard screen that provides a list of sounds for users to select.
 * The user can select a sound to play, or can long tap on a sound to open a menu allowing the
 * user to set that sound as the current ringtone, notification sound, or alarm sound.
 */
public class Audio137675 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Supplies the names held in the activity_000_classes string-array resource to the base
     * activity.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fixed label passed to analytics as the activity type, while the title comes from the
     * activity title string resource.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio137675_activity_title);
    }

    /**
     * Delegates to the single static parentChecker shared by every instance, using the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static boolean sFirstVisit = true;

    /**
     * Starts at -1 and is replaced in onCreate by AppNames.getDefaultIndex. Both share paths use
     * it to name the app when no track text could be built.
     */
    int appNameId = -1;

    /**
     * pendingRequestTrack holds the request kind, one of the WRITE_PERMISSION_REQUEST constants,
     * and pendingRequestType holds the playlist index of the chosen sound. Both carry a sound
     * request across the settings screen and the permission dialog, and -1 in either means no
     * request is waiting.
     */
    private int pendingRequestTrack = -1;
    private int pendingRequestType  = -1;

    /**
     * PLAYLIST_ID only feeds PLAYLIST_PATH, which becomes the id of each PlaylistExpander built in
     * this class.
     */
    static final String PLAYLIST_ID = "589630_617121_137675";
    static final String ACTIVITY_NAME = "Soundboard";
    static final String PLAYLIST_PATH = "Audio137675/playlist_" + PLAYLIST_ID;
    /**
     * File name that loadPlaylist, expandPlaylist, savePlaylist and the cache-and-play load intent
     * all hand to the playlist manager, so they all read and write the same stored list.
     */
    static final String PLAYLIST_FILENAME = "Audio137675_playlist.json";

    /**
     * Set in audioConnection.onServiceConnected from the binder and cleared in onDestroy. Nearly
     * every use checks it for null first, because clicks and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled only by cacheConnection. Callers check it for null, and several of them fall back to
     * starting AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;

    private PlayerType preferredPlayerType = PlayerType.STREAM;

    /**
     * Created lazily by setRepeatMode and reused, so each new prompt replaces the text of one
     * Toast instead of queueing another.
     */
    private Toast toast = null;

    private LocalBroadcastManager localBroadcastManager; // used for the broadcast receivers

    private int unknownPosition = -536870913;
    private int unknownDuration = -536870913;

    /**
     * Becomes true in onServiceConnected and false in onStop after unbinding, or when the service
     * disconnects. playTrack uses it to decide whether it still needs to bind.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so onStart does not bind a second time while a bind is
     * still in flight. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause. onDestroy
     * and onUserLeaveHint skip stopping playback while it is true.
     */
    private boolean configChanging;

    /**
     * Each receiver field is non-null only while it is registered, which is from onStart to
     * onStop, and the null checks keep registration to one per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSyncTask cacheSyncTask; // syncs, in the background, the cache status of the items in the playlist with the files on storage

    // list views
    private Playlist playlist;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onStop saves the list and whether onRestart reloads it, and it is kept in the saved state
     * across rotation.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Actions
    private MenuItem refreshMenuItem; // non-null when the refresh action is available
    private boolean refreshSpinning; // true during refresh or if waiting for refreshMenuItem
    private boolean needRefresh; // true if refresh button should be showing

    // Toolbar
    private int toolbarColor;

    // Track info
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem; // item whose track info is being retrieved

    /**
     * True while dialog 2 is on screen. It is saved so a rotation shows the dialog again, and it
     * makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Text for dialog 2, written by showTrackInfo or by the TrackInfoListener before showDialog(2)
     * and read in onPrepareDialog. A null or empty value hides that section of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Saved in onSaveInstanceState and applied by a posted scrollTo in onPrepareDialog. It is
     * reset to 0 each time a new track's info is shown, so a fresh dialog opens at the top.
     */
    int trackInfoScrollY;
    private View trackInfoView; // used to restore the scroll position of the track info dialog
    /**
     * Last stream URL whose info query ended with error -3 or -1, compared by isUnseenBadHtml. It
     * is declared volatile so that a write from any thread is visible to later reads, and it is
     * kept in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Cached lookup of the track_title view. playTrack and onStop null it so the next
     * showStatusText finds the view again.
     */
    private TextView titleView;
    /**
     * Last status message shown. It is saved and restored on rotation, and onCreate writes it back
     * into the title view.
     */
    private String statusText;
    /**
     * Looked up lazily on the first POSITION_CHANGED broadcast and nulled in onStop, so a stopped
     * activity holds no view reference.
     */
    private SeekBar seekBar;

    /**
     * A Handler made with no arguments binds to the looper of the thread that constructs the
     * activity, the main thread, so work posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds share text for one item. It uses the title, followed by any artist, album and year in
     * parentheses. When the title is empty it uses the item's uri instead, and when the item is
     * null it uses an empty string. The result is always wrapped in the listening_to format
     * string.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String trackDescription = item.title;
            String metadataDescription = null;
            if (trackDescription != null && trackDescription.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // The parentheses appear only if at least one of the three fields is non-empty,
                // and they are joined by ", " in the order artist, album, year. For example, title
                // "Boom" with artist "Ann", no album and year "2001" gives "Boom (Ann, 2001)", and
                // year alone gives "Boom (2001)".
                if (showArtist || showAlbum || showYear) {
                    String newMetadataDescription = trackDescription + " (";
                    if (showArtist) {
                        newMetadataDescription += artist;
                        if (showAlbum) newMetadataDescription += ", " + album;
                        if (showYear) newMetadataDescription += ", " + year;
                    } else if (showAlbum) {
                        newMetadataDescription += album;
                        if (showYear) newMetadataDescription += ", " + year;
                    } else if (showYear) {
                        newMetadataDescription += year;
                    }
                    newMetadataDescription += ")";
                    metadataDescription = newMetadataDescription;
                } else {
                    metadataDescription = trackDescription;
                }
                // Shareable items get their uri appended after a single space, so "Boom (Ann)"
                // with uri U becomes "Boom (Ann) U".
                if (item.isShareable()) {
                    String uriString = item.uri;
                    metadataDescription = (metadataDescription.length() > 0 ? metadataDescription + " " : metadataDescription) + uriString;
                }
                trackInfo = metadataDescription;
            } else {
                // With no title, the text is the uri alone if it is non-empty. Otherwise it stays
                // empty and only the format string's own words remain.
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0)
                    trackInfo = item.uri;
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Starts the playlist manager service with its LOAD action for PLAYLIST_FILENAME, passing the
     * argument through as the MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass 0 or 86400000,
     * which is one day in milliseconds.
     */
    private void loadPlaylist(long lastUpdatedMillisecs) {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.action.LOAD", null, this, Audio137675_PlaylistManager.class);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS", lastUpdatedMillisecs);
        startService(intent);
    }

    /**
     * Puts the current playlist into the RecyclerView, scrolls to the position saved by
     * saveListPosition, and then starts any pending auto-play. It returns at once if onCreate has
     * not yet found the recycler view.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        // The adapter is created only once, with this activity passed for its three listener
        // arguments. Later calls hand the existing adapter the new playlist, so the view keeps the
        // same adapter object.
        if (recyclerView.getAdapter() == null) recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio137675));
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // getPreferences returns this activity's private preferences file, the same one
        // saveListPosition writes. A missing "listIndex" scrolls to position 0.
        SharedPreferences mPrefs = getPreferences(Context.MODE_PRIVATE);
        if (mPrefs != null) {
            final int index = mPrefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        // Start a requested track if the service is not already busy with this list.
        if (this.playlist != null && this.audioService != null) {
            boolean sameList;
            // autoPlayTrack comes from the launching intent. It plays only when the service is
            // stopped, or is paused on a different list. For example, if the service is paused on
            // this same list, nothing restarts. The request is reset to -1 either way, so it is
            // tried only once. onServiceConnected checks the same field, so whichever of the two
            // runs with both a playlist and a service consumes it.
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playOnStart = false;
            } else if (playOnStart) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                playOnStart = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file named after SoundBoardActivity, which
     * setRepeatMode writes, with OFF as the default. Enum.valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode constant and never returns null, so the fallback
     * chain below runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences settings = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (settings != null) mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }


    /**
     * Yields SEQUENTIAL as the shuffle mode. Unlike repeat mode, nothing is read from preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the service and to the local playlist, then persists it so getRepeatMode
     * and onPrepareOptionsMenu read the same value. A null or empty promptMessage means no toast
     * is shown, which the options-menu items rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String promptMessage) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        final SharedPreferences settings = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so the new mode is on disk before the toast appears
                // and before any later getRepeatMode call.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (promptMessage != null && promptMessage.length() > 0) {
            if (promptMessage != null && promptMessage.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(promptMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row so refreshAdapter can scroll back to it after the list is
     * rebuilt. It is called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;
        final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
        // visible, for example in an empty list. In that case 0 is stored so the later
        // scrollToPosition gets a valid index.
        final int safeIndex = index == RecyclerView.NO_POSITION ? 0 : index;
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", safeIndex);
                editor.commit();
            }
        }
    }

    /**
     * True when the bound service currently holds this screen's playlist, whether it is playing,
     * paused or stopped. It decides whether prev and next go to the service or only move the local
     * selection, and it gates every AudioServiceReceiver broadcast.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Selects the track locally, then, if both the adapter item and the service exist, hands this
     * playlist to the service and starts it with the PLAY action and the track index. If the
     * adapter has no item at that index, or no service is bound, only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter, so this only starts playback after refreshAdapter
        // has installed one.
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // Autoplay is turned off so the service stops after the tapped sound instead of moving
            // on through the list.
            audioService.setAutoPlay(false); // play only the selected item
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Dropping the cached title view makes the next status text look up track_title again.
            titleView = null;

            // Binding with the same PLAY intent covers the case where playback is requested before
            // the onStart bind has connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * -1 means no auto-play is waiting. Otherwise it is a playlist position from the
     * "AutoPlayTrack" intent extra.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the transport controls by view id. Play resumes at the playlist's current index, or
     * 0 if there is no playlist, and logs a Play event. Pause and stop only send the service
     * action. Prev and next go through the service when it owns this list; otherwise they move the
     * local selection and redraw. The repeat indicator cycles the repeat mode with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // The PLAY intent carries both the track index and player type 1. Because of the early
        // return, the Play analytics event is logged only when a service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", pos);
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_NAME, "Play", "Audio137675");
                return;
            }
        } else if (id == R.id.pause) {
            // Pause and stop do nothing when no service is bound yet.
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return;
            }
        } else if (id == R.id.prev) {
            // When the service is not on this list, previous and next only change which row is
            // current, and notifyDataSetChanged redraws every row so the highlight moves.
            if (isPlaylistPlaying()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
                return;
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step saving the
            // new mode through setRepeatMode and toasting the matching message.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                        final String promptText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, promptText);
                    }
                    break;
                case ONE_TRACK: {
                        final String promptText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, promptText);
                    }
                    break;
                case ALL_TRACKS: {
                        final String promptText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, promptText);
                    }
                    break;
            }
        }
    }

    /**
     * Sets up the list view, restores the dialog and refresh state saved by onSaveInstanceState,
     * reads the auto-play request, and then starts or waits for a playlist. It also records the
     * display rotation that onPause compares against.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The LocalBroadcastManager is fetched before onStart so the receivers can be registered
        // there.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio137675_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 check keeps any value already set from being overwritten.
        if (appNameId == -1) appNameId = AppNames.getDefaultIndex(this);

        boolean unhandledPlay = false;
        // Every key read here must match one written in onSaveInstanceState. unhandledPlay becomes
        // true when the info dialog was open or a track-info fetch was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); // when rotation happens and dialog is getting recreated
            unhandledPlay = showingTrackInfo;
            // Reading the "GettingTrackInfo" item back means onPrepareDialog can restart the fetch
            // when dialog 3 is recreated.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); // set if we were in the middle of getting track info
            if (pendingTrackItem != null) unhandledPlay = true;
            trackTitle  = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum  = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear   = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast  = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription= savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY= savedInstanceState.getInt("TrackInfoScrollY", 0); // so we can save/restore scroll position within dialog
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status message back into the track title view.
            if (statusText != null) showStatusText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh     = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1, meaning no auto-play, when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playOnStart = false;
        // If the manager is already loading, for example after a rotation in the middle of a load,
        // the broadcast will still arrive, so no second load is started. In that case
        // expandability is recomputed only on a fresh start, because a restored state already
        // carries it.
        if (!Audio137675_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio137675_track_types, R.array.Audio137675_track_files);

            // Expandable lists are loaded through the manager and show the refresh action. Other
            // lists are built from the resource arrays right here and shown immediately.
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 is used when a dialog was open or a fetch was pending. Otherwise
                // one day, 86400000 ms, is passed.
                loadPlaylist(showingTrackInfo || unhandledPlay ? 0 : 86400000L);
            } else {
                // The builder takes the shared PLAYLIST_PATH id, the four track resource arrays, a
                // MANUAL source, the current shuffle and repeat modes, and this class's name.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = PLAYLIST_PATH;
                playlistExpander = playlistExpander.withResources(this, R.array.Audio137675_track_files, R.array.Audio137675_track_titles, R.array.Audio137675_track_descriptions, R.array.Audio137675_track_types);
                playlistExpander.source = Playlist.PlaylistSource.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                refreshAdapter();
            }
        } else {
            // savedInstanceState is null only on a fresh start, so only then is playlistExpandable
            // recomputed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio137675_track_types, R.array.Audio137675_track_files);
                needRefresh = playlistExpandable;
            }

            // If the manager is in the middle of expanding, the spinner is restarted so the user
            // still sees the work going on.
            if (Audio137675_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        android.view.WindowManager winMan = (android.view.WindowManager)getSystemService(Context.WINDOW_SERVICE);
        android.view.Display display = winMan.getDefaultDisplay();
        // Stays -1 if the display is unavailable.
        if (display != null) startRotation = display.getRotation();
    }

    /**
     * Display rotation at creation, or -1 if unknown. onPause compares against it to tell leaving
     * the screen from rotating it.
     */
    private int startRotation = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops playback when the screen is left without a rotation. For example, if the activity was
     * created at ROTATION_0 and the user presses home still at ROTATION_0, the rotations match and
     * STOP is sent. If the device has turned to ROTATION_90, they differ and playback continues
     * into the recreated activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stop playback when leaving, unless the pause comes from a rotation
        if (audioService != null && audioService.isPlaying()) {
            final android.view.WindowManager winMan = (android.view.WindowManager)getSystemService(Context.WINDOW_SERVICE);
            final android.view.Display display = winMan.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (startRotation == rotation) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
        // Saves the scroll position on every pause so refreshAdapter can scroll back to it.
        saveListPosition();
        // Cleared here so that a later, real destroy is not mistaken for a configuration change.
        configChanging = false;
    }

    /**
     * Sends STOP unless the activity is being recreated for a configuration change. It also
     * cancels any running track-info task with interruption and drops the item and service
     * references before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
        // Cancelling with true interrupts the task's thread, and nulling it keeps the progress
        // dialog's cancel listener from acting on a finished task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs when the user leaves on purpose, for example by pressing home, and stops playback under
     * the same configChanging rule as onDestroy.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the preferred player type, binds SoundboardService with the START action and player
     * type 1 unless a bind exists or is in flight, and registers the three local receivers. Local
     * broadcasts reach only receivers in this process.
     */
    @Override
    protected void onStart() {
        super.onStart();

        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // Setting serviceBinding before bindService prevents a second bind if onStart runs again
        // before onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent bindIntent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START", null, this, SoundboardService.class);
            bindIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop clears the
        // field after unregistering, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds the service, unregisters every receiver, drops cached views and stops the refresh
     * spinner. Starting again later repeats the onStart setup from scratch.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The isSaving check avoids queueing a second SAVE while one is still being written.
        if (playlistExpandable && !Audio137675_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound avoids the IllegalArgumentException that unbindService throws
        // for a connection that is not bound.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false; // in case we start again quick
            serviceBinding = false;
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

        titleView = null; // ensure does not hang on to reference across activity instances
        seekBar = null; // ensure this does not leak memory by hanging on to instances
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only for expandable lists. It refreshes ads and then reacts to the stored playlist status:
     * EXPANDED runs another expand, SAVED reloads the saved file with a one-day max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) return;

        AdManager.refresh();

        final PlaylistStatus status = Audio137675_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
    }

    /**
     * The framework calls this only when the activity is being recreated for a configuration
     * change, after onStop and before onDestroy, so the flag is already set when onDestroy checks
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true; // keep playback running across the configuration change
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the dialog and refresh fields under the same keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo); // when rotation happens and dialog is getting recreated
        // The scroll offset is read only while the info dialog is showing and its view exists.
        // Otherwise no value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //------------------------------------------------
    // Dialog
    //------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two dialogs by id: 2 is the track-info dialog and 3 is the progress dialog
        // shown while info is fetched. Any other id goes to the base class.
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog by OK or by cancel clears the flag, so a
                                // later rotation does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: { // Getting track info
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task exists. Removing the dialog rather
                        // than dismissing it makes the next showDialog(3) build a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs every time a dialog is shown. For dialog 2 it copies the track fields into the view,
     * hiding the heading, divider and text of each empty section with GONE so they take no space.
     * For dialog 3 it starts the info fetch for pendingTrackItem, which is why the fetch also
     * restarts when the dialog is recreated after rotation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string instead of hiding
                    // the row.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows the same rule: visible with its text when the field is
                // non-empty, otherwise all three views are set to GONE.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the scroll position saved before rotation
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new description has been laid
                        // out. Scrolling before layout would have no content height to move
                        // within.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // With no pending item there is nothing to fetch, and the dialog is removed through
            // the handler below.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask2 unless their URL is the last one
                // that failed. Results go to showTrackInfo, while errors only record the URL.
                if (item.type.isLiveStream()) {
                    if (isUnseenBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new StreamInfoTask2.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only -3 and -1 keep the url, so that stream is not queried again.
                                if (errorCode == -3 || errorCode == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A URL equal to lastBadHtml is not queried again, and the dialog shows just
                    // the item's own title and description.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // For files, a TrackInfoListener receives title, artist, album and year. A null
                // info object leaves all four null, and the item's title is used instead.
                pendingTrackItem = item;
                final TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        final String title = (info != null) ? info.title : null;
                        final String artist = (info != null) ? info.artist : null;
                        final String album = (info != null) ? info.album : null;
                        final String year = (info != null) ? info.year : null;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        // A missing or empty fetched title falls back to the item's title.
                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                        trackArtist = artist;
                        trackAlbum = album;
                        trackYear = year;
                        // An empty trackShoutcast hides that section for ordinary files.
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                };
                // Asset items are read through an AssetFileDescriptor. Every other non-stream item
                // is fetched with StreamInfoTask using its uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset path example: a playlist folder "sounds" and uri "boom.mp3" open
                        // "sounds/boom.mp3", while a null or empty folder opens "boom.mp3" from
                        // the assets root.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the task state is cleared and the dialog
                        // still appears with only the item's title and description.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // The removal is posted, so it happens after the current showDialog call has finished
            // rather than during it.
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


    /**
     * Adds one entry per enabled action to a row's context menu. The row's playlist position is
     * used as each entry's item id and the group id names the action, which is how
     * onContextItemSelected knows which track and which action was chosen. Invalid positions get
     * no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist == null || !playlist.isValidIndex(id)) return;
        final AudioItem item = playlist.getItem(id);
        if (item != null) menu.setHeaderTitle(item.title);
        else menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry is offered only on devices that hasTelephony reports as phones.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
        if (shareInMenuEnabled) menu.add(4, id, 0, R.string.audio_context_menu_share);
    }


    /**
     * Reads the track position from the item id and the action from the group id. Groups 1 to 3
     * set a system sound, 4 shares, 6 shows track info, and 11 to 19 cover cache and playback
     * actions. A case that breaks without acting still returns true, because the method ends by
     * returning true. Only an id of -1 and unknown groups reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (id == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1: { // ringtone
                    // If the app can already write system settings, the flow goes straight to the
                    // storage permission step. Otherwise the user is first sent to the settings
                    // screen, and onActivityResult resumes the request.
                    if (ringtoneEnabled) {
                        // WRITE_SETTINGS permission is needed to set ringtone
                        if (canWriteSettings()) {
                            requestSetSound(WRITE_PERMISSION_REQUEST_RINGTONE, id);
                        } else {
                            requestWriteSettings(WRITE_PERMISSION_REQUEST_RINGTONE, id);
                        }
                    }
                }
                return true;

            case 2: { // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(WRITE_PERMISSION_REQUEST_NOTIFICATION, id);
                        } else {
                            requestWriteSettings(WRITE_PERMISSION_REQUEST_NOTIFICATION, id);
                        }
                    }
                }
                return true;

            case 3: { // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSound(WRITE_PERMISSION_REQUEST_ALARM, id);
                        } else {
                            requestWriteSettings(WRITE_PERMISSION_REQUEST_ALARM, id);
                        }
                    }
                }
                return true;

            case 4: {
                    if (shareInMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String audioInfo = describeTrack(audioItem);
                                // If the description comes out empty, the share text names the app
                                // instead.
                                if (audioInfo.length() == 0) audioInfo = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, audioInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                }
                break;

            // Builds an AudioService PLAY intent for this track with the playlist id, the manager
            // prefix, an optional title and a PendingIntent that reloads the playlist. It wraps
            // the PLAY intent in a PendingIntent and hands it to the cache download with autoplay,
            // so playback can begin once the file is stored. Only cacheable items that are not
            // live streams qualify.
            case 11: { // cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // This request code goes to the play PendingIntent. The load
                            // PendingIntent takes a second RequestCodes.next() value, so the two
                            // never share a code.
                            int downloadId = RequestCodes.next();

                            final Playlist pl = playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                            if (pl != null) playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", pl.id);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX", Audio137675_PlaylistManager.getActionPrefix());
                            if (!(title == null || title.isEmpty())) playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", title);

                            // The load intent targets the same PLAYLIST_FILENAME that this screen
                            // saves, so whatever is started later reads this list.
                            final Intent loadIntent = Audio137675_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // Each PendingIntent gets its own request code from RequestCodes. The
                            // system reuses a PendingIntent that shares a request code and an
                            // equal intent, which would mix up requests for different tracks.
                            final PendingIntent serviceIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT", serviceIntent);

                            final PendingIntent pendingPlayIntent = PendingIntent.getService(this, downloadId, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD intent with AUTOPLAY true and the
                                // same pending play intent starts AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // Analytics is logged only after the download request has gone out.
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(ACTIVITY_NAME, "Play", "Audio137675");
                            return true;
                        }
                    }
                }
                break;

            // Queues the file without autoplay, either directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: { // queue in cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                                return true;
                            }
                            Intent queueIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(queueIntent);
                            return true;
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service. Without it the case breaks and still
            // returns true.
            case 13: { // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;

            // Both play groups start the track at this position through playTrack and log a Play
            // event.
            case 14:
            case 15: { // play
                    final int position = id;
                    playTrack(position);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ACTIVITY_NAME, "Play", "Audio137675");
                    return true;
                }

            // Pause and stop act only when the service holds this list and this row is its current
            // track, so acting on another row's menu cannot interrupt the playing sound.
            case 16: { // pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case 17: { // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            // Resets saved progress to 0. If this row is the service's current track, it also
            // seeks playback to the start. The list is redrawn only when something was reset.
            case 18: { // reset progress
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        // For rows that are not current, only the cache's stored progress is
                        // reset, which needs the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) audioCacheService.setItemProgress(playlist.getUri(id), 0);
                            refresh = true;
                        } else {
                            // A reset with no cache service changes nothing, so refresh stays
                            // false and no redraw happens.
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                                refresh = true;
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
                }
                break;

            // Deletes the cached file directly when the cache service is bound, or through a
            // DELETE intent otherwise.
            case 19: { // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                }
                break;

            // Sets the item to fetch and shows dialog 3. The fetch itself starts in
            // onPrepareDialog.
            case 6: { // get track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Supplies audio_main as this screen's layout. onCreate looks up the recycler view right after
     * super.onCreate, so that view must exist in this layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases ACTIVITY_NAME and adds a suffix, giving "soundboard_event".
     */
    private static String getAnalyticsEvent() {
        return ACTIVITY_NAME.toLowerCase() + "_event";
    }

    /**
     * With the refresh menu item available, its action view is expanded to show the spinner and
     * refreshSpinning ends false. Without it, refreshSpinning is set true so onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private void startRefreshAnimation() {
        boolean retVal = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else retVal = true;
        refreshSpinning = retVal;
    }

    /**
     * Collapses the spinner if the menu item exists and clears the pending flag, so a menu built
     * later does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and save
     * the result to PLAYLIST_FILENAME, then shows the spinner. Completion arrives as
     * PLAYLIST_EXPANDED, and failure as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio137675_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = PLAYLIST_PATH;
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        // The descriptor playlist, carrying the id, source, modes and class name, is handed over
        // through the manager's static slot before startService, so it is in place when the EXPAND
        // intent is handled.
        Audio137675_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID", R.array.Audio137675_track_files);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio137675_track_titles);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio137675_track_descriptions);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio137675_track_types);
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is told to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        expandIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager through its static slot and sends SAVE for
     * PLAYLIST_FILENAME. A PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.action.SAVE", null, this, Audio137675_PlaylistManager.class);
        saveIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The static slot must be set before the SAVE intent is sent, because the intent carries
        // only the file name.
        Audio137675_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Inflates the options menu, keeps the share action only when shareActionVisible is set, and
     * keeps the refresh item only when needRefresh is set. It remembers that item so the spinner
     * can be driven.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // If a refresh started before the menu existed, refreshSpinning is true and the spinner is
        // started now that the item is available.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the repeat submenu entry that matches the stored repeat mode each time the menu
     * opens. OFF is the default id if the switch matches nothing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A color of -1 leaves the previous toolbar color unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) toolbarColor = color;
    }

    /**
     * Handles the options menu. Items that leave processed false, including the shuffle entries
     * and repeat entries chosen with no playlist, are passed to the base class. Repeat changes
     * made here are saved silently, with no toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // Shuffle entries leave processed false, so the base class sees them.
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                processed = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                processed = false;
            }
            break;

            // The three repeat entries need a loaded playlist. Without one they fall through to
            // the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
            }
            break;

            // Saves the scroll position before rebuilding the list, so refreshAdapter can scroll
            // back to it after PLAYLIST_EXPANDED.
            case R.id.refresh: {
                    saveListPosition();
                    expandPlaylist();
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(ACTIVITY_NAME, "Refresh", "Audio137675");
                    processed = true;
                }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
            }
            break;

            // Builds share text from the service's now-playing text while it is active, adding the
            // current item's uri when it is shareable. Otherwise it describes the playlist's
            // current item, and as a last resort it names the app.
            case R.id.share: {
                    String audioInfo = "";
                    if (audioService != null && audioService.isActive()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        // The no_track placeholder string is not treated as real now-playing text.
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            audioInfo = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isShareable() ) {
                            String uriString = audioItem.uri;
                            if (audioInfo.length() > 0) audioInfo += " ";
                            audioInfo += uriString;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        audioInfo = describeTrack(playlist.getCurrentItem());
                    }

                    if (audioInfo.length() == 0) audioInfo = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, audioInfo);

                    startActivity(intent);
                }
                processed = true;
            break;
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) return true;
        }

        return processed;
    }

    /**
     * True for a non-null URL that differs from the last failed one. For example, while
     * lastBadHtml is null every non-null URL counts as unseen, and after a -1 error on URL U only
     * U is skipped.
     */
    private boolean isUnseenBadHtml(String lastAccessedUrl) {
        return lastAccessedUrl != null && !lastAccessedUrl.equals(lastBadHtml);
    }

    /**
     * Reset to false in onCreate and after any auto-play. When true, refreshAdapter or
     * onServiceConnected starts track 0.
     */
    private boolean playOnStart;

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected
     * when both lists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist pl) {
        // If the service already holds a list that neither matches this screen's playlist nor is
        // the same playlist as pl, the method returns and leaves the service alone. Otherwise it
        // copies the service's selected track and playback position into pl, then gives pl to the
        // service with player type 1. With no service list, pl is handed over directly.
        if (audioService != null && pl != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // A matching list keeps pl's own index, and only the playback position is copied.
                if (!svcPlaylist.matches(playlist)) {
                    // Returning here leaves a different list that the service is playing
                    // untouched.
                    if (!svcPlaylist.isSamePlaylist(pl)) return;
                    int newIndex = svcPlaylist.getCurrentIndex();
                    // The service's index is used only if it still points at the service's current
                    // item. Otherwise the item is searched for in pl, first as an item and then by
                    // uri. For example, if the service index is -1 and its current item's uri sits
                    // at position 5 of pl, pl's current index becomes 5.
                    if (newIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // the service's playlist doesn't have a matching selected index
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = pl.indexOf(audioItem);
                            if (newIndex == -1) {
                                newIndex = pl.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (pl.isValidIndex(newIndex)) pl.setCurrentIndex(newIndex);
                }
                // The position is copied whenever the service has a list, so a resumed list
                // continues where playback left off.
                pl.playbackPosition = audioService.getPlaybackPosition();
            }
            // The service ends up holding pl, the same instance the adapter shows.
            audioService.setPlaylist(pl);
            audioService.playerType = 1;
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list becomes this screen's
     * playlist with the stored repeat and shuffle modes, is synced with the service and is shown.
     * A list that failed to load is rebuilt by expanding. An expand error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced: the service counts as holding these items
                // when it has no list or has the same list as the old one, and only then is it
                // handed the new instance afterwards.
                boolean itemsFromService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    itemsFromService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio137675_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // The adapter is refreshed before saving, so any pending auto-play in
                    // refreshAdapter sees the new list.
                    refreshAdapter();
                    // The loaded list is saved straight back, so the file holds the modes just
                    // applied.
                    savePlaylist();
                    if (itemsFromService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Rebuilds from resources. Its PLAYLIST_EXPANDED broadcast then arrives here as
                // the second step.
                expandPlaylist();
            } else if ("com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean itemsFromService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    itemsFromService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio137675_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (itemsFromService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner stops after an expand whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.Audio137675.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status string
                    // that is not one of its constants.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Receives state changes and playback progress from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the service's broadcasts: a state change redraws every row, a position change
         * moves the seek bar and time text, and an error shows its message. The other two
         * registered actions are received without effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a list other than this screen's are ignored, so another screen's
            // playback cannot move this seek bar.
            if (!isPlaylistPlaying()) return;
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time view are looked up once and cached. If the layout has no
                // seek bar, position updates are dropped.
                if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(position));
                }
            } else if ("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the status text as it was.
                String message = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (message != null) showStatusText(message);
            }
        }
    }

    /**
     * Polls the service position, writing it into the seek bar and the time text, and reschedules
     * itself every 1000 ms through the seek bar for as long as the service is playing. It stops
     * silently once the service or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) return;
            int position = audioService.getCurrentPosition();
            // A position of -1 is written to the seek bar as it is, and the time text shows
            // "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null) currentTimeView.setText("0:00");
            }
            if (audioService.isPlaying()) seekBar.postDelayed(this, 1000L);
        }
    };

    private boolean timeBlinkVisible = false;
    /**
     * Each run swaps currentTimeView between visible and invisible, and does nothing while the
     * view has not been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Keeps the message in statusText so onSaveInstanceState can carry it across rotation, and
     * writes it into the track_title view, which is looked up once and cached.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(statusText);
    }

    private TextView currentTimeView;

    /**
     * On connection, takes the service from the binder's serviceRef and marks it bound. If the
     * service has no list or an empty one, it receives this screen's list with autoplay off. If it
     * already holds the same list, the activity adopts the service's instance. Any pending
     * auto-play then starts here without the stopped or paused check that refreshAdapter applies.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Nothing is shared or played until the playlist exists. In that case the later
            // refreshAdapter call handles auto-play.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // The service may already be playing this list, so share its instance
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(svcPlaylist);
                    }
                }

                // Consuming autoPlayTrack here stops refreshAdapter from starting the same track a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    playTrack(0);
                    playOnStart = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared, and audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    /**
     * On connection, takes the cache service from the binder, selects the "audio_cache.dat" cache
     * and then calls mergeAndDelete with this screen's "Audio137675_cache.dat". A disconnect
     * clears the bound flag and pendingPlaylistLoad.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio137675_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingPlaylistLoad = null;
        }
    };


    private PlaylistLoader pendingPlaylistLoad;

    /**
     * Background pass that brings each playlist item's cache record in line with storage and with
     * the service. Saved items without a confirmed file are marked unsaved, and DOWNLOADED items
     * become saved or fall back to NONE. QUEUED items are re-queued when online, and stale PLAYING
     * or STREAMING marks become STOPPED. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's playlist and
         * services through this field.
         */
        Audio137675 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            // Without a playlist or a bound cache service, the pass does nothing and reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifiConnected = NetworkState.isWifi();
                boolean networkConnected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() stands in for the
                    // current item, so isSameAs matches no playlist row.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel(true) ends the
                    // pass early.
                    for (int i = 0; i < numItems && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // For a saved item, doDelete is true unless an existing file was
                            // confirmed at the cache path, and a true value clears the saved flag.
                            if (cacheItem.saved) {
                                File file = null;
                                if (wifiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    file = new File(filePath);
                                }
                                boolean doDelete = file == null || !file.exists();
                                if (doDelete) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else {
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A finished download is promoted to saved when its file is
                                // confirmed, or reset to NONE otherwise. Both outcomes count as a
                                // change.
                                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    File file = null;
                                    if (wifiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        file = new File(filePath);
                                    }
                                    boolean doDelete = file == null || !file.exists();
                                    if (!doDelete) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Items left QUEUED are queued again only while a network is
                            // connected, and only if they are cacheable and not live streams.
                            if (networkConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentList || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track takes its mark from the live service state: STREAMING
                        // or PLAYING while it plays, PAUSED while paused, and unchanged when
                        // stopped.
                        if (isCurrentList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run, and no playing
                    // state is touched.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.saved) {
                                File file = null;
                                if (wifiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    file = new File(filePath);
                                }
                                boolean doDelete = file == null || !file.exists();
                                if (doDelete) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else {
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    File file = null;
                                    if (wifiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        file = new File(filePath);
                                    }
                                    boolean doDelete = file == null || !file.exists();
                                    if (!doDelete) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // onPostExecute runs on the UI thread, so the adapter is redrawn there, and only when
            // the pass changed something and was not cancelled.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(Object success) {
            // A null result means there is nothing to apply.
            if (success == null) return;
            if (!isCancelled()) {
                boolean changed = (Boolean) success;
                if (changed && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fixed switches that onCreateItemContextMenu and onCreateOptionsMenu read to decide which
     * entries appear, and that onContextItemSelected checks again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareInMenuEnabled = false;
    private boolean shareActionVisible = false;

    /**
     * Handles events from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Matches the two SetRingtoneService actions it was registered for in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Permissions
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static final int WRITE_PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * The three request kinds, 1 to 3, are stored in pendingRequestTrack, passed as request codes
     * to requestPermissions, and matched in onRequestPermissionsResult and requestSetSound.
     */
    private static final int WRITE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * waiting sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // modify a system setting
    private void requestWriteSettings(final int type, final int index) {
        // Stores the waiting request, then explains in a dialog why settings access is needed. OK
        // opens the system write-settings screen for this package, which returns to
        // onActivityResult with REQUEST_WRITE_SETTINGS. Cancel, back or any other answer clears
        // the waiting request.
        pendingRequestTrack = type;
        pendingRequestType = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's own package, so the screen opens
                                // on this app's setting.
                                intent.setData(Uri.parse("package:" + "com.lorvaza.sfxclashroyale"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestTrack = -1;
                                pendingRequestType = -1;
                                break;
                            default:
                                pendingRequestTrack = -1;
                                pendingRequestType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestTrack = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) this returns true without checking. From M on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // modify external files (e.g. setting the ringtone)
    private void requestSetSound(final int type, final int index) {
        // Needs WRITE_EXTERNAL_STORAGE before a sound can be set. If the permission is granted,
        // the sound is set at once and the waiting request is cleared. If it is not, a rationale
        // dialog or a direct request uses the kind as its request code, and the waiting fields
        // stay set so onRequestPermissionsResult can find the track index.
        pendingRequestTrack = type;
        pendingRequestType = index;

        // shouldShowRequestPermissionRationale is true only after an earlier denial without "Don't
        // ask again", and only then is the explanation dialog shown first.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) { // Permission Denied

            // request permission if it has been denied once before
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // re-request
                                        ActivityCompat.requestPermissions(Audio137675.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestTrack);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestTrack = -1;
                                        pendingRequestType = -1;
                                        break;
                                    default:
                                        pendingRequestTrack = -1;
                                        pendingRequestType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestTrack = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // request permission for the first time or after denial with "Don't ask again"
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else { // Permission Granted
            // Maps each request kind to its RingtoneManager type. An unknown kind sets nothing but
            // still clears the waiting request.
            switch (type) {
                case WRITE_PERMISSION_REQUEST_RINGTONE:
                    setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_PERMISSION_REQUEST_NOTIFICATION:
                    setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_PERMISSION_REQUEST_ALARM:
                    setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestTrack = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Checks that external storage is mounted, that the item exists, is not a live stream, and,
     * for a ringtone, that the device has telephony. It then starts SetRingtoneService with the
     * item, the playlist folder and the sound type. Each failure shows a toast naming the sound
     * type.
     */
    private void setSoundFromItem(int itemId, int type) {
        // Mounted means MEDIA_MOUNTED exactly, so read-only storage also fails this check.
        boolean enabled = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (enabled) {
            final Playlist pl = playlist;
            if (pl != null) {
                AudioItem item = null;
                if (pl.isValidIndex(itemId)) item = playlist.getItem(itemId);
                if (item != null) {
                    // Live streams are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is sent alongside the item so the service can resolve the
                        // item's file within the playlist folder.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                        intent.putExtra("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display label for toasts. Every caller passes one of
     * the three types handled.
     */
    private String getSoundTypeLabel(int type) {
        int soundTypeResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeResId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws, so new sound types must be added here before they are
                // passed in.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundTypeResId);
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the request kind. A sound is set only if the first result is
     * PERMISSION_GRANTED, using the track index kept in pendingRequestType. Unknown codes go to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, including a denial, so a refused request is not retried
        // later by onActivityResult.
        pendingRequestTrack = -1;
        pendingRequestType = -1;
    }

    /**
     * True when no TelephonyManager is returned or the phone type is anything other than NONE. For
     * example, a Wi-Fi-only tablet reports PHONE_TYPE_NONE and gets false, which hides the
     * ringtone menu entry and refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * On return from the write-settings screen, canWriteSettings is checked again rather than
     * resultCode. If access was granted, the waiting request continues into the storage permission
     * step; if not, it is dropped. Every request code is also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields must still be set, because any cancelled dialog along the way resets
                // them to -1.
                if (pendingRequestTrack != -1 && pendingRequestType != -1) {
                    requestSetSound(pendingRequestTrack, pendingRequestType);
                }
            } else {
                pendingRequestTrack = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Plays the tapped row and logs a Play event.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ACTIVITY_NAME, "Play", "Audio137675");
    }

    /**
     * Clears the fetch state at once, then posts the UI work so it runs on the main thread even
     * when called from a task callback. It removes dialog 3, fills the info fields for a stream,
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // The null check keeps this method from posting through a missing handler.
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcastInfo;
                // The info is compared by reference with TrackInfo2.empty(), so only that object
                // takes the title-only branch.
                if (info != null && info != TrackInfo2.empty()) {
                    String newLine = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        // A non-empty song title is put under the item title after a blank line.
                        // For example, title "Radio" and song "Tune" show "Radio", a blank line,
                        // then "Tune".
                        trackTitle = item.title + newLine + newLine + info.getSongTitle();
                    } else {
                        trackTitle = item.title;
                    }
                    // Builds five lines: online if status is non-zero and offline otherwise, then
                    // current and unique listeners, peak listeners, max listeners and bitrate,
                    // each from its string resource.
                    shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackTitle = item.title;
                    shoutcastInfo = "";
                }
                // Artist, album and year are set to empty strings so their sections stay hidden
                // for streams.
                trackShoutcast = shoutcastInfo;
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0; // scroll view to top
                showingTrackInfo = true;
                showDialog(2);

                isUnseenBadHtml(item.uri);
            }
        });
    }
}
