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
 * onClick handles the transport button ids, and the adapter built in updateList receives this
 * activity three times, once for each listener role it takes.
 */
public class Audio505732 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;

    /**
     * Index for AppNames; it stays -1 until onCreate asks AppNames for the default, and is then
     * used for the fallback share text that names the app.
     */
    int appIndex = -1;

    /**
     * Sound choice awaiting a permission step: pendingType is the context-menu group (1 ringtone,
     * 2 notification, 3 alarm) and pendingPosition the list row. Both are -1 when nothing waits;
     * every decline, cancel or completion path resets them, and onActivityResult resumes only
     * while both are set.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private int lastPosition = -536870913;
    private int lastDuration = -536870913;

    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * with shareEnabled false the share entry is neither added nor acted on, and with
     * shareActionEnabled false onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * audioServiceBound follows the connection callbacks; audioServiceBindRequested is set before
     * each bindService so onStart and playTrack do not bind a second time while a bind is pending.
     * onStop resets both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    private AudioService audioService;
    /**
     * On connection the activity and the service settle on one playlist: the service receives ours
     * if it has none, or the activity adopts the service's instance when both describe the same
     * playlist, so the service's current index and state show in this list. Then a pending track
     * from the launch intent, or else the first track when playFirstOnConnect is set, starts
     * playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; the null check below keeps the
            // playlist handover from running when get() yields nothing.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioServiceBound = true;
            // if we have a playlist waiting and the audio service doesn't, set ours
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts like a missing one, so a service with nothing
                // queued takes this screen's list; autoplay is switched off so the handover alone
                // does not start a track.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Taking the service's own object rather than a copy keeps one shared
                    // instance, so current-index changes the service makes are seen by this
                    // screen's adapter without another handover.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // A track index from the launch intent wins over playFirstOnConnect and is
                // consumed here, so updateList does not start it again; the return skips the
                // first-track branch. Both branches run only once a playlist exists, otherwise
                // updateList handles the same request after the playlist arrives.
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
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // that tests audioService for null can still reach the service object.
            audioServiceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio505732_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Losing the cache service also drops playlistLoader; audioCacheService itself is
            // kept, so cachedFileExists and the context menu still call into it.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Non-null exactly while registered with the LocalBroadcastManager: onStart creates and
     * registers it once, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Applies service broadcasts only when this screen's playlist is the one the service is
     * playing, so progress or errors of another playlist never move this seek bar or status text.
     * State changes redraw the rows, position changes move the seek bar and time label, and errors
     * replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.lorvaza.sfxclashroyale.extra.STATE");
                int playerType = intent.getIntExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every row is redrawn so the rows can reflect the new playback state.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED".equals(action))
            {
                // onStop clears seekBar, so the view is looked up again the first time a position
                // arrives after a restart.
                if (seekBar == null)
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "com.lorvaza.sfxclashroyale.extra.SEEK_POSITION", 0);
                    // The same value drives the bar and, formatted by TimeFormatter, the
                    // current-time label, so both stay in step.
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                String errorMessage = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // Going through setStatusText stores the message in statusText as well, so it
                    // is saved with the instance state and shown again after recreation.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Each tick shows or hides the current-time label and then flips blinkVisible, so consecutive
     * ticks alternate between hidden and visible; with no label found nothing toggles.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posts run on the thread that built it; task callbacks use it
     * to do dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar to the service's position and reschedules itself every 1000 ms through
     * seekBar.postDelayed, but only while the service reports it is playing, so the loop ends by
     * itself when playback stops. A position of -1 means no position: the bar is set to -1 and the
     * label to "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };


    /**
     * Builds the share text: the title followed by whichever of album, artist and year are
     * non-empty, comma-separated in brackets, then the track uri when the item is shareable. For
     * title "T", no album, artist "A" and year "Y" the text is "T (A, Y)". A track without a title
     * uses its uri alone, and a null item gives an empty string; either way the result is placed
     * into the listening_to resource string.
     */
    private String getListeningToText(AudioItem item)
    {
        String info = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear)
                {
                    info = title + " (";
                    if (haveAlbum)
                    {
                        info += album;
                        if (haveArtist)
                            info += ", " + artist;
                        if (haveYear)
                            info += ", " + year;
                    }
                    else if (haveArtist)
                    {
                        info += artist;
                        if (haveYear)
                            info += ", " + year;
                    }
                    else if (haveYear)
                    {
                        info += year;
                    }
                    info += ")";
                }
                else
                {
                    info = title;
                }

                // The uri is added only to titled items; the untitled branch below already uses
                // the uri as the whole text.
                if (item.isShareable())
                {
                    if (info.length() > 0) info += " ";
                    info += item.uri;
                }
            }
            else
            {
                title = item.uri;
                if (title != null && title.length() > 0) info = item.uri;
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Step after the write-settings check: remembers the choice, then either asks for storage
     * write permission or, when already granted, sets the sound at once. A permission request ends
     * this call; the set then happens in onRequestPermissionsResult, which reads the request code,
     * equal to the type, and pendingPosition.
     */
    private void setSoundWithPermission(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the system suggests a rationale, a confirm dialog explains it first and the
            // request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                // pendingType serves as the request code, so it must still hold 1,
                                // 2 or 3 at this moment for onRequestPermissionsResult to find the
                                // right case.
                                ActivityCompat.requestPermissions(
                                        Audio505732.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }

        // Menu group numbers become the sound type values setAsSound and getSoundTypeName use: 1
        // and 2 pass through, 3 (alarm) becomes 4. Any other type does nothing.
        switch (type)
        {
            case 1:
                setAsSound(position, 1);
                break;
            case 2:
                setAsSound(position, 2);
                break;
            case 3:
                setAsSound(position, 4);
                break;
        }
        // Cleared only on this direct path; the request paths above leave them set for the
        // permission callbacks.
        pendingType = -1;
        pendingPosition = -1;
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
     * Same lifecycle as audioServiceReceiver: created and registered in onStart, unregistered and
     * nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Completes the load-or-expand sequence started by loadPlaylist and expandPlaylist. A loaded
     * playlist is adopted, synced to the service, shown and saved; a playlist that could not be
     * loaded is rebuilt from the track resources; an expanded playlist is adopted like a loaded
     * one but not saved here, and the spinner stops; an expansion error only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service if it has none
                // or is using the same playlist.
                boolean playNow = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored repeat and shuffle modes replace the ones carried by the loaded
                // playlist, so the user's repeat setting survives every reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static slot; when it is null
                // nothing on screen or in the service changes.
                Playlist stationPlaylist = Audio505732_PlaylistManager.getCurrentPlaylist();
                if (stationPlaylist != null)
                {
                    // playNow was worked out against the previous playlist, before this assignment
                    // replaced it.
                    playlist = stationPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first lets the new playlist inherit the service's current track and
                    // playback position before the service receives it.
                    syncServicePlaylist(playlist);
                    updateList();
                    // Hands the adopted playlist back to the manager to be saved under the same
                    // file name.
                    savePlaylist();
                    if (playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt from the track resources;
                // expandPlaylist also starts the spinner.
                expandPlaylist();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Hand the new playlist to the service if it has none
                // or is using the same playlist.
                boolean playNow = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist stationPlaylist = Audio505732_PlaylistManager.getCurrentPlaylist();
                if (stationPlaylist != null)
                {
                    playlist = stationPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Runs whether or not a playlist was obtained, so the spinner started by
                // expandPlaylist does not keep spinning after the manager answers.
                stopProgress();
            }
            else if ("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra(
                        "com.lorvaza.sfxclashroyale.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name. Only expansion errors stop the spinner, because in this
                    // class only the expansion paths start it.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(statusString);
                    switch (pStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // Keeps the current track of the service when the new playlist replaces the service's one.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens. A service with no playlist simply
        // receives newPlaylist; otherwise the service's playback position is copied across before
        // the handover, and playerType is set to 1 in both cases.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The index transfer is skipped when the service's playlist matches the field
                // playlist; when it is a different playlist altogether the method returns and the
                // service keeps what it plays.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is trusted only while that slot still holds the
                    // service's current item; otherwise the item is looked up in newPlaylist by
                    // identity, then by uri. Example: the service reports index 3 but its current
                    // track is found at 5 in newPlaylist, so 5 is used; a track found nowhere
                    // gives -1, which isValidIndex rejects, leaving newPlaylist's own index.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(position),
                            audioService.getCurrentItem()))
                    {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null)
                        {
                            position = newPlaylist.indexOf(track);
                            if (position == -1)
                            {
                                position = newPlaylist.indexOfUri(track.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Called by the stream info task when it finishes. The task fields are cleared at once, and
     * the dialog work is posted to handler so it runs on the handler's thread. Without stream data
     * only the item title is shown; with data the song title follows after a blank line and a
     * block of status, listener, peak, maximum and bitrate lines fills the shoutcast section.
     * Artist, album and year are emptied so their rows are hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // Removed rather than dismissed, so the next showDialog builds a fresh progress
                // dialog.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String shoutcastInfo = "";
                if (info == null || info == TrackInfo2.empty())
                {
                    trackInfoTitle = item.title;
                }
                else
                {
                    String newline = System.getProperty("line.separator");
                    trackInfoTitle = info.getSongTitle().length() > 0 ?
                            item.title + newline + newline + info.getSongTitle() :
                            item.title;
                    shoutcastInfo = getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate,
                                    info.bitrate);
                }

                trackInfoShoutcast = shoutcastInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Applies the mode to the service and the playlist, then persists its enum name under
     * REPEAT_MODE in the shared preferences file that getRepeatMode reads, so the choice outlives
     * this screen; commit writes synchronously. The toast appears only for a non-empty message;
     * the options menu passes null to change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toastMessage != null && toastMessage.length() > 0)
            {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    private String statusText;

    /**
     * One listener serves both buttons, so callers switch on which; the cancel listener covers
     * dismissal with the back key.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(
                this)).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Opens the system screen where the user lets this package modify system settings, with
     * request code 50. onActivityResult checks the permission again on return and resumes through
     * setSoundWithPermission, which adds the storage step. Only reached when canWriteSettings is
     * false, which happens only on API 23 and later, where this settings action exists.
     */
    private void requestWriteSettingsThenSet(int type, int position)
    {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvaza.sfxclashroyale"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Contents of the track info dialog, filled by showTrackInfo or the TrackInfoListener, saved
     * in onSaveInstanceState and read back in onCreate so onPrepareDialog can rebuild the dialog
     * after recreation; trackInfoScrollY restores the description's scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Keeps the text in statusText for the saved state and shows it in the track title view,
     * looked up lazily because playTrack and onStop drop the cached reference.
     */
    private void setStatusText(String string)
    {
        statusText = string;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(string);
    }

    /**
     * Looks the view up once and caches it; onStop does not clear this reference.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * False without the cache service or for a null or empty name; otherwise asks the service for
     * the file's path and checks that the file is on disk. Called from the background loop of
     * CacheSyncTask.
     */
    private boolean cachedFileExists(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0 &&
                new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * gettingTrackInfoItem is the item whose info is being fetched and survives recreation through
     * the saved state; lastBadHtml is the last stream url whose info query failed with -1 or -3.
     * It is volatile so a write from the task's error callback is seen by readers on other
     * threads.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * Marks the row current in the playlist, then starts the service with its play action and the
     * track index; startService keeps the service running beyond the binding. Nothing is sent when
     * the adapter has no item at that row or the service is not connected yet, though the current
     * index has already moved. The cached title view is dropped so the next status update finds it
     * afresh.
     */
    private void playTrack(int position)
    {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);

            startService(playIntent);
            trackTitleView = null;

            // The flag is set before binding so onStart does not issue a second bind while this
            // one is pending.
            if (!audioServiceBound) // haven't bound yet
            {
                audioServiceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream and, for a ringtone, the device has phone service; the first
     * failure shows a toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type (1 ringtone, 2 notification, 4 alarm). setRingtoneReceiver
     * listens for that service's RINGTONE_SET and ERROR actions.
     */
    private void setAsSound(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem track = playlist.isValidIndex(position) ?
                playlist.getItem(position) :
                null;
        if (track == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (track.type.isLiveStream())
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this,
                SetRingtoneService.class);
        setRingtoneIntent.putExtra(
                "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_ITEM", track);
        setRingtoneIntent.putExtra(
                "com.lorvaza.sfxclashroyale.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra(
                "com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * Accepts the sound type values 1, 2 and 4 and throws IllegalArgumentException for any other,
     * so callers must pass the converted value (4 for alarm), never the menu group 3.
     */
    private String getSoundTypeName(int type)
    {
        switch (type)
        {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
    }


    /**
     * Yields "soundboard_event".
     */
    private static String getEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio505732_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    /**
     * Publishes an empty playlist descriptor with the fixed id and the current shuffle and repeat
     * modes through the manager's static slot, then starts the manager's EXPAND action with the
     * four track resource arrays so the manager fills that descriptor. SAVE_AFTER_EXPANDING asks
     * for the result to be written to the same JSON file loadPlaylist reads. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR in playlistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio505732_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        // onCreate uses the same id string when it builds the playlist directly from the
        // resources.
        pe.id = "Audio505732/playlist_589630_617121_505732";
        pe.source = Playlist.PlaylistSource.MANUAL;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();
        Audio505732_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio505732_track_files);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio505732_track_titles);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio505732_track_descriptions);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio505732_track_types);
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio505732_playlist.json");
        intent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    /**
     * A negative position is ignored. The play event is logged with a fixed category, action and
     * label.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) return;

        playTrack(position);

        String action = getEventName();
        String label = getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio505732");
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
     * id carries the row, which onContextItemSelected reads back as the position. The ringtone
     * entry needs phone service as well as ringtoneEnabled; nothing is added for an invalid row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Play gives the service this playlist and starts at its current index, or 0 without a
     * playlist. Pause and stop go straight to the service. Previous and next drive the service
     * only when it is playing this playlist; otherwise they just move the playlist's current index
     * and redraw the rows, starting nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                startService(playIntent);
                String action = getEventName();
                String label = getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio505732");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                getString(R.string.audio_shuffle_is_on);
            else
                getString(R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
            // from the stored mode, and shows a toast naming the new one.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The menu item id is the row position, and -1 goes to the superclass. Groups 1 to 3 check the
     * system settings permission first and otherwise take the settings screen detour; either route
     * then passes the storage permission. A group whose condition fails falls out of the switch
     * and still reports the item handled; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        String action;
        String label;
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        AudioItem audioItem = null;
        switch (item.getGroupId())
        {
            case 1: // set ringtone
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, position);
                        return true;
                    }
                    requestWriteSettingsThenSet(1, position);
                    return true;
                }
                break;
            case 2: // set notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, position);
                        return true;
                    }
                    requestWriteSettingsThenSet(2, position);
                    return true;
                }
                break;
            case 3: // set alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, position);
                        return true;
                    }
                    requestWriteSettingsThenSet(3, position);
                    return true;
                }
                break;
            // Share sends plain text through ACTION_SEND, using the listening-to text and, should
            // that be empty, a listening-to text naming the app.
            case 4: // share
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem itemToShare = playlist.getItem(position);
                        if (itemToShare != null)
                        {
                            String listeningTo = getListeningToText(itemToShare);
                            String url = listeningTo.length() == 0 ?
                                    getString(R.string.listening_to,
                                            AppNames.getName(this, appIndex)) :
                                    listeningTo;
                            shareIntent = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the case falls through to the
            // final return true.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the row directly and log the same play event.
            case 15: // play
            case 14: // play
                playTrack(position);
                action = getEventName();
                label = getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio505732");
                return true;
            // Prepares a play request for the audio service as a PendingIntent and hands it to the
            // cache service as the autoplay intent of the download. The intent carries the row,
            // player type, playlist id, the manager's action prefix, the title, and a nested
            // PendingIntent for the manager's load of the playlist file. Each PendingIntent gets
            // its own RequestCodes.next() code; distinct request codes keep the system from
            // matching them to one another.
            case 11: // download and play
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        final String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.lorvaza.sfxclashroyale.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.TRACK_INDEX", position);
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
                        if (pl != null)
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_ID", pl.id);

                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio505732_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            intent.putExtra("com.lorvaza.sfxclashroyale.extra.TITLE", trackTitle);

                        Intent loadIntent = Audio505732_PlaylistManager.createLoadIntent(
                                this, "Audio505732_playlist.json");
                        intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingIntent =
                                PendingIntent.getService(this,
                                        requestCode,
                                        intent,
                                        0);
                        if (pendingIntent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with the DOWNLOAD action and the
                            // same autoplay intent in the extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            action = getEventName();
                            label = getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio505732");
                            return true;
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Same checks as download-and-play, but the track is only queued, and AUTOPLAY is
            // false on the fallback intent.
            case 12: // download
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Pause and stop act only when this row is the service's current track in this same
            // playlist; autoplay is switched off first.
            case 16: // pause
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
                {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Rewind resets a track's stored progress to 0. For the track the service is on,
            // playback also seeks to 0; for any other track only the cache service's record
            // changes. The rows are redrawn whenever either happened.
            case 18: // rewind
                if (audioService != null && playlist != null)
                {
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(
                                    playlist.getUri(position), 0);
                        removed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(
                                playlist.getUri(position), 0);
                        removed = true;
                    }
                    if (removed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent that starts the cache
            // service when it is not bound.
            case 19: // delete cached file
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.lorvaza.sfxclashroyale.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lorvaza.sfxclashroyale.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            // Only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog as that dialog is shown. The case returns true even when no item was
            // found.
            case 6: // track info
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        boolean isStream = audioItem.type.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from a string array resource.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * True when the service is present and treats its playlist as the same as this screen's; used
     * to route previous and next and to filter service broadcasts.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Writing system settings became a special grant in API 23; earlier versions are treated as
     * always allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ?
                android.provider.Settings.System.canWrite(this) :
                true;
    }

    /**
     * Request code 50 comes back from the settings screen opened in requestWriteSettingsThenSet.
     * The permission is checked again rather than taken from resultCode; if granted and a choice
     * is pending, the storage step follows, otherwise the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingPosition != -1)
                    setSoundWithPermission(pendingType, pendingPosition);
            }
            else
            {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cached views looked up on first use; onStop drops trackTitleView and seekBar so they are
     * looked up again after a restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Keeps the toolbar's primary colour from onToolbarSwatchReady, ignoring -1.
     */
    private int toolbarSwatch;

    /**
     * Row to play on launch, read from the AutoPlayTrack extra; -1 means none. The connection
     * callback or updateList, whichever finds both the playlist and the service, plays it and
     * resets it to -1.
     */
    int autoPlayTrack = -1;
    private boolean playFirstOnConnect;

    /**
     * Set by onRetainCustomNonConfigurationInstance, which the framework calls when the activity
     * is recreated for a configuration change, and cleared in the next onPause; while set,
     * onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only when needRefreshAction kept the refresh item in the menu.
     * startProgressWhenReady remembers a spinner request made before the menu was built, and
     * onCreateOptionsMenu honours it. playlistExpandable tells whether the track resources must be
     * expanded by the manager. All three flags are saved with the instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    boolean showingTrackInfo;

    /**
     * The playlist this screen shows; it may be the very instance the service plays, adopted in
     * the connection callback.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Restores dialog and status state, reads the autoplay row, then obtains the playlist. When
     * the manager is idle, an expandable playlist is requested with loadPlaylist and any other is
     * built straight from the resource arrays. When the manager is already busy, only the flags
     * are set up and, while it is expanding, the spinner starts; the manager's broadcast later
     * delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(
                this);

        setToolbarTitle(R.string.Audio505732_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip relayout of itself
        // when the content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1)
            appIndex = AppNames.getDefaultIndex(this);

        boolean startGetTrackInfoTask = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.
                    getBoolean("ShowingTrackInfo");
            // A dialog showing at save time, or a fetch interrupted by recreation, counts as track
            // info in progress, which changes the max age passed to loadPlaylist below.
            startGetTrackInfoTask = showingTrackInfo;
            lastBadHtml = savedInstanceState.
                    getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.
                    getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                startGetTrackInfoTask = true;
            trackInfoTitle = savedInstanceState.
                    getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.
                    getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.
                    getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.
                    getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.
                    getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.
                    getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.
                    getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.
                    getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            startProgressWhenReady = savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.
                    getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
            boolean playing = intent.getBooleanExtra(
                    "fromNotification", false);
        }

        playFirstOnConnect = false;

        if (!Audio505732_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio505732_track_types,
                    R.array.Audio505732_track_files);

            // 86400000 ms is 24 hours; 0 is passed instead while track info is showing or being
            // fetched after recreation.
            if (playlistExpandable)
            {
                // need the refresh action (spinner)
                // while we're loading and expanding, if needed
                needRefreshAction = true;

                // Load the playlist. The local receiver will expand the
                // playlist if the load is unsuccessful.
                loadPlaylist(!showingTrackInfo && !startGetTrackInfoTask ?
                        86400000L :
                        0L);
            }
            else
            {
                // Build the playlist from the track resources.
                Playlist.PlaylistExpander pe = new
                        Playlist.PlaylistExpander(this);
                // Same id as expandPlaylist uses, so the resource-built and manager-built
                // playlists carry one id.
                pe.id = "Audio505732/playlist_589630_617121_505732";
                Playlist.PlaylistExpander loaded = pe.withResources(this,
                        R.array.Audio505732_track_files,
                        R.array.Audio505732_track_titles,
                        R.array.Audio505732_track_descriptions,
                        R.array.Audio505732_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();

                updateList();
            }
        }
        else
        {
            // The playlist manager is busy with the playlist. The spinner
            // is shown while it is expanding.

            if (savedInstanceState == null)
            {
                // On a first start both flags are worked out here; after recreation they come from
                // the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio505732_track_types,
                        R.array.Audio505732_track_files);
            }

            // Only expansion shows the spinner; a plain load runs without it.
            if (Audio505732_PlaylistManager.isExpanding(this))
            {
                startProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Recorded so onPause can tell a rotation from the user leaving; it stays -1 when no
        // display is found.
        if (display != null) initialRotation = display.getRotation();

    }

    private int initialRotation = -1;

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in playlistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent loadIntent = new Intent(
                "com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager.action.LOAD", null, this,
                Audio505732_PlaylistManager.class);
        loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME",
                "Audio505732_playlist.json");
        loadIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Reads the stored mode name, OFF when none is stored; valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode. The fallbacks to the playlist and service are
     * reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.lorvaza.sfxclashroyale.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
     * private preferences; updateList scrolls back to it.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * The info dialog's scroll offset is read from its view at save time, so it reflects where the
     * user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard service once, then registers the three receivers, each only if not
     * already registered. onStop undoes all of it, so the pairs stay balanced across restarts.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);


        if (!audioServiceBound && !audioServiceBindRequested)
        {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.lorvaza.sfxclashroyale.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.lorvaza.sfxclashroyale.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position is saved on every pause. configRetained is cleared here so only a retain
     * call that comes after this pause keeps playback alive in onDestroy.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                if (initialRotation == rotation)
                {
                    // Stop only when the orientation hasn't changed.
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, Audio505732.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        saveListPosition();

        configRetained = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync task, unbinds the audio service, removes the receivers and stops the spinner.
     * Unbinding resets both bind flags so the next onStart binds again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio505732_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // stop async tasks
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind services
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // unregister receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a menu built after a restart does not start a
        // stale spinner.
        stopProgress();
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, cancels a
     * running info fetch and drops the service reference before the superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (audioService != null && !configRetained && audioService.isPlaying())
        {
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(stopIntent);
        }
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * On returning to an expandable playlist the manager's saved status decides the refresh:
     * EXPANDED repeats the expansion and SAVED reloads the file with a 24-hour maximum age; any
     * other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio505732_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Called when the user sends the screen to the background, for example with the Home key;
     * playback stops unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null && !configRetained && audioService.isPlaying())
        {
            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * Marks the instance as retained across the configuration change; see configRetained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The playlist goes to the manager through its static slot before the SAVE action starts, so
     * the manager has it to write to the JSON file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.lorvaza.sfxclashroyale.Audio505732.PlaylistManager.action.SAVE",
                null, this, Audio505732_PlaylistManager.class);
        saveIntent.putExtra("com.lorvaza.sfxclashroyale.PlaylistManager.extra.FILENAME", "Audio505732_playlist.json");
        Audio505732_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The share item is pinned to the toolbar when shareActionEnabled, otherwise removed. The
     * refresh item is kept only when needRefreshAction, and a spinner request made before the menu
     * existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the repeat submenu item matching the stored mode each time the menu opens; OFF keeps
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatModeMenuItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu menuGroup = repeatModeMenuItem.getSubMenu();
            if (menuGroup != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItem = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        break;
                }
                MenuItem item = menuGroup.findItem(menuItem);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The refresh item's expanded action view serves as the spinner. Without the menu item the
     * request is remembered and onCreateOptionsMenu expands it later.
     */
    private void startProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Clears the remembered request too, so a menu built later does not start a spinner that is no
     * longer wanted.
     */
    private void stopProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Unhandled items and repeat choices made without a playlist go to the superclass; everything
     * handled returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean selected = true;
        String action;
        String label;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, null);
                else selected = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null);
                else selected = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) setRepeatMode(
                        Playlist.RepeatMode.OFF, null);
                else selected = false;
                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position before the list is rebuilt by expansion, so updateList can
            // scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                action = getEventName();
                label = getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio505732");
                break;

            // Prefers the service's now-playing text, skipped when it is the no_track string, plus
            // the track uri when shareable; otherwise the playlist's current item; and when both
            // give nothing, a listening-to text naming the app.
            case R.id.share:
                String url = "";
                if (audioService != null && audioService.isActive())
                {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                        url = getString(R.string.listening_to, name);
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isShareable())
                    {
                        if (url.length() > 0) url += " ";
                        url += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    url = getListeningToText(playlist.getCurrentItem());
                }
                if (url.length() == 0)
                    url = getString(R.string.listening_to,
                            AppNames.getName(this, appIndex));
                Intent shareIntent = new Intent(
                        Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                selected = false;
                break;
        }
        return selected ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1, 2 and 3 are the types passed by setSoundWithPermission; a grant sets the
     * sound at pendingPosition, with 3 turned into the alarm value 4. Other codes go to the
     * superclass. The pending choice is cleared in every case, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything but PHONE_TYPE_NONE;
     * only a device reporting no phone radio gets false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist, then scrolls
     * to the row saved by saveListPosition.
     */
    private void updateList()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new
                    PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio505732));
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // With a service present, a pending autoplay row is played if the service is stopped, or
        // paused on another playlist; a service playing, or paused on this same playlist, is left
        // alone. Either way the request is consumed. Without one, the first track follows the same
        // rule only when playFirstOnConnect is set.
        if (playlist != null && audioService != null)
        {
            boolean play;
            if (autoPlayTrack >= 0)
            {
                play = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !play))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            }
            else
            {
                if (!playFirstOnConnect) return;
                play = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !play))
                    playTrack(0);
                playFirstOnConnect = false;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if (primaryColor != -1) toolbarSwatch = primaryColor;
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its fields. OK and cancel both clear showingTrackInfo, so a closed dialog is not
     * brought back after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(
                        this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next request
                // builds a new one; with no task running nothing is removed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, so each opening shows the current fields. Each of the artist,
     * album, year, shoutcast and description sections shows its heading, divider and text only
     * when its field is non-empty, and hides all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    // An empty title falls back to the track_has_no_title string.
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the new text is laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Preparing the progress dialog starts the fetch for gettingTrackInfoItem. Live
            // streams are queried with StreamInfoTask2 unless their url is the last one that
            // failed, in which case empty info is shown at once. Other tracks read metadata from
            // the bundled asset with AssetInfoTask, or from the uri with StreamInfoTask; their
            // callback fills the fields and shows the info dialog.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null)
                {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream)
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            gettingTrackInfoItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(
                                    new StreamInfoTask2.DownloadListener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int errorCode)
                                {
                                    // Only -3 and -1 keep the url, so that stream is not queried again.
                                    if (errorCode == -3 || errorCode == -1)
                                    {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        gettingTrackInfoItem = item;
                        TrackInfoListener callback = new
                                TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo metadata)
                            {
                                // These fields feed onPrepareDialog for the dialog shown just
                                // below; shoutcast is emptied so that section stays hidden.
                                trackInfoTitle = metadata.title;
                                trackInfoAlbum = metadata.album;
                                trackInfoArtist = metadata.artist;
                                trackInfoYear = metadata.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                                gettingTrackInfoItem = null;
                                trackInfoTask = null;
                                // The progress dialog is removed in a later message rather than
                                // inside this callback.
                                if (handler != null) handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String assetFilename = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // A playlist folder prefixes the asset path; with no folder or an
                                // empty one the uri is the path itself.
                                String path =
                                        assetFolder != null && !"".equals(assetFolder) ?
                                                assetFolder + "/" + assetFilename :
                                                assetFilename;
                                // openFd throws IOException for an asset that is missing or stored
                                // compressed; the catch clears the fetch state, reports the error
                                // in the status text and removes the progress dialog.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        setStatusText(getString(R.string.error_getting_info_for,
                                                item.title));
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no item to query, the dialog is removed and a toast explains.
                    if (handler != null) handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio505732.this,
                                    R.string.error_could_not_get_item_required_to_refresh_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * False for a null url or the one stored after the last failed query, so that stream is not
     * asked again until another url fails.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Reloads the banner into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground and onPostExecute reach the playlist,
         * services and list through it.
         */
        Audio505732 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(Object... unused)
        {
            // Runs off the main thread and walks the playlist until done or cancelled, correcting
            // each cache entry; connected holds NetworkState.isWifi() and cacheEnabled holds
            // NetworkState.isConnected(). A saved entry loses its saved mark unless connected is
            // true and its file exists; a downloaded one becomes saved when both hold, else its
            // state goes back to NONE. The result says whether anything changed.
            Playlist currentPlaylist = activity.playlist;
            boolean refresh = false;
            String key;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean connected = NetworkState.isWifi();
                boolean cacheEnabled = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    // playing tells whether the service plays this playlist; only then is its
                    // current item the track compared against, otherwise AudioItem.empty() is.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // get the starting track only if we're playing the playlist
                    AudioItem sourceTrack = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem track;
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            key = track.uri;
                            boolean isCurrent = track.isSameAs(sourceTrack);
                            if (activity.audioCacheService.hasItem(key))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(key);

                                if (item.saved)
                                {
                                    boolean keep = connected &&
                                            activity.cachedFileExists(item.fileName);
                                    if (!keep)
                                    {
                                        activity.audioCacheService.setItemSaved(key, false);
                                        refresh = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileFound = connected &&
                                            activity.cachedFileExists(item.fileName);
                                    if (fileFound)
                                    {
                                        activity.audioCacheService.setItemSaved(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued entries are queued again while cacheEnabled, for
                                // cacheable non-live tracks; a PLAYING or STREAMING mark left on a
                                // track that is not the service's current one in this playlist
                                // becomes STOPPED.
                                if (cacheEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isCacheable() && !track.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(track.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(key,
                                            CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // Check for playing current track
                            if (playing && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    refresh = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // without the audio service only the cached files are checked
                    AudioItem track;
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            key = track.uri;
                            if (activity.audioCacheService.hasItem(key))
                            {
                                CacheItem item = activity.audioCacheService.getCacheItem(key);
                                if (item.saved)
                                {
                                    boolean keep = connected &&
                                            activity.cachedFileExists(item.fileName);
                                    if (keep)
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(key, false);
                                    refresh = true;
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileFound = connected &&
                                            activity.cachedFileExists(item.fileName);
                                    if (fileFound)
                                    {
                                        activity.audioCacheService.setItemSaved(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so the untyped AsyncTask can return it; onPostExecute casts it back.
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            Boolean refresh = (Boolean)object;
            // The rows are redrawn only for a completed task that changed something and while the
            // list still exists.
            if (!isCancelled() && refresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

}
